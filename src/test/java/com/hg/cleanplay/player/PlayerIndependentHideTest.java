/*
 * Robolectric tests of how player controls are hidden group by group. Each group has its own
 * switch and alpha setting, and the view's alpha is 1 - setting/100, so 70 gives 0.3. Some groups
 * also have a restore delay that starts after a swipe up brings the controls back. Tests open the
 * fake player through open, which writes the settings, builds and resumes the activity and idles
 * 1200 ms before any check. The tests also cover fading only in landscape, blocking touches on
 * fully transparent controls when transparent_unclickable is on, and restoring alpha and
 * clickability when switches go off.
 */
package com.hg.cleanplay.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.hg.cleanplay.TestHost;
import com.dragon.read.component.seriessdk.ui.progressbarlayer.SSSeekBarFixed;
import com.hg.cleanplay.hook.CleanPlayHook;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import io.github.libxposed.api.XposedHost;
import target.app.player.PlayerShortSeriesActivity;

/** The seven independently hidden control groups, their alphas, restore delays and touch blocking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", instrumentedPackages = "com.hg.cleanplay")
public class PlayerIndependentHideTest {

    @Before
    public void setUp() throws Exception {
        // The fake clock starts over in each test: forget the last test's deadlines and taps.
        Field f = CleanPlayHook.class.getDeclaredField("sSuppressIndepHideUntilByType");
        f.setAccessible(true);
        // Each entry is a time until which hiding of one control type is held off; zero means no
        // hold.
        Arrays.fill((long[]) f.get(null), 0);
        f = CleanPlayHook.class.getDeclaredField("sIndepHideRunnable");
        f.setAccessible(true);
        // A runnable left over from an earlier test is dropped so it cannot run against this
        // test's views.
        f.set(null, null);
        f = CleanPlayHook.class.getDeclaredField("sTransparentBlockedViews");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        TestHost.startModule();
    }

    private static PlayerShortSeriesActivity open(Object... settings) throws Throwable {
        // Settings are written before the activity is built, so they apply from its first layout.
        TestHost.set(settings);
        PlayerShortSeriesActivity a = Robolectric.buildActivity(PlayerShortSeriesActivity.class).setup().get();
        TestHost.resume(a);
        TestHost.idle(1200);
        return a;
    }

    private static void swipeUp(PlayerShortSeriesActivity a) throws Throwable {
        // A 200 px upward drag from y 1800 to y 1600; this gesture brings the hidden groups back.
        TestHost.touch(a, MotionEvent.ACTION_DOWN, 540, 1800);
        TestHost.touch(a, MotionEvent.ACTION_MOVE, 540, 1600);
        TestHost.touch(a, MotionEvent.ACTION_UP, 540, 1600);
    }

    @Test
    public void eachGroupFadesToItsAlphaAndASwipeUpBringsItBackForItsDelay() throws Throwable {
        // Alphas follow 1 - setting/100: 100 gives 0, 70 gives 0.3, 50 gives 0.5, 30 gives 0.7 and
        // 80 gives 0.2. Only the top and right groups get their own restore delays here.
        PlayerShortSeriesActivity a = open(
                "hide_top_controls", true, "top_controls_alpha", 100, "top_restore_delay_ms", 1000L,
                "hide_right_controls", true, "right_controls_alpha", 70, "right_restore_delay_ms", 3000L,
                "hide_bottom_info", true, "bottom_info_alpha", 50,
                "hide_bottom_episodes", true, "bottom_episodes_alpha", 30,
                "hide_bottom_progress", true,
                "hide_danmaku_button", true, "danmaku_button_alpha", 80);
        assertEquals(0f, a.back.getAlpha(), 0.001f);
        assertEquals(0f, a.episodeTitle.getAlpha(), 0.001f);
        assertEquals(0.3f, a.rightColumn.getAlpha(), 0.001f);
        assertEquals(0.5f, a.info.getAlpha(), 0.001f);
        assertEquals(0.7f, a.episodes.getAlpha(), 0.001f);
        assertEquals(0.2f, a.danmakuButton.getAlpha(), 0.001f);
        // The progress bar is hidden by not drawing it: willNotDraw is set and the hooked onDraw
        // never reaches the fake bar's draw counter, while the thumb goes to alpha 0.
        assertTrue(a.seekBar.willNotDraw());
        XposedHost.call(TestHost.method(SSSeekBarFixed.class, "onDraw", Canvas.class), a.seekBar, new Canvas());
        assertEquals(0, ((SSSeekBarFixed) a.seekBar).draws);
        assertEquals(0f, a.thumb.getAlpha(), 0.001f);
        // The video surface belongs to no group and keeps full alpha.
        assertEquals(1f, a.surface.getAlpha(), 0f);

        swipeUp(a);
        TestHost.idle(400);
        assertEquals(1f, a.back.getAlpha(), 0f);
        assertEquals(1f, a.rightColumn.getAlpha(), 0f);
        assertEquals(1f, a.info.getAlpha(), 0f);
        assertFalse(a.seekBar.willNotDraw());
        // Timeline after the swipe: at 400 ms every group is back at 1. At 1400 ms the top group,
        // with its 1000 ms delay, has faded again. At 2800 ms the bottom info, which has no delay
        // set here, is back at 0.5 while the right column, with 3000 ms, is still at 1. At 3400 ms
        // the right column is at 0.3.
        TestHost.idle(1000);
        assertEquals(0f, a.back.getAlpha(), 0.001f);
        assertEquals(1f, a.rightColumn.getAlpha(), 0f);
        TestHost.idle(1400);
        assertEquals(0.5f, a.info.getAlpha(), 0.001f);
        assertEquals(1f, a.rightColumn.getAlpha(), 0f);
        TestHost.idle(600);
        assertEquals(0.3f, a.rightColumn.getAlpha(), 0.001f);
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
    public void landscapeLockFadesOnlyInLandscape() throws Throwable {
        // In landscape the lock fades to 1 - 60/100 = 0.4. Groups whose switches are off, such as
        // the top one, stay at 1.
        PlayerShortSeriesActivity a = open("landscape_lock_enabled", true, "landscape_lock_alpha", 60);
        assertEquals(0.4f, a.lock.getAlpha(), 0.001f);
        assertEquals(1f, a.back.getAlpha(), 0f);
    }

    @Test
    public void fullyTransparentControlsSwallowTouches() throws Throwable {
        PlayerShortSeriesActivity a = open("hide_right_controls", true, "transparent_unclickable", true);
        assertEquals(0f, a.rightColumn.getAlpha(), 0f);
        // The right group is at alpha 0 and transparent_unclickable is on, so the down on the
        // share control at (1000, 1040) is reported handled (TRUE) and no share click follows.
        assertEquals(Boolean.TRUE, TestHost.touch(a, MotionEvent.ACTION_DOWN, 1000, 1040));
        TestHost.touch(a, MotionEvent.ACTION_UP, 1000, 1040);
        TestHost.idle(100);
        assertEquals(0, a.shareClicks);
    }

    @Test
    public void turningSwitchesOffRestoresTheirControls() throws Throwable {
        PlayerShortSeriesActivity a = open("hide_right_controls", true, "right_controls_alpha", 70,
                "hide_bottom_info", true, "bottom_info_alpha", 50);
        assertEquals(0.3f, a.rightColumn.getAlpha(), 0.001f);
        // The preference is written straight through commit. After 300 ms only the group that was
        // switched off returns, and the bottom info keeps its 0.5.
        TestHost.prefs().edit().putBoolean("hide_right_controls", false).commit();
        TestHost.idle(300);
        assertEquals(1f, a.rightColumn.getAlpha(), 0f);
        assertEquals(0.5f, a.info.getAlpha(), 0.001f);
        TestHost.prefs().edit().putBoolean("hide_bottom_info", false).commit();
        // This is checked with no idle after the commit, so the restore must run during the commit
        // on this thread.
        assertEquals(1f, a.info.getAlpha(), 0f);
    }

    @Test
    public void controlsThatTookNoTapsBeforeHidingTakeNoneAfter() throws Throwable {
        PlayerShortSeriesActivity a = open("hide_right_controls", true, "hide_bottom_info", true,
                "transparent_unclickable", true);
        // Both groups started out neither clickable nor focusable, and restoring them must leave
        // them that way rather than clickable.
        TestHost.set("hide_right_controls", false);
        TestHost.idle(300);
        assertEquals(1f, a.rightColumn.getAlpha(), 0f);
        assertFalse(a.rightColumn.isClickable() || a.rightColumn.isFocusable());
        // This time transparent_unclickable goes off first and the group's switch after it, the
        // reverse order of the same two steps.
        TestHost.set("transparent_unclickable", false);
        TestHost.idle(300);
        TestHost.set("hide_bottom_info", false);
        TestHost.idle(300);
        assertEquals(1f, a.info.getAlpha(), 0f);
        assertFalse(a.info.isClickable() || a.info.isFocusable());
    }

    @Test
    public void partlyTransparentOrAllowedControlsStillTakeTouches() throws Throwable {
        // Alpha 90 leaves the right group at 0.1, which is not fully transparent, so blocking does
        // not apply. clean_play_enabled is off so the taps do not toggle clean mode.
        PlayerShortSeriesActivity a = open("hide_right_controls", true, "right_controls_alpha", 90,
                "transparent_unclickable", true, "clean_play_enabled", false);
        // a follow button matched by itself (not inside a matched column), with its own listener
        int[] follows = {0};
        ImageView follow = new ImageView(a);
        follow.setOnClickListener(v -> follows[0]++);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(120, 120);
        // The button spans x 940-1060 and y 1260-1380, so the later tap at (1000, 1320) lands on
        // it.
        lp.leftMargin = 940;
        lp.topMargin = 1260;
        ((FrameLayout) a.rightColumn.getParent()).addView(follow, lp);
        TestHost.idle(300);
        TestHost.tap(a, 1000, 1040);
        TestHost.idle(100);
        assertEquals(1, a.shareClicks);
        // At alpha 100 the group is fully transparent and the tap is swallowed, so shareClicks
        // stays at 1.
        TestHost.prefs().edit().putInt("right_controls_alpha", 100).commit();
        TestHost.idle(300);
        TestHost.tap(a, 1000, 1040);
        TestHost.idle(100);
        assertEquals(1, a.shareClicks);
        // With blocking off, fully transparent controls take taps again, and shareClicks reaches 2
        // while the column is at alpha 0.
        TestHost.prefs().edit().putBoolean("transparent_unclickable", false).commit();
        TestHost.idle(300);
        TestHost.tap(a, 1000, 1040);
        TestHost.idle(100);
        assertEquals(0f, a.rightColumn.getAlpha(), 0f);
        assertEquals(2, a.shareClicks);
        TestHost.tap(a, 1000, 1320);
        TestHost.idle(100);
        // The follow button is faded on its own and still gets its click.
        assertEquals(0f, follow.getAlpha(), 0f);
        assertEquals(1, follows[0]);
    }
}
