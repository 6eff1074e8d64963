/*
 * Ends the hooked app's own process when any enabled rule fires: too long without activity, a
 * daily clock time, or a fixed span from a stored start time. Hooks on Activity.onResume and
 * Activity.dispatchTouchEvent record the last activity time and the current Activity. The first
 * resume starts a one-second check loop on the main thread that reads the settings from
 * PrefManager each pass and calls killApp. When the prompt is enabled and the earliest end falls
 * within the warning window, a second loop shows a per-second countdown, either as a panel over
 * the current Activity or as a Toast. All state lives in static fields shared by the hooks and
 * both loops, and getCountdownString formats the same remaining times for display.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * 闲时倒计时/定时/倒计时结束运行 Hook 模块。
 *
 * <p>Hook 点：
 * <ol>
 *   <li>{@code Activity.onResume()} — 更新最后活动时间并记录当前 Activity</li>
 *   <li>{@code Activity.dispatchTouchEvent()} — 触摸交互时更新最后活动时间</li>
 * </ol>
 *
 * <p>定时器基于 {@link Handler} 每 1 秒检查一次，触发条件包括：
 * <ul>
 *   <li>闲时倒计时 — 距离上次活动超过指定分钟数</li>
 *   <li>每日定时 — 当前时间达到指定 HH:mm</li>
 *   <li>倒计时结束运行 — 从记录的开始时间起经过指定分钟数</li>
 * </ul>
 *
 * <p>触发后移除任务栈并使用 {@link android.os.Process#killProcess} 直接杀死自身进程。
 */
public class IdleKillHook {

    private static final String TAG = "IdleKillHook";

    // ===== 状态变量（线程安全）=====

    /** 上次用户活动时间（onResume / dispatchTouchEvent 时更新） */
    private static volatile long sLastActiveTime = System.currentTimeMillis();

    /** 定时器是否已启动 */
    private static volatile boolean sTimerStarted = false;
    /** App 启动/Hook 安装的时间戳，用于判断倒计时是否已在本次启动前过期 */
    private static volatile long sAppLaunchTime = 0;
    /** 结束前Toast是否已启动（每次进程重启重置） */
    private static volatile boolean sEndToastStarted = false;
    /** 最近一次已展示的结束前倒计时秒数（用于秒级刷新） */
    private static volatile int sLastToastSecond = -1;
    /** 最近一次 onResume 的 Activity，用于挂载悬浮窗提示 */
    private static volatile Activity sCurrentActivity = null;
    /** 悬浮窗文本视图 */
    private static TextView sOverlayView = null;
    /** 悬浮窗是否已展示 */
    private static boolean sOverlayShowing = false;
    /** 结束前Toast基准结束时间（避免每秒重置） */
    private static volatile long sToastEndTimeMs = -1L;
    /** 悬浮窗当前绑定的窗口 token */
    private static volatile String sOverlayToken = null;

    /**
     * Both runnables are posted to this main-looper handler, so the checks, the overlay view and
     * the Toast all run on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Both loops repost at this period. The prompt loop only redraws when the whole-second value
     * changes.
     */
    private static final long CHECK_INTERVAL_MS = 1000L;

    /** 定时检查 runnable */
    private static final Runnable sCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // When the master switch is off, the loop keeps polling instead of stopping, so
                // turning it back on takes effect within a second without a new launch.
                if (!PrefManager.isIdleKillEnabled()) {
                    sHandler.postDelayed(this, CHECK_INTERVAL_MS);
                    return;
                }

                // The reason is used only in log lines. shouldKill also stops the later modes from
                // being checked once an earlier one has fired.
                String triggerReason = "";
                boolean shouldKill = false;

