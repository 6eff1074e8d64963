/*
 * Tests the launch jobs: opening on a chosen bottom tab, starting the feed muted and paused, and
 * searching for and playing a chosen series. start() reloads the module and clears LaunchHook's
 * static, non-final fields. It then turns on the given switches, sets media volume to 8 and builds
 * MainActivity without resuming it. Resuming starts the jobs, a.clicks records the labels the
 * module tapped, and the music-stream volume shows muting to 0 and the return to 8.
 */
package com.hg.cleanplay.hook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.VideoView;

import com.hg.cleanplay.TestHost;
import com.hg.cleanplay.util.PrefManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.github.libxposed.api.XposedHost;
import target.app.home.MainActivity;
import target.app.home.SearchActivity;

/** Launch jobs on a 1080x2400 phone, from the module's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class LaunchHookTest {

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /** A new process with these switches on, media volume at 8: the home page is built, not yet resumed. */
    private static MainActivity start(String... switches) throws Throwable {
        TestHost.startModule();
        // the one-shot startup flags belong to the process
        for (Field f : LaunchHook.class.getDeclaredFields()) {
            // Instance and final fields are skipped, as is any other static type except
            // sOriginalMusicVolume.
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.getType() == boolean.class) f.set(null, false);
            else if (f.getType() == String.class) f.set(null, null);
            else if (f.getName().equals("sOriginalMusicVolume")) f.set(null, -1);
        }
        for (String key : switches) TestHost.prefs().edit().putBoolean(key, true).commit();
        // A known volume of 8 lets tests see it drop to 0 and return to 8.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity launchOnTab(int tab) throws Throwable {
        MainActivity a = start(PrefManager.KEY_LAUNCH_THEATER);
        // The tab index is stored after start and before resume, because the job reads it at
        // resume.
        TestHost.prefs().edit().putInt(PrefManager.KEY_LAUNCH_TAB, tab).commit();
        TestHost.resume(a);
        TestHost.idle(400);
        return a;
    }

    @Test
    public void appOpensOnTheChosenTab() throws Throwable {
        assertEquals(Collections.singletonList("赚钱"), launchOnTab(2).clicks);
        TestHost.idle(2000);
        // After 2 s the volume is still 8: the tab jump alone leaves sound as it was.
        assertEquals(8, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void tabIndexPicksItsLabelAndOutOfRangeMeansTheater() throws Throwable {
        // Index 0 picks 剧场 and 3 picks 我的; 7 is out of range and falls back to 剧场.
        assertEquals(Collections.singletonList("剧场"), launchOnTab(0).clicks);
        assertEquals(Collections.singletonList("我的"), launchOnTab(3).clicks);
        assertEquals(Collections.singletonList("剧场"), launchOnTab(7).clicks);
    }

    @Test
    public void feedStartsMutedAndPausedThenSoundComesBack() throws Throwable {
        MainActivity a = start(PrefManager.KEY_DISABLE_AUTOPLAY);
        TestHost.resume(a);
        // Muting happens during the intercepted resume itself, with no idle.
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        XposedHost.call(VideoView.class.getDeclaredMethod("start"), a.video);
        // The hooked start is held back while the launch is in progress, so the video does not
        // play.
        assertFalse(a.video.isPlaying());
        TestHost.idle(900);
        assertEquals(Collections.singletonList("video"), a.clicks);
        // By 3.4 s after resume the volume is back to 8, and start now plays.
        TestHost.idle(2500);
        assertEquals(8, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        XposedHost.call(VideoView.class.getDeclaredMethod("start"), a.video);
        assertTrue(a.video.isPlaying());
    }

    @Test
    public void hiddenHomeTabWithAutoplayOffTapsTheVideoOnce() throws Throwable {
        MainActivity a = start(PrefManager.KEY_DISABLE_AUTOPLAY, PrefManager.KEY_HIDE_TAB_HOME);
        TestHost.resume(a);
        TestHost.idle(900);
        // With the home tab hidden, the video is still tapped exactly once.
        assertEquals(Collections.singletonList("video"), a.clicks);
    }

    @Test
    public void hiddenHomeTabKeepsTheChosenLaunchTab() throws Throwable {
        MainActivity a = start(PrefManager.KEY_LAUNCH_THEATER, PrefManager.KEY_HIDE_TAB_HOME);
        TestHost.prefs().edit().putInt(PrefManager.KEY_LAUNCH_TAB, 2).commit();
        TestHost.resume(a);
        TestHost.idle(3000);
        assertTrue(a.clicks.contains("赚钱"));
        // Hiding the home tab must not send a second jump to the first visible tab over the chosen
        // one.
        assertFalse("no switch to the first visible tab over it", a.clicks.contains("剧场"));
    }

    @Test
    public void chosenSeriesIsSearchedAndPlayed() throws Throwable {
        MainActivity a = start(PrefManager.KEY_AUTO_PLAY_HISTORY);
        // The keyword has surrounding spaces; the search box must receive it trimmed.
        TestHost.prefs().edit().putString(PrefManager.KEY_AUTO_PLAY_TARGET_KEYWORD, " 千金 ").commit();
        TestHost.resume(a);
        TestHost.idle(400);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric does not launch the started intent, so the test builds SearchActivity from
        // it and resumes it through the hook.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
        TestHost.resume(search);
        TestHost.idle(4600);
        assertEquals("千金", search.input.getText().toString());
        assertEquals(Collections.singletonList("重生之千金归来"), search.played);
        VideoView episode = new VideoView(search);
        // A new episode's start plays even though the launch mute is still in place.
        XposedHost.call(VideoView.class.getDeclaredMethod("start"), episode);
        assertTrue("the chosen episode starts while still muted", episode.isPlaying());
    }

    @Test
    public void seriesSearchOutranksTheTabJumpAndABlankKeywordCancelsIt() throws Throwable {
        MainActivity a = start(PrefManager.KEY_LAUNCH_THEATER, PrefManager.KEY_AUTO_PLAY_HISTORY);
        // With a blank keyword, the series search still takes the place of the tab jump: the
        // volume is muted at resume, then no tab is clicked, no search starts and the volume
        // returns to 8.
        TestHost.prefs().edit().putString(PrefManager.KEY_AUTO_PLAY_TARGET_KEYWORD, "  ").commit();
        TestHost.resume(a);
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        TestHost.idle(3000);
        assertTrue(a.clicks.isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(8, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
