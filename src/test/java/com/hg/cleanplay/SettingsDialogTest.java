/*
 * Tests SettingsDialog, the module's settings UI. It opens on the activity beneath a wrapper
 * context; each switch, option group and text field writes PrefManager at once, and invalid field
 * text keeps the stored value. The home-clean page writes what HomeCleanHook applies to the home
 * page. The dialog must also pass unchanged through the module's own keyword, panel and video-text
 * hooks, and opening without an activity fails.
 */
package com.hg.cleanplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.hg.cleanplay.hook.SettingsDialog;
import com.hg.cleanplay.util.PrefManager;

import java.util.Set;

import io.github.libxposed.api.XposedHost;
import target.app.settings.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    private Activity activity;

    @Before
    public void start() throws Exception {
        TestHost.startModule();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static View decor() {
        // Whichever dialog opened last, normally the one the test has just opened.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static TextView find(View v, String text) {
        // Depth-first, first exact match; null when no view holds the text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The input field on the row labelled {@code label}. */
    private static TextView field(String label) {
        // Relies on each field row holding its label first and its input second; a missing label
        // throws a NullPointerException.
        return (TextView) ((ViewGroup) find(decor(), label).getParent()).getChildAt(1);
    }

    @Test
    public void showOpensOnTheActivityAndItsSwitchesAndOptionsAreReadBack() {
        // An array so the listener lambda can count.
        int[] switchChanged = {0};
        PrefManager.setOnSwitchChangedListener(() -> switchChanged[0]++);
        // Given a theme wrapper around the activity rather than the activity itself.
        SettingsDialog.show(new ContextThemeWrapper(activity, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dialog wraps its context in a ContextThemeWrapper itself; a base that is the activity,
        // not the wrapper passed in, shows the dialog was built on the activity found beneath it.
        assertTrue(dialog.getContext() instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) dialog.getContext()).getBaseContext() == activity);

        find(decor(), "双击打开评论").performClick();
        assertTrue(PrefManager.isDoubleClickCommentEnabled());
        // One click turns the switch on and fires the listener once.
        assertEquals(1, switchChanged[0]);

        find(decor(), "左上").performClick();
        find(decor(), "中间").performClick();
        // Top-left and then the middle option leave index 0 alone in the set.
        assertEquals(Set.of(0), PrefManager.getAreaCleanSelections());
        find(decor(), "横屏").performClick();
        assertEquals(Set.of(0), PrefManager.getHideStatusBarSelections());
        find(decor(), "1080P").performClick();
        // The 1080P option is stored as selection index 4.
        assertEquals(4, PrefManager.getQualityLockSelection());
    }

    @Test
    public void homeCleanDirectWritesTheConfigThatHomeCleanHookApplies() throws Throwable {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // HomeCleanHook counts a non-feed tab as seen within 4 s of uptime 0; a device is up longer
        TestHost.idle(5000);
        // Returns true and opens the home-clean page on an activity.
        assertTrue(SettingsDialog.showHomeCleanDirect(home));
        find(decor(), "开启首页清屏").performClick();
        find(decor(), "按关键词隐藏文字").performClick();
        // Setting the text writes the keyword with no confirm step.
        field("隐藏关键词（逗号分隔）").setText("推广");
        assertTrue(PrefManager.isHomeCleanEnabled());

        ShadowDialog.getLatestDialog().dismiss();
        TestHost.idle(1000);
        // After dismissal and 1 s, the promo view is INVISIBLE, hidden but still taking its space.
        assertEquals(View.INVISIBLE, home.promo.getVisibility());
    }

    @Test
    public void homeLongPressGroupChoosesWhatTheLongPressOpens() {
        SettingsDialog.show(activity);
        find(decor(), "首页清屏设置").performClick();
        assertTrue(PrefManager.isHomeLongPressHomeCleanDirect());
        // The hint under the group changes to name the chosen page.
        assertNotNull(find(decor(), "长按「首页」将打开：首页清屏设置"));
        find(decor(), "模块设置").performClick();
        assertFalse(PrefManager.isHomeLongPressHomeCleanDirect());
        find(decor(), "长按「首页」打开设置").performClick();
        // The switch row itself turns the home long-press entry off.
        assertFalse(PrefManager.isEntryHomeLongpressEnabled());
    }

    @Test
    public void emptyOrInvalidFieldsKeepTheStoredValue() {
        TestHost.prefs().edit().putInt(PrefManager.KEY_TOP_ALPHA, 40).apply();
        SettingsDialog.show(activity);
        TextView alpha = field("顶部控件透明度");
        assertEquals("40", alpha.getText().toString());
        // Empty, non-numeric and too-large values each leave 40 in place; 70 is then accepted.
        for (String bad : new String[]{"", "abc", "150"}) {
            alpha.setText(bad);
            assertEquals(40, PrefManager.getTopControlsAlpha());
        }
        alpha.setText("70");
        assertEquals(70, PrefManager.getTopControlsAlpha());

        TextView delay = field("顶部控件恢复时长（毫秒）");
        delay.setText("x");
        // Unparsable text leaves the delay at 2500 ms.
        assertEquals(2500L, PrefManager.getTopRestoreDelayMs());
        delay.setText("800");
        assertEquals(800L, PrefManager.getTopRestoreDelayMs());

        field("结束时间（HH:mm）").setText("25:00");
        // 25:00 is rejected, so the time stays 23:00.
        assertEquals("23:00", PrefManager.getScheduleTime());
        TextView color = field("提示文字颜色（#AARRGGBB）");
        color.setText("#zz");
        // An unparsable colour leaves opaque white.
        assertEquals(0xFFFFFFFF, PrefManager.getEndToastTextColor());
        color.setText("#FF00FF00");
        assertEquals(0xFF00FF00, PrefManager.getEndToastTextColor());
    }

    @Test
    public void ownDialogIsNeitherKeywordBlockedNorGivenPanelButtonsNorVideoFiltered() throws Throwable {
        // Both the block list and the video filter name the dialog's own title, so only the
        // own-dialog exclusion lets it show with the title visible.
        TestHost.prefs().edit().putBoolean(PrefManager.KEY_KEYWORD_BLOCK, true)
                .putString(PrefManager.KEY_KEYWORD_BLOCK_LIST, "清屏助手")
                .putBoolean(PrefManager.KEY_VIDEO_FILTER, true)
                .putString(PrefManager.KEY_VIDEO_FILTER_KEYWORDS, "清屏助手").apply();
        SettingsDialog.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The stand-in host cannot see the module's own direct show(): replay it through the
        // interceptors, as the framework would run it.
        dialog.dismiss();
        XposedHost.call(TestHost.method(Dialog.class, "show"), dialog);
        // Long enough for the 300 ms panel injection and the 500 ms fallback to have run.
        TestHost.idle(1000);
        assertTrue(dialog.isShowing());
        assertNull(find(decor(), "停止运行"));
        TextView title = find(decor(), "清屏助手设置");
        // Setting the title through the hooked setText leaves it visible, so the video filter
        // spared it.
        XposedHost.call(TextView.class.getMethod("setText", CharSequence.class), title, title.getText());
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void withoutAnActivityShowThrowsAndTheDirectPageReportsFalse() {
        // An application context has no activity: show throws IllegalStateException and the direct
        // page reports false.
        assertThrows(IllegalStateException.class, () -> SettingsDialog.show(RuntimeEnvironment.getApplication()));
        assertFalse(SettingsDialog.showHomeCleanDirect(RuntimeEnvironment.getApplication()));
    }
}
