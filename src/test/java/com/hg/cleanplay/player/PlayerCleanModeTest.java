/*
 * Robolectric tests that send taps and touches through TestHost to a fake player activity and
 * check what the CleanPlayHook module does to its views. A single tap toggles clean mode, area
 * clean limits that to chosen cells, and a double tap opens comments and handles playback.
 * Landscape, the clean-mode switch and finishing the activity each end clean mode or clear its
 * state. setUp resets the hook's static tap state, starts the module and opens a resumed activity;
 * each test's settings are written with set before the taps they affect. Whether clean mode is on
 * is read from the info view alone, through clean().
 */
package com.hg.cleanplay.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.hg.cleanplay.TestHost;
import com.hg.cleanplay.hook.CleanPlayHook;
import com.ss.ttvideoengine.TTVideoEngine;

import java.lang.reflect.Field;
import java.util.Map;

import io.github.libxposed.api.XposedHost;
import target.app.player.PlayerShortSeriesActivity;

/** Clean mode, area clean, double tap to comments and keep danmaku on the player page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", instrumentedPackages = "com.hg.cleanplay")
public class PlayerCleanModeTest {

    private PlayerShortSeriesActivity a;

    @Before
    public void setUp() throws Throwable {
        // The fake clock starts over in each test: forget the last test's tap times.
        for (String name : new String[]{"sLastTapTime", "sDownTime", "sLastProcessedEventTime", "sDoubleTapSuppressTapUntil"}) {
            Field f = CleanPlayHook.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setLong(null, 0);
        }
        // Reset to true along with the timestamps, so no test sees the value that an earlier
        // test's double tap left behind.
        Field f = CleanPlayHook.class.getDeclaredField("sDoubleTapWasPlaying");
        f.setAccessible(true);
        f.setBoolean(null, true);
        // The module is started first, so the activity built below is created and resumed with it
        // running.
        TestHost.startModule();
        a = Robolectric.buildActivity(PlayerShortSeriesActivity.class).setup().get();
        TestHost.resume(a);
        // 500 ms of fake time lets work posted during start-up run before any test taps.
        TestHost.idle(500);
    }

    private static void set(String key, Object value) {
        TestHost.set(key, value);
    }

    private boolean clean() {
        // Clean mode counts as on only when the info view is INVISIBLE; a GONE info view would
        // read as not clean.
        return a.info.getVisibility() == View.INVISIBLE;
    }

    @Test
    public void tapTogglesCleanModeAndKeepsTheVideo() throws Throwable {
        // (540, 1200) is the screen centre, because the 360x800 dp screen is 1080x2400 px at
        // xxhdpi. The 400 ms idle outlasts the double-tap window, after which a lone tap is acted
        // on (see onlyAQuickStillSingleTapToggles).
        TestHost.tap(a, 540, 1200);
        TestHost.idle(400);
        assertTrue(clean());
        assertEquals(View.INVISIBLE, a.rightColumn.getVisibility());
        assertEquals(0f, a.seekBar.getAlpha(), 0f);
        // Clean mode hides the overlays but must leave the video surface showing.
        assertEquals(View.VISIBLE, a.surface.getVisibility());

        TestHost.tap(a, 540, 1200);
        TestHost.idle(400);
        assertEquals(View.VISIBLE, a.info.getVisibility());
        assertEquals(View.VISIBLE, a.rightColumn.getVisibility());
        assertEquals(1f, a.seekBar.getAlpha(), 0f);
    }

    @Test
    public void areaCleanTogglesOnlyInSelectedCells() throws Throwable {
        set("clean_play_enabled", false);
        set("area_clean_enabled", true);
        set("area_clean_selections", "2,4");
        // The cell labels fit a 3x3 grid of 360x800 px cells, numbered row by row: (100,100) is
        // row 0, col 0, so cell 0; (1000,100) is col 2, so cell 2; (540,2300) is row 2, col 1, so
        // cell 7; (540,1200) is row 1, col 1, so cell 4. Only cells 2 and 4 are selected and
        // clean_play_enabled is off, so taps in cells 0 and 7 do nothing.
        TestHost.tap(a, 100, 100); // cell 0
        TestHost.idle(400);
        assertFalse(clean());
        TestHost.tap(a, 1000, 100); // cell 2
        TestHost.idle(400);
        assertTrue(clean());
        // A tap in an unselected cell leaves clean mode as it is; it neither starts nor ends it.
        TestHost.tap(a, 540, 2300); // cell 7
        TestHost.idle(400);
        assertTrue(clean());
        TestHost.tap(a, 540, 1200); // cell 4
        TestHost.idle(400);
        assertFalse(clean());
    }

    @Test
    public void doubleTapOpensCommentsAndResumesPlayback() throws Throwable {
        set("double_click_comment", true);
        TTVideoEngine engine = new TTVideoEngine();
        // Calling play through the hooked method hands the hook a playing engine to work on; plays
        // is 1 after this call.
        XposedHost.call(TestHost.method(TTVideoEngine.class, "play"), engine);

        TestHost.tap(a, 540, 1200);
        TestHost.idle(100);
        // The second tap comes 100 ms after the first, inside the double-tap window, and the
        // comment click is checked at once with no idle.
        TestHost.tap(a, 540, 1200);
        assertEquals(1, a.commentClicks);
        TestHost.idle(500);
        // plays reaching 2 shows the hook called play again on the engine that was playing before
        // the double tap; the double tap itself did not toggle clean mode.
        assertEquals(2, engine.plays);
        assertFalse(clean());

        // A single tap still toggles after a double tap, and a double tap made while in clean mode
        // still opens comments.
        TestHost.tap(a, 540, 1200);
        TestHost.idle(400);
        assertTrue(clean());
        TestHost.tap(a, 540, 1200);
        TestHost.idle(100);
        TestHost.tap(a, 540, 1200);
        assertEquals(2, a.commentClicks);
    }

    @Test
    public void doubleTapOpensTheCommentsOfTheEpisodeOnScreen() throws Throwable {
        set("double_click_comment", true);
        // the pager keeps the previous episode's page attached above the screen
        int[] previousClicks = {0};
        // The old page goes in at index 0 of the surface's parent with a -2400 px top margin, so
        // it stays attached but lies wholly above the 2400 px screen. Its comment view counts its
        // own clicks.
        FrameLayout previous = new FrameLayout(a);
        TextView comment = new TextView(a);
        comment.setText("评论");
        comment.setOnClickListener(v -> previousClicks[0]++);
        previous.addView(comment, new FrameLayout.LayoutParams(120, 80, Gravity.END | Gravity.CENTER_VERTICAL));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1080, 2400);
        lp.topMargin = -2400;
        ((ViewGroup) a.surface.getParent()).addView(previous, 0, lp);
        TestHost.idle(100);
        TestHost.tap(a, 540, 1200);
        TestHost.idle(100);
        TestHost.tap(a, 540, 1200);
        // Only the comment control of the page on screen may be clicked, never the one attached
        // above it.
        assertEquals(0, previousClicks[0]);
        assertEquals(1, a.commentClicks);
    }

    @Test
    public void aHeldSecondTouchOfADoubleTapLeavesTheNextTapAlone() throws Throwable {
        set("double_click_comment", true);
        TestHost.tap(a, 540, 1200);
        TestHost.idle(100);
        // The second touch is held for 350 ms before its up, as long as the press that
        // onlyAQuickStillSingleTapToggles ignores, yet it still counts as the second tap of a
        // double tap.
        TestHost.touch(a, MotionEvent.ACTION_DOWN, 540, 1200);
        TestHost.idle(350);
        TestHost.touch(a, MotionEvent.ACTION_UP, 540, 1200);
        assertEquals(1, a.commentClicks);
        TestHost.idle(400);
        // The share control takes taps at (1000, 1040). Its click shows this later tap is passed
        // on rather than swallowed as part of the double tap.
        TestHost.tap(a, 1000, 1040);
        TestHost.idle(100);
        assertEquals(1, a.shareClicks);
    }

    @Test
    public void aFinishedPlayerLeavesNoStateHoldingItsViews() throws Throwable {
        set("hide_right_controls", true);
        TestHost.tap(a, 540, 1200);
        TestHost.idle(400);
        assertTrue(clean());
        a.finish();
        TestHost.idle(400);
        // Per-activity state is keyed by the activity instance, so once the activity has finished
        // neither map may still hold it as a key.
        for (String name : new String[]{"sStateMap", "sIndepHideMap"}) {
            Field f = CleanPlayHook.class.getDeclaredField(name);
            f.setAccessible(true);
            assertFalse(name, ((Map<?, ?>) f.get(null)).containsKey(a));
        }
    }

    @Test
    public void keepDanmakuLeavesTheDanmakuLayerInCleanMode() throws Throwable {
        set("keep_danmaku", true);
        TestHost.tap(a, 540, 1200);
        TestHost.idle(400);
        assertTrue(clean());
        // With keep_danmaku on, the danmaku layer stays visible while its button is still hidden
        // with the other controls.
        assertEquals(View.VISIBLE, a.danmaku.getVisibility());
        assertEquals(View.INVISIBLE, a.danmakuButton.getVisibility());
    }

    @Test
    public void onlyAQuickStillSingleTapToggles() throws Throwable {
        // A 350 ms hold counts as a long press and does not toggle.
        TestHost.touch(a, MotionEvent.ACTION_DOWN, 540, 1200); // long press
        TestHost.idle(350);
        TestHost.touch(a, MotionEvent.ACTION_UP, 540, 1200);
        TestHost.idle(400);
        assertFalse(clean());
        // A 40 px move between down and up counts as a drag, not a tap.
        TestHost.touch(a, MotionEvent.ACTION_DOWN, 540, 1200); // drag of 40 px
        TestHost.touch(a, MotionEvent.ACTION_UP, 580, 1200);
        TestHost.idle(400);
        assertFalse(clean());
        TestHost.tap(a, 540, 1200); // double tap
        TestHost.idle(100);
        TestHost.tap(a, 540, 1200);
        TestHost.idle(400);
        // Neither tap of a double tap toggles clean mode, even 400 ms after it.
        assertFalse(clean());
        TestHost.idle(400);
        TestHost.tap(a, 540, 1200); // single tap: after the double-tap window only
        // A lone tap's toggle lands between 250 and 350 ms after the tap, once the double-tap
        // window has passed.
        TestHost.idle(250);
        assertFalse(clean());
        TestHost.idle(100);
        assertTrue(clean());
    }

    @Test
    public void landscapeEndsCleanModeAndPortraitBringsItBack() throws Throwable {
        TestHost.tap(a, 540, 1200);
        TestHost.idle(400);
        assertTrue(clean());
        // Adding +land switches to landscape, which must end clean mode and bring its controls
        // back.
        RuntimeEnvironment.setQualifiers("+land");
        TestHost.idle(400);
        assertEquals(View.VISIBLE, a.info.getVisibility());
        assertEquals(View.VISIBLE, a.rightColumn.getVisibility());
        // Taps in landscape do not start clean mode.
        TestHost.tap(a, 540, 1200);
        TestHost.idle(400);
        assertFalse(clean());
        RuntimeEnvironment.setQualifiers("+port");
        // Clean mode is checked right after a lone down event with no idle, so the return to
        // portrait must have brought it back by then.
        TestHost.touch(a, MotionEvent.ACTION_DOWN, 540, 1200);
        assertTrue(clean());
    }

    @Test
    public void cleanModeEndsWhenItsSwitchGoesOff() throws Throwable {
        TestHost.tap(a, 540, 1200);
        TestHost.idle(400);
        assertTrue(clean());
        set("clean_play_enabled", false);
        TestHost.idle(400);
        assertFalse(clean());
        // Turning the switch off also puts the seek bar's alpha back to 1.
        assertEquals(1f, a.seekBar.getAlpha(), 0f);
    }

    @Test
    public void doubleTapDoesNotResumeWhatWasPausedAndKeepsItPaused() throws Throwable {
        set("double_click_comment", true);
        TTVideoEngine engine = new TTVideoEngine();
        XposedHost.call(TestHost.method(TTVideoEngine.class, "play"), engine);
        // paused is set directly rather than through the hooked pause, so the engine reports
        // itself paused at the time of the double tap.
        engine.paused = true;
        TestHost.tap(a, 540, 1200);
        TestHost.idle(100);
        TestHost.tap(a, 540, 1200);
        assertEquals(1, a.commentClicks);
        // This play call goes through the hooked method after the double tap, yet plays stays 1
        // and paused stays true. The hook therefore skips this call, and it does not resume
        // playback on its own either.
        XposedHost.call(TestHost.method(TTVideoEngine.class, "play"), engine); // the app within the window
        TestHost.idle(500);
        assertEquals(1, engine.plays);
        assertTrue(engine.paused);
    }
}
