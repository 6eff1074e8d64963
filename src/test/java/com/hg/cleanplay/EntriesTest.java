/*
 * Checks that each way into the module's settings opens its dialog: long presses on the home and
 * mine tabs, a long press in a bottom corner, buttons added to share panels, and a row added to
 * the target app's settings page. Each test starts the module through TestHost and drives
 * target-app code through XposedHost.call, so the module's hooks run around that code. It then
 * calls opened(), which inspects the latest dialog, dismisses it and zeroes TabHideHook's debounce
 * time, so a second entry in the same test is not ignored. EntryRulesTest imports feed, show,
 * entry and opened statically.
 */
package com.hg.cleanplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dragon.read.base.share2.view.SharePanelDialog;
import com.hg.cleanplay.hook.TabHideHook;
import com.hg.cleanplay.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;

import io.github.libxposed.api.XposedHost;
import target.app.entries.FeedActivity;
import target.app.entries.settings.SettingsActivity;

/** The entries into the settings, the share/more panel buttons and stop app, each from the module's start. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    /** Starts the module and resumes the target app's feed page with the given switches on. */
    static FeedActivity feed(String... switchesOn) throws Throwable {
        TestHost.startModule();
        // Written with commit, so each switch is stored before the activity is built and resumed.
        for (String key : switchesOn) TestHost.prefs().edit().putBoolean(key, true).commit();
        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
        TestHost.resume(activity);
        // Moves the looper clock 700 ms so that work posted with a delay on resume has run before
        // the caller acts.
        TestHost.idle(700);
        return activity;
    }

    /** The target app shows a dialog (through the hooked Dialog.show); the module injects 300 ms later. */
    static View show(Dialog dialog) throws Throwable {
        // Called through XposedHost.call rather than dialog.show() so the hooks on Dialog.show
        // run; the 400 ms idle covers the 300 ms injection delay with 100 ms to spare.
        XposedHost.call(TestHost.method(Dialog.class, "show"), dialog);
        TestHost.idle(400);
        return dialog.getWindow().getDecorView();
    }

    /** The view labelled text, or its nearest ancestor that takes clicks; null when there is none. */
    static View entry(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            // From the matching label the walk climbs to the first ancestor with a click listener;
            // if none has one, it stops at the topmost View, whose parent is not a View. Example:
            // a label inside a clickable row returns the row.
            View v = root;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        // Depth-first in child order, so the first match wins; for a leaf the instanceof test
        // fails and the loop never runs.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = entry(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        // Callers that click the result fail with a NullPointerException when the label is
        // missing.
        return null;
    }

    /** Whether a dialog titled title opened and shows; closes it and forgets the last entry's debounce. */
    static boolean opened(String title) throws Exception {
        TestHost.idle(100);
        // Robolectric's latest dialog may be any dialog, hence the title check rather than
        // isShowing alone.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean showing = dialog != null && dialog.isShowing() && entry(dialog.getWindow().getDecorView(), title) != null;
        // Dismissed so that a later call does not count this dialog as still showing.
        if (dialog != null) dialog.dismiss();
        TestHost.idle(1);
        // Zeroing the static time through reflection lets the next entry fire at once instead of
        // being dropped as a repeat.
        Field last = TabHideHook.class.getDeclaredField("sLastEntryTriggerTime");
        last.setAccessible(true);
        last.set(null, 0L);
        return showing;
    }

    static boolean opened() throws Exception {
        return opened("清屏助手设置");
    }

    @Test
    public void homeTabLongPressOpensTheSettingsOrTheHomeCleanPage() throws Throwable {
        FeedActivity activity = feed();
        // performLongClick returns true only when the press was handled.
        assertTrue(activity.homeTab.performLongClick());
        assertTrue(opened());
        // With this switch on, the same home-tab long press opens the home-clean page instead of
        // the main settings.
        TestHost.prefs().edit().putBoolean(PrefManager.KEY_HOME_LONGPRESS_HOME_CLEAN, true).commit();
        assertTrue(activity.homeTab.performLongClick());
        assertTrue(opened("首页清屏设置"));
        assertEquals(0, activity.hostLongPresses);
    }

    @Test
    public void mineTabLongPressOpensTheSettings() throws Throwable {
        FeedActivity activity = feed();
        assertTrue(activity.mineTab.performLongClick());
        assertTrue(opened());
        assertEquals(0, activity.hostLongPresses);
    }

    @Test
    public void longPressInABottomCornerOpensTheSettings() throws Throwable {
        FeedActivity activity = feed(PrefManager.KEY_ENTRY_CORNER_LONGPRESS);
        // Only a down event, 5 px from the left and bottom edges: the 500 ms idle is the hold, and
        // no up event is needed for it to fire.
        TestHost.touch(activity, MotionEvent.ACTION_DOWN, 5, activity.getResources().getDisplayMetrics().heightPixels - 5);
        TestHost.idle(500);
        assertTrue(opened());
    }

    @Test
    public void sharePanelButtonsToggleFillAndOpenTheSettings() throws Throwable {
        FeedActivity activity = feed();
        // Built directly, not through the hooked constructor, so only the show hook adds the
        // buttons.
        SharePanelDialog panel = new SharePanelDialog(activity);
        View decor = show(panel);
        // Each button acts at once: the toggle turns auto-play history on, and the fill button
        // stores the series name as the target keyword.
        entry(decor, "指定剧集开/关").performClick();
        assertTrue(PrefManager.isAutoPlayHistoryEnabled());
        entry(decor, "填入当前剧名").performClick();
        assertEquals("霸道总裁爱上我", PrefManager.getAutoPlayTargetKeyword());
        entry(decor, "清屏设置").performClick();
        // The settings button closes the panel before the settings dialog opens.
        assertFalse(panel.isShowing());
        assertTrue(opened());
    }

    @Test
    public void confirmedStopFromThePanelKillsTheProcess() throws Throwable {
        FeedActivity activity = feed();
        entry(show(new SharePanelDialog(activity)), "停止运行").performClick();
        TestHost.idle(100);
        // The stop button first asks for confirmation, so nothing is killed yet.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // ShadowProcess records the kill instead of ending the test run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void targetSettingsPageGetsAnEntryThatOpensTheSettings() throws Throwable {
        TestHost.startModule();
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestHost.resume(page);
        // Resumed twice: a list of three rows means the entry is added once, not on each resume.
        TestHost.resume(page);
        assertEquals(3, page.adapter.dataList.size());
        // One holder is reused for two positions, as RecyclerView recycles rows.
        RecyclerView.ViewHolder holder = page.adapter.onCreateViewHolder(new FrameLayout(page), 0);
        assertEquals("清屏助手", ((TextView) bind(page, holder, 0)).getText().toString());
        holder.itemView.performClick();
        assertTrue(opened());
        // the entry's row, recycled for a normal row, keeps the click the app sets at bind
        bind(page, holder, 1).performClick();
        assertEquals("账号与安全", page.adapter.clicked);
    }

    @Test
    public void settingsPageEntryOpensTheSettingsWhenRowsAreReadOnlyOrInAHelper() throws Throwable {
        TestHost.startModule();
        // The rows extra picks the page's read-only and helper row setups; both must still get a
        // working entry.
        for (String rows : new String[] {"readOnly", "helper"}) {
            SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("rows", rows)).setup().get();
            TestHost.resume(page);
            View row = bind(page, page.adapter.onCreateViewHolder(new FrameLayout(page), 0), 0);
            // The case name is the assertion message, so a failure tells which setup broke.
            assertEquals(rows, "清屏助手", ((TextView) row).getText().toString());
            row.performClick();
            assertTrue(rows, opened());
        }
    }

    /** The target app binds row position of its settings page into holder, through the hooked onBindViewHolder. */
    static View bind(SettingsActivity page, RecyclerView.ViewHolder holder, int position) throws Throwable {
        // The module's hook runs around the adapter's own bind, which is how position 0 becomes
        // the entry row.
        XposedHost.call(TestHost.method(SettingsActivity.Adapter.class, "onBindViewHolder", RecyclerView.ViewHolder.class, int.class),
                page.adapter, holder, position);
        return holder.itemView;
    }
}
