/*
 * Robolectric tests of the player page's other hooks: status bar hiding per orientation, fading of
 * the fullscreen button and the red packet pendant, hiding views whose text matches a
 * comma-separated keyword list, and replacing the resolution the engine is asked for. open writes
 * the settings, builds and resumes the fake activity and idles 400 ms. Later setting changes are
 * followed by a 300 ms idle before checks. An alpha setting maps to a view alpha of 1 -
 * setting/100.
 */
package com.hg.cleanplay.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.hg.cleanplay.TestHost;
import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.TTVideoEngine;

import io.github.libxposed.api.XposedHost;
import target.app.player.PlayerShortSeriesActivity;

/** Status bar, fullscreen button, keyword hiding, red packet and quality lock on the player page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", instrumentedPackages = "com.hg.cleanplay")
public class PlayerPageHooksTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startModule();
    }

    private static void set(Object... settings) {
        TestHost.set(settings);
    }

    private static PlayerShortSeriesActivity open(Object... settings) throws Throwable {
        set(settings);
        PlayerShortSeriesActivity a = Robolectric.buildActivity(PlayerShortSeriesActivity.class).setup().get();
        TestHost.resume(a);
        TestHost.idle(400);
        return a;
    }

    private static boolean statusBarShown(PlayerShortSeriesActivity a) {
        // The status bar counts as shown while the window's insets controller still requests the
        // statusBars type among its visible types.
        return (a.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0;
    }

    @Test
    public void statusBarHiddenOnThePlayer() throws Throwable {
        PlayerShortSeriesActivity a = open("hide_status_bar", true);
        assertEquals(false, statusBarShown(a));
    }

    @Test
    public void fullscreenButtonFadesAndKeywordViewsHide() throws Throwable {
        // Entries may have spaces after the comma. The ad badge matches one keyword and the info
        // view matches none, and the fullscreen button fades to 1 - 40/100 = 0.6.
        PlayerShortSeriesActivity a = open("player_fs_enabled", true, "player_fs_alpha", 40,
                "player_hide_kw_enabled", true, "player_hide_keywords", "直播, 广告");
        assertEquals(0.6f, a.fsButton.getAlpha(), 0.001f);
        assertEquals(View.INVISIBLE, a.adBadge.getVisibility());
        assertEquals(View.VISIBLE, a.info.getVisibility());
    }

    @Test
    public void fullscreenAlphaFollowsItsOwnSwitch() throws Throwable {
        PlayerShortSeriesActivity a = open("player_hide_kw_enabled", true, "player_hide_keywords", "广告");
        assertEquals(View.INVISIBLE, a.adBadge.getVisibility());
        // Keyword hiding on its own leaves the fullscreen button at full alpha.
        assertEquals(1f, a.fsButton.getAlpha(), 0f);
    }

    @Test
    public void keywordHidingAndFullscreenFadeGoBackEachWithItsOwnSwitch() throws Throwable {
        PlayerShortSeriesActivity a = open("player_fs_enabled", true, "player_fs_alpha", 40,
                "player_hide_kw_enabled", true, "player_hide_keywords", "限时免费, 广告");
        assertEquals(View.INVISIBLE, a.adBadge.getVisibility());
        set("player_hide_kw_enabled", false);
        TestHost.idle(300);
        assertEquals(View.VISIBLE, a.adBadge.getVisibility());
        assertEquals(0.6f, a.fsButton.getAlpha(), 0.001f);
        set("player_hide_kw_enabled", true);
        TestHost.idle(300);
        assertEquals(View.INVISIBLE, a.adBadge.getVisibility());
        set("player_hide_keywords", " ");
        TestHost.idle(300);
        assertEquals(View.VISIBLE, a.adBadge.getVisibility());
        set("player_hide_keywords", "广告", "player_fs_enabled", false);
        TestHost.idle(300);
        assertEquals(1f, a.fsButton.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, a.adBadge.getVisibility());
    }

    @Test
    public void redPacketFadesOnThePlayer() throws Throwable {
        // An alpha setting of 75 leaves the pendant at 0.25, and the right column, a separate
        // group, stays at 1.
        PlayerShortSeriesActivity a = open("full_red_packet_enabled", true, "full_red_packet_alpha", 75);
        assertEquals(0.25f, a.redPacketPendant.getAlpha(), 0.001f);
        assertEquals(1f, a.rightColumn.getAlpha(), 0f);
    }

    @Test
    public void qualityLockReplacesTheRequestedResolution() throws Throwable {
        set("quality_lock_enabled", true, "quality_lock_selection", 1);
        TTVideoEngine engine = new TTVideoEngine();
        // Selection 1 turns a request for ExtremelyHigh into High, the constant at index 1 of the
        // fake Resolution enum.
        XposedHost.call(TestHost.method(TTVideoEngine.class, "configResolution", Resolution.class), engine, Resolution.ExtremelyHigh);
        assertEquals(Resolution.High, engine.resolution);
    }

    @Test
    public void statusBarStaysInOrientationsNotChosen() throws Throwable {
        // With the selection set to "1" the orientation in use is not chosen, so the status bar
        // stays.
        PlayerShortSeriesActivity a = open("hide_status_bar", true, "hide_status_bar_selections", "1");
        assertEquals(true, statusBarShown(a));
    }

    @Test
    public void changedKeywordsGiveBackWhatOnlyOldOnesHid() throws Throwable {
        PlayerShortSeriesActivity a = open("player_hide_kw_enabled", true, "player_hide_keywords", "广告");
        assertEquals(View.INVISIBLE, a.adBadge.getVisibility());
        set("player_hide_keywords", "霸道");
        TestHost.idle(300);
        assertEquals(View.VISIBLE, a.adBadge.getVisibility());
        assertEquals(View.INVISIBLE, a.info.getVisibility());
    }

    @Test
    public void fullyFadedRedPacketTakesNoTouchesUntilItsSwitchGoesOff() throws Throwable {
        // With no alpha set, the pendant ends at alpha 0, fully transparent. With
        // transparent_unclickable on, its down at (960, 620) is reported handled, and
        // clean_play_enabled is off so the touch does not toggle clean mode.
        PlayerShortSeriesActivity a = open("full_red_packet_enabled", true, "transparent_unclickable", true,
                "clean_play_enabled", false);
        assertEquals(0f, a.redPacketPendant.getAlpha(), 0f);
        assertEquals(Boolean.TRUE, TestHost.touch(a, MotionEvent.ACTION_DOWN, 960, 620));
        TestHost.touch(a, MotionEvent.ACTION_UP, 960, 620);
        set("full_red_packet_enabled", false);
        TestHost.idle(300);
        assertEquals(1f, a.redPacketPendant.getAlpha(), 0f);
        // Once the switch is off the pendant is back at alpha 1 and the same down is no longer
        // reported handled.
        assertEquals(Boolean.FALSE, TestHost.touch(a, MotionEvent.ACTION_DOWN, 960, 620));
    }

    @Test
    public void qualityLockFallsBackTo720pAndIsOffByItsSwitch() throws Throwable {
        set("quality_lock_enabled", true, "quality_lock_selection", 7);
        TTVideoEngine engine = new TTVideoEngine();
        // Selection 7 lies past the fake enum's five constants and gives SuperHigh, the fallback
        // the test name calls 720p. With the switch off, the next request passes through
        // unchanged.
        XposedHost.call(TestHost.method(TTVideoEngine.class, "configResolution", Resolution.class), engine, Resolution.Standard);
        assertEquals(Resolution.SuperHigh, engine.resolution);
        set("quality_lock_enabled", false);
        XposedHost.call(TestHost.method(TTVideoEngine.class, "configResolution", Resolution.class), engine, Resolution.Standard);
        assertEquals(Resolution.Standard, engine.resolution);
    }
}
