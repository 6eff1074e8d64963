/*
 * Drives IdleKillHook's timed exits by moving the looper clock with TestHost.idle; the Config line
 * makes the hook's System.currentTimeMillis follow that clock. Before each test the module starts,
 * the activity manager is given one app task, the idle-kill switch goes on and the hook's static
 * timer and overlay state is cleared, since statics outlive a test in the same process. killed()
 * needs both the recorded process kill and the task finished and removed. Tests that set the wall
 * clock have the default zone restored afterwards.
 */
package com.hg.cleanplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Process;
import android.widget.TextView;

import com.hg.cleanplay.hook.IdleKillHook;
import com.hg.cleanplay.util.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Timed exit: idle minutes, daily HH:mm, countdown, the end overlay and the remaining-time text. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.hg.cleanplay.hook") // the hook reads System.currentTimeMillis: follow the looper clock
public class IdleKillTest {

    /**
     * Captured when the class loads, before any test changes the zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private Activity activity;
    private ActivityManager.AppTask task;

    @Before
    public void start() throws Exception {
        TestHost.startModule();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        task = ShadowAppTask.newInstance();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // With one app task listed, killed() can check that it was finished and removed.
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        TestHost.prefs().edit().putBoolean(PrefManager.KEY_IDLE_KILL, true).commit();
        // Cleared after the module starts, so a timer left by an earlier test cannot end this one.
        resetHook();
    }

    @After
    public void restoreZone() {
        // Without this, the zone from wallClockAtNoon would leak into later tests.
        TimeZone.setDefault(ZONE);
    }

    /** Forgets the hook's timer and overlay state from an earlier test or case. */
    private static void resetHook() throws Exception {
        ((Handler) field("sHandler").get(null)).removeCallbacksAndMessages(null);
        // With these flags false, the next resume starts the timer and the overlay afresh.
        field("sTimerStarted").set(null, false);
        field("sEndToastStarted").set(null, false);
        field("sOverlayShowing").set(null, false);
        field("sOverlayView").set(null, null);
    }