                // —— 结束前提示：距离触发时间不足配置秒数时开始逐秒倒计时 ——
                if (PrefManager.isEndToastEnabled() && !sEndToastStarted) {
                    long remainingMs = computeEarliestRemainingMs();
                    int advanceSeconds = PrefManager.getEndToastAdvanceSeconds();
                    // The lead time is clamped to 10–30 seconds: a setting of 5 becomes 10 and 45
                    // becomes 30, so advanceMs ranges from 10,000 to 30,000.
                    if (advanceSeconds < 10) advanceSeconds = 10;
                    if (advanceSeconds > 30) advanceSeconds = 30;
                    long advanceMs = advanceSeconds * 1000L;
                    // A result of -1 (no mode enabled) or a time already past fails the > 0 test.
                    // The sEndToastStarted latch keeps a second prompt chain from starting until
                    // the prompt runnable clears it.
                    if (remainingMs > 0 && remainingMs <= advanceMs) {
                        sEndToastStarted = true;
                        sLastToastSecond = -1;
                        // The end moment is locked as an absolute time so the prompt counts down
                        // steadily. If no end time can be computed, it is rebuilt from the
                        // remaining time.
                        sToastEndTimeMs = computeEarliestEndTimeMs();
                        if (sToastEndTimeMs < 0) {
                            sToastEndTimeMs = System.currentTimeMillis() + remainingMs;
                        }
                        sHandler.post(sEndToastRunnable);
                        LogUtil.i(TAG + ": 进入结束前Toast窗口，剩余约 " + (remainingMs / 1000) + "s");
                    }
                }

                // 检查闲时倒计时
                if (PrefManager.isIdleModeEnabled()) {
                    int minutes = PrefManager.getIdleMinutes();
                    // A zero or negative setting falls back to 30 minutes, which is 1,800,000 ms
                    // in the comparison below.
                    if (minutes <= 0) minutes = 30;
                    long idleMs = System.currentTimeMillis() - sLastActiveTime;
                    if (idleMs >= (long) minutes * 60 * 1000) {
                        triggerReason = "闲时" + minutes + "分钟超时";
                        shouldKill = true;
                    }
                }

                // 检查定时
                if (!shouldKill && PrefManager.isScheduleModeEnabled()) {
                    String timeStr = PrefManager.getScheduleTime();
                    // 23:00 is used when parsing fails. If the hour parses but the minute does
                    // not, for example "7:xx", the hour 7 is kept with minute 0.
                    int targetHour = 23;
                    int targetMinute = 0;
                    try {
                        String[] parts = timeStr.split(":");
                        targetHour = Integer.parseInt(parts[0]);
                        if (parts.length > 1) {
                            targetMinute = Integer.parseInt(parts[1]);
                        }
                    } catch (Exception e) {
                        LogUtil.w(TAG + ": 定时时间格式无效: " + timeStr);
                    }

                    Calendar now = Calendar.getInstance();
                    int currentHour = now.get(Calendar.HOUR_OF_DAY);
                    int currentMinute = now.get(Calendar.MINUTE);

                    // This matches for a whole minute, checked every second: a target of 22:30 can
                    // fire at any moment from 22:30:00 to 22:30:59.
                    if (currentHour == targetHour && currentMinute == targetMinute) {
                        // 最近1分钟内有操作则不触发
                        if (System.currentTimeMillis() - sLastActiveTime >= 60000) {
                            triggerReason = "定时" + String.format("%02d:%02d", targetHour, targetMinute);
                            shouldKill = true;
                        }
                    }
                }

