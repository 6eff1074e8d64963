/*
 * Hides or restores the status bar on player screens. A hook on Activity.onResume runs after the
 * original method returns. If the resumed activity is a player screen, it queues
 * applyStatusBarState on the decor view, so the work runs in a later main-thread message rather
 * than inside onResume. applyStatusBarState combines the hide preference with the selected
 * orientations, then calls hideStatusBar or showStatusBar. Those use WindowInsetsController on API
 * 30+ when one is available, and systemUiVisibility flags otherwise. The player classes found by
 * DexKitFinder are cached in static fields by hook, so hook must run before a matching activity
 * resumes for those classes to be used.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.hg.cleanplay.dexkit.DexKitFinder;
import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/**
 * 状态栏控制 Hook
 * 在目标 Activity 的 onResume 中隐藏或恢复状态栏
 *  - 隐藏状态栏：取决于 PrefManager.isHideStatusBarEnabled() 和横竖屏选择
 *  - 恢复状态栏：当 hideStatusBar=false 时
 *  使用 WindowInsetsController (API 30+) 或 systemUiVisibility (旧版本) 控制
 */
public class StatusBarHook {

    private static XposedModule sModule;
    /**
     * Set to true only after module.hook returns without throwing; it stays false if either catch
     * branch runs.
     */
    private static boolean sHooked = false;

    /**
     * Resolved once in hook and possibly null; when null, isPlayerActivity falls back to matching
     * on the class name.
     */
    private static Class<?> sPlayerActivityClass;
    private static Class<?> sPlayerLandActivityClass;

    public static void hook(XposedModule module, ClassLoader classLoader) {
        sModule = module;
        sPlayerActivityClass = DexKitFinder.getPlayerActivityClass();
        sPlayerLandActivityClass = DexKitFinder.getPlayerLandActivityClass();

        if (sPlayerActivityClass == null) {
            LogUtil.w("StatusBarHook: 播放器 Activity 未找到，使用类名匹配");
        }

        try {
            // The base Activity method is hooked; subclasses that override onResume still reach it
            // through their required super call.
            Method onResumeMethod = Activity.class.getDeclaredMethod("onResume");
            module.hook(onResumeMethod)
                    .intercept(chain -> {
                        // The original onResume runs first, and its result is returned unchanged
                        // after the check.
                        Object result = chain.proceed();
                        Object thisObject = chain.getThisObject();
                        if (thisObject instanceof Activity) {
                            Activity activity = (Activity) thisObject;
                            if (isPlayerActivity(activity)) {
                                // 等待界面布局完成后再应用
                                activity.getWindow().getDecorView().post(() -> applyStatusBarState(activity));
                            }
                        }
                        return result;
                    });

            sHooked = true;
            LogUtil.i("StatusBarHook: onResume Hook 已应用");
        } catch (NoSuchMethodException e) {
            LogUtil.e("StatusBarHook: 无法找到 onResume 方法", e);
        } catch (Throwable e) {
            LogUtil.e("StatusBarHook: onResume Hook 应用失败", e);
        }
    }

    /**
     * 应用状态栏状态（隐藏或恢复）
     */
    private static void applyStatusBarState(Activity activity) {
        // The posted runnable can run after the activity has started finishing, so this is checked
        // again here.
        if (activity == null || activity.isFinishing()) return;

        // 确保 PrefManager 已初始化
        if (!PrefManager.isInitialized()) {
            // Initialising from the activity lets the preference reads below work even when
            // nothing has initialised PrefManager earlier in this process.
            PrefManager.initWithContext(activity);
        }

        boolean hideStatusBar = PrefManager.isHideStatusBarEnabled();

        // 检查横竖屏（横屏为 1，竖屏为 0）
        if (hideStatusBar) {
            // Example: with the selections {1}, a landscape activity keeps hide=true and a
            // portrait one ends with hide=false, so its bar is shown.
            boolean isLandscape = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            int currentOrientation = isLandscape ? 1 : 0;
            java.util.Set<Integer> hideOn = PrefManager.getHideStatusBarSelections();
            hideStatusBar = hideOn.contains(currentOrientation);
        }

        LogUtil.d("StatusBarHook: 应用状态栏状态, hide=" + hideStatusBar + ", activity=" + activity.getClass().getSimpleName());

        // 应用到 Window
        try {
            Window window = activity.getWindow();
            if (window == null) return;

            // The false branch actively restores the bar, so turning the preference off undoes an
            // earlier hide on the next resume.
            if (hideStatusBar) {
                hideStatusBar(window);
            } else {
                showStatusBar(window);
            }
        } catch (Throwable e) {
            LogUtil.e("StatusBarHook: 应用状态栏状态失败", e);
        }
    }

    /**
     * 隐藏状态栏
     */
    private static void hideStatusBar(Window window) {
        // When getInsetsController returns null on API 30+, control falls through to the
        // systemUiVisibility flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用 WindowInsetsController
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
                // With this behaviour a swipe shows the bars temporarily, and they hide again on
                // their own.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                LogUtil.d("StatusBarHook: 已隐藏状态栏 (WindowInsetsController)");
                return;
            }
        }

        // 旧版本使用 systemUiVisibility
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        LogUtil.d("StatusBarHook: 已隐藏状态栏 (systemUiVisibility)");
    }

    /**
     * 恢复状态栏
     */
    private static void showStatusBar(Window window) {
        // The legacy path sets systemUiVisibility to 0, which clears every flag on the decor view,
        // not only the ones hideStatusBar set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.statusBars());
                LogUtil.d("StatusBarHook: 已恢复状态栏 (WindowInsetsController)");
                return;
            }
        }

        // 旧版本
        window.getDecorView().setSystemUiVisibility(0);
        LogUtil.d("StatusBarHook: 已恢复状态栏 (systemUiVisibility)");
    }

    /**
     * 判断是否为播放器 Activity
     */
    private static boolean isPlayerActivity(Activity activity) {
        // isInstance also matches subclasses of the cached classes.
        if (sPlayerActivityClass != null && sPlayerActivityClass.isInstance(activity)) return true;
        if (sPlayerLandActivityClass != null && sPlayerLandActivityClass.isInstance(activity)) return true;

        // Fallback match: any fully qualified class name containing one of these substrings
        // counts, for example a name containing "PlayerActivity".
        String className = activity.getClass().getName();
        return className.contains("ShortSeries")
                || className.contains("ShortVideo")
                || className.contains("PlayerActivity")
                || className.contains("SeriesPlay");
    }
}
