/*
 * Pins down the thresholds behind the entries: the bottom-corner area and hold time for the long
 * press, which dialogs count as panels that get the buttons, and that a panel shown again gets
 * them only once. It reuses EntriesTest's helpers, so every press and panel check goes through
 * opened() or show() and their idle times.
 */
package com.hg.cleanplay;

import static com.hg.cleanplay.EntriesTest.entry;
import static com.hg.cleanplay.EntriesTest.feed;
import static com.hg.cleanplay.EntriesTest.opened;
import static com.hg.cleanplay.EntriesTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dragon.read.base.share2.view.SharePanelDialog;
import com.dragon.read.component.shortvideo.impl.moredialog.ShortSeriesMorePanelDialog;
import com.hg.cleanplay.hook.ExtraEntryHook;
import com.hg.cleanplay.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.github.libxposed.api.XposedHost;
import target.app.entries.FeedActivity;

/** The rules the entries rest on: corner area and hold time, which dialogs are panels, one injection a panel. */
@RunWith(RobolectricTestRunner.class)
public class EntryRulesTest {

    /** A finger held at (x, y) for holdMs, then lifted: whether the settings opened. */
    private static boolean press(Activity activity, float x, float y, long holdMs) throws Throwable {
        // Each press ends with opened(), which also zeroes the debounce, so consecutive presses in
        // one test do not affect one another.
        TestHost.touch(activity, MotionEvent.ACTION_DOWN, x, y);
        TestHost.idle(holdMs);
        TestHost.touch(activity, MotionEvent.ACTION_UP, x, y);
        return opened();
    }

    /** A plain target-app dialog showing the given texts. */
    private static Dialog dialog(Context context, String... texts) {
        // A plain Dialog rather than a panel class, so only its texts can make it a panel.
        Dialog dialog = new Dialog(context);
        LinearLayout content = new LinearLayout(context);
        for (String s : texts) {
            TextView tv = new TextView(context);
            tv.setText(s);
            content.addView(tv);
        }
        dialog.setContentView(content);
        return dialog;
    }

    /** Shows the dialog as the target app does: whether it got the panel buttons. */
    private static boolean injected(Dialog dialog) throws Throwable {
        // Finding the stop button is taken as proof that the panel buttons were added.
        boolean buttons = entry(show(dialog), "停止运行") != null;
        dialog.dismiss();
        return buttons;
    }

    private static int count(View root, String text) {
        // Counts every exact match in the subtree, root included, unlike entry, which stops at the
        // first.
        int n = root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? 1 : 0;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            n += count(((ViewGroup) root).getChildAt(i), text);
        }
        return n;
    }

    @Test
    public void cornerIsTheBottomEightPercentAndTheOuterTwelvePercentHeldHalfASecond() throws Throwable {
        FeedActivity activity = feed(PrefManager.KEY_ENTRY_CORNER_LONGPRESS);
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Each case sits 1 px inside or outside a bound: the corner means x below 12% or above 88%
        // of the width and y below 92% of the height.
        assertTrue(press(activity, w * 0.12f - 1, h * 0.92f + 1, 500));
        assertTrue(press(activity, w * 0.88f + 1, h - 1, 500));
        // Just inside the middle span, so on the bottom edge yet outside both corners.
        assertFalse(press(activity, w * 0.12f + 1, h - 1, 500));
        assertFalse(press(activity, w * 0.88f - 1, h - 1, 500));
        // At the left edge but 1 px above the bottom band.
        assertFalse(press(activity, 1, h * 0.92f - 1, 500));
        // A 499 ms hold is too short; 500 ms is the least that opens the settings.
        assertFalse(press(activity, 1, h - 1, 499));

        TestHost.prefs().edit().putBoolean(PrefManager.KEY_ENTRY_CORNER_LONGPRESS, false).commit();
        assertFalse(press(activity, 1, h - 1, 500));
    }

    @Test
    public void panelsAreTheShareAndMoreDialogsOrDialogsShowingTheirTexts() throws Throwable {
        FeedActivity activity = feed();
        // The two panel classes qualify by type; a plain dialog needs both texts of a pair, and
        // one text alone or an unrelated text is not enough.
        assertTrue(injected(new SharePanelDialog(activity)));
        assertTrue(injected(new ShortSeriesMorePanelDialog(activity)));
        assertTrue(injected(dialog(activity, "倍速", "清晰度")));
        assertTrue(injected(dialog(activity, "分享至", "取消")));
        assertFalse(injected(dialog(activity, "倍速")));
        assertFalse(injected(dialog(activity, "恭喜获得红包")));

        Dialog own = dialog(activity, "倍速", "清晰度");
        // Marking a dialog as the module's own keeps the buttons out even when its texts match.
        ExtraEntryHook.markOwnDialog(own);
        assertFalse(injected(own));
        assertFalse(injected(new Dialog(activity) {
            { setContentView(new TextView(activity) {{ setText("分享至"); }}); }
        }));

        TestHost.prefs().edit().putBoolean(PrefManager.KEY_ENTRY_SHARE_MENU, false).commit();
        // built through the hooked constructor: its fallback looks again 500 ms after construction
        SharePanelDialog share = (SharePanelDialog) XposedHost.call(SharePanelDialog.class.getConstructor(Context.class), null, activity);
        View decor = show(share);
        // show() waits 400 ms and this adds 200 ms, passing the 500 ms fallback, so both chances
        // to inject have run while the switch is off.
        TestHost.idle(200);
        assertEquals(null, entry(decor, "停止运行"));
    }

    @Test
    public void topRowButtonsSitInsideTheirPanel() throws Throwable {
        View decor = show(new ShortSeriesMorePanelDialog(feed()));
        // A y of 0 or more means the button does not stick out above the top of its parent.
        for (String label : new String[] {"停止运行", "指定剧集开/关", "填入当前剧名", "清屏设置"}) {
            assertTrue(label, entry(decor, label).getY() >= 0);
        }
    }

    @Test
    public void aPanelShownAgainGetsItsButtonsOnce() throws Throwable {
        FeedActivity activity = feed();
        SharePanelDialog share = (SharePanelDialog) XposedHost.call(SharePanelDialog.class.getConstructor(Context.class), null, activity);
        // Two shows, a dismiss and a third show of a panel built through the hooked constructor
        // still leave one stop button and six children in its items container.
        show(share);
        show(share);
        share.dismiss();
        View decor = show(share);
        assertEquals(1, count(decor, "停止运行"));
        assertEquals(6, share.items.getChildCount());

        ShortSeriesMorePanelDialog more = new ShortSeriesMorePanelDialog(activity);
        show(more);
        // The more panel, built directly, is shown twice as well and keeps a single settings
        // button.
        assertEquals(1, count(show(more), "清屏设置"));
    }
}
