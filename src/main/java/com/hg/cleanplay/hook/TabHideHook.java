/*
 * Hides selected bottom navigation tabs and detects a long press in a bottom screen corner that
 * opens SettingsDialog. After Activity.onResume, a pass is scheduled 500 ms later on the main
 * thread; it first restores tabs whose preference is off, then hides enabled ones, then tags the
 * decor view for corner detection. A tab is found as a TextView whose text or content description
 * equals the tab name and which lies in the bottom quarter of the screen. Its clickable ancestor
 * is hidden and tagged with the name so it can be restored later. A hook before dispatchTouchEvent
 * passes each touch to the corner detector, whose state lives in static fields shared by all
 * activities. A shared timestamp debounces its three trigger paths: timer, move and up.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.hg.cleanplay.R;
import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 底部导航栏隐藏 + 角落长按入口 Hook
 * <p>
 * 功能：
 * 1. 在 Activity 的 onResume 中遍历底部 Tab 并隐藏
 * 2. 检测角落长按入口
 * <p>
 * 实现：在 Activity.onResume 时通过 Window.getDecorView() 获取根 View，
 * 递归遍历 View 树查找 TextView 匹配 Tab 名称
 */
public class TabHideHook {

    private static final String TAG = "TabHideHook";
    /**
     * Set after both hook attempts whether or not they succeeded, because each catch block
     * swallows its failure.
     */
    private static final AtomicBoolean sHooked = new AtomicBoolean(false);

    public static void hook(XposedModule module, ClassLoader classLoader) {
        // Hook Activity.onResume
        try {
            Method onResumeMethod = Activity.class.getDeclaredMethod("onResume");
            module.hook(onResumeMethod)
                    .intercept(chain -> {
                        // The original onResume completes before the delayed tab pass is
                        // scheduled.
                        Object result = chain.proceed();
                        Object thisObject = chain.getThisObject();
                        if (thisObject instanceof Activity) {
                            onActivityResumed((Activity) thisObject);
                        }
                        return result;
                    });
            LogUtil.i(TAG + ": Activity.onResume Hook 已应用");
        } catch (Throwable e) {
            LogUtil.e(TAG + ": Activity.onResume Hook 失败", e);
        }

        // Hook Activity.dispatchTouchEvent 实现角落长按入口
        try {
            Method dispatchMethod = Activity.class.getDeclaredMethod(
                    "dispatchTouchEvent", MotionEvent.class);
            module.hook(dispatchMethod)
                    .intercept(chain -> {
                        // The detector runs before the original dispatch and never consumes the
                        // event; chain.proceed() is always called and its result returned.
                        Object thisObject = chain.getThisObject();
                        Object event = chain.getArg(0);
                        if (thisObject instanceof Activity && event instanceof MotionEvent) {
                            handleCornerLongPressTouch(
                                    (Activity) thisObject, (MotionEvent) event);
                        }
                        return chain.proceed();
                    });
            LogUtil.i(TAG + ": Activity.dispatchTouchEvent Hook 已应用");
        } catch (Throwable e) {
            LogUtil.e(TAG + ": Activity.dispatchTouchEvent Hook 失败", e);
        }

        sHooked.set(true);
        LogUtil.i(TAG + ": 所有 Hook 流程执行完毕");
    }

    public static boolean isHooked() {
        return sHooked.get();
    }

    /**
     * 外部强制执行 Activity.onResume 时的处理逻辑，确保标签能被隐藏
     */
    public static void forceResumeApply(Activity activity) {
        // Runs the same pass as a resume, so it still waits the 500 ms delay.
        if (activity == null) return;
        try {
            onActivityResumed(activity);
        } catch (Throwable e) {
            LogUtil.e(TAG + ": forceResumeApply 异常", e);
        }
    }

    /**
     * 防抖机制：记录上次触发入口的时间，避免重复弹出设置窗
     */
    private static long sLastEntryTriggerTime = 0;
    /**
     * sLastEntryTriggerTime starts at 0, so the first check sees a huge elapsed time and returns
     * false.
     */
    private static final long ENTRY_DEBOUNCE_MS = 1500;