    private static Field field(String name) throws Exception {
        Field f = IdleKillHook.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static SharedPreferences.Editor prefs() {
        return TestHost.prefs().edit();
    }

    private boolean killed() {
        // Both halves are required: a kill without the task finished, or the reverse, counts as
        // not ended.
        return ShadowProcess.wasKilled(Process.myPid()) && shadowOf(task).isFinishedAndRemoved();
    }

    private static TextView overlay() throws Exception {
        return (TextView) field("sOverlayView").get(null);
    }

    /** Sets the zone so that the wall clock (which Calendar reads) is now 12:00:10 there. */
    private static void wallClockAtNoon() {
        long day = 86_400_000L;
        // Worked example: at 03:00:00 UTC the offset is 9 h 0 min 10 s, giving 12:00:10 local; at
        // 20:00:00 UTC it is 16 h 0 min 10 s.
        long offset = Math.floorMod(12 * 3_600_000L + 10_000L - Calendar.getInstance().getTimeInMillis(), day);
        // An offset above half a day is moved back by a day, so the 20:00 case becomes minus 7 h
        // 59 min 50 s and still lands on 12:00:10.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    @Test
    public void idleMinutesEndTheAppAfterAnOverlayCountingDownInTheChosenColours() throws Throwable {
        // One idle minute, with the overlay 10 s before the end: opaque red text on opaque green.
        prefs().putBoolean(PrefManager.KEY_IDLE_MODE, true).putInt(PrefManager.KEY_IDLE_MINUTES, 1)
                .putBoolean(PrefManager.KEY_END_TOAST, true).putInt(PrefManager.KEY_END_TOAST_ADVANCE, 10)
                .putInt(PrefManager.KEY_END_TOAST_TEXT_COLOR, 0xFFFF0000).putInt(PrefManager.KEY_END_TOAST_BG_COLOR, 0xFF00FF00).commit();
        TestHost.resume(activity);
        TestHost.idle(30_000);
        // 30 s into the 60 s idle minute.
        assertEquals("闲时倒计时: 0分30秒", IdleKillHook.getCountdownString());
        TestHost.idle(19_000);
        // At 49 s, one second before the 50 s mark where 60 minus 10 puts the overlay, there is
        // none yet.
        assertNull(overlay());

        TestHost.idle(1_000);
        assertEquals("将在10秒后结束运行", overlay().getText().toString());
        assertEquals(0xFFFF0000, overlay().getCurrentTextColor());
        assertEquals(0xFF00FF00, ((GradientDrawable) overlay().getBackground()).getColor().getDefaultColor());
        TestHost.idle(9_500); // drawing the overlay moves Robolectric's clock a few ms a second
        assertEquals("将在1秒后结束运行", overlay().getText().toString());
        assertFalse(killed());

        // By 61.5 s the idle minute has passed and the app has ended.
        TestHost.idle(2_000);
        assertTrue(killed());
    }

    @Test
    public void aTouchWhileTheEndOverlayCountsDownStartsItsCountAgainFromTheIdleMinutes() throws Throwable {
        prefs().putBoolean(PrefManager.KEY_IDLE_MODE, true).putInt(PrefManager.KEY_IDLE_MINUTES, 1)
                .putBoolean(PrefManager.KEY_END_TOAST, true).putInt(PrefManager.KEY_END_TOAST_ADVANCE, 10).commit();
        TestHost.resume(activity);
        TestHost.idle(50_000);
        assertEquals("将在10秒后结束运行", overlay().getText().toString());
        // The touch restarts the idle minute while the overlay stays up and keeps counting.
        TestHost.touch(activity, android.view.MotionEvent.ACTION_DOWN, 10, 10);
        TestHost.idle(1_000);
        assertEquals("将在60秒后结束运行", overlay().getText().toString()); // a touch just after the last tick: 59 s and a few ms
    }

    @Test
    public void scheduleTimeFormat() throws Throwable {
        wallClockAtNoon();
        prefs().putBoolean(PrefManager.KEY_SCHEDULE_MODE, true).commit();
        // With the wall clock at 12:00:10, 12:30 leaves 29 min 50 s; 7:5 reads as 07:05 the next
        // day, 19 h 4 min 50 s away; an hour alone, such as 13, means 13:00; text that does not
        // parse yields the invalid-format message.
        String[][] cases = {{"12:30", "定时: 00:29:"}, {"7:5", "定时: 19:04:"}, {"13", "定时: 00:59:"}, {"x", "定时: 时间格式无效"}};
        for (String[] c : cases) {
            prefs().putString(PrefManager.KEY_SCHEDULE_TIME, c[0]).commit();
            assertTrue(c[0], IdleKillHook.getCountdownString().startsWith(c[1]));
        }
        prefs().putString(PrefManager.KEY_SCHEDULE_TIME, "24:00").commit();
        // An hour of 24 gives no string at all, unlike the unparsable text above, which gives a
        // message.
        assertNull(IdleKillHook.getCountdownString());

        // at 12:00 the app ends once nothing happened for a minute
        prefs().putString(PrefManager.KEY_SCHEDULE_TIME, "12:00").commit();
        TestHost.resume(activity);
        // 12:00 is already 10 s past, yet the touch at 55 s moves the end to one idle minute after
        // it: not ended at 110 s, ended by 116 s.
        TestHost.idle(55_000);
        TestHost.touch(activity, android.view.MotionEvent.ACTION_DOWN, 10, 10);
        TestHost.idle(55_000);
        assertFalse(killed());
        TestHost.idle(6_000);
        assertTrue(killed());
    }

    @Test
    public void countdownExpiredBeforeThisLaunchStartsAgainInsteadOfEndingTheApp() throws Throwable {
        // The clock moves 120 s first, so a start stored at 50 000 ms plus one minute ended at 110
        // 000 ms, before this launch.
        TestHost.idle(120_000);
        prefs().putBoolean(PrefManager.KEY_COUNTDOWN_MODE, true).putInt(PrefManager.KEY_COUNTDOWN_MINUTES, 1)
                .putLong(PrefManager.KEY_COUNTDOWN_START_TIME, 50_000).commit();
        TestHost.resume(activity);
        // Runs what resume posted without moving the clock.
        TestHost.idle(0);
        assertFalse(killed());
        // The stored start is replaced by the launch time, so a full minute counts again.
        assertEquals(field("sAppLaunchTime").get(null), PrefManager.getCountdownStartTime());
        assertEquals("倒计时: 1分0秒", IdleKillHook.getCountdownString());

        TestHost.idle(59_000);
        assertFalse(killed());
        // 60 s after the restart, the app has ended.
        TestHost.idle(1_000);
        assertTrue(killed());
    }

    @Test
    public void endOverlayAdvanceIsClampedToTenToThirtySeconds() throws Throwable {
        // Each case is the advance asked for, the ms until the overlay and the seconds shown: 5 is
        // raised to 10, so the overlay comes at 50 s; 99 is lowered to 30, so it comes at 30 s.
        int[][] cases = {{5, 50_000, 10}, {99, 30_000, 30}};
        for (int[] c : cases) {
            // Reset for each case, since the same activity is resumed again and the timer flags
            // would stay set.
            resetHook();
            prefs().putBoolean(PrefManager.KEY_IDLE_MODE, true).putInt(PrefManager.KEY_IDLE_MINUTES, 1)
                    .putBoolean(PrefManager.KEY_END_TOAST, true).putInt(PrefManager.KEY_END_TOAST_ADVANCE, c[0]).commit();
            TestHost.resume(activity);
            // One second before the expected time there is still no overlay.
            TestHost.idle(c[1] - 1_000);
            assertNull(overlay());
            TestHost.idle(1_000);
            assertEquals("将在" + c[2] + "秒后结束运行", overlay().getText().toString());
        }
    }
}
