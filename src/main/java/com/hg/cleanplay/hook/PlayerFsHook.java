/*
 * Watches every Activity resume and, while an activity whose class name contains
 * "ShortSeriesActivity" is in front, runs a 300 ms main-looper poll that fades fullscreen-related
 * buttons to a configured transparency and hides text views matching the player keyword list.
 * Before each change the view's original alpha or visibility is stored in a weak map, so that
 * resuming another activity, a finishing player, both switches off or a changed keyword list can
 * put the views back. The tracked activity and the single pending poll runnable are static state
 * shared by the resume hook and the poll.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * 全屏播放器模块：
 * 1) 全屏按钮透明度按百分比动态应用到按钮控件
 * 2) 播放器隐藏关键词
 */
public class PlayerFsHook {
    private static final String TAG = "PlayerFsHook";

    /**
     * Bound to the main looper so the poll reads and changes views on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final long POLL_INTERVAL_MS = 300;

    private static Activity sFullSeriesActivity = null;
    private static Runnable sPollRunnable = null;

    /**
     * Weak keys let views of a discarded layout be collected without explicit removal; each value
     * is the alpha or visibility seen before the first change.
     */
    private static final WeakHashMap<View, Float> sAppliedAlpha = new WeakHashMap<>();
    private static final WeakHashMap<View, Integer> sHiddenViews = new WeakHashMap<>();

    /**
     * Keyword string applied on the previous tick; a different string triggers a restore before
     * re-hiding.
     */
    private static String sLastKeywords = null;

    public static void hook(XposedModule module, ClassLoader classLoader) {
        try {
            Class<?> activityClass = Class.forName("android.app.Activity", false, classLoader);
            Method onResume = null;
            // Picks the no-argument onResume among Activity's declared methods.
            for (Method m : activityClass.getDeclaredMethods()) {
                if (m.getName().equals("onResume") && m.getParameterTypes().length == 0) {
                    onResume = m;
                    break;
                }
            }
            if (onResume == null) {
                LogUtil.w("PlayerFsHook: 未找到 Activity.onResume");
                return;
            }
            // onActivityResumed runs before the original onResume, which chain.proceed then calls
            // even if the handling threw.
            module.hook(onResume).intercept(chain -> {
                try {
                    Object target = chain.getThisObject();
                    if (target instanceof Activity) {
                        onActivityResumed((Activity) target);
                    }
                } catch (Throwable e) {
                    LogUtil.e("PlayerFsHook: onResume 处理异常", e);
                }
                return chain.proceed();
            });
            LogUtil.i("PlayerFsHook: Activity.onResume Hook 已注册");
        } catch (Throwable e) {
            LogUtil.e("PlayerFsHook: PlayerFsHook 注册失败", e);
        }
    }

    private static void onActivityResumed(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        String className = activity.getClass().getName();
        if (className.contains("ShortSeriesActivity")) {
            // A different player instance taking over gets its predecessor's views restored first.
            if (sFullSeriesActivity != null && sFullSeriesActivity != activity) {
                restoreAll();
            }
            sFullSeriesActivity = activity;
            startPolling(activity);
            LogUtil.d("PlayerFsHook: 检测到完整剧集播放器，全屏观看按钮透明度轮询已启动");
        } else {
            // Any other resumed activity drops the tracking when it is the tracked one or the
            // tracked player is finishing, and always stops the poll and restores views, so fades
            // and hides don't stay once the player leaves the front.
            if (sFullSeriesActivity == activity || sFullSeriesActivity != null && sFullSeriesActivity.isFinishing()) {
                sFullSeriesActivity = null;
            }
            stopPolling();
            restoreAll();
        }
    }