    /**
     * Example: marked at t=10000; at t=11000, 1000 < 1500 gives true; at t=11600 it gives false.
     */
    public static boolean wasEntryTriggeredRecently() {
        return System.currentTimeMillis() - sLastEntryTriggerTime < ENTRY_DEBOUNCE_MS;
    }

    public static void markEntryTriggered() {
        sLastEntryTriggerTime = System.currentTimeMillis();
    }

    // ===== 底部导航栏处理 =====

    private static void onActivityResumed(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (!PrefManager.isInitialized()) {
            PrefManager.initWithContext(activity);
        }

        // 延迟 500ms 处理，等底部导航加载完成
        sHandler.postDelayed(() -> {
            // The activity may start finishing during the 500 ms delay, so this is checked again.
            if (activity.isFinishing()) return;
            handleBottomNavigation(activity);
            // 同时设置角落长按入口
            setupCornerLongPress(activity);
        }, 500);
    }

    /**
     * Bound to the main looper, so the delayed tab pass and the long-press timer both run on the
     * UI thread where views may be changed.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Each name needs a matching case in shouldHideTab; a name without one is never hidden.
     */
    private static final String[] TAB_NAMES = {"首页", "剧场", "商城", "赚钱", "我的"};

    private static void handleBottomNavigation(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) return;

        // 先恢复之前隐藏的标签（配置改变时重新检查并恢复）
        restoreTabsIfNeeded(decorView);

