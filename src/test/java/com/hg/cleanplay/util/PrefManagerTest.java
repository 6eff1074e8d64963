/*
 * Robolectric tests of PrefManager. They cover the defaults its getters return before it has
 * preferences, reading back what its setters write, and parsing the area-clean cell list. They
 * also cover the listener that fires on switch changes and the stop broadcast that ends the app.
 * freshModule restarts the module before each test, and TestHost.prefs() is called wherever a test
 * needs preferences to exist.
 */
package com.hg.cleanplay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.hg.cleanplay.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrefManagerTest {

    @Before
    public void freshModule() throws Exception {
        TestHost.startModule();
    }

    @Test
    public void gettersGiveDefaultsBeforeInitAndSettersDoNotThrow() {
        // Right after startModule PrefManager has no preferences, so each getter below returns its
        // built-in default.
        assertFalse(PrefManager.isInitialized());
        assertNull(PrefManager.getPrefs());
        assertFalse(PrefManager.isVideoFilterEnabled());
        assertTrue(PrefManager.isCleanPlayEnabled());
        assertEquals(30, PrefManager.getIdleMinutes());
        assertEquals(20, PrefManager.getCountdownMinutes());
        assertEquals("23:00", PrefManager.getScheduleTime());
        assertEquals(3, PrefManager.getQualityLockSelection());
        assertEquals(2500L, PrefManager.getTopRestoreDelayMs());
        assertEquals(Set.of(4), PrefManager.getAreaCleanSelections());
        assertEquals("", PrefManager.getKeywordBlockList());
        // A setter called before init does not throw and has no effect, so the start time still
        // reads 0.
        PrefManager.setCountdownStartTime(5L);
        assertEquals(0L, PrefManager.getCountdownStartTime());
    }

    @Test
    public void settersAreReadBackAndCellListsSkipJunk() {
        // The stored list "0, 8,x," parses to {0, 8}: the space is trimmed, and both the
        // non-number and the empty piece after the last comma are skipped.
        TestHost.prefs().edit().putString(PrefManager.KEY_AREA_CLEAN_SELECTIONS, "0, 8,x,").apply();
        PrefManager.setCountdownStartTime(1234L);
        PrefManager.setAutoPlayTargetKeyword("剧名");
        PrefManager.setAutoPlayHistoryEnabled(true);
        assertEquals(1234L, PrefManager.getCountdownStartTime());
        assertEquals("剧名", PrefManager.getAutoPlayTargetKeyword());
        assertTrue(PrefManager.isAutoPlayHistoryEnabled());
        assertEquals(Set.of(0, 8), PrefManager.getAreaCleanSelections());
    }

    @Test
    public void switchListenerFiresOnSwitchesOnly() {
        AtomicInteger calls = new AtomicInteger();
        PrefManager.setOnSwitchChangedListener(calls::incrementAndGet);
        // A change to a boolean switch key fires the listener once, while a change to a string key
        // such as the keyword list does not. The 10 ms idles give the change notification time to
        // run.
        TestHost.prefs().edit().putBoolean(PrefManager.KEY_HIDE_TOP, true).apply();
        TestHost.idle(10);
        assertEquals(1, calls.get());
        TestHost.prefs().edit().putString(PrefManager.KEY_VIDEO_FILTER_KEYWORDS, "广告").apply();
        TestHost.idle(10);
        assertEquals(1, calls.get());
    }

    @Test
    public void stopBroadcastReachesTheReceiverAndEndsTheProcess() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // One fake app task is registered so the test can check afterwards that it was finished.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        // Called so preferences exist before the broadcast is sent.
        TestHost.prefs();

        PrefManager.sendStopAppBroadcast(app);
        TestHost.idle(10);

        // Handling the broadcast both kills this process and finishes and removes the app task.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(((ShadowAppTask) org.robolectric.shadow.api.Shadow.extract(task)).isFinishedAndRemoved());
    }
}