                // 检查倒计时结束运行
                if (!shouldKill && PrefManager.isCountdownModeEnabled()) {
                    long startTime = PrefManager.getCountdownStartTime();
                    // A stored start of zero or less means no start has been recorded, so the
                    // current time is persisted and the countdown begins now.
                    if (startTime <= 0) {
                        // 首次开启自动记录当前时间
                        startTime = System.currentTimeMillis();
                        PrefManager.setCountdownStartTime(startTime);
                        LogUtil.i(TAG + ": 倒计时开始时间未记录，已记录当前时间: " + startTime);
                    }
                    int countdownMinutes = PrefManager.getCountdownMinutes();
                    if (countdownMinutes <= 0) countdownMinutes = 20;
                    // For example, a start of 1,000,000 ms with 20 minutes gives a target of
                    // 1,000,000 + 1,200,000 = 2,200,000 ms.
                    long targetMs = startTime + (long) countdownMinutes * 60 * 1000;
                    if (System.currentTimeMillis() >= targetMs) {
                        // 若目标时间在本次启动前已过期，刷新时间而非立即终止
                        if (targetMs <= sAppLaunchTime) {
                            long newStart = System.currentTimeMillis();
                            PrefManager.setCountdownStartTime(newStart);
                            LogUtil.i(TAG + ": 倒计时已在本次启动前过期，重置开始时间: " + newStart);
                        } else {
                            triggerReason = "倒计时" + countdownMinutes + "分钟已到";
                            shouldKill = true;
                        }
                    }
                }