        // Restoring runs before hiding, so a tab whose switch was turned off is shown again. A tab
        // that is still enabled keeps its tag and is skipped by hideTabIfNeeded.
        for (String tabName : TAB_NAMES) {
            hideTabIfNeeded(decorView, tabName);
        }
    }

    private static void hideTabIfNeeded(View root, String tabName) {
        if (!shouldHideTab(tabName)) return;

        // The returned view is the clickable ancestor (or fallback parent), not the TextView
        // itself, so the whole tab item disappears.
        View tab = findTabByText(root, tabName);
        if (tab == null) return;

        // 避免重复隐藏
        Object tagHidden = tab.getTag(R.id.tag_tab_hidden);
        // The tag holds the tab name; a match means this code already hid this view.
        if (tabName.equals(tagHidden)) return;

        tab.setVisibility(View.GONE);
        tab.setTag(R.id.tag_tab_hidden, tabName);
        LogUtil.i("已隐藏标签: " + tabName);
    }

    /**
     * 恢复（显示）之前被隐藏的标签
     * 当配置改变（关掉某个开关）后自动恢复
     */
    private static void restoreTabsIfNeeded(View root) {
        if (root == null) return;
        // The whole tree is walked because the tag sits on whichever ancestor was hidden, not on a
        // known view.
        Object tagHidden = root.getTag(R.id.tag_tab_hidden);
        if (tagHidden instanceof String) {
            String hiddenName = (String) tagHidden;
            if (!shouldHideTab(hiddenName)) {
                // The view becomes VISIBLE regardless of the visibility it had before it was
                // hidden.
                root.setVisibility(View.VISIBLE);
                root.setTag(R.id.tag_tab_hidden, null);
                LogUtil.i("已恢复标签: " + hiddenName);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                restoreTabsIfNeeded(group.getChildAt(i));
            }
        }
    }

    private static boolean shouldHideTab(String tabName) {
        if (tabName == null) return false;
        // The null guard is needed because a switch on a null String throws NullPointerException.
        switch (tabName) {
            case "首页": return PrefManager.isHideTabHome();
            case "剧场": return PrefManager.isHideTabTheater();
            case "商城": return PrefManager.isHideTabMall();
            case "赚钱": return PrefManager.isHideTabEarn();
            case "我的": return PrefManager.isHideTabMine();
            default: return false;
        }
    }

    private static View findTabByText(View root, String tabName) {
        if (root == null || tabName == null) return null;
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence text = tv.getText();
            // Trimming lets text with surrounding spaces still equal the tab name.
            if (text != null && tabName.equals(text.toString().trim())) {
                // 进一步确认：该 View 所在区域在屏幕下方 25% 以内
                if (isInBottomArea(root)) {
                    return findClickableParent(root);
                }
            }
            // 也检查 contentDescription
            CharSequence desc = root.getContentDescription();
            if (desc != null && tabName.equals(desc.toString().trim())) {
                if (isInBottomArea(root)) {
                    return findClickableParent(root);
                }
            }
        }
        // Depth-first search in child order; the first match wins, so only one view per name is
        // hidden in each pass.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View result = findTabByText(group.getChildAt(i), tabName);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * 向上查找可点击的父布局（最多 5 层）
     */
    private static View findClickableParent(View child) {
        View current = child;
        // The loop checks the child and up to four ancestors: depth runs 5 to 1, and the ancestor
        // reached when depth hits 0 is not checked.
        int depth = 5;
        while (current != null && depth > 0) {
            if (current.isClickable()) return current;
            ViewParent parent = current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
            } else {
                break;
            }
            depth--;
        }
        // 找不到可点击的父布局时，返回直接父布局，没有则返回自身
        ViewParent directParent = child.getParent();
        if (directParent instanceof View) return (View) directParent;
        return child;
    }

    /**
     * 检查 View 是否在屏幕底部区域（下方 25%）
     */
    private static boolean isInBottomArea(View view) {
        Rect rect = new Rect();
        // A view with no visible part on screen returns false and is never matched.
        if (!view.getGlobalVisibleRect(rect)) return false;
        int screenHeight = view.getResources().getDisplayMetrics().heightPixels;
        if (screenHeight <= 0) return false;
        // Example: with heightPixels 2400 the threshold is 1800, and the view's visible top must
        // be strictly below 1800.
        int threshold = (int) (screenHeight * 0.75);
        return rect.top > threshold;
    }

    // ===== 角落长按入口 =====

    private static final String TAG_CORNER_LP = "hg_cleanplay_corner_lp";

    /** 长按阈值（毫秒） */
    private static final long LONG_PRESS_THRESHOLD = 500;

    /**
     * 设置角落长按入口
     * 不建立独立的触摸监听器，而是在 dispatchTouchEvent 中检测
     */
    private static void setupCornerLongPress(Activity activity) {
        // Only tags the decor view; the actual detection happens in handleCornerLongPressTouch.
        if (!PrefManager.isEntryCornerLongpressEnabled()) return;

        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) return;

        // 检查是否已设置
        Object tag = decorView.getTag(R.id.tag_corner_lp);
        // Once a decor view is tagged, later resumes return here without changes.
        if (TAG_CORNER_LP.equals(tag)) return;

        // 标记已设置
        decorView.setTag(R.id.tag_corner_lp, TAG_CORNER_LP);
        LogUtil.i("角落长按入口已启用: " + activity.getClass().getName());
    }

    // 角落长按检测状态
    private static float sCornerDownX, sCornerDownY;
    /**
     * These fields are shared by every activity and hold one gesture at a time.
     */
    private static long sCornerDownTime;
    private static boolean sCornerTriggered = false;
    private static Runnable sCornerLongPressRunnable;

    /**
     * 在 dispatchTouchEvent 中检测角落长按
     * 采用 Handler 定时器方案：ACTION_DOWN 时记录时间，
     * 500ms 后自动弹出设置菜单，无需手动滑动
     */
    private static void handleCornerLongPressTouch(Activity activity, MotionEvent ev) {
        // Returns before any preference read until a resume pass has initialised PrefManager.
        if (!PrefManager.isInitialized()) return;

        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) return;

        // 检查角落长按入口是否启用
        if (!TAG_CORNER_LP.equals(decorView.getTag(R.id.tag_corner_lp))) return;
        if (!PrefManager.isEntryCornerLongpressEnabled()) return;
        // 首页长按直接净化模式开启时，不在这里处理
        if (PrefManager.isHomeLongPressHomeCleanDirect()) return;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-relative, which matches the display-metric sizes used
                // by isInBottomCorner.
                sCornerDownX = ev.getRawX();
                sCornerDownY = ev.getRawY();
                sCornerDownTime = System.currentTimeMillis();
                // Reset on every down so that each gesture can trigger once.
                sCornerTriggered = false;

                // 检查是否在角落
                if (!isInBottomCorner(sCornerDownX, sCornerDownY, activity)) break;

                // Handler 定时器方案：500ms 后自动触发，不依赖 ACTION_MOVE 事件
                sCornerLongPressRunnable = () -> {
                    // The triggered flag and the debounce together keep the timer from reopening
                    // the dialog after another path has fired.
                    if (!sCornerTriggered && !wasEntryTriggeredRecently()) {
                        sCornerTriggered = true;
                        markEntryTriggered();
                        LogUtil.i("检测到角落长按（TIMER, 时长=" + (System.currentTimeMillis() - sCornerDownTime) + "ms），弹出设置弹窗");
                        try {
                            SettingsDialog.show(activity);
                        } catch (Throwable e) {
                            LogUtil.e("弹出设置弹窗失败", e);
                        }
                    }
                    sCornerLongPressRunnable = null;
                };
                sHandler.postDelayed(sCornerLongPressRunnable, LONG_PRESS_THRESHOLD);
                break;

            case MotionEvent.ACTION_MOVE:
                // A move fires only after 500 ms since the down event. It tests the down position,
                // not the current one, so finger drift does not cancel it.
                if (sCornerTriggered) break;
                if (wasEntryTriggeredRecently()) break;
                // MOVE 作为备选触发方式
                long moveDuration = System.currentTimeMillis() - sCornerDownTime;
                if (moveDuration < LONG_PRESS_THRESHOLD) break;
                if (isInBottomCorner(sCornerDownX, sCornerDownY, activity)) {
                    sCornerTriggered = true;
                    markEntryTriggered();
                    // 取消 Handler 定时器
                    if (sCornerLongPressRunnable != null) {
                        sHandler.removeCallbacks(sCornerLongPressRunnable);
                        sCornerLongPressRunnable = null;
                    }
                    LogUtil.i("检测到角落长按（MOVE, 时长=" + moveDuration + "ms），弹出设置弹窗");
                    try {
                        SettingsDialog.show(activity);
                    } catch (Throwable e) {
                        LogUtil.e("弹出设置弹窗失败", e);
                    }
                }
                break;

            // Both up and cancel stop the pending timer. If the timer already fired,
            // sCornerTriggered is true and the check below is skipped.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 取消 Handler 定时器
                if (sCornerLongPressRunnable != null) {
                    sHandler.removeCallbacks(sCornerLongPressRunnable);
                    sCornerLongPressRunnable = null;
                }
                // UP 事件也做判断（如果之前未触发）
                if (!sCornerTriggered && !wasEntryTriggeredRecently()) {
                    long duration = System.currentTimeMillis() - sCornerDownTime;
                    if (duration >= LONG_PRESS_THRESHOLD
                            && isInBottomCorner(sCornerDownX, sCornerDownY, activity)) {
                        markEntryTriggered();
                        LogUtil.i("检测到角落长按（UP, 时长=" + duration + "ms），弹出设置弹窗");
                        try {
                            SettingsDialog.show(activity);
                        } catch (Throwable e) {
                            LogUtil.e("弹出设置弹窗失败", e);
                        }
                    }
                }
                // Cleared so the next down starts fresh.
                sCornerTriggered = false;
                break;
        }
    }

    /**
     * 判断触摸点是否在角落区域
     */
    private static boolean isInBottomCorner(float rawX, float rawY, Activity activity) {
        // Example: on a 1080x2400 display, bottomLimit is 2208 and cornerWidth is 129.6. A touch
        // at (100, 2300) matches, while one at (540, 2300) does not.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        if (screenWidth <= 0 || screenHeight <= 0) return false;
        // Y: 屏幕下方 8% 内
        float bottomLimit = screenHeight * 0.92f;
        if (rawY < bottomLimit) return false;
        // X: 左右角落 12% 内
        float cornerWidth = screenWidth * 0.12f;
        return rawX < cornerWidth || rawX > screenWidth - cornerWidth;
    }
}