    private static void startPolling(final Activity activity) {
        // Cancels any earlier loop so one runnable is pending at a time; the first tick comes one
        // interval after the resume.
        stopPolling();
        sPollRunnable = new Runnable() {
            @Override
            public void run() {
                // A finishing activity ends the loop; its views are restored and it is let go.
                if (activity == null || activity.isFinishing()) {
                    restoreAll();
                    sPollRunnable = null;
                    sFullSeriesActivity = null;
                    return;
                }
                boolean fsEnabled = PrefManager.isPlayerFsEnabled();
                boolean kwEnabled = PrefManager.isPlayerHideKwEnabled();
                if (!fsEnabled && !kwEnabled) {
                    restoreAll();
                    sPollRunnable = null;
                    sFullSeriesActivity = null;
                    return;
                }
                applyFullscreenAlpha(activity);
                applyHideKeyword(activity);
                // Reposting this same runnable keeps sPollRunnable the pending callback that
                // stopPolling removes.
                sHandler.postDelayed(this, POLL_INTERVAL_MS);
            }
        };
        sHandler.postDelayed(sPollRunnable, POLL_INTERVAL_MS);
    }

    private static void stopPolling() {
        if (sPollRunnable != null) {
            sHandler.removeCallbacks(sPollRunnable);
            sPollRunnable = null;
        }
    }

    private static void applyFullscreenAlpha(Activity activity) {
        try {
            View decorView = activity.getWindow().getDecorView();
            if (decorView == null) return;
            int fsAlpha = PrefManager.getPlayerFsAlpha();
            // fsAlpha is a transparency percentage; 0 or below gives back the buttons' alpha and
            // leaves keyword-hidden views to applyHideKeyword.
            if (fsAlpha <= 0 || !PrefManager.isPlayerFsEnabled()) { restoreAppliedAlpha(); return; }
            // Example: fsAlpha 30 gives alpha 0.7; fsAlpha 150 gives -0.5, clamped to 0 below.
            float targetAlpha = (100 - fsAlpha) / 100.0f;
            if (targetAlpha < 0f) targetAlpha = 0f;
            if (targetAlpha > 1f) targetAlpha = 1f;
            traverseAndApply(decorView, targetAlpha);
        } catch (Throwable e) {
            LogUtil.e("PlayerFsHook: applyFullscreenAlpha 异常", e);
        }
    }