                if (shouldKill) {
                    // While the prompt is counting, the kill is deferred. On the pass after the
                    // prompt runnable clears sEndToastStarted at zero, the prompt block above sees
                    // no positive remaining time, so it does not restart, and this branch reaches
                    // killApp.
                    if (PrefManager.isEndToastEnabled() && sEndToastStarted) {
                        // 结束前提示已在倒计时，这里只记录，不直接结束
                        LogUtil.i(TAG + ": 触发结束运行 [" + triggerReason + "]，由Toast倒计时接管");
                    } else {
                        LogUtil.i(TAG + ": 触发结束运行 [" + triggerReason + "]");
                        killApp();
                    }
                }
            } catch (Throwable t) {
                LogUtil.e(TAG + ": 检查异常", t);
            }
            // The loop reposts after every pass, including passes that threw.
            sHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    /** 结束前Toast逐秒倒计时 runnable */
    private static final Runnable sEndToastRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If either switch is turned off mid-countdown, the panel is removed, the latch is
                // cleared and this chain stops reposting.
                if (!PrefManager.isIdleKillEnabled() || !PrefManager.isEndToastEnabled()) {
                    hideOverlay();
                    sEndToastStarted = false;
                    return;
                }

                long now = System.currentTimeMillis();
                long remainingMs = sToastEndTimeMs - now;
                // Without a locked end time, the remaining time is recomputed live.
                if (sToastEndTimeMs < 0L) {
                    remainingMs = computeEarliestRemainingMs();
                } else if (sLastToastSecond >= 0 && computeEarliestRemainingMs() > sLastToastSecond * 1000L + 1500L) {
                    // 活动事件应立即刷新本轮提示基准，避免仍按旧结束时间显示。
                    long refreshedEndTimeMs = computeEarliestEndTimeMs();
                    // Activity can push the real end time later. For example, if 8 seconds were
                    // last shown but a touch resets a 30-minute idle clock, the live value
                    // 1,800,000 exceeds 8 × 1000 + 1500. The lock then moves to the new earliest
                    // end, and the prompt counts from there.
                    if (refreshedEndTimeMs > now) {
                        sToastEndTimeMs = refreshedEndTimeMs;
                        remainingMs = sToastEndTimeMs - now;
                        LogUtil.i(TAG + ": 提示基准已刷新，重新锁定结束时刻");
                    }
                }
                // Once the locked end is reached, the panel is removed and the latch cleared
                // without reposting. Ending the process is left to sCheckRunnable.
                if (remainingMs < 0L) {
                    hideOverlay();
                    sEndToastStarted = false;
                    return;
                }
                if (remainingMs <= 0) {
                    hideOverlay();
                    sEndToastStarted = false;
                    LogUtil.i(TAG + ": Toast倒计时归零，等待检查线程判定结束");
                    return;
                }

                // Rounding up shows 5 for 4,200 ms and 4 for exactly 4,000 ms, so the text never
                // reads 0 while time remains.
                int second = (int) Math.ceil(remainingMs / 1000.0);
                if (second != sLastToastSecond) {
                    sLastToastSecond = second;
                    showEndToast("将在" + second + "秒后结束运行");
                }
                sHandler.postDelayed(this, CHECK_INTERVAL_MS);
            } catch (Throwable t) {
                // An error in one tick does not end the countdown; it tries again a second later.
                LogUtil.e(TAG + ": 结束前Toast提示异常", t);
                sHandler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    /**
     * Returns the smallest remaining time in milliseconds across the enabled modes, or -1 when
     * none is enabled. Idle and countdown values can be negative once passed, while the schedule
     * value is always positive. It may persist a new countdown start as a side effect.
     */
    private static long computeEarliestRemainingMs() {
        long minRemaining = Long.MAX_VALUE;

        if (PrefManager.isIdleModeEnabled()) {
            int minutes = PrefManager.getIdleMinutes();
            if (minutes <= 0) minutes = 30;
            // For example, 30 minutes with 1,700,000 ms idle leaves 1,800,000 − 1,700,000 =
            // 100,000 ms.
            long idleRemaining = (long) minutes * 60 * 1000 - (System.currentTimeMillis() - sLastActiveTime);
            if (idleRemaining < minRemaining) {
                minRemaining = idleRemaining;
            }
        }

        if (PrefManager.isScheduleModeEnabled()) {
            String timeStr = PrefManager.getScheduleTime();
            int targetHour = 23;
            int targetMinute = 0;
            try {
                String[] parts = timeStr.split(":");
                targetHour = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    targetMinute = Integer.parseInt(parts[1]);
                }
            } catch (Exception ignored) {}
            // Out-of-range hours or minutes leave the schedule mode out of this minimum.
            if (targetHour >= 0 && targetHour <= 23 && targetMinute >= 0 && targetMinute <= 59) {
                Calendar now = Calendar.getInstance();
                Calendar target = Calendar.getInstance();
                target.set(Calendar.HOUR_OF_DAY, targetHour);
                target.set(Calendar.MINUTE, targetMinute);
                target.set(Calendar.SECOND, 0);
                // A target at or before now rolls to the next day: at 23:10 a target of 23:00 is
                // about 23 h 50 min away.
                if (target.getTimeInMillis() <= now.getTimeInMillis()) {
                    target.add(Calendar.DATE, 1);
                }
                long scheduleRemaining = target.getTimeInMillis() - now.getTimeInMillis();
                if (scheduleRemaining < minRemaining) {
                    minRemaining = scheduleRemaining;
                }
            }
        }

        if (PrefManager.isCountdownModeEnabled()) {
            long startTime = PrefManager.getCountdownStartTime();
            if (startTime <= 0) {
                startTime = System.currentTimeMillis();
                PrefManager.setCountdownStartTime(startTime);
            }
            int countdownMinutes = PrefManager.getCountdownMinutes();
            if (countdownMinutes <= 0) countdownMinutes = 20;
            long targetMs = startTime + (long) countdownMinutes * 60 * 1000;
            long countdownRemaining = targetMs - System.currentTimeMillis();
            // The same expiry rule as the check loop applies: a countdown that ran out before
            // launch is restarted, so the prompt does not open for it.
            if (countdownRemaining <= 0 && targetMs <= sAppLaunchTime) {
                // 与检查线程保持一致：若该倒计时在本次启动前过期，这里先重置开始时间。
                long newStart = System.currentTimeMillis();
                PrefManager.setCountdownStartTime(newStart);
                countdownRemaining = newStart + (long) countdownMinutes * 60 * 1000 - System.currentTimeMillis();
            }
            if (countdownRemaining < minRemaining) {
                minRemaining = countdownRemaining;
            }
        }

        // Long.MAX_VALUE is the "nothing enabled" marker and is turned into -1.
        return minRemaining == Long.MAX_VALUE ? -1L : minRemaining;
    }

    /**
     * Same selection as computeEarliestRemainingMs, but it returns an absolute epoch time (or -1).
     * This lets the prompt lock one end moment instead of recomputing every tick.
     */
    private static long computeEarliestEndTimeMs() {
        long now = System.currentTimeMillis();
        long earliestEndTime = Long.MAX_VALUE;

        if (PrefManager.isIdleModeEnabled()) {
            int minutes = PrefManager.getIdleMinutes();
            if (minutes <= 0) minutes = 30;
            // For example, a last activity at 10:00:00 with 30 minutes gives an idle end of
            // 10:30:00.
            long idleEnd = sLastActiveTime + (long) minutes * 60 * 1000;
            if (idleEnd < earliestEndTime) {
                earliestEndTime = idleEnd;
            }
        }

        if (PrefManager.isScheduleModeEnabled()) {
            String timeStr = PrefManager.getScheduleTime();
            int targetHour = 23;
            int targetMinute = 0;
            try {
                String[] parts = timeStr.split(":");
                targetHour = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    targetMinute = Integer.parseInt(parts[1]);
                }
            } catch (Exception ignored) {}
            if (targetHour >= 0 && targetHour <= 23 && targetMinute >= 0 && targetMinute <= 59) {
                Calendar target = Calendar.getInstance();
                target.set(Calendar.HOUR_OF_DAY, targetHour);
                target.set(Calendar.MINUTE, targetMinute);
                target.set(Calendar.SECOND, 0);
                if (target.getTimeInMillis() <= now) {
                    target.add(Calendar.DATE, 1);
                }
                long scheduleEnd = target.getTimeInMillis();
                if (scheduleEnd < earliestEndTime) {
                    earliestEndTime = scheduleEnd;
                }
            }
        }

        if (PrefManager.isCountdownModeEnabled()) {
            long startTime = PrefManager.getCountdownStartTime();
            if (startTime <= 0) {
                startTime = now;
                PrefManager.setCountdownStartTime(startTime);
            }
            int countdownMinutes = PrefManager.getCountdownMinutes();
            if (countdownMinutes <= 0) countdownMinutes = 20;
            long countdownEnd = startTime + (long) countdownMinutes * 60 * 1000;
            // Mirrors the expiry reset: a countdown that ended before sAppLaunchTime restarts from
            // now.
            if (countdownEnd <= now && countdownEnd <= sAppLaunchTime) {
                // 与检查线程保持同样的“过期重置”语义。
                PrefManager.setCountdownStartTime(now);
                countdownEnd = now + (long) countdownMinutes * 60 * 1000;
            }
            if (countdownEnd < earliestEndTime) {
                earliestEndTime = countdownEnd;
            }
        }

        return earliestEndTime == Long.MAX_VALUE ? -1L : earliestEndTime;
    }

    /**
     * One Toast instance is reused, so each second's message replaces the text instead of queueing
     * new toasts.
     */
    private static Toast sToast = null;

    private static void showToast(String message) {
        try {
            // Without an Application context, no Toast is shown and nothing is reported.
            Context context = getAppContext();
            if (context == null) {
                return;
            }

            if (sToast == null) {
                sToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            } else {
                sToast.setText(message);
            }
            sToast.show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 结束前提示优先走悬浮窗，悬浮窗不可用时再回退到 Toast。
     */
    private static void showEndToast(String message) {
        // Prefers the panel over the current Activity and uses a Toast only when the panel cannot
        // be shown.
        if (tryShowOverlay(message)) {
            return;
        }
        showToast(message);
    }

    /**
     * 尝试创建或刷新一个贴合当前 Activity 的悬浮窗提示。
     * <p>无法显示时返回 false，由调用方回退到 Toast。</p>
     */
    private static boolean tryShowOverlay(String message) {
        try {
            // Reads the shared field once, so a resume on another Activity during this call does
            // not change which window is used.
            Activity activity = sCurrentActivity;
            if (activity == null || activity.isFinishing()) {
                return false;
            }
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return false;
            }

            View decorView = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            // A child panel needs the host window's token, which is null until the window is
            // attached.
            if (decorView == null || decorView.getWindowToken() == null) {
                return false;
            }

            // The token's string form is stored to detect when the current Activity's window
            // differs from the one the panel is attached to.
            String activeToken = String.valueOf(decorView.getWindowToken());
            // The view is built once and reused for every tick and every Activity. It keeps the
            // context it was created with, and hideOverlay removes it through that context's
            // WindowManager.
            if (sOverlayView == null) {
                sOverlayView = new TextView(activity);
                sOverlayView.setTextSize(14);
                sOverlayView.setTextColor(PrefManager.getEndToastTextColor());
                sOverlayView.setIncludeFontPadding(true);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(PrefManager.getEndToastBgColor());
                bg.setCornerRadius(dp(activity, 12));
                sOverlayView.setBackground(bg);
                int padH = dp(activity, 18);
                sOverlayView.setPadding(padH, dp(activity, 10), padH, dp(activity, 10));
                sOverlayView.setGravity(Gravity.CENTER);
            }

            // 颜色可能被用户改，每次都刷新一次
            sOverlayView.setTextColor(PrefManager.getEndToastTextColor());
            if (sOverlayView.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) sOverlayView.getBackground())
                        .setColor(PrefManager.getEndToastBgColor());
            }

            // A panel that was detached, or that belongs to another window, is removed so it can
            // be added again under the current window below.
            if (sOverlayShowing && (sOverlayView.getParent() == null || !activeToken.equals(sOverlayToken))) {
                hideOverlay();
            }

            sOverlayView.setText(message);
            if (!sOverlayShowing) {
                // The not-focusable and not-touchable flags let input pass through to the
                // Activity, so touches still reach dispatchTouchEvent and reset the idle time.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                );
                // 以当前宿主窗口为锚点挂载子窗口
                lp.token = decorView.getWindowToken();
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                // The panel sits horizontally centered, 150 dp above the bottom of the window.
                lp.y = dp(activity, 150);
                wm.addView(sOverlayView, lp);
                sOverlayShowing = true;
                sOverlayToken = activeToken;
            }
            sOverlayView.requestLayout();
            sOverlayView.invalidate();
            sOverlayView.postInvalidate();
            return true;
        } catch (Throwable ignored) {
            hideOverlay();
            return false;
        }
    }

    private static void hideOverlay() {
        try {
            // The view is removed only while it is attached. Both flags are reset afterwards in
            // every case.
            if (sOverlayShowing && sOverlayView != null && sOverlayView.getParent() != null) {
                WindowManager wm = (WindowManager) sOverlayView.getContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) wm.removeView(sOverlayView);
            }
        } catch (Throwable ignored) {
        }
        sOverlayShowing = false;
        sOverlayToken = null;
    }

    private static int dp(Context ctx, float v) {
        float d = ctx.getResources().getDisplayMetrics().density;
        // For example, 12 dp at density 2.75 is 33.0 + 0.5, which gives 33 px, and 18 dp gives
        // 49.5 + 0.5, which gives 50 px.
        return (int) (v * d + 0.5f);
    }

    private static Context getAppContext() {
        try {
            // Reaches the hidden framework method ActivityThread.currentApplication through
            // reflection and returns null on any failure.
            Object app = Class.forName("android.app.ActivityThread")
                    .getDeclaredMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return (Context) app;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // =====================================================================
    // Hook 初始化
    // =====================================================================

    /**
     * 安装所有 Hook。
     *
     * @param module Xposed 模块实例
     * @param loader 目标包的 ClassLoader
     */
    public static void hook(XposedModule module, ClassLoader loader) {
        // Both hooks share one try block. If the onResume lookup fails, neither is installed; if
        // only the touch lookup fails, the resume hook stays installed.
        try {
            // —— Hook Activity.onResume() —— 更新闲时计时器 ——
            Method onResume = Activity.class.getDeclaredMethod("onResume");
            module.hook(onResume).intercept(chain -> {
                try {
                    // Each resume counts as activity, so returning to the app restarts the idle
                    // clock.
                    sLastActiveTime = System.currentTimeMillis();
                } catch (Throwable t) {
                    // 静默
                }
                // 追踪当前 Activity，供结束前悬浮窗使用
                try {
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof Activity) {
                        // Keeps a reference to the most recently resumed Activity until the next
                        // resume replaces it.
                        sCurrentActivity = (Activity) thisObject;
                    }
                } catch (Throwable ignored) {
                }

                // 首次 onResume 时启动定时检查
                startTimerIfNeeded();

                // The bookkeeping runs before the real onResume, and its result is passed back
                // unchanged.
                return chain.proceed();
            });

            // —— Hook Activity.dispatchTouchEvent() —— 触摸交互也更新计时器 ——
            Method dispatchTouchEvent = Activity.class.getDeclaredMethod("dispatchTouchEvent",
                    MotionEvent.class);
            module.hook(dispatchTouchEvent).intercept(chain -> {
                try {
                    // Every touch event sent to an Activity resets the idle clock.
                    sLastActiveTime = System.currentTimeMillis();
                } catch (Throwable t) {
                    // 静默
                }
                return chain.proceed();
            });

            LogUtil.i(TAG + ": Activity.onResume + dispatchTouchEvent Hook 已应用");

        } catch (Throwable t) {
            LogUtil.e(TAG + ": Hook 应用失败", t);
        }
    }

    // =====================================================================
    // 定时检查
    // =====================================================================

    /**
     * 如果定时检查尚未启动，立即启动并安排第一次检查。
     */
    private static synchronized void startTimerIfNeeded() {
        // The synchronized check of the flag ensures only one check loop per process.
        // sAppLaunchTime is set here, at the first resume, and serves as the boundary for "expired
        // before this launch".
        if (!sTimerStarted) {
            sTimerStarted = true;
            sAppLaunchTime = System.currentTimeMillis();
            // post rather than postDelayed, so the first check runs at once.
            sHandler.post(sCheckRunnable); // 立即执行一次，不等 1 秒
            LogUtil.i(TAG + ": 定时检查已启动，间隔 " + CHECK_INTERVAL_MS + "ms（首次立即执行）");
        }
    }

    /**
     * 获取所有倒计时的剩余时间字符串，用于显示。
     * 功能未开启或没有活跃倒计时时返回 null。
     */
    public static String getCountdownString() {
        // Builds one line per enabled mode, separated by newlines. Returns null when the master
        // switch is off or no mode is enabled.
        if (!PrefManager.isIdleKillEnabled()) return null;

        StringBuilder sb = new StringBuilder();

        if (PrefManager.isIdleModeEnabled()) {
            int minutes = PrefManager.getIdleMinutes();
            if (minutes <= 0) minutes = 30;
            long remaining = (long) minutes * 60 * 1000 - (System.currentTimeMillis() - sLastActiveTime);
            if (sb.length() > 0) sb.append("\n");
            if (remaining <= 0) {
                sb.append("闲时倒计时: 即将结束运行...");
            } else {
                // For example, 125,400 ms gives 2 minutes and (125,400 % 60,000) / 1000 = 5
                // seconds.
                long min = remaining / 60000;
                long sec = (remaining % 60000) / 1000;
                sb.append("闲时倒计时: ").append(min).append("分").append(sec).append("秒");
            }
        }

        if (PrefManager.isScheduleModeEnabled()) {
            String timeStr = PrefManager.getScheduleTime();
            int targetHour = 23;
            int targetMinute = 0;
            try {
                String[] parts = timeStr.split(":");
                targetHour = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    targetMinute = Integer.parseInt(parts[1]);
                }
            } catch (Exception ignored) {
                // After this line the method still continues with the default or partly parsed
                // values. For example, "abc" adds the invalid-format line and also a 23:00
                // countdown line.
                if (sb.length() > 0) sb.append("\n");
                sb.append("定时: 时间格式无效");
            }
            if (targetHour >= 0 && targetHour <= 23 && targetMinute >= 0 && targetMinute <= 59) {
                Calendar now = Calendar.getInstance();
                Calendar target = Calendar.getInstance();
                target.set(Calendar.HOUR_OF_DAY, targetHour);
                target.set(Calendar.MINUTE, targetMinute);
                target.set(Calendar.SECOND, 0);
                if (target.getTimeInMillis() <= now.getTimeInMillis()) {
                    target.add(Calendar.DATE, 1);
                }
                long remainingMs = target.getTimeInMillis() - now.getTimeInMillis();
                // For example, 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as
                // 01:02:05.
                long hours = remainingMs / 3600000;
                long remainingMinutes = (remainingMs % 3600000) / 60000;
                long seconds = (remainingMs % 60000) / 1000;
                if (sb.length() > 0) sb.append("\n");
                sb.append("定时: ").append(String.format("%02d:%02d:%02d", hours, remainingMinutes, seconds));
            }
        }

        if (PrefManager.isCountdownModeEnabled()) {
            long startTime = PrefManager.getCountdownStartTime();
            if (startTime <= 0) {
                startTime = System.currentTimeMillis();
                PrefManager.setCountdownStartTime(startTime);
            }
            int countdownMinutes = PrefManager.getCountdownMinutes();
            if (countdownMinutes <= 0) countdownMinutes = 20;
            long targetMs = startTime + (long) countdownMinutes * 60 * 1000;
            long remaining = targetMs - System.currentTimeMillis();
            // 若目标时间在本次启动前已过期，则先刷新时间再显示，避免短暂显示"即将结束运行"
            if (remaining <= 0 && targetMs <= sAppLaunchTime) {
                long newStart = System.currentTimeMillis();
                PrefManager.setCountdownStartTime(newStart);
                remaining = newStart + (long) countdownMinutes * 60 * 1000 - System.currentTimeMillis();
            }
            if (sb.length() > 0) sb.append("\n");
            if (remaining <= 0) {
                sb.append("倒计时: 即将结束运行...");
            } else {
                long min = remaining / 60000;
                long sec = (remaining % 60000) / 1000;
                sb.append("倒计时: ").append(min).append("分").append(sec).append("秒");
            }
        }

        // An empty builder means no mode produced a line.
        if (sb.length() == 0) return null;
        return sb.toString();
    }

    // =====================================================================
    // 杀死进程
    // =====================================================================

    /**
     * 杀死当前进程，使用 Process.killProcess。
     */
    public static void killApp() {
        // Finishes and removes the app's tasks first and then kills the process. Any failure in
        // the first stage is ignored, so the kill is still attempted.
        try {
            // 尝试移除任务栈后再杀
            Context context = null;
            Object app = Class.forName("android.app.ActivityThread")
                    .getDeclaredMethod("currentApplication").invoke(null);
            // Only an Application instance gives a context here; anything else skips task removal.
            if (app instanceof Application) {
                context = ((Application) app).getApplicationContext();
            }
            if (context != null) {
                try {
                    ActivityManager am = (ActivityManager)
                            context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        // Each task is removed on its own, so one failure does not stop the rest.
                        for (ActivityManager.AppTask task : am.getAppTasks()) {
                            try {
                                task.finishAndRemoveTask();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            // 静默
        }
        // 直接杀死自身进程
        try {
            // Kills the current process by its own pid whether or not the tasks were removed.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable t) {
            LogUtil.e(TAG + ": 结束运行失败", t);
        }
    }
}
