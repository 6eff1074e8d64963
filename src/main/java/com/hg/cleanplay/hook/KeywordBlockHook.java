/*
 * Intercepts every Dialog.show() call in the hooked process and suppresses dialogs whose on-screen
 * text contains a user-configured keyword. The text is checked before the original show runs,
 * which stops the dialog outright, and again after it, once the window's views exist, in which
 * case the just-shown dialog is dismissed. A one-shot flag set through bypassNextDialogShow lets
 * the next show pass unchecked.
 */
package com.hg.cleanplay.hook;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/**
 * 关键词弹窗屏蔽：遇到包含指定关键词的弹窗，自动拦截不显示。
 */
public class KeywordBlockHook {
    private static final String TAG = "KeywordBlockHook";

    /**
     * Volatile so a set from another thread is seen by the show hook; the first show that reads it
     * clears it, so one bypass call exempts one dialog.
     */
    private static volatile boolean sBypassNextShow = false;

    public static void hook(XposedModule module, ClassLoader classLoader) {
        LogUtil.i("KeywordBlockHook: 初始化中...");

        try {
            Method dialogShow = Dialog.class.getDeclaredMethod("show");
            module.hook(dialogShow).intercept(chain -> {
                if (sBypassNextShow) {
                    sBypassNextShow = false;
                    return chain.proceed();
                }

                if (!PrefManager.isKeywordBlockEnabled()) {
                    return chain.proceed();
                }

                Object thisObject = chain.getThisObject();
                // peekDecorView gives null while the window has no decor view yet, so on a
                // dialog's first show this check usually finds nothing and the after-show check
                // does the blocking.
                if (thisObject instanceof Dialog && containsBlockedKeyword((Dialog) thisObject)) {
                    LogUtil.i("KeywordBlockHook: 关键词屏蔽：拦截弹窗（show前）");
                    // Returning null without proceeding skips the original show, so the dialog
                    // never appears.
                    return null;
                }

                Object result = chain.proceed();

                // The switch is read again because it may have changed while the original show
                // ran.
                if (!PrefManager.isKeywordBlockEnabled()) {
                    return result;
                }

                Object shownObject = chain.getThisObject();
                if (shownObject instanceof Dialog) {
                    Dialog dialog = (Dialog) shownObject;
                    if (containsBlockedKeyword(dialog)) {
                        LogUtil.i("KeywordBlockHook: 关键词屏蔽：拦截弹窗（show后dismiss）");
                        try {
                            dialog.dismiss();
                        } catch (Throwable ignored) {
                        }
                    }
                }

                return result;
            });
            LogUtil.i("KeywordBlockHook: Dialog.show() Hook 已应用");
        } catch (Throwable e) {
            LogUtil.e("KeywordBlockHook: Dialog.show() Hook 失败", e);
        }

        LogUtil.i("KeywordBlockHook: Hook 流程执行完毕");
    }

    /**
     * Keywords are a comma-separated list; each is trimmed, empty entries are skipped, and the
     * first case-sensitive substring match wins. Any exception counts as no match, so a failed
     * check lets the dialog show.
     */
    private static boolean containsBlockedKeyword(Dialog dialog) {
        try {
            if (dialog == null || dialog.getWindow() == null) return false;

            String keywords = PrefManager.getKeywordBlockList();
            if (keywords == null || keywords.trim().isEmpty()) return false;

            View decorView = dialog.getWindow().peekDecorView();
            if (decorView == null) return false;

            StringBuilder sb = new StringBuilder();
            // Texts are joined without separators, so a keyword can match across two views: "ab"
            // and "cd" give "abcd", which contains "bc".
            collectText(decorView, sb);
            String text = sb.toString();
            if (text.isEmpty()) return false;

            for (String kw : keywords.split(",")) {
                String trimmed = kw.trim();
                if (!trimmed.isEmpty() && text.contains(trimmed)) {
                    LogUtil.i("KeywordBlockHook: 匹配到关键词: " + trimmed);
                    return true;
                }
            }
        } catch (Throwable e) {
            LogUtil.e("KeywordBlockHook: 检查弹窗关键词失败", e);
        }
        return false;
    }

    /**
     * Depth-first; each TextView contributes its text and then its hint, so hints of empty fields
     * also count toward a match.
     */
    private static void collectText(View view, StringBuilder sb) {
        if (view == null) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text != null) {
                sb.append(text);
            }
            CharSequence hint = tv.getHint();
            if (hint != null) {
                sb.append(hint);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), sb);
            }
        }
    }

    public static void bypassNextDialogShow() {
        sBypassNextShow = true;
    }
}