    private static void traverseAndApply(View view, float targetAlpha) {
        if (view == null) return;
        try {
            boolean isFsBtn = HomeCleanHook.isFullscreenButtonRelated(view);
            if (isFsBtn) {
                // Only the first-seen alpha is stored, so later ticks, which see the
                // already-changed value, don't overwrite the original.
                if (sAppliedAlpha.get(view) == null) {
                    sAppliedAlpha.put(view, view.getAlpha());
                }
                // The 0.01 tolerance skips a redundant setAlpha and log line on every tick once
                // the target is reached.
                if (Math.abs(view.getAlpha() - targetAlpha) > 0.01f) {
                    view.setAlpha(targetAlpha);
                    LogUtil.d("PlayerFsHook: 全屏观看按钮透明度应用 " +
                            view.getClass().getName() + " alpha=" + view.getAlpha() + " target=" + targetAlpha);
                }
                // A matched button's children are not visited.
                return;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    traverseAndApply(group.getChildAt(i), targetAlpha);
                }
            }
        } catch (Throwable e) {
            LogUtil.e("PlayerFsHook: traverseAndApply 异常", e);
        }
    }

    private static void applyHideKeyword(Activity activity) {
        try {
            // Switch off or no keywords: show again what keyword hiding hid.
            String keywordsStr = PrefManager.getPlayerHideKeywords();
            if (!PrefManager.isPlayerHideKwEnabled() || keywordsStr == null || keywordsStr.trim().isEmpty()) {
                restoreHiddenViews();
                return;
            }

            // On a changed list, views hidden under the old keywords are shown again before the
            // new list is applied.
            if (sLastKeywords == null || !sLastKeywords.equals(keywordsStr)) {
                sLastKeywords = keywordsStr;
                restoreHiddenViews();
            }

            View decorView = activity.getWindow().getDecorView();
            if (decorView == null) return;

            int rootW = decorView.getWidth();
            int rootH = decorView.getHeight();
            // Zero size means layout hasn't happened yet; the next tick retries. The sizes bound
            // which container may be hidden.
            if (rootW <= 0 || rootH <= 0) return;

            traverseHideKeyword(decorView, keywordsStr, rootW, rootH);
        } catch (Throwable e) {
            LogUtil.e("PlayerFsHook: applyHideKeyword 异常", e);
        }
    }

    /**
     * 遍历根布局，查找文字包含关键词的视图并隐藏它或其所在的容器。
     */
    private static void traverseHideKeyword(View view, String keywordsStr, int rootW, int rootH) {
        if (view == null) return;
        try {
            if (view instanceof TextView) {
                CharSequence tvText = ((TextView) view).getText();
                // Only the text, not the hint, is matched here, and texts of one character are
                // skipped.
                if (tvText != null && tvText.length() > 1) {
                    String actualText = tvText.toString();
                    String[] keywords = keywordsStr.split(",");

                    for (String kw : keywords) {
                        String trimmedKw = kw.trim();
                        if (!trimmedKw.isEmpty() && actualText.contains(trimmedKw)) {
                            View target = findHideKeywordTarget(view, rootW, rootH);
                            hideView(target, "hideKw");
                            // One matching keyword is enough; the rest are not checked for this
                            // view.
                            break;
                        }
                    }
                }
            }

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    traverseHideKeyword(group.getChildAt(i), keywordsStr, rootW, rootH);
                }
            }
        } catch (Throwable e) {
            LogUtil.e("PlayerFsHook: traverseHideKeyword 异常", e);
        }
    }

    /**
     * 向上最多2层查找带背景且尺寸较小的父容器，找不到则返回文字视图本身。
     */
    private static View findHideKeywordTarget(View textView, int rootW, int rootH) {
        View current = textView;
        try {
            // With a 1080x2400 root, a parent is chosen if it has a background and measures under
            // 756 px wide and 480 px tall; otherwise the walk goes one level higher, then falls
            // back to the text view itself.
            for (int i = 0; i < 2; i++) {
                if (!(current.getParent() instanceof ViewGroup)) break;
                ViewGroup parent = (ViewGroup) current.getParent();
                if (parent == null || parent == current) break;

                int pw = parent.getWidth();
                int ph = parent.getHeight();

                if (pw > 0 && ph > 0 && parent.getBackground() != null &&
                    pw < rootW * 0.7f && ph < rootH * 0.2f) {
                    return parent;
                }
                current = parent;
            }
        } catch (Throwable e) {
            return textView;
        }
        return textView;
    }

    private static void hideView(View view, String sourceTag) {
        if (!sHiddenViews.containsKey(view)) {
            // Recorded once, so repeated hiding on each tick keeps the visibility from before the
            // first hide.
            sHiddenViews.put(view, view.getVisibility());
        }
        if (view.getVisibility() != View.INVISIBLE) {
            // INVISIBLE keeps the view's space in the layout, so neighbouring views don't move.
            view.setVisibility(View.INVISIBLE);
            try {
                LogUtil.d("PlayerFsHook: 隐藏[" + sourceTag + "] " + view.getClass().getName() +
                        " w=" + view.getWidth() + " h=" + view.getHeight() +
                        (view instanceof TextView ? " text=" + ((TextView) view).getText() : ""));
            } catch (Throwable ignored) {}
        }
    }

    private static void restoreHiddenViews() {
        try {
            synchronized (sHiddenViews) {
                for (View view : sHiddenViews.keySet()) {
                    if (view != null) {
                        Integer origVis = sHiddenViews.get(view);
                        // setVisibility is called only when the current value differs from the
                        // recorded one.
                        if (origVis != null && view.getVisibility() != origVis) {
                            view.setVisibility(origVis);
                        }
                    }
                }
                // Clearing after restoring lets the next hide record a fresh original.
                sHiddenViews.clear();
            }
        } catch (Throwable e) {
            LogUtil.e("PlayerFsHook: restoreHiddenViews 异常", e);
        }
    }

    private static void restoreAll() {
        restoreAppliedAlpha();
        restoreHiddenViews();
    }

    private static void restoreAppliedAlpha() {
        try {
            synchronized (sAppliedAlpha) {
                for (View view : sAppliedAlpha.keySet()) {
                    if (view != null) {
                        Float origAlpha = sAppliedAlpha.get(view);
                        if (origAlpha != null) {
                            view.setAlpha(origAlpha);
                        }
                    }
                }
                sAppliedAlpha.clear();
            }
        } catch (Throwable e) {
            LogUtil.e("PlayerFsHook: restoreAppliedAlpha 异常", e);
        }
    }
}
