/*
 * Checks that KeywordBlockHook keeps a dialog from showing when the blocking switch is on and any
 * of its texts or EditText hints contains a listed keyword. It also checks that
 * bypassNextDialogShow lets exactly one blocked dialog through. Dialogs are shown through
 * XposedHost.call so the hook on Dialog.show runs.
 */
package com.hg.cleanplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hg.cleanplay.hook.KeywordBlockHook;
import com.hg.cleanplay.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.github.libxposed.api.XposedHost;

/** Keyword dialog blocking. */
@RunWith(RobolectricTestRunner.class)
public class KeywordBlockTest {

    private Activity activity;

    @Before
    public void start() throws Exception {
        TestHost.startModule();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void block(boolean on, String keywords) {
        // Stored with commit, so the hook reads the new list on the next show.
        TestHost.prefs().edit().putBoolean(PrefManager.KEY_KEYWORD_BLOCK, on)
                .putString(PrefManager.KEY_KEYWORD_BLOCK_LIST, keywords).commit();
    }

    /** A dialog holding the given texts (a leading "?" makes that one an EditText hint). */
    private Dialog dialog(String... texts) {
        Dialog dialog = new Dialog(activity);
        LinearLayout content = new LinearLayout(activity);
        for (String text : texts) {
            // The leading ? is stripped, and the rest becomes a hint, not text.
            if (text.startsWith("?")) {
                EditText edit = new EditText(activity);
                edit.setHint(text.substring(1));
                content.addView(edit);
            } else {
                TextView view = new TextView(activity);
                view.setText(text);
                content.addView(view);
            }
        }
        dialog.setContentView(content);
        return dialog;
    }

    /** The target app's Dialog.show(), through the module's interceptors. */
    private static boolean shown(Dialog dialog) throws Throwable {
        XposedHost.call(TestHost.method(Dialog.class, "show"), dialog);
        // Read before dismiss, which would make it false.
        boolean showing = dialog.isShowing();
        dialog.dismiss();
        return showing;
    }

    @Test
    public void dialogWithAListedKeywordIsNotShownOthersAreAndBypassLetsOneThrough() throws Throwable {
        block(true, "红包,广告");
        // Containment is enough: the second text holds a keyword inside a longer phrase.
        assertFalse(shown(dialog("恭喜", "领取红包")));
        assertTrue(shown(dialog("第1集", "继续观看")));

        KeywordBlockHook.bypassNextDialogShow();
        // The bypass covers one show only; the same text is blocked again right after.
        assertTrue(shown(dialog("领取红包")));
        assertFalse(shown(dialog("领取红包")));
    }

    @Test
    public void keywordMatching() throws Throwable {
        // Entries are trimmed and empty ones dropped, so this list holds just two keywords.
        block(true, " 签到 , ,VIP");
        assertFalse(shown(dialog("每日签到")));
        assertFalse(shown(dialog("?开通VIP")));
        // Matching is case-sensitive: lower-case text passes the upper-case keyword.
        assertTrue(shown(dialog("开通vip")));
        // A dialog with empty text is shown, so the empty entries never match.
        assertTrue(shown(dialog("")));
        // content built in onCreate exists only after show: dismissed right after
        assertFalse(shown(new AlertDialog.Builder(activity).setMessage("今日签到领金币").create()));

        // A list of nothing but blanks blocks nothing.
        block(true, " , ");
        assertTrue(shown(dialog("每日签到")));
        block(false, "签到");
        assertTrue(shown(dialog("每日签到")));
    }

    @Test
    public void aDialogAskingForNoTitleInItsFirstCreateShowsNoTitle() throws Throwable {
        block(true, "红包");
        Dialog dialog = new Dialog(activity) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                // A window feature must be requested before content is added, so this dialog can
                // only show without a title if nothing installs content before its onCreate runs.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(new TextView(getContext()));
            }
        };
        XposedHost.call(TestHost.method(Dialog.class, "show"), dialog);
        assertTrue(dialog.isShowing());
        assertNull(dialog.findViewById(android.R.id.title));
    }
}
