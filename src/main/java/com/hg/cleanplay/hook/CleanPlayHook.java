/*
 * Intercepts touch dispatch on video player activities so that a single tap toggles a clean mode
 * that hides overlay controls, a double tap opens comments, and upward swipes briefly bring back
 * independently faded controls. hook() installs interceptors on dispatchTouchEvent, onResume,
 * known seek bar draw methods and a tab layout's onDraw. Each touch goes through handleTouchEvent,
 * which deduplicates the event, checks orientation and switches, then either consumes it or
 * schedules a delayed toggle on a main-thread Handler so that a second tap can cancel it.
 * Clean-mode state is kept per Activity in sStateMap and maintained by a 300 ms re-hide loop.
 * Independent hiding is kept in sIndepHideMap and driven by a 200 ms loop that sorts views by
 * position, size, class name and text. Resource tags on each view record which mechanism hid it,
 * so the restore passes undo only their own work.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hg.cleanplay.R;
import com.hg.cleanplay.dexkit.DexKitFinder;
import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;

/**
 * 漫剧清屏播放 Hook
 * 
 * 功能：拦截播放 Activity 的 dispatchTouchEvent，单击切换清屏、双击打开评论，并按开关独立隐藏各类控件。
 * 使用 DexKit 查找目标方法。
 */
public class CleanPlayHook {

    private static final String TAG = "CleanPlayHook";

    // 播放 Activity 类
    private static Class<?> sPlayerActivityClass;

    // 播放横屏 Activity 类
    private static Class<?> sPlayerLandActivityClass;

    // 缓存当前 Xposed 实例
    private static XposedInterface sXposed;

    // 弱引用 Map：Activity -> ActivityState
    private static final WeakHashMap<Activity, ActivityState> sStateMap = new WeakHashMap<>();

    // 事件去重（两层 hook 可能处理同一事件）
    private static long sLastProcessedEventTime = -1;
    /**
     * Together with sLastProcessedEventTime this forms the duplicate key (event time, masked
     * action). When both dispatch hooks see the same MotionEvent, the second sight matches and is
     * skipped. The initial -1 values never match a real event, because event times are positive
     * uptime milliseconds.
     */
    private static int sLastProcessedAction = -1;

    // 单击隐藏延迟（防止与双击冲突）
    private static final int DOUBLE_TAP_TIMEOUT = 300; // 300ms 双击检测窗口
    /**
     * Created lazily on the main looper by whichever scheduling method runs first. It is shared by
     * the pending toggle, the clean-mode re-hide loop and the independent-hide loop, so each of
     * them removes only its own Runnable.
     */
    private static Handler sHandler;
    /**
     * Non-null only while a single tap is waiting out DOUBLE_TAP_TIMEOUT. Any later DOWN in
     * handleTouchEvent cancels it, which is how a double tap avoids toggling clean mode.
     */
    private static Runnable sPendingToggleRunnable;
    /**
     * Read by the pending Runnable when it runs, not when it is created, so it always toggles the
     * activity passed to the most recent schedulePendingToggle call.
     */
    private static Activity sPendingToggleActivity;
    /**
     * Holds the self-reposting clean-mode loop. It stays non-null after that loop ends by not
     * reposting, and it is cleared only by stopReHideTimer.
     */
    private static Runnable sReHideRunnable;
    /**
     * Time of the last recognised tap UP, written both by handleTouchEvent and by
     * handleDoubleClickCommentTouch. Zero means no tap is waiting for a partner. It is reset after
     * a double tap and after a delayed toggle fires.
     */
    static long sLastTapTime = 0; // 上次单击时间戳，双击则取消延迟执行
    /**
     * Set to 800 ms past the DOWN that completed a double tap. The field is volatile, so reads on
     * other threads see the latest deadline.
     */
    static volatile long sDoubleTapSuppressTapUntil = 0; // 双击后抑制单击记录的截止时间
    /**
     * Snapshot of HomeAutoPlayHook.isEnginePlaying() taken at the moment a double tap is
     * recognised, before comments are opened.
     */
    static volatile boolean sDoubleTapWasPlaying = true; // 双击前的播放状态
    /**
     * Stays true from the double-tap DOWN until the next UP reaches handleDoubleClickCommentTouch,
     * so that UP is swallowed whatever its distance or duration.
     */
    private static boolean sDoubleTapConsumed = false; // 双击已消费标志，防止同一手势的 UP 再次触发评论

    // 滑动手势检测
    private static float sDownX, sDownY;
    /**
     * Together with sDownX and sDownY, this is recorded on every DOWN that reaches the switch in
     * handleTouchEvent. MOVE uses it to detect an upward swipe and UP uses it to decide whether
     * the gesture was a tap. It is not reset between gestures.
     */
    private static long sDownTime;

    // 独立隐藏（每个子开关独立生效）
    private static final WeakHashMap<Activity, IndependentHideState> sIndepHideMap = new WeakHashMap<>();
    /**
     * Null means no independent-hide loop is running. handleTouchEvent checks this to start a loop
     * on touch, and the loop clears it itself when it stops.
     */
    private static Runnable sIndepHideRunnable;
    /**
     * Last activity the independent-hide loop was started for. The settings listener prefers it
     * when deciding which activity to start or restore.
     */
    private static Activity sIndepHideActivity;
    // 独立隐藏设为不可点击前的 {clickable, focusable}，恢复时还原（值不引用 View）
    private static final WeakHashMap<View, int[]> sIndepOrigClick = new WeakHashMap<>();
    /**
     * Indices into sSuppressIndepHideUntilByType. TYPE_COUNT must stay equal to the number of
     * indices, because suppressAllIndepHide loops up to it.
     */
    private static final int TYPE_TOP = 0, TYPE_RIGHT = 1, TYPE_BOTTOM_INFO = 2, TYPE_BOTTOM_PROGRESS = 3, TYPE_BOTTOM_EPISODES = 4, TYPE_DANMAKU = 5, TYPE_LANDSCAPE_LOCK = 6;
    private static final int TYPE_COUNT = 7;
    /**
     * Each slot holds an absolute System.currentTimeMillis deadline. A value in the past,
     * including the initial 0, means that type is not suppressed. Swipes and onResume move these
     * deadlines, and the independent-hide loop restores suppressed types on its next tick.
     */
    private static final long[] sSuppressIndepHideUntilByType = new long[TYPE_COUNT]; // 按控件类型冷却截止时间
    private static final int SUPPRESS_INDEP_HIDE_MS = 2500; // 抑制时长：2.5秒
    // 顶部控件离开顶部区域后确认恢复的等待时长
    private static final long TOP_RESTORE_CONFIRM_MS = 600L;

    /**
     * Control falls from the most specific target to the most general one: first the player
     * class's dispatchTouchEvent found through its hierarchy, then a DexKit lookup, then
     * Activity's own method. Only when none can be resolved does hook() return without installing
     * anything.
     */
    public static void hook(XposedModule module, ClassLoader classLoader) {
        sXposed = module;

        // 1. 查找播放 Activity 类
        sPlayerActivityClass = DexKitFinder.getPlayerActivityClass();
        sPlayerLandActivityClass = DexKitFinder.getPlayerLandActivityClass();

        if (sPlayerActivityClass == null) {
            LogUtil.w("播放器 Activity 未找到，将使用类名匹配方式（ShortSeries）");
        }

        // 2. 优先尝试 hook 播放 Activity 的 dispatchTouchEvent
        Method dispatchMethod = null;
        if (sPlayerActivityClass != null) {
            // findMethodInHierarchy returns the nearest declaration walking up the superclasses. A
            // player class that does not override dispatchTouchEvent can therefore resolve to
            // Activity's own method, which skips the second hook layer below.
            dispatchMethod = findMethodInHierarchy(sPlayerActivityClass, "dispatchTouchEvent", MotionEvent.class);
            LogUtil.i("播放器 Activity dispatchTouchEvent: " + (dispatchMethod != null ? dispatchMethod.getDeclaringClass().getName() : "null"));
        }

        // 3. 回退：DexKit 查找 dispatchTouchEvent
        if (dispatchMethod == null) {
            // Only reached when no player class was found or its hierarchy has no matching
            // declaration.
            dispatchMethod = DexKitFinder.getDispatchTouchEventMethod();
        }

        // 4. 终极回退：直接反射 Activity.dispatchTouchEvent
        if (dispatchMethod == null) {
            try {
                dispatchMethod = Activity.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
                LogUtil.i("使用 Activity.dispatchTouchEvent 作为回退");
            } catch (NoSuchMethodException e) {
                LogUtil.e("无法找到 dispatchTouchEvent 方法", e);
                return;
            }
        }

        LogUtil.i("Hook 目标 dispatchTouchEvent: " + dispatchMethod.getDeclaringClass().getName()
                + ", 播放器类: " + (sPlayerActivityClass != null ? sPlayerActivityClass.getName() : "类名匹配"));

        // 5. 应用 hook
        try {
            // Returning true from the interceptor ends dispatch without calling the hooked method,
            // so neither the activity nor its views see that event. Every other path calls
            // chain.proceed() and dispatch continues unchanged.
            module.hook(dispatchMethod)
                    .intercept(chain -> {
                        Object thisObj = chain.getThisObject();
                        Object argObj = chain.getArg(0);

                        // Guards the casts, since the hooked method may be shared with classes
                        // where the receiver or argument is not what is expected.
                        if (!(thisObj instanceof Activity) || !(argObj instanceof MotionEvent)) {
                            return chain.proceed();
                        }

                        Activity activity = (Activity) thisObj;
                        MotionEvent event = (MotionEvent) argObj;

                        // 仅处理播放 Activity
                        if (!isPlayerActivity(activity)) {
                            return chain.proceed();
                        }

                        // 处理双击评论检测 + 清屏切换
                        if (handleTouchEvent(activity, event)) {
                            // The consumed event never reaches the app, which is how a double tap
                            // or a touch on a fully transparent blocked view is kept from the
                            // page.
                            return true;
                        }
                        return chain.proceed();
                    });
            LogUtil.i("清屏播放 Hook 已应用: " + dispatchMethod.getDeclaringClass().getName());
        } catch (Throwable e) {
            LogUtil.e("清屏播放 Hook 应用失败", e);
        }

        // 6. 如果目标方法不是 Activity.dispatchTouchEvent，再补一层 Activity.dispatchTouchEvent
        if (dispatchMethod.getDeclaringClass() != Activity.class) {
            // A second layer on Activity.dispatchTouchEvent covers activities that
            // isPlayerActivity matches only by name, outside the resolved class. When a player
            // override calls super, both layers see the same event. handleTouchEvent's duplicate
            // check then makes the second pass return false and proceed.
            try {
                Method activityDispatch = Activity.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
                module.hook(activityDispatch)
                        .intercept(chain -> {
                            Object thisObj = chain.getThisObject();
                            Object argObj = chain.getArg(0);
                            if (!(thisObj instanceof Activity) || !(argObj instanceof MotionEvent)) {
                                return chain.proceed();
                            }
                            Activity activity = (Activity) thisObj;
                            MotionEvent event = (MotionEvent) argObj;
                            if (isPlayerActivity(activity) && handleTouchEvent(activity, event)) {
                                return true;
                            }
                            return chain.proceed();
                        });
                LogUtil.i("Activity.dispatchTouchEvent 回退 Hook 已应用");
            } catch (Throwable e) {
                LogUtil.w("Activity.dispatchTouchEvent 回退 Hook 失败: " + e.getMessage());
            }
        }

        // 7. 监听设置变更，开关切换时重启/停止定时器
        PrefManager.setOnSwitchChangedListener(() -> {
            // The listener runs on a switch change without knowing which activity is on screen. It
            // prefers the independent-hide activity and otherwise takes the first non-finishing
            // key of sStateMap, whose iteration order a WeakHashMap does not define. With no live
            // activity nothing happens, and the next touch starts the loop if needed.
            Activity activeActivity = sIndepHideActivity;
            if (activeActivity == null || activeActivity.isFinishing()) {
                // 尝试找到当前活跃的播放器 Activity
                for (Activity a : sStateMap.keySet()) {
                    if (!a.isFinishing()) {
                        activeActivity = a;
                        break;
                    }
                }
            }
            if (activeActivity != null && !activeActivity.isFinishing()) {
                if (hasAnyIndepHideSwitchOn()) {
                    // startIndepHideTimer stops any running loop first, so toggling switches
                    // repeatedly never leaves two loops posting.
                    startIndepHideTimer(activeActivity);
                } else {
                    stopIndepHideTimer();
                    restoreAllIndepHiddenViews(activeActivity);
                }
            }
        });
        LogUtil.i("独立隐藏开关变更回调已注册");

        // 8. Hook onResume 以实现独立隐藏自动启动
        hookPlayerOnResume(module, classLoader);
    }

    /**
     * Hook 播放 Activity 的 onResume，在 Activity 恢复时自动启动独立隐藏定时器。
     */
    private static void hookPlayerOnResume(XposedModule module, ClassLoader classLoader) {
        // If no onResume can be resolved, this returns early and the progress-draw and tab-draw
        // hooks at the end are not installed. A failure inside the hook call is caught, so those
        // hooks still install in that case.
        Method onResumeMethod = null;

        // 优先在播放 Activity 类中查找 onResume（包括父类）
        if (sPlayerActivityClass != null) {
            onResumeMethod = findMethodInHierarchy(sPlayerActivityClass, "onResume");
        }
        if (onResumeMethod == null && sPlayerLandActivityClass != null) {
            onResumeMethod = findMethodInHierarchy(sPlayerLandActivityClass, "onResume");
        }
        // 回退到 Activity.onResume
        if (onResumeMethod == null) {
            try {
                onResumeMethod = Activity.class.getDeclaredMethod("onResume");
            } catch (NoSuchMethodException e) {
                LogUtil.w("无法找到 onResume 方法，独立隐藏自动启动将不可用");
                return;
            }
        }

        try {
            module.hook(onResumeMethod)
                    .intercept(chain -> {
                        // proceed() runs first, so the activity's own resume completes before any
                        // hiding is scheduled, and its return value is passed back unchanged.
                        Object result = chain.proceed();
                        Object thisObj = chain.getThisObject();
                        if (thisObj instanceof Activity) {
                            Activity activity = (Activity) thisObj;
                            if (isPlayerActivity(activity)) {
                                if (!PrefManager.isInitialized()) {
                                    PrefManager.initWithContext(activity);
                                }
                                if (hasAnyIndepHideSwitchOn()) {
                                    // 进入播放页时短暂抑制所有独立隐藏，再启动定时器
                                    suppressAllIndepHide(800);
                                    // Timing trace: suppression lasts until resume+800 ms, the
                                    // timer starts at resume+300 ms, and its first tick lands at
                                    // resume+500 ms while every type is still suppressed. The
                                    // first actual hiding therefore happens on the tick at
                                    // resume+900 ms. The isFinishing check avoids starting a loop
                                    // for an activity that closed during the delay.
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        if (!activity.isFinishing() && hasAnyIndepHideSwitchOn()) {
                                            startIndepHideTimer(activity);
                                            LogUtil.d("播放器 onResume: 独立隐藏定时器已自动启动");
                                        }
                                    }, 300);
                                }
                            }
                        }
                        return result;
                    });
            LogUtil.i("播放器 onResume Hook 已应用: " + onResumeMethod.getDeclaringClass().getName());
        } catch (Throwable e) {
            LogUtil.e("播放器 onResume Hook 失败", e);
        }

        // 兜底：如果找到的不是 Activity.onResume，再 hook Activity.onResume 作为安全网
        if (onResumeMethod.getDeclaringClass() != Activity.class) {
            // When the player class overrides onResume and calls super, this safety hook fires as
            // well. The second startIndepHideTimer stops the first loop and replaces it, and the
            // second suppressAllIndepHide only moves the deadlines, so one loop remains.
            try {
                Method activityOnResume = Activity.class.getDeclaredMethod("onResume");
                module.hook(activityOnResume)
                        .intercept(chain -> {
                            Object result = chain.proceed();
                            Object thisObj = chain.getThisObject();
                            if (thisObj instanceof Activity) {
                                Activity activity = (Activity) thisObj;
                                if (isPlayerActivity(activity)) {
                                    if (!PrefManager.isInitialized()) {
                                        PrefManager.initWithContext(activity);
                                    }
                                    if (hasAnyIndepHideSwitchOn()) {
                                        suppressAllIndepHide(800);
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            if (!activity.isFinishing() && hasAnyIndepHideSwitchOn()) {
                                                startIndepHideTimer(activity);
                                                LogUtil.d("播放器 onResume(兜底): 独立隐藏定时器已自动启动");
                                            }
                                        }, 300);
                                    }
                                }
                            }
                            return result;
                        });
                LogUtil.i("播放器 onResume 兜底 Hook 已应用: Activity.onResume");
            } catch (Throwable e) {
                LogUtil.w("播放器 onResume 兜底 Hook 失败: " + e.getMessage());
            }
        }

        // Hook 进度条绘制
        hookProgressDraw(module, classLoader);

        // Hook 首页标签栏 SlidingTabLayout.onDraw
        hookSlidingTabDraw(module, classLoader);
    }

    /**
     * Hook com.dragon.read.widget.tab.SlidingTabLayout.onDraw，
     * 由 HomeCleanHook 决定是否跳过绘制
     */
    private static void hookSlidingTabDraw(XposedModule module, ClassLoader classLoader) {
        // A missing class is caught by the outer handler and only logged. Hooking stops at the
        // first failure path, because each fallback is nested inside the previous catch.
        try {
            Class<?> tabClass = classLoader.loadClass("com.dragon.read.widget.tab.SlidingTabLayout");
            try {
                // Returning null from the interceptor of this void draw method skips the tab
                // layout's drawing whenever HomeCleanHook says so. Otherwise drawing proceeds.
                module.hook(tabClass.getDeclaredMethod("onDraw", Canvas.class))
                        .intercept(chain -> {
                            if (HomeCleanHook.shouldSkipTabDraw((View) chain.getThisObject())) {
                                return null;
                            }
                            return chain.proceed();
                        });
                LogUtil.i("SlidingTabLayout.onDraw Hook 已应用（首页清屏白条）");
            } catch (NoSuchMethodException e) {
                // SlidingTabLayout 未重写 onDraw，尝试查找父类 onDraw（避免命中 View.onDraw）
                try {
                    Method onDrawMethod = findMethodInHierarchy(tabClass, "onDraw", Canvas.class);
                    // An inherited declaration is accepted unless it is View.onDraw, since hooking
                    // that would run the skip check for every view that reaches View's own onDraw.
                    if (onDrawMethod != null && onDrawMethod.getDeclaringClass() != View.class) {
                        module.hook(onDrawMethod)
                                .intercept(chain -> {
                                    if (HomeCleanHook.shouldSkipTabDraw((View) chain.getThisObject())) {
                                        return null;
                                    }
                                    return chain.proceed();
                                });
                        LogUtil.i("SlidingTabLayout 父类 onDraw Hook 已应用: " + onDrawMethod.getDeclaringClass().getName());
                    } else {
                        LogUtil.w("SlidingTabLayout 未重写 onDraw");
                    }
                } catch (Throwable e2) {
                    LogUtil.w("SlidingTabLayout onDraw Hook 失败: " + e2.getMessage());
                }
            } catch (Throwable e) {
                LogUtil.e("SlidingTabLayout.onDraw Hook 失败", e);
            }
        } catch (Throwable e) {
            LogUtil.w("SlidingTabLayout 类加载失败: " + e.getMessage());
        }
    }

    /**
     * Hook SSSeekBarFixed 的绘制相关方法，开启隐藏进度条时跳过绘制
     */
    private static void hookProgressDraw(XposedModule module, ClassLoader classLoader) {
        // 已知 SeekBar 类名
        final String[] SEEKBAR_CLASSES = {
            "com.dragon.read.component.seriessdk.ui.progressbarlayer.SSSeekBarFixed",
            "com.dragon.read.video.view.SSSeekBarFixed",
            "com.dragon.read.component.shortvideo.impl.reader.view.progress.SSSeekBarFixed",
            "com.dragon.read.pageshortvideo.SSSeekBarFixed",
        };
        // Counts only successful onDraw hooks, not the other draw-related ones. It is used solely
        // for the warning after the loop.
        int hookedCount = 0;

        // Each name is tried independently. A ClassNotFoundException for one name falls to the
        // empty catch at the end of its iteration and the loop moves on to the next name.
        for (String className : SEEKBAR_CLASSES) {
            try {
                Class<?> seekBarClass = classLoader.loadClass(className);
                LogUtil.i("找到 SeekBar 类: " + className);

                // onDraw
                try {
                    module.hook(seekBarClass.getDeclaredMethod("onDraw", Canvas.class))
                            .intercept(chain -> {
                                // The switch is read on every draw rather than at hook time, so
                                // turning it on or off takes effect on the next frame without
                                // rehooking. The isInitialized check covers draws that happen
                                // before any activity has initialised PrefManager.
                                if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                    return null; // 跳过绘制
                                }
                                return chain.proceed();
                            });
                    LogUtil.i(className + ".onDraw Hook 已应用");
                    hookedCount++;
                } catch (NoSuchMethodException e) {
                    // 未重写 onDraw，回退到查找父类方法（避免命中 View.onDraw）
                    try {
                        Method onDrawMethod = findMethodInHierarchy(seekBarClass, "onDraw",
                                Canvas.class);
                        if (onDrawMethod != null && onDrawMethod.getDeclaringClass() != View.class) {
                            module.hook(onDrawMethod)
                                    .intercept(chain -> {
                                        if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                            return null;
                                        }
                                        return chain.proceed();
                                    });
                            LogUtil.i(className + " 父类 onDraw Hook 已应用: "
                                    + onDrawMethod.getDeclaringClass().getName());
                            hookedCount++;
                        } else {
                            LogUtil.w(className + " 未重写 onDraw");
                        }
                    } catch (Throwable e2) {
                        LogUtil.w(className + " onDraw Hook 失败: " + e2.getMessage());
                    }
                } catch (Throwable e) {
                    LogUtil.e(className + ".onDraw Hook 失败", e);
                }

                // onSizeChanged
                try {
                    module.hook(seekBarClass.getDeclaredMethod("onSizeChanged", int.class, int.class, int.class, int.class))
                            .intercept(chain -> {
                                // This hook and the three like it below run the hooked method
                                // first and then set willNotDraw(true) while the switch is on.
                                // Each resize, progress update or invalidate therefore reasserts
                                // the flag. The restore paths elsewhere set it back to false.
                                Object result = chain.proceed();
                                if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                    try { ((View) chain.getThisObject()).setWillNotDraw(true); } catch (Throwable ignored) {}
                                }
                                return result;
                            });
                    LogUtil.i(className + ".onSizeChanged Hook 已应用");
                } catch (NoSuchMethodException e) {
                    LogUtil.d(className + " 未重写 onSizeChanged，跳过");
                } catch (Throwable e) {
                    LogUtil.e(className + ".onSizeChanged Hook 失败", e);
                }

                // setProgress(float)
                try {
                    // getDeclaredMethod only sees declarations on this exact class, so an
                    // inherited setProgress(float) is not hooked. NoSuchMethodException is logged
                    // at debug level and skipped.
                    module.hook(seekBarClass.getDeclaredMethod("setProgress", float.class))
                            .intercept(chain -> {
                                Object result = chain.proceed();
                                if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                    try { ((View) chain.getThisObject()).setWillNotDraw(true); } catch (Throwable ignored) {}
                                }
                                return result;
                            });
                    LogUtil.i(className + ".setProgress Hook 已应用");
                } catch (NoSuchMethodException e) {
                    LogUtil.d(className + " 未重写 setProgress(float)，跳过");
                } catch (Throwable e) {
                    LogUtil.e(className + ".setProgress Hook 失败", e);
                }

                // setProgressWithAnimation(float)
                try {
                    module.hook(seekBarClass.getDeclaredMethod("setProgressWithAnimation", float.class))
                            .intercept(chain -> {
                                Object result = chain.proceed();
                                if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                    try { ((View) chain.getThisObject()).setWillNotDraw(true); } catch (Throwable ignored) {}
                                }
                                return result;
                            });
                    LogUtil.i(className + ".setProgressWithAnimation Hook 已应用");
                } catch (NoSuchMethodException e) {
                    // 未重写，忽略
                } catch (Throwable e) {
                    LogUtil.e(className + ".setProgressWithAnimation Hook 失败", e);
                }

                // invalidate()
                try {
                    module.hook(seekBarClass.getDeclaredMethod("invalidate"))
                            .intercept(chain -> {
                                Object result = chain.proceed();
                                if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                    try { ((View) chain.getThisObject()).setWillNotDraw(true); } catch (Throwable ignored) {}
                                }
                                return result;
                            });
                    LogUtil.i(className + ".invalidate Hook 已应用");
                } catch (NoSuchMethodException e) {
                    // 未重写，忽略
                } catch (Throwable e) {
                    LogUtil.e(className + ".invalidate Hook 失败", e);
                }

                // dispatchDraw
                try {
                    // Skipping dispatchDraw stops the class's children from drawing as well.
                    // Skipping onDraw alone does not.
                    module.hook(seekBarClass.getDeclaredMethod("dispatchDraw", Canvas.class))
                            .intercept(chain -> {
                                if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                    return null;
                                }
                                return chain.proceed();
                            });
                    LogUtil.i(className + ".dispatchDraw Hook 已应用");
                } catch (NoSuchMethodException e) {
                    LogUtil.d(className + " 未重写 dispatchDraw，跳过");
                } catch (Throwable e) {
                    LogUtil.e(className + ".dispatchDraw Hook 失败", e);
                }

                // draw(Canvas) — 跳过整个 View 的绘制（含子 View）
                try {
                    // Hooking draw(Canvas) covers background, content, children and foreground in
                    // one place. When the class declares draw, the other skips are redundant but
                    // harmless.
                    module.hook(seekBarClass.getDeclaredMethod("draw", Canvas.class))
                            .intercept(chain -> {
                                if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                    return null; // 核弹模式：跳过 SeekBar 所有绘制
                                }
                                return chain.proceed();
                            });
                    LogUtil.i(className + ".draw Hook 已应用（核弹模式）");
                } catch (NoSuchMethodException e) {
                    LogUtil.d(className + " 未重写 draw，依赖 onDraw + dispatchDraw Hook");
                } catch (Throwable e) {
                    LogUtil.e(className + ".draw Hook 失败", e);
                }

                // onDrawForeground
                try {
                    // onDrawForeground paints foreground drawables and scroll bars. It is skipped
                    // under the same switch so nothing of the seek bar remains visible.
                    module.hook(seekBarClass.getDeclaredMethod("onDrawForeground", Canvas.class))
                            .intercept(chain -> {
                                if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                    return null;
                                }
                                return chain.proceed();
                            });
                    LogUtil.i(className + ".onDrawForeground Hook 已应用");
                } catch (NoSuchMethodException e) {
                    // 未重写，忽略
                } catch (Throwable e) {
                    LogUtil.e(className + ".onDrawForeground Hook 失败", e);
                }

            } catch (Throwable e) {
                // 类不存在，尝试下一个
            }
        }

        if (hookedCount == 0) {
            LogUtil.w("所有 SSSeekBarFixed 类均未找到，进度条小白点隐藏将通过视图隐藏方式处理");
        }
    }

    /**
     * DexKit 查找所有 SeekBar 相关类的 onDraw 方法并 Hook
     */
    private static void hookAllSeekBarDraws(XposedModule module, ClassLoader classLoader) {
        // Uses the DexKit bridge kept by DexKitFinder. A null bridge or a null result simply
        // returns with nothing hooked.
        try {
            DexKitBridge dexKitBridge = DexKitFinder.getDexKitBridge();
            if (dexKitBridge == null) return;

            MethodDataList methodList = dexKitBridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .name("onDraw")
                            .paramTypes("android.graphics.Canvas")));

            if (methodList == null) return;

            for (MethodData methodData : methodList) {
                try {
                    Method method = methodData.getMethodInstance(classLoader);
                    String declaringClass = method.getDeclaringClass().getName();
                    // Filters the broad onDraw(Canvas) result down to classes whose name contains
                    // "SeekBar". Names containing "SSSeekBarFixed" are skipped so that
                    // hookProgressDraw's interceptors are not stacked with a second one.
                    if (declaringClass.contains("SeekBar") || declaringClass.contains("SSSeekBar")) {
                        // 跳过已手动 Hook 过的类
                        if (declaringClass.contains("SSSeekBarFixed")) continue;

                        // Any single method that cannot be loaded or hooked is ignored by the
                        // per-item catch, so the loop continues with the rest.
                        module.hook(method).intercept(chain -> {
                            if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                return null;
                            }
                            return chain.proceed();
                        });
                        LogUtil.i("DexKit 发现的 " + declaringClass + ".onDraw Hook 已应用");
                    }
                } catch (Throwable e) {
                    // 继续处理下一个
                }
            }
        } catch (Throwable e) {
            LogUtil.d("DexKit 查找 SeekBar 类失败: " + e.getMessage());
        }
    }

    /**
     * DexKit 查找进度条相关类（Thumb/Dot/Indicator/容器），hook 其 onDraw/dispatchDraw
     */
    private static void hookProgressThumbAndContainer(XposedModule module, ClassLoader classLoader) {
        // Hooks two groups: onDraw of app classes whose names look like progress thumbs or
        // indicators, and dispatchDraw of known seek bar containers that are ViewGroups. Both are
        // skipped while the hide-progress switch is on.
        try {
            DexKitBridge dexKitBridge = DexKitFinder.getDexKitBridge();
            if (dexKitBridge == null) {
                LogUtil.w("DexKit 不可用，跳过容器和滑块 hook");
                return;
            }

            // 关键字列表：匹配进度条相关组件
            String[] keywords = {"Thumb", "Dot", "Indicator", "Scrub", "Handle", "Ball",
                    "Knob", "Slider", "Point", "Marker", "Cursor", "Bubble"};

            // 用通用 onDraw 查找所有自定义 onDraw 方法（排除 AOSP 基础类）
            MethodDataList methodList = dexKitBridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .name("onDraw")
                            .paramTypes("android.graphics.Canvas")));

            if (methodList != null) {
                for (MethodData methodData : methodList) {
                    try {
                        Method method = methodData.getMethodInstance(classLoader);
                        String declaringClass = method.getDeclaringClass().getName();
                        // 跳过 AOSP 基础类
                        if (declaringClass.startsWith("android.") ||
                                declaringClass.startsWith("androidx.") ||
                                declaringClass.startsWith("java.")) continue;
                        if (declaringClass.contains("SSSeekBarFixed")) continue;

                        // 判断是否为进度条相关类（关键字匹配 或 进度条包名）
                        boolean isProgressRelated = false;
                        // Plain substring matching on the full class name. For example, a class
                        // named com.example.PlayerDotView matches "Dot", and any class with
                        // "Point" or "Handle" anywhere in its package or name matches too.
                        for (String keyword : keywords) {
                            if (declaringClass.contains(keyword)) {
                                isProgressRelated = true;
                                break;
                            }
                        }
                        // 包含 progressbarlayer 包名的类也加入
                        if (!isProgressRelated && declaringClass.contains("progressbarlayer")
                                && !declaringClass.contains("SSSeekBarFixed")) {
                            // Classes in a progressbarlayer package are included even without a
                            // keyword.
                            isProgressRelated = true;
                        }

                        if (isProgressRelated) {
                            module.hook(method).intercept(chain -> {
                                if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                    return null;
                                }
                                return chain.proceed();
                            });
                            LogUtil.i("DexKit 滑块 hook: " + declaringClass + ".onDraw Hook 已应用");
                        }
                    } catch (Throwable e) {
                        // 继续处理下一个
                    }
                }
            }

            // === Hook 容器 dispatchDraw ===
            // 仅 hook 实际为 ViewGroup 的类
            String[] CONTAINER_CLASSES = {
                "com.dragon.read.component.seriessdk.ui.progressbarlayer.SSSeekBarFixed",
                "com.dragon.read.video.view.SSSeekBarFixed",
            };
            // dispatchDraw only exists as a meaningful override on ViewGroup subclasses, so
            // non-ViewGroup classes are skipped with a debug log.
            for (String containerClass : CONTAINER_CLASSES) {
                try {
                    Class<?> clazz = classLoader.loadClass(containerClass);
                    if (!ViewGroup.class.isAssignableFrom(clazz)) {
                        LogUtil.d(containerClass + " 不是 ViewGroup，跳过 dispatchDraw hook");
                        continue;
                    }
                    try {
                        module.hook(clazz.getDeclaredMethod("dispatchDraw", Canvas.class))
                                .intercept(chain -> {
                                    if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                        return null;
                                    }
                                    return chain.proceed();
                                });
                        LogUtil.i(containerClass + ".dispatchDraw Hook 已应用（ViewGroup）");
                    } catch (NoSuchMethodException e) {
                        // 查找父类
                        Method dispatchDraw = findMethodInHierarchy(clazz, "dispatchDraw", Canvas.class);
                        // ViewGroup's own dispatchDraw is excluded for the same reason as
                        // View.onDraw above: hooking it would touch every container in the app.
                        if (dispatchDraw != null && dispatchDraw.getDeclaringClass() != ViewGroup.class) {
                            module.hook(dispatchDraw)
                                    .intercept(chain -> {
                                        if (PrefManager.isInitialized() && PrefManager.isHideBottomProgressEnabled()) {
                                            return null;
                                        }
                                        return chain.proceed();
                                    });
                            LogUtil.i(containerClass + " 父类 dispatchDraw Hook 已应用");
                        }
                    }
                } catch (Throwable e) {
                    // 类不存在，跳过
                }
            }
        } catch (Throwable e) {
            LogUtil.e("DexKit 容器和滑块 hook 失败", e);
        }
    }

    /**
     * 在类层次结构中查找方法
     */
    private static Method findMethodInHierarchy(Class<?> clazz, String name, Class<?>... paramTypes) {
        // getDeclaredMethod sees only members declared on one class, including private ones. The
        // loop therefore climbs superclasses until it finds one, stopping before Object. Parameter
        // types must match exactly. Null is returned for a null class or when no class in the
        // chain declares the method.
        if (clazz == null) return null;
        Class<?> current = clazz;
        while (current != null && current != Object.class) {
            try {
                Method method = current.getDeclaredMethod(name, paramTypes);
                // Makes non-public declarations accessible so they can be hooked and invoked
                // through reflection.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * 判断 Activity 是否为播放 Activity
     */
    private static boolean isPlayerActivity(Activity activity) {
        // 优先用类引用匹配
        if (sPlayerActivityClass != null && sPlayerActivityClass.isInstance(activity)) {
            return true;
        }
        if (sPlayerLandActivityClass != null && sPlayerLandActivityClass.isInstance(activity)) {
            return true;
        }
        // 回退：按类名关键字匹配
        String className = activity.getClass().getName();
        // Name fallback on the runtime class: any activity whose class name contains one of these
        // four fragments is treated as a player, even when the DexKit lookup succeeded but did not
        // cover it.
        return className.contains("ShortSeries") 
               || className.contains("ShortVideo")
               || className.contains("PlayerActivity")
               || className.contains("SeriesPlay");
    }

    /**
     * 获取当前活跃的播放 Activity
     */
    public static Activity getCurrentPlayerActivity() {
        // sCurrentPlayerActivity is set on every handled touch. Once it is finishing, the first
        // non-finishing activity in sStateMap is returned instead, or null when none exists.
        if (sCurrentPlayerActivity != null && !sCurrentPlayerActivity.isFinishing()) {
            return sCurrentPlayerActivity;
        }
        // 回退：从 sStateMap 查找
        for (Activity activity : sStateMap.keySet()) {
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Volatile so that callers on other threads read the latest activity. It holds a strong
     * reference until the next player touch replaces it.
     */
    private static volatile Activity sCurrentPlayerActivity;

    /**
     * 判断触摸点是否在选定区域内
     */
    private static boolean isInSelectedArea(MotionEvent event, Activity activity, Set<Integer> selectedAreas) {
        // A null or empty selection set means no area is chosen, so the touch never counts as
        // in-area.
        if (activity == null || event == null || selectedAreas == null || selectedAreas.isEmpty()) {
            return false;
        }
        // Coordinates come from event.getX/getY, the window coordinates seen by the activity's
        // dispatch. They are bucketed against the display metrics' width and height.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        float x = event.getX();
        float y = event.getY();

        // 3x3 网格，每个格子宽度和高度各为 1/3
        // areaIndex = row * 3 + col，row/col 在 0..2
        int col = (int) (x / (screenWidth / 3f));
        // Worked example on a 1080x2400 display: each cell is 360x800. A touch at (900, 1000)
        // gives col = 900/360 = 2.5, truncated to 2, and row = 1000/800 = 1.25, truncated to 1.
        // That is areaId 1*3+2 = 5. Small negative coordinates truncate toward zero, so they land
        // in row or column 0.
        int row = (int) (y / (screenHeight / 3f));
        // 边界 clamp
        if (col > 2) col = 2;
        // The clamps handle touches on the exact right or bottom edge. For example, x = 1080 gives
        // col 3, which must map back to column 2.
        if (row > 2) row = 2;
        // Cells are numbered row-major from top-left 0 to bottom-right 8.
        int areaId = row * 3 + col;

        return selectedAreas.contains(areaId);
    }

    /**
     * 检查当前是否为横屏模式
     */
    private static boolean isLandscape(Activity activity) {
        if (activity == null) return false;
        // Reads the current configuration on every call, so it reflects a rotation as soon as the
        // activity's resources update.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 检查并处理横竖屏切换
     * 横屏自动禁用清屏，竖屏恢复时如果之前处于清屏模式则重新进入
     */
    private static void checkOrientationChange(Activity activity) {
        // Creating state here means every handled touch registers the activity in sStateMap, which
        // the settings listener and getCurrentPlayerActivity rely on.
        ActivityState state = sStateMap.get(activity);
        if (state == null) {
            state = new ActivityState();
            sStateMap.put(activity, state);
        }

        boolean isLandscapeNow = isLandscape(activity);

        // Acts only on transitions, tracked by wasLandscape. Repeated calls in the same
        // orientation do nothing. Because wasLandscape starts false, an activity first seen in
        // landscape takes this branch once.
        if (isLandscapeNow && !state.wasLandscape) {
            // 从竖屏切换到横屏：自动禁用清屏
            state.wasLandscape = true;
            // Remembers clean mode across the rotation. Trace: clean mode in portrait, rotate to
            // landscape, and wasCleanBeforeLandscape becomes true, views are restored and
            // isCleanMode becomes false. Back in portrait, views are hidden again and the re-hide
            // loop restarts.
            state.wasCleanBeforeLandscape = state.isCleanMode;
            LogUtil.i("检测到横屏模式，自动禁用清屏功能");

            // 如果当前正处于清屏模式，强制退出清屏，恢复所有控件
            if (state.isCleanMode) {
                stopReHideTimer();
                restoreAllViews(activity, state);
                state.isCleanMode = false;
                LogUtil.d("横屏模式：已退出清屏，恢复所有控件");
            }

            // 取消可能正在延迟调度的清屏切换
            cancelPendingToggle();
        } else if (!isLandscapeNow && state.wasLandscape) {
            // 从横屏切换到竖屏：恢复之前的设置
            state.wasLandscape = false;
            LogUtil.i("检测到竖屏模式恢复");

            // 如果之前处于清屏模式，重新进入
            if (state.wasCleanBeforeLandscape
                && (PrefManager.isCleanPlayEnabled() || PrefManager.isAreaCleanEnabled())) {
                // The list is cleared before hiding so it holds only views hidden in this new
                // session. The earlier ones were already restored on entering landscape.
                state.hiddenViews.clear();
                hideAllOverlayViews(activity, state);
                state.isCleanMode = true;
                startReHideTimer(activity);
                LogUtil.d("竖屏恢复：已自动重新进入清屏模式");
            }
            // Reset in every portrait return, so a later rotation only restores clean mode if it
            // was active at that rotation.
            state.wasCleanBeforeLandscape = false;
        }
    }

    // 透明保护区域跟踪（WeakHashMap 避免内存泄漏）
    private static final WeakHashMap<View, Boolean> sTransparentBlockedViews = new WeakHashMap<>();
    private static boolean sTransparentBlockDown = false;

    /**
     * 注册一个需要透传保护的 View
     */
    public static void addTransparentBlockedView(View view) {
        if (view == null) return;
        // The WeakHashMap is not thread-safe, so every access is synchronised on the map. Weak
        // keys let views that leave the hierarchy be collected without explicit removal.
        synchronized (sTransparentBlockedViews) {
            sTransparentBlockedViews.put(view, Boolean.TRUE);
        }
    }

    /**
     * 移除透传保护 View（恢复正常时调用）
     */
    public static void removeTransparentBlockedView(View view) {
        if (view == null) return;
        synchronized (sTransparentBlockedViews) {
            sTransparentBlockedViews.remove(view);
        }
    }

    /**
     * 检查 View 是否处于透传保护状态
     */
    public static boolean isViewTransparentBlocked(View view) {
        if (view == null) return false;
        synchronized (sTransparentBlockedViews) {
            return sTransparentBlockedViews.containsKey(view);
        }
    }

    /**
     * 触摸事件全局拦截：检查 DOWN 事件是否落在透明保护 View 上
     * 如果是，拦截该手势的全部事件直到 UP/CANCEL
     */
    public static boolean isTouchOnTransparentBlocked(MotionEvent event) {
        // The decision is made once per gesture, on DOWN. sTransparentBlockDown then carries it to
        // the MOVE, UP and CANCEL events of that gesture.
        if (event == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Raw coordinates are screen-based, which matches getLocationOnScreen below regardless
            // of window offsets.
            float x = event.getRawX();
            float y = event.getRawY();
            synchronized (sTransparentBlockedViews) {
                for (View view : sTransparentBlockedViews.keySet()) {
                    if (view == null || !view.isAttachedToWindow()) continue;
                    try {
                        // 只有透明度接近 0 的保护 View 才拦截触摸
                        if (view.getAlpha() > 0.05f) continue;
                        // Only views at alpha 0.05 or lower block touches. hideViewIndep registers
                        // views only at 100% hiding, where alpha is 0, while hideIfThumbLike
                        // always sets alpha 0.
                        int[] loc = new int[2];
                        view.getLocationOnScreen(loc);
                        // Bounds are inclusive on every edge. Example: a 100x100 view at (980,
                        // 300) blocks raw x from 980 to 1080 and raw y from 300 to 400.
                        if (x >= loc[0] && x <= loc[0] + view.getWidth()
                            && y >= loc[1] && y <= loc[1] + view.getHeight()) {
                            sTransparentBlockDown = true;
                            return true;
                        }
                    } catch (Throwable ignored) {}
                }
            }
            return false;
        }
        // Once a DOWN was blocked, every later event is consumed. The closing UP or CANCEL is also
        // consumed and clears the flag.
        if (sTransparentBlockDown) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                sTransparentBlockDown = false;
            }
            return true;
        }
        return false;
    }

    /**
     * 处理双击评论触摸
     * 
     * 检测双击 → 调用 DoubleClickCommentHook.tryOpenComments()
     * 
     * @param activity 播放 Activity
     * @param event    触摸事件
     * @return true 表示双击检测到并已处理，应拦截事件
     */
    public static boolean handleDoubleClickCommentTouch(Activity activity, MotionEvent event) {
        // Recorded here as well as in handleTouchEvent, because this method is public and may be
        // reached from other hooks.
        sCurrentPlayerActivity = activity;
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Wall-clock time is compared against sLastTapTime, which is also set from
                // currentTimeMillis.
                long now = System.currentTimeMillis();

                // DOWN 时检测双击（基于上一次 UP 记录的 sLastTapTime）
                if (sLastTapTime > 0 && (now - sLastTapTime) < DOUBLE_TAP_TIMEOUT) {
                    // Trace: an UP at t=1000 sets sLastTapTime to 1000. A DOWN at 1200 has gap 200
                    // < 300, so it is a double tap and is consumed. A DOWN at 1350 has gap 350, so
                    // it passes through. Resetting sLastTapTime to 0 means a third tap at 1400
                    // cannot pair with the same first tap.
                    LogUtil.i("双击评论模式：检测到双击，拦截并打开评论");
                    sLastTapTime = 0; // 消费这次双击，避免三击再次触发
                    // The DOWN is swallowed here, so the UP of the same finger must be swallowed
                    // too, or the page would receive an UP with no DOWN. The flag is cleared only
                    // by an UP that reaches this method; handleTouchEvent passes every UP on while
                    // it is set, tap or not.
                    sDoubleTapConsumed = true; // 标记双击已消费，防止同一手势的 UP 再次触发

                    // 记录双击前播放状态
                    sDoubleTapWasPlaying = HomeAutoPlayHook.isEnginePlaying();
                    // The deadline starts from this DOWN's time, so it extends 800 ms past the
                    // second finger-down.
                    sDoubleTapSuppressTapUntil = now + 800;

                    if (activity != null && !activity.isFinishing()) {
                        // Comments are opened only for a live activity. The DOWN is consumed
                        // either way.
                        DoubleClickCommentHook.tryOpenComments(activity);
                    }
                    return true;
                }

                // DOWN 事件不记录为单击
                return false;
            }
            case MotionEvent.ACTION_UP:
                // 如果这是双击手势的一部分（双击已处理），消费此事件
                if (sDoubleTapConsumed) {
                    // The swallowed UP clears the flag and does not count as a tap, so it cannot
                    // start a new double-tap window.
                    LogUtil.d("双击评论模式：消费双击的 ACTION_UP");
                    sDoubleTapConsumed = false;
                    return true;
                }
                // 仅 UP 事件记录为 tap
                sLastTapTime = System.currentTimeMillis();
                // Actions other than DOWN and UP, such as MOVE and CANCEL, leave all tap state
                // untouched and are passed on.
                return false;
        }

        return false;
    }

    /**
     * 处理触摸事件（清屏切换 + 双击评论检测）
     * 
     * @param activity 播放 Activity
     * @param event    触摸事件
     * @return true 表示拦截该事件，false 表示放行
     */
    private static boolean handleTouchEvent(Activity activity, MotionEvent event) {
        // 0) 去重：避免同一事件被多次处理
        long eventTime = event.getEventTime();
        // The masked action drops the pointer index bits, so the duplicate key compares plain
        // action types.
        int action = event.getActionMasked();
        // Guards against the second dispatch hook layer. Both layers see the same MotionEvent with
        // identical event time and action, and only the first does any work.
        if (eventTime == sLastProcessedEventTime && action == sLastProcessedAction) {
            return false; // 已处理过，跳过
        }
        // The key is recorded before any filtering, so even events that are later passed through
        // count as processed.
        sLastProcessedEventTime = eventTime;
        sLastProcessedAction = action;

        // DOWN 落在保护 View 上 → 拦截整个手势
        if (isTouchOnTransparentBlocked(event)) {
            // Runs before the player logic so that a gesture on a blocked view never reaches tap,
            // swipe or double-tap handling.
            return true;
        }

        sCurrentPlayerActivity = activity;

        // 确保 PrefManager 已初始化（用 Activity context）
        if (!PrefManager.isInitialized()) {
            // Lets PrefManager read settings through the player activity's context when no earlier
            // hook has initialised it.
            PrefManager.initWithContext(activity);
        }

        // 独立隐藏定时器兜底：未启动时在触摸时自动启动
        if (hasAnyIndepHideSwitchOn() && sIndepHideRunnable == null) {
            // Restarts the independent-hide loop after it has ended itself (activity finished or
            // all switches off) or if the onResume hooks never ran.
            startIndepHideTimer(activity);
        }

        // === 横竖屏切换检测 ===
        checkOrientationChange(activity);

        // 如果当前是横屏，禁用所有清屏功能
        if (isLandscape(activity)) {
            // 横屏时取消可能存在的待执行清屏切换，不拦截触摸事件
            cancelPendingToggle();
            // In landscape every gesture is passed on and no toggle can remain pending. MOVE
            // swipes therefore do not set suppression deadlines here.
            return false;
        }

        // 检查总开关是否开启（清屏、区域清屏、双击评论任一开关）
        if (!PrefManager.isCleanPlayEnabled() && !PrefManager.isAreaCleanEnabled()
                && !PrefManager.isDoubleClickCommentEnabled()) {
            // 全部关闭时，取消可能存在的待执行操作，放行事件
            cancelPendingToggle();
            // With clean play, area clean and double-tap comments all off, taps do nothing. Any
            // pending toggle is dropped so that switching features off takes effect at once.
            return false;
        }

        // 检查双击评论开关状态
        boolean isDoubleClickCommentOn = PrefManager.isDoubleClickCommentEnabled();

        // MOVE and UP read sDownX, sDownY and sDownTime from the DOWN recorded in this switch. A
        // DOWN consumed by the transparent block or the landscape exit does not refresh them.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 记录按下位置和时间
                sDownX = event.getX();
                sDownY = event.getY();
                // Wall-clock time so that it can be compared with the UP time taken the same way.
                sDownTime = System.currentTimeMillis();

                // 如果有待执行的单击切换，检测到双击，取消它
                if (sPendingToggleRunnable != null) {
                    // Any DOWN while a toggle is pending cancels it. That includes the second tap
                    // of a double tap and the start of a swipe within 300 ms of a tap.
                    cancelPendingToggle();
                    LogUtil.d("检测到双击，取消待执行的清屏切换");
                }

                // 双击评论模式：在 ACTION_DOWN 时检测双击
                if (isDoubleClickCommentOn) {
                    // When this returns true the DOWN is consumed and the page never sees it. The
                    // paired UP is then consumed through sDoubleTapConsumed.
                    if (handleDoubleClickCommentTouch(activity, event)) {
                        return true;
                    }
                }
                return false;

            case MotionEvent.ACTION_MOVE: {
                // 上滑手势：按各类型的恢复延迟暂时停止独立隐藏
                float moveDy = event.getY() - sDownY;
                // Thresholds are raw pixels: the finger must be more than 80 px above its DOWN
                // point and within 100 px horizontally.
                float moveDx = Math.abs(event.getX() - sDownX);
                if (moveDy < -80 && moveDx < 100) {
                    long swipeNow = System.currentTimeMillis();
                    // Logs only when top hiding was not already suppressed, so a long swipe
                    // producing many MOVE events logs once.
                    if (sSuppressIndepHideUntilByType[TYPE_TOP] < swipeNow) {
                        LogUtil.d("检测到上滑手势，暂时禁用所有独立隐藏");
                    }
                    long base = System.currentTimeMillis();
                    // Every qualifying MOVE pushes all seven deadlines forward, to base plus that
                    // type's configured restore delay. Example: a 2000 ms top delay with the last
                    // MOVE at t keeps top controls restored until t+2000. The independent loop
                    // restores the hidden views of suppressed types on its next tick.
                    sSuppressIndepHideUntilByType[TYPE_TOP] = PrefManager.getTopRestoreDelayMs() + base;
                    sSuppressIndepHideUntilByType[TYPE_RIGHT] = PrefManager.getRightRestoreDelayMs() + base;
                    sSuppressIndepHideUntilByType[TYPE_BOTTOM_INFO] = PrefManager.getBottomInfoRestoreDelayMs() + base;
                    sSuppressIndepHideUntilByType[TYPE_BOTTOM_PROGRESS] = PrefManager.getBottomProgressRestoreDelayMs() + base;
                    sSuppressIndepHideUntilByType[TYPE_BOTTOM_EPISODES] = PrefManager.getBottomEpisodesRestoreDelayMs() + base;
                    sSuppressIndepHideUntilByType[TYPE_DANMAKU] = PrefManager.getDanmakuButtonRestoreDelayMs() + base;
                    sSuppressIndepHideUntilByType[TYPE_LANDSCAPE_LOCK] = base + PrefManager.getLandscapeLockRestoreDelayMs();
                }
                return false;
            }

            case MotionEvent.ACTION_UP:
                // 检测是否为单击（位移小、时间短）
                float upX = event.getX();
                float upY = event.getY();
                long upTime = System.currentTimeMillis();
                float dx = Math.abs(upX - sDownX);
                float dy = Math.abs(upY - sDownY);
                // Duration comes from wall-clock DOWN and UP times, not the event timestamps.
                long duration = upTime - sDownTime;

                // 双击已消费的手势：按住多久、移动多远，其 UP 都一并消费
                if (sDoubleTapConsumed) return handleDoubleClickCommentTouch(activity, event);

                // 判定为单击：位移 < 30px，时间 < 300ms
                if (dx < 30 && dy < 30 && duration < DOUBLE_TAP_TIMEOUT) {
                    // A tap needs less than 30 px of movement on each axis and less than 300 ms of
                    // press time. Longer or farther gestures reach the break and are passed on.
                    long now = System.currentTimeMillis();

                    // 双击评论模式：基于 UP 事件时间检测双击
                    if (isDoubleClickCommentOn) {
                        // The consumed-UP case already returned above, so this call records the UP
                        // time as sLastTapTime for the next DOWN's double-tap check and returns
                        // false.
                        if (handleDoubleClickCommentTouch(activity, event)) {
                            return true;
                        }
                        // 单击不拦截，放行到页面处理，但需调度清屏切换
                        boolean cleanPlayOn = PrefManager.isCleanPlayEnabled();
                        // Area mode matches only when the tap falls in one of the selected 3x3
                        // cells, while clean play matches anywhere. Either schedules the same
                        // delayed toggle.
                        boolean inAreaMode = PrefManager.isAreaCleanEnabled()
                                && isInSelectedArea(event, activity, PrefManager.getAreaCleanSelections());
                        if (inAreaMode || cleanPlayOn) {
                            schedulePendingToggle(activity);
                            LogUtil.d("双击评论模式：调度清屏切换，延迟 " + DOUBLE_TAP_TIMEOUT + "ms");
                        }
                        return false;
                    }

                    // 非双击评论模式：两次单击间隔 < DOUBLE_TAP_TIMEOUT 视为双击
                    if (now - sLastTapTime < DOUBLE_TAP_TIMEOUT) {
                        // Trace without comment mode: the first tap UP at t=1000 sets sLastTapTime
                        // and schedules a toggle for 1300. A DOWN at 1150 cancels it. The UP at
                        // 1220 has gap 220 < 300, so it is confirmed as a double tap and nothing
                        // toggles. The cancel here covers the case where no DOWN cancelled it.
                        cancelPendingToggle();
                        sLastTapTime = 0;
                        LogUtil.d("双击确认，不触发清屏切换");
                        return false;
                    }

                    // 开启清屏功能或（区域清屏且触摸在选定区域内）时才切换
                    boolean cleanPlayOn = PrefManager.isCleanPlayEnabled();
                    // Evaluated only after the double-tap check, so the second tap of a pair never
                    // reads area selections.
                    boolean inAreaMode = PrefManager.isAreaCleanEnabled()
                            && isInSelectedArea(event, activity, PrefManager.getAreaCleanSelections());

                    // 单击：记录时间，延迟执行清屏切换
                    sLastTapTime = now;
                    // sLastTapTime was already set above even if neither mode applies, so
                    // double-tap detection still works with toggling off.
                    if (inAreaMode || cleanPlayOn) {
                        schedulePendingToggle(activity);
                        LogUtil.d("检测到单击" + (inAreaMode ? "（区域内）" : "（全屏）") + "，延迟 " + DOUBLE_TAP_TIMEOUT + "ms 确认");
                    }
                    return false;
                }
                // Non-tap UPs and any other action reach the final return false and are passed on.
                break;
        }

        return false;
    }

    /**
     * 调度延迟切换清屏（等待双击确认）
     */
    static void schedulePendingToggle(Activity activity) {
        // Keeps at most one pending toggle: scheduling again replaces the older one.
        cancelPendingToggle(); // 确保没有重复的
        sPendingToggleActivity = activity;
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sPendingToggleRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.d("单击确认，触发清屏切换");
                // When it fires, the toggle applies to whatever activity the latest schedule
                // stored, and it clears sLastTapTime so a later tap starts fresh.
                toggleCleanMode(sPendingToggleActivity);
                sPendingToggleRunnable = null;
                sLastTapTime = 0; // 重置双击检测
            }
        };
        // The 300 ms delay is the window in which a second DOWN can still cancel this toggle.
        sHandler.postDelayed(sPendingToggleRunnable, DOUBLE_TAP_TIMEOUT);
    }

    /**
     * 取消待执行的清屏切换（双击时调用）
     */
    static void cancelPendingToggle() {
        // A no-op when nothing is pending or no Handler has been created yet.
        if (sHandler != null && sPendingToggleRunnable != null) {
            sHandler.removeCallbacks(sPendingToggleRunnable);
            sPendingToggleRunnable = null;
        }
    }

    /**
     * 切换清屏模式。
     * 进入清屏时隐藏控件并启动重隐藏定时器；退出清屏时停止定时器并恢复控件。
     */
    private static void toggleCleanMode(Activity activity) {
        // A null or finishing activity is ignored, which covers a toggle firing after the player
        // closed.
        if (activity == null || activity.isFinishing()) return;

        ActivityState state = sStateMap.get(activity);
        if (state == null) {
            state = new ActivityState();
            sStateMap.put(activity, state);
        }

        // Each call flips the mode. Leaving stops the loop before restoring, so the loop cannot
        // re-hide views during the restore.
        if (state.isCleanMode) {
            // 退出清屏：完全停止定时器，恢复所有控件
            stopReHideTimer();
            restoreAllViews(activity, state);
            state.isCleanMode = false;
            LogUtil.d("退出清屏模式，已恢复所有控件");
        } else {
            // 进入清屏：隐藏所有可见控件，启动重隐藏定时器
            state.hiddenViews.clear();
            // The list is cleared first, so the size logged afterwards counts only views hidden in
            // this session.
            hideAllOverlayViews(activity, state);
            state.isCleanMode = true;
            LogUtil.d("进入清屏模式，已隐藏 " + state.hiddenViews.size() + " 个控件");

            // 启动定时器持续重新隐藏新出现的控件
            startReHideTimer(activity);
        }
    }

    /**
     * 启动重隐藏定时器（进入清屏模式后持续生效）
     * 每 300ms 自动隐藏新出现的控件，直到退出清屏模式
     */
    private static void startReHideTimer(Activity activity) {
        // Uses the shared main-looper Handler. All hiding runs on the UI thread.
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        // Stops any previous loop so that two loops never run for the same or different
        // activities.
        stopReHideTimer(); // 确保没有重复的
        // The loop reposts itself every 300 ms only while the state exists, clean mode is on, the
        // device is in portrait and a clean switch is enabled. On any other path it simply does
        // not repost. The anonymous Runnable holds the activity strongly until then.
        sReHideRunnable = new Runnable() {
            @Override
            public void run() {
                // 播放页已结束：释放其状态（隐藏列表里的 View 引用着它），不再重隐藏
                if (activity.isFinishing()) { sStateMap.remove(activity); return; }
                // A missing state or a cleared isCleanMode ends the loop silently by not
                // reposting.
                ActivityState state = sStateMap.get(activity);
                if (state != null && state.isCleanMode) {
                    // 横屏中不执行重隐藏
                    if (isLandscape(activity)) {
                        // Lets the loop detect rotation without waiting for a touch: the landscape
                        // transition restores the views and leaves clean mode. Returning to
                        // portrait later restarts the loop from checkOrientationChange.
                        checkOrientationChange(activity);
                        return;
                    }

                    // 再次检查清屏功能是否仍开启
                    if (!PrefManager.isCleanPlayEnabled() && !PrefManager.isAreaCleanEnabled()) {
                        // 清屏功能被关闭，恢复所有控件并退出清屏
                        restoreAllViews(activity, state);
                        // Leaving clean mode here is what lets the next tap enter it again instead
                        // of toggling out.
                        state.isCleanMode = false;
                        return;
                    }
                    // 检测并隐藏新出现的控件
                    reHideNewViews(activity, state);
                    // Reposting the same Runnable keeps sReHideRunnable valid for removeCallbacks
                    // in stopReHideTimer.
                    sHandler.postDelayed(this, 300);
                }
            }
        };
        // The first pass runs 300 ms after entering clean mode. The initial hide was already done
        // synchronously by toggleCleanMode.
        sHandler.postDelayed(sReHideRunnable, 300);
    }

    /**
     * 停止重隐藏定时器
     */
    private static void stopReHideTimer() {
        // Only removes the loop if it is still queued. A loop that ended on its own leaves the
        // field set until this runs.
        if (sHandler != null && sReHideRunnable != null) {
            sHandler.removeCallbacks(sReHideRunnable);
            sReHideRunnable = null;
        }
    }

    /**
     * 隐藏所有覆盖层 View（不隐藏视频 Surface）
     */
    private static void hideAllOverlayViews(Activity activity, ActivityState state) {
        // Uses the activity's content frame so the window decor around it is not traversed. The
        // decor view itself is used only if that frame cannot be found.
        View contentView = activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        if (contentView == null) {
            contentView = activity.getWindow().getDecorView();
        }
        // The decor view's laid-out size serves as the screen size for the 90% full-screen and
        // tiny-view checks in traverseAndHide.
        int screenWidth = getScreenWidth(activity.getWindow().getDecorView());
        int screenHeight = getScreenHeight(activity.getWindow().getDecorView());
        traverseAndHide(contentView, state, screenWidth, screenHeight);
        LogUtil.d("清屏模式已隐藏 " + state.hiddenViews.size() + " 个视图");
    }

    /**
     * 恢复所有被隐藏的 View
     */
    private static void restoreAllViews(Activity activity, ActivityState state) {
        // Restores every view recorded by this session. It clears the clean tag first, so the tree
        // scan below touches only tagged views missing from the list.
        for (View view : state.hiddenViews) {
            try {
                // 清除清屏隐藏标记
                view.setTag(R.id.tag_clean_hidden, null);
                // INVISIBLE means traverseAndHide used visibility. Alpha-hidden views, speed text
                // and progress classes, stay VISIBLE and carry the alpha tag instead.
                if (view.getVisibility() == View.INVISIBLE) {
                    // 完整恢复：可见性、透明度与 willNotDraw
                    restoreViewFully(view);
                } else if (Boolean.TRUE.equals(view.getTag(R.id.tag_clean_hidden_alpha))) {
                    // Alpha 隐藏（如 SSSeekBarFixed）
                    if (!Boolean.TRUE.equals(view.getTag(R.id.tag_indep_hidden)) && view.getAlpha() < 1f) {
                        // Independently hidden views keep their independent alpha. Only views
                        // hidden solely by clean mode go back to full opacity.
                        view.setAlpha(1f);
                    }
                    view.setTag(R.id.tag_clean_hidden_alpha, null);
                }
            } catch (Throwable e) {
                // 忽略
            }
        }
        // The list is emptied while isCleanMode is left as the caller set it. reHideNewViews
        // relies on this to restore without leaving clean mode.
        state.hiddenViews.clear();
        // 递归扫描恢复：处理树中仍带清屏隐藏标记的 View
        View contentView = activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        // The tree pass catches views still tagged with tag_clean_hidden that are not in the list.
        // It applies the keep-danmaku and independent-hide exceptions that the list pass does not
        // check.
        restoreInvisibleViews(contentView != null ? contentView
                : activity.getWindow().getDecorView());
    }

    /**
     * 完整恢复单个 View：重置可见性、透明度，SeekBar 类 View 重置 willNotDraw
     */
    private static void restoreViewFully(View view) {
        // Only INVISIBLE is undone. GONE views set by the app itself stay as they are.
        if (view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        // Independently hidden views keep their configured alpha, so a clean-mode restore does not
        // undo independent hiding.
        if (!Boolean.TRUE.equals(view.getTag(R.id.tag_indep_hidden)) && view.getAlpha() < 1f) {
            view.setAlpha(1f);
        }
        // SeekBar 类 View 隐藏时 setWillNotDraw(true)，恢复时必须重置
        String className = view.getClass().getName();
        // The same class-name fragments used when hiding: views matching them may have willNotDraw
        // set by the draw hooks or by hideViewIndep, so drawing is turned back on.
        if (className.contains("SSSeekBar") || className.contains("progressbarlayer")
                || className.contains("SeekBar") || className.contains("Progress")) {
            view.setWillNotDraw(false);
        }
    }

    /**
     * 判断可见 View 是否仍应被独立隐藏
     */
    private static boolean shouldRemainHiddenByIndep(View view) {
        // Detached or unmeasured views never qualify, and neither does any view when display
        // metrics are zero.
        if (!view.isAttachedToWindow() || view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        // Uses display metrics rather than the decor size, unlike the hiding passes.
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        if (screenWidth <= 0 || screenHeight <= 0) return false;

        // The first enabled, unsuppressed type whose matcher accepts the view returns true. Order
        // matters only for cost, since any match gives the same answer.
        if (PrefManager.isHideTopControlsEnabled() && !isIndepHideSuppressed(TYPE_TOP)
                && matchesTopControl(view, screenWidth, screenHeight)) return true;
        if (PrefManager.isHideRightControlsEnabled() && !isIndepHideSuppressed(TYPE_RIGHT)
                && matchesRightControl(view, screenWidth, screenHeight)) return true;
        if (PrefManager.isHideBottomInfoEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_INFO)
                && matchesBottomInfo(view, screenWidth, screenHeight)) return true;
        if (PrefManager.isHideBottomEpisodesEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_EPISODES)
                && matchesBottomEpisode(view, screenWidth, screenHeight)) return true;
        if (PrefManager.isHideDanmakuButtonEnabled() && !isIndepHideSuppressed(TYPE_DANMAKU)
                && matchesDanmakuButton(view, screenWidth, screenHeight)) return true;
        // The lock button is matched only when the display is wider than it is tall.
        if (PrefManager.isLandscapeLockEnabled() && !isIndepHideSuppressed(TYPE_LANDSCAPE_LOCK)
                && screenWidth > screenHeight // 仅横屏生效
                && matchesLandscapeLock(view, screenWidth, screenHeight)) return true;
        // Progress-like classes match by name alone, wherever they are on screen and whatever
        // their size.
        if (PrefManager.isHideBottomProgressEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_PROGRESS)) {
            // 进度条类名模糊匹配，不依赖位置和尺寸
            String className = view.getClass().getName();
            if (className.contains("SSSeekBar") || className.contains("progressbarlayer")
                    || className.contains("SeekBar") || className.contains("Progress")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将 View 转移到独立隐藏列表，并按所属类型的透明度设置 alpha
     */
    private static void transferToIndepHideList(Activity activity, View view) {
        // 恢复可见性并标记为独立隐藏
        if (view.getVisibility() == View.INVISIBLE) {
            // A view hidden by clean mode is made visible again, so it switches to alpha-based
            // hiding under the independent tag.
            view.setVisibility(View.VISIBLE);
        }
        view.setTag(R.id.tag_indep_hidden, Boolean.TRUE);
        // The pre-hide clickable and focusable state is saved before both are turned off, so
        // restoreClickState can put them back.
        if (PrefManager.isTransparentUnclickableEnabled()) {
            rememberClickState(view);
            view.setClickable(false);
            view.setFocusable(false);
        }

        // Creates this activity's independent state on first use. The map's weak keys release it
        // when the activity is collected.
        IndependentHideState indepState = sIndepHideMap.get(activity);
        if (indepState == null) {
            indepState = new IndependentHideState();
            sIndepHideMap.put(activity, indepState);
        }

        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // 按优先级分类，应用透明度
        List<View> target = null;
        // Stays 0 if no branch matches. Such a view is then set to alpha 1.0, keeps its
        // independent tag and is added to no list.
        int alpha = 0;

        // The first matching branch wins, in this order: top, right, bottom info, episodes,
        // danmaku button, progress, landscape lock. A view matching several types lands only in
        // the first list.
        if (PrefManager.isHideTopControlsEnabled() && !isIndepHideSuppressed(TYPE_TOP)
                && matchesTopControl(view, screenWidth, screenHeight)) {
            target = indepState.hiddenTopViews;
            alpha = PrefManager.getTopControlsAlpha();
        } else if (PrefManager.isHideRightControlsEnabled() && !isIndepHideSuppressed(TYPE_RIGHT)
                && matchesRightControl(view, screenWidth, screenHeight)) {
            target = indepState.hiddenRightViews;
            alpha = PrefManager.getRightControlsAlpha();
        } else if (PrefManager.isHideBottomInfoEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_INFO)
                && matchesBottomInfo(view, screenWidth, screenHeight)) {
            target = indepState.hiddenBottomInfoViews;
            alpha = PrefManager.getBottomInfoAlpha();
        } else if (PrefManager.isHideBottomEpisodesEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_EPISODES)
                && matchesBottomEpisode(view, screenWidth, screenHeight)) {
            target = indepState.hiddenBottomEpisodeViews;
            alpha = PrefManager.getBottomEpisodesAlpha();
        } else if (PrefManager.isHideDanmakuButtonEnabled() && !isIndepHideSuppressed(TYPE_DANMAKU)
                && matchesDanmakuButton(view, screenWidth, screenHeight)) {
            target = indepState.hiddenDanmakuButtonViews;
            alpha = PrefManager.getDanmakuButtonAlpha();
        } else if (PrefManager.isHideBottomProgressEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_PROGRESS)) {
            // This branch is entered whenever the progress switch is on and unsuppressed, and
            // inside it the class name decides whether the view is taken.
            String className = view.getClass().getName();
            if (className.contains("SSSeekBar") || className.contains("progressbarlayer")
                    || className.contains("SeekBar") || className.contains("Progress")) {
                target = indepState.hiddenBottomProgressViews;
                alpha = PrefManager.getBottomProgressAlpha();
            }
        } else if (PrefManager.isLandscapeLockEnabled() && !isIndepHideSuppressed(TYPE_LANDSCAPE_LOCK)
                && isLandscape(activity)
                && matchesLandscapeLock(view, screenWidth, screenHeight)) {
            target = indepState.hiddenLandscapeLockViews;
            alpha = PrefManager.getLandscapeLockAlpha();
        }

        // Worked example: a configured alpha of 70 gives (100-70)/100 = 0.3 opacity. 100 gives 0,
        // fully transparent.
        view.setAlpha((100 - alpha) / 100f);
        // contains() prevents duplicates, so repeated transfers of the same view keep one entry.
        if (target != null && !target.contains(view)) {
            target.add(view);
        }
    }

    /**
     * 恢复整棵 View 树中带清屏隐藏标记的元素
     * 跳过弹幕 View 和仍需独立隐藏的元素
     */
    private static void restoreInvisibleViews(View view) {
        // Recurses through the whole tree from the content view. The tag check makes it safe to
        // call when nothing was hidden.
        if (view == null) return;
        // Video surfaces and their subtrees are never hidden by traverseAndHide, so the scan skips
        // them.
        if (view instanceof SurfaceView || view instanceof TextureView) return;

        // Only views carrying the clean tag are restored. Untagged views are left alone, though
        // their children are still scanned below.
        if (Boolean.TRUE.equals(view.getTag(R.id.tag_clean_hidden))) {
            // 跳过弹幕区域
            if (PrefManager.isKeepDanmakuEnabled() && isDanmakuView(view)) return;
            // 仍被独立隐藏的保留隐藏
            if (shouldHideIndep(view)) return;
            // 带独立隐藏标记的 View：仅恢复可见性，保留其透明度
            if (Boolean.TRUE.equals(view.getTag(R.id.tag_indep_hidden))) {
                // A view that is also independently hidden gets its visibility back but keeps its
                // alpha. Its subtree is scanned before returning.
                if (view.getVisibility() == View.INVISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                view.setTag(R.id.tag_clean_hidden, null);
                if (view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) view;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        restoreInvisibleViews(vg.getChildAt(i));
                    }
                }
                return;
            }
            // Visibility and alpha are both reset here because this view was hidden only by clean
            // mode.
            try {
                if (view.getVisibility() == View.INVISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                // Alpha-tagged views are speed text and progress classes hidden through alpha.
                if (Boolean.TRUE.equals(view.getTag(R.id.tag_clean_hidden_alpha))) {
                    // 独立隐藏的元素不重置 alpha
                    if (!Boolean.TRUE.equals(view.getTag(R.id.tag_indep_hidden))
                            && view.getAlpha() < 1f) {
                        view.setAlpha(1f);
                    }
                    view.setTag(R.id.tag_clean_hidden_alpha, null);
                } else {
                    // Views hidden through visibility also get alpha 1 if something lowered it.
                    if (view.getAlpha() < 1f) {
                        view.setAlpha(1f);
                    }
                }
                view.setTag(R.id.tag_clean_hidden, null);
            } catch (Throwable e) { /* ignore */ }
        }

        // Children are scanned after their parent, so a restored container's subtree is handled in
        // the same pass.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                restoreInvisibleViews(vg.getChildAt(i));
            }
        }
    }

    /**
     * 检测并隐藏新出现的控件。
     * 播放器控件连续消失 600ms 以上时恢复所有控件。
     */
    private static void reHideNewViews(Activity activity, ActivityState state) {
        // Each tick first checks that player controls are still on screen before hiding anything
        // new.
        View contentView = activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        if (contentView == null) {
            contentView = activity.getWindow().getDecorView();
        }

        // 仅当播放器控件仍在屏幕上时才执行重隐藏
        if (!containsPlayerControls(contentView)) {
            // Grace-period trace with 300 ms ticks: controls are missing at t=0, which records the
            // start, then at 300 (elapsed 300) and 600 (elapsed 600 ≥ 600), which restores.
            // isCleanMode stays true, so the loop keeps running and restores on each tick until
            // controls reappear.
            long now = System.currentTimeMillis();
            if (state.noPlayerControlsSince == 0L) {
                state.noPlayerControlsSince = now;
            }
            // The 600 ms wait avoids restoring during brief frames where the controls are detached
            // or off-screen.
            if (now - state.noPlayerControlsSince >= 600L) {
                // 连续600ms无播放器控件 → 可能已离开播放页
                LogUtil.d("清屏：连续无播放器控件，恢复所有控件（可能已离开播放页）");
                restoreAllViews(activity, state);
                return;
            }
            // Inside the grace period nothing is hidden or restored.
            return;
        }

        // 播放器控件存在，重置计时器
        state.noPlayerControlsSince = 0L;

        // The full traverse is repeated on each tick. Views already hidden are INVISIBLE or
        // alpha-tagged, and contains() keeps the list free of duplicates.
        int screenWidth = getScreenWidth(activity.getWindow().getDecorView());
        int screenHeight = getScreenHeight(activity.getWindow().getDecorView());
        traverseAndHide(contentView, state, screenWidth, screenHeight);
    }

    /**
     * 检查 View 树中是否存在可见的视频渲染 Surface（SurfaceView/TextureView）
     */
    private static boolean containsVisibleVideoSurface(View view) {
        // Depth-first search that stops at the first SurfaceView or TextureView that is VISIBLE
        // and has a non-zero size. The visibility of its parents is not considered.
        if (view == null) return false;
        // A surface that fails the check returns false without searching further, since surfaces
        // have no children to check.
        if (view instanceof SurfaceView || view instanceof TextureView) {
            return view.getVisibility() == View.VISIBLE
                    && view.getWidth() > 0 && view.getHeight() > 0;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (containsVisibleVideoSurface(vg.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * 检查 View 树中是否存在屏幕内的播放器控件（SeekBar / 倍速文字 / 横屏锁定按钮）
     * 用于区分"播放中"与"离开播放页"。
     */
    private static boolean containsPlayerControls(View view) {
        // Used as the on-player signal by both loops, so it must still find controls that clean
        // mode has hidden.
        if (view == null) return false;
        // Invisible or unmeasured views are not tested themselves, but their children are. A
        // control inside a container that clean mode made INVISIBLE can still report VISIBLE and
        // be found.
        if (view.getVisibility() != View.VISIBLE
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            // 不可见子树可能隐藏着播放器控件，仍需递归查找
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (containsPlayerControls(vg.getChildAt(i))) return true;
                }
            }
            return false;
        }
        // 播放器特征控件检测
        boolean isPlayerControl = view instanceof TextView && isSpeedText((TextView) view);
        // Speed text and seek bar classes are hidden through alpha by traverseAndHide, so they
        // stay VISIBLE and keep this check working during clean mode.
        String className = view.getClass().getName();
        if (!isPlayerControl && className != null
                && (className.contains("SSSeekBar") || className.contains("progressbarlayer"))) {
            isPlayerControl = true;
        }
        // The lock button counts as a player control only when that switch is on and the display
        // is in landscape.
        if (!isPlayerControl && PrefManager.isLandscapeLockEnabled()) {
            int sw = 0, sh = 0;
            try {
                int[] size = getScreenSize(view);
                sw = size[0]; sh = size[1];
            } catch (Throwable ignored) {}
            // When getScreenSize fails, both sizes stay 0 and 0 > 0 is false, so this test is
            // skipped.
            if (sw > sh && matchesLandscapeLock(view, sw, sh)) {
                isPlayerControl = true;
            }
        }

        // 控件位置校验
        if (isPlayerControl) {
            try {
                // A matching control only counts if its bounds overlap the display. Pages that
                // keep an off-screen player view, for example while sliding away, do not count as
                // playing.
                int[] loc = getViewLocation(view);
                int[] screen = getScreenSize(view);
                boolean hasValidScreen = screen[0] > 0 && screen[1] > 0;
                // Worked example on 1080x2400: a 1000x40 seek bar at y = 2420 has loc[1] = 2420,
                // which is not less than 2400, so it is off-screen and ignored.
                boolean onScreen = hasValidScreen
                    && loc[0] + view.getWidth() > 0
                    && loc[1] + view.getHeight() > 0
                    && loc[0] < screen[0]
                    && loc[1] < screen[1];
                if (!onScreen) {
                    LogUtil.d("播放器特征控件(屏外忽略): " + view.getClass().getName()
                        + " 位置=(" + loc[0] + "," + loc[1] + ")"
                        + " 尺寸=" + view.getWidth() + "x" + view.getHeight()
                        + " 屏幕=" + screen[0] + "x" + screen[1]);
                }
                if (onScreen) return true;
            } catch (Throwable e) {
                // If measuring fails, the control is treated as present so the loops do not
                // restore everything because of one failed lookup.
                return true;
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (containsPlayerControls(vg.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * 获取屏幕尺寸（通过 WindowManager 的默认 Display）
     */
    private static int[] getScreenSize(View view) {
        // Reads the default display's metrics each call. Any failure, including a missing service,
        // gives {0,0}, which callers treat as invalid.
        try {
            WindowManager wm = (WindowManager)
                view.getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            return new int[]{metrics.widthPixels, metrics.heightPixels};
        } catch (Throwable e) {
            return new int[]{0, 0};
        }
    }

    /**
     * 判断 TextView 是否为倍速指示文本（如 "4X" / "2.0X"）
     */
    private static boolean isSpeedText(TextView tv) {
        CharSequence text = tv.getText();
        if (text == null) return false;
        // Trimmed before checking, so " 2X " is accepted.
        String label = text.toString().trim();
        // Only 1 to 6 characters, so "2.0X" (4) and "10.25X" (6) are accepted, while "100.25X" (7)
        // is not.
        if (label.length() <= 0 || label.length() > 6) return false;
        // One or more digits, an optional decimal part, then x or X with nothing after it. "1.5x"
        // matches, while "x2" and "2倍" do not.
        return label.matches("[0-9]+([.][0-9]+)?x") || label.matches("[0-9]+([.][0-9]+)?X");
    }

    /**
     * 从倍速 TextView 向上遍历父级，找到顶部控制栏
     * 顶部控制栏特征：宽度在屏幕 25%~99% 之间，高度 < 屏幕 25%，完整位于屏幕上 30% 区域
     */
    private static ViewGroup findTopControlBar(View root, int screenW, int screenH) {
        // Anchors on the first speed text found depth-first, then walks its ancestors toward the
        // root.
        if (root == null || screenW <= 0 || screenH <= 0) return null;
        TextView speedText = findSpeedTextRecursive(root);
        if (speedText == null) return null;

        // best is the first ancestor meeting every bar condition. fallback is the first one that
        // is only in the top 30%.
        ViewGroup best = null;
        ViewGroup fallback = null;
        ViewParent parent = speedText.getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup pvg = (ViewGroup) parent;
            int w = pvg.getWidth(), h = pvg.getHeight();
            if (w > 0 && h > 0) {
                int[] pLoc = getViewLocation(pvg);
                // Worked example on 1080x2400: an ancestor qualifies for the top zone if its top
                // is at or below 0 and its bottom is at most 720.
                boolean topHalf = pLoc[1] >= 0 && (pLoc[1] + h <= screenH * 0.30f);
                // 理想的顶部控制栏：宽 > 屏幕 25%，高 < 屏幕 25%，位于顶部 30%
                if (w > screenW * 0.25f && w < screenW * 0.99f && h < screenH * 0.25f && topHalf) {
                    // A bar also needs a width between 270 and 1069.2 and a height below 600. The
                    // 99% cap excludes full-width containers, which would take in far more than
                    // the bar.
                    best = pvg;
                    break;
                }
                // 备选：记录满足顶部 30% 约束的第一个容器
                if (fallback == null && topHalf) {
                    fallback = pvg;
                }
            }
            parent = pvg.getParent();
        }
        // Null only if no ancestor has a non-zero size within the top 30%.
        return best != null ? best : fallback;
    }

    private static TextView findSpeedTextRecursive(View v) {
        // Pre-order, depth-first, first match wins, so the speed text closest to the top of the
        // tree order is used.
        if (v == null) return null;
        if (v instanceof TextView && isSpeedText((TextView) v)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextView result = findSpeedTextRecursive(vg.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * 在顶部控制栏内部遍历成员 View 并独立隐藏
     */
    private static void hideTopControlBarMembers(Activity activity, IndependentHideState indepState,
                                                  View root, int screenW, int screenH) {
        // Both guards are rechecked here, since hideIndepViews calls this without checking them.
        if (!PrefManager.isHideTopControlsEnabled() || isIndepHideSuppressed(TYPE_TOP)) return;
        if (activity == null || indepState == null || root == null || screenW <= 0 || screenH <= 0) return;

        // The bar search is repeated on every tick, so a bar that re-lays out is found again.
        ViewGroup topBar = findTopControlBar(root, screenW, screenH);
        if (topBar == null) return;

        // Starts at depth 0 on the bar itself. Its children, not the bar, are what get hidden.
        hideTopBarMemberRecursive(topBar, indepState, screenW, screenH, 0);
    }

    private static void hideTopBarMemberRecursive(View v, IndependentHideState indepState,
                                                   int screenW, int screenH, int depth) {
        // Depth limit: children are visited from depth 0 to depth 3, so at most four levels below
        // the bar.
        if (depth > 3) return;
        if (v == null) return;

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // Guards against a child that is its own parent, so recursion cannot loop forever.
                if (child == null || child == vg) continue;
                // Invisible, unmeasured and surface children are skipped along with their
                // subtrees.
                if (child.getVisibility() != View.VISIBLE ||
                    child.getWidth() <= 0 || child.getHeight() <= 0) continue;
                if (child instanceof SurfaceView || child instanceof TextureView) continue;

                // 子 View 中心不在屏幕上 25% 内（或在屏幕上方之外）
                int[] childLoc = getViewLocation(child);
                // Worked example with screenH 2400: a child is hidden only if its vertical centre
                // lies in [-240, 600). Otherwise it is not hidden, but its children are searched
                // at the next depth.
                float childCenterY = childLoc[1] + child.getHeight() / 2f;
                if (childCenterY >= screenH * 0.25f || childCenterY < -screenH * 0.1f) {
                    // 位置越界，但继续递归查找深层子 View
                    hideTopBarMemberRecursive(child, indepState, screenW, screenH, depth + 1);
                    continue;
                }

                // Children already listed or already tagged are skipped entirely, including their
                // subtrees.
                if (!indepState.hiddenTopViews.contains(child)
                    && !Boolean.TRUE.equals(child.getTag(R.id.tag_indep_hidden))) {
                    // Each child gets the top-controls alpha and goes into hiddenTopViews, so
                    // top-area restore and suppression handle it like any other top view.
                    hideViewIndep(child, indepState.hiddenTopViews,
                        PrefManager.getTopControlsAlpha());
                    LogUtil.d("顶部控制层成员: " + child.getClass().getName()
                        + " 位置=(" + childLoc[0] + "," + childLoc[1] + ")"
                        + " 尺寸=" + child.getWidth() + "x" + child.getHeight()
                        + " depth=" + depth);
                    // 继续递归，处理嵌套的子 View
                    hideTopBarMemberRecursive(child, indepState, screenW, screenH, depth + 1);
                }
            }
        }
    }

    /**
     * 遍历 View 树，隐藏视频 Surface 以外的覆盖层元素（深度优先）。
     *
     * @param screenWidth  屏幕宽度
     * @param screenHeight 屏幕高度
     */
    private static void traverseAndHide(View view, ActivityState state,
                                        int screenWidth, int screenHeight) {
        // Video surfaces end the descent at once, so they and anything under them are never
        // hidden.
        if (view instanceof SurfaceView || view instanceof TextureView) {
            return;
        }
        // 保留弹幕模式：弹幕 View 自身不隐藏，只遍历子节点；弹幕按钮除外
        if (PrefManager.isKeepDanmakuEnabled() && isDanmakuView(view)) {
            // With keep-danmaku on, a danmaku view is not hidden but its children are traversed. A
            // danmaku view that also matches the danmaku-button geometry falls through and is
            // hidden.
            if (!isDanmakuButton(view, screenWidth, screenHeight)) {
                if (view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) view;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        traverseAndHide(vg.getChildAt(i), state, screenWidth, screenHeight);
                    }
                }
                return;
            } else {
                LogUtil.d("识别到弹幕按钮，保留弹幕模式下仍隐藏");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // 先递归处理子节点（深度优先）
            for (int i = 0; i < vg.getChildCount(); i++) {
                // Post-order: children are handled before their parent is evaluated, so leaves are
                // hidden first and a container is judged afterwards.
                traverseAndHide(vg.getChildAt(i), state, screenWidth, screenHeight);
            }
            // 跳过包含视频 Surface 的 ViewGroup（保护视频播放）
            if (containsVideoSurface(vg)) {
                // A container holding a surface anywhere below it is never hidden itself, which
                // protects the video even when a parent is an overlay host.
                return;
            }
            // 跳过包含弹幕视图的 ViewGroup（保护弹幕显示）
            if (PrefManager.isKeepDanmakuEnabled() && containsDanmakuView(vg)) {
                // With keep-danmaku on, containers of danmaku views are likewise left visible.
                return;
            }
        }
        // 隐藏当前 View（包括叶节点、空 ViewGroup、以及不含视频/弹幕的 ViewGroup）
        if (view.getVisibility() != View.VISIBLE) {
            // Views that are already INVISIBLE or GONE are left alone. This also stops
            // clean-mode-hidden views from being processed again on each tick.
            return;
        }
        // Unmeasured views are skipped.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }

        // 排除全屏容器（覆盖 90%+ 屏幕的 View 通常是根容器/遮罩）
        if (screenWidth > 0 && screenHeight > 0
                && view.getWidth() > screenWidth * 0.9
                && view.getHeight() > screenHeight * 0.9) {
            // Worked example on 1080x2400: a 1000x2200 view exceeds both 972 and 2160, so it is
            // treated as a full-screen container and kept. A 1000x1000 view does not qualify and
            // can be hidden.
            return;
        }
        // 排除极小 View（可能是分隔线或占位）
        if (view.getWidth() <= 10 || view.getHeight() <= 10) {
            // Views 10 px or smaller on either side are kept.
            return;
        }

        // 倍速文字和进度条类 View 用 alpha 隐藏，其余设为 INVISIBLE
        String className = view.getClass().getName();
        // Speed text and progress-like classes are hidden through alpha rather than visibility, so
        // they stay VISIBLE and containsPlayerControls can still find them.
        if ((view instanceof TextView && isSpeedText((TextView) view))
                || (className != null && (className.contains("SSSeekBar") || className.contains("progressbarlayer")
                    || className.contains("SeekBar") || className.contains("Progress")))) {
            // Both tags are set so that the restore passes know to reset alpha rather than
            // visibility.
            view.setAlpha(0f);
            view.setTag(R.id.tag_clean_hidden, Boolean.TRUE);
            view.setTag(R.id.tag_clean_hidden_alpha, Boolean.TRUE);
        } else {
            // Every other overlay is hidden through INVISIBLE, so it keeps its layout space and
            // the video area does not move.
            view.setVisibility(View.INVISIBLE);
            view.setTag(R.id.tag_clean_hidden, Boolean.TRUE);
        }

        // 记录到状态中（避免重复添加）
        if (!state.hiddenViews.contains(view)) {
            // contains() keeps the list free of duplicates, since the re-hide loop traverses the
            // same tree on every tick.
            state.hiddenViews.add(view);
        }
    }

    /** 获取屏幕宽度（像素），优先取 View 自身宽度，为 0 时回退到窗口可见区域 */
    private static int getScreenWidth(View root) {
        // The decor view's own measured width is used as the screen width. Before layout it is 0,
        // and the window's visible display frame is used instead.
        int w = root.getWidth();
        if (w <= 0) {
            Rect frame = new Rect();
            // getWindowVisibleDisplayFrame fills the visible area of the window and may exclude
            // regions such as system bars.
            root.getWindowVisibleDisplayFrame(frame);
            w = frame.width();
        }
        return w;
    }

    /** 获取屏幕高度（像素），优先取 View 自身高度，为 0 时回退到窗口可见区域 */
    private static int getScreenHeight(View root) {
        // Same rule as getScreenWidth, applied to height.
        int h = root.getHeight();
        if (h <= 0) {
            Rect frame = new Rect();
            root.getWindowVisibleDisplayFrame(frame);
            h = frame.height();
        }
        return h;
    }

    /**
     * 检查 ViewGroup 是否包含视频渲染 Surface
     */
    private static boolean containsVideoSurface(ViewGroup vg) {
        // Searches the whole subtree regardless of visibility, unlike containsVisibleVideoSurface.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof SurfaceView || child instanceof TextureView) {
                return true;
            }
            if (child instanceof ViewGroup && containsVideoSurface((ViewGroup) child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按类名判断是否为弹幕 View
     */
    private static boolean isDanmakuView(View view) {
        if (view == null) return false;
        // Case-sensitive substring test on the runtime class name. In practice any name containing
        // "Danmaku" or "danmaku" matches.
        String className = view.getClass().getName();
        return className.contains("DanmakuView") || className.contains("danmaku")
                || className.contains("Danmaku") || className.contains("VideoDanmakuView");
    }

    /**
     * 检查 ViewGroup 子树中是否包含弹幕 View
     */
    private static boolean containsDanmakuView(ViewGroup vg) {
        // Recursive over the whole subtree, stopping at the first danmaku view found.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (isDanmakuView(child)) {
                return true;
            }
            if (child instanceof ViewGroup && containsDanmakuView((ViewGroup) child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检测是否为弹幕按钮
     */
    private static boolean isDanmakuButton(View view, int screenWidth, int screenHeight) {
        // Kept as a separate name for readability. The test itself is matchesDanmakuButton's
        // position and "弹" text check.
        return matchesDanmakuButton(view, screenWidth, screenHeight);
    }

    /** 获取 View 在屏幕上的位置 */
    private static int[] getViewLocation(View view) {
        int[] loc = new int[2];
        // Fills screen coordinates of the view's top-left corner, in pixels.
        view.getLocationOnScreen(loc);
        return loc;
    }

    /**
     * 匹配顶部控件：位于屏幕顶部、尺寸较小的图标类 View 或"第N集"标题
     */
    private static boolean matchesTopControl(View view, int screenWidth, int screenHeight) {
        // Rejects null views, unmeasured views and zero screen sizes before any geometry is
        // computed.
        if (view == null || screenWidth <= 0 || screenHeight <= 0
                || view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        // 排除选集/清屏/退出清屏
        if (hasTextInChildren(view, "选集") || hasTextInChildren(view, "清屏")
                || hasTextInChildren(view, "退出清屏")) return false;
        // 排除弹幕相关
        if (hasTextInChildren(view, "弹")) return false;
        // Views wider than 90% of the screen are containers, not top controls.
        if (view.getWidth() > screenWidth * 0.9) return false;
        // Worked example on 1080x2400: maxHeight is 360, so views taller than that are rejected.
        // The centre must also be above y = 360.
        double maxHeight = 0.15 * screenHeight;
        if (view.getHeight() > maxHeight) return false;

        int[] loc = getViewLocation(view);
        // The view must end within the top quarter, for example at y ≤ 600 on a 2400-tall screen.
        if (loc[1] + view.getHeight() > screenHeight * 0.25) return false;
        float centerY = loc[1] + view.getHeight() / 2f;
        if (centerY >= maxHeight) return false;
        // 必须与屏幕在垂直方向上有交集
        if (loc[1] + view.getHeight() <= 0 || loc[1] >= screenHeight) return false;

        // Views centred in the right quarter (x > 810 on a 1080-wide screen) qualify only if their
        // centre is in the top 10%, so that right-side column controls starting near the top are
        // not taken.
        float centerX = loc[0] + view.getWidth() / 2f;
        if (centerX > 0.75f * screenWidth && centerY >= screenHeight * 0.1f) return false;

        // 子 View 中心超出屏幕上 22% 时不视为顶部控件
        if (view instanceof ViewGroup) {
            // Any visible child centred below 22% of the height disqualifies the container, since
            // it reaches into the player area. For example, a child centred at y = 540 is below
            // 528 on a 2400-tall screen.
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child != null && child.getVisibility() == View.VISIBLE && child.getWidth() > 0
                        && child.getHeight() > 0
                        && getViewLocation(child)[1] + child.getHeight() / 2f > screenHeight * 0.22f) {
                    return false;
                }
            }
        }

        // 排除细长竖条
        if (view.getHeight() > view.getWidth() * 1.2f && view.getWidth() < screenWidth * 0.4f) return false;

        // 文本仅匹配"第N集"短标题
        if (view instanceof TextView) {
            // Text views count only as an episode title such as "第12集". The text must start with
            // 第, digits and 集, contain no "|" and be at most 8 characters.
            CharSequence text = ((TextView) view).getText();
            if (text != null) {
                String title = text.toString().trim();
                if (title.matches("^第\\d+集.*") && !title.contains("|") && title.length() <= 8) {
                    return true;
                }
            }
            return false;
        }

        // Icon-like means an ImageView or ImageButton, or a class name containing Button, Icon or
        // Image.
        String className = view.getClass().getName();
        boolean isIconLike = view instanceof ImageView || view instanceof ImageButton
                || className.contains("Button") || className.contains("Icon")
                || className.contains("Image");
        // 小容器中含图标子 View 也视为顶部控件
        if (!isIconLike && view instanceof ViewGroup) {
            // A small container of 1 to 6 children counts if any direct child is an ImageView or
            // ImageButton.
            ViewGroup vg = (ViewGroup) view;
            if (vg.getChildCount() > 0 && vg.getChildCount() <= 6) {
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child instanceof ImageView || child instanceof ImageButton) {
                        return true;
                    }
                }
            }
        }
        // Anything else, such as plain layouts or unknown widgets, is rejected.
        return isIconLike;
    }

    /**
     * 匹配横屏锁定按钮：右侧中部、近似正方形的小尺寸非文字 View
     */
    private static boolean matchesLandscapeLock(View view, int screenWidth, int screenHeight) {
        // Geometry is judged against the sizes passed in, so callers must pass landscape
        // dimensions for landscape layouts.
        if (view == null || screenWidth <= 0 || screenHeight <= 0) return false;
        // Text views are never lock buttons.
        if (view instanceof TextView) return false;
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return false;

        float w = view.getWidth();
        float h = view.getHeight();
        // Worked example on a 2400x1080 landscape display: the view may be at most 288 px wide and
        // 129.6 px tall.
        if (w > screenWidth * 0.12f) return false;
        if (h > 0.12f * screenHeight) return false;
        // Only nearly square views are accepted: the width-to-height ratio must be between 0.7 and
        // 1.4. A 100x80 view has ratio 1.25 and passes.
        float ratio = w / h;
        if (ratio < 0.7f || ratio > 1.4f) return false;

        int[] loc = getViewLocation(view);
        float centerX = loc[0] + w / 2f;
        float centerY = loc[1] + h / 2f;
        // The centre must be in the right quarter (x > 1800 on a 2400-wide screen) and between 20%
        // and 65% down, which is y from 216 to 702 for a height of 1080.
        if (centerX <= screenWidth * 0.75f) return false;
        float yRatio = centerY / screenHeight;
        if (yRatio < 0.2f || yRatio > 0.65f) return false;

        // 有描述但不是锁相关时，排除分享/更多/菜单/设置/倍速/清晰度按钮
        try {
            // A content description can only narrow the match. No description, or one that
            // mentions 锁, returns true at the end.
            CharSequence desc = view.getContentDescription();
            if (desc != null && desc.length() > 0) {
                String description = desc.toString();
                // A description without any lock wording matches unless it names share, more,
                // menu, settings, speed or quality.
                if (!description.contains("锁") && !description.contains("锁定") && !description.contains("解锁")) {
                    return !description.contains("分享") && !description.contains("更多")
                            && !description.contains("菜单") && !description.contains("设置")
                            && !description.contains("倍速") && !description.contains("清晰度");
                }
            }
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * 匹配右侧控件：位于屏幕右侧中部的小尺寸 View（排除红包相关）
     */
    private static boolean matchesRightControl(View view, int screenWidth, int screenHeight) {
        if (view == null || screenWidth <= 0 || screenHeight <= 0
                || view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        // The container check from FullRedPacketHook runs first, then the cheap text and geometry
        // checks, and the RedPacketHook subtree checks run last.
        if (FullRedPacketHook.isRedPacketContainer(view)) return false;
        // Views whose subtree contains the episode or clean-mode labels are never treated as
        // right-side controls.
        if (hasTextInChildren(view, "选集") || hasTextInChildren(view, "清屏")
                || hasTextInChildren(view, "退出清屏")) return false;
        // Worked example on 1080x2400: the view must be at most 960 px tall and 324 px wide.
        if (view.getHeight() > 0.4 * screenHeight) return false;
        if (view.getWidth() > 0.3 * screenWidth) return false;

        int[] loc = getViewLocation(view);
        float centerX = loc[0] + view.getWidth() / 2f;
        float centerY = loc[1] + view.getHeight() / 2f;
        // The centre must lie right of x = 810 and vertically between 480 and 2040.
        if (centerX <= screenWidth * 0.75) return false;
        if (centerY < 0.2 * screenHeight) return false;
        if (centerY > screenHeight * 0.85) return false;

        // Anything the RedPacketHook helpers report as a red-packet keyword, animation or widget
        // member is left visible.
        if (RedPacketHook.viewContainsRedPacketKeyword(view)) return false;
        if (RedPacketHook.viewContainsRedPacketLottie(view)) return false;
        return !RedPacketHook.isRedPacketWidgetMember(view);
    }

    /**
     * 匹配底部剧信息：位于左下区域、含文字的 View（排除选集/清屏/集数信息）
     */
    private static boolean matchesBottomInfo(View view, int screenWidth, int screenHeight) {
        if (view == null || screenWidth <= 0 || screenHeight <= 0) return false;
        // The view must be a TextView or have a TextView as a direct child.
        if (!(view instanceof TextView) && !hasDirectTextViewChild(view)) return false;
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        // Worked example on 1080x2400: width at most 756 px.
        if (view.getWidth() > 0.7 * screenWidth) return false;

        int[] loc = getViewLocation(view);
        float centerY = loc[1] + view.getHeight() / 2f;
        float centerX = loc[0] + view.getWidth() / 2f;
        // The centre must be below y = 1440 and left of x = 648, which is the lower-left zone.
        if (centerY <= screenHeight * 0.6 || centerX >= screenWidth * 0.6) return false;
        // Excludes the episode button, the clean-mode labels and episode-count text such as "全80集"
        // anywhere in the subtree.
        if (hasTextInChildren(view, "选集") || hasTextInChildren(view, "清屏")
                || hasTextInChildren(view, "退出清屏") || hasEpisodeCountText(view)) return false;

        // The content description is checked for the same labels, since icon buttons may carry
        // them only as a description.
        CharSequence desc = view.getContentDescription();
        if (desc != null) {
            String description = desc.toString();
            if (description.contains("选集") || description.contains("清屏") || description.contains("退出清屏")) {
                return false;
            }
        }

        // 可见子 View 过多时不视为剧信息
        if (view instanceof ViewGroup) {
            // Containers with more than three visible measured children are rejected as too broad
            // to be just the show information.
            ViewGroup vg = (ViewGroup) view;
            int visibleCount = 0;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child != null && child.getVisibility() == View.VISIBLE && child.getWidth() > 0) {
                    visibleCount++;
                }
            }
            if (visibleCount > 3) return false;
        }
        return true;
    }

    /**
     * 检查子树中是否有集数信息文字（已完结 / 全N集 / 共N集 / N集全）
     */
    private static boolean hasEpisodeCountText(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Matches anywhere in the text: "已完结", "全80集", "共24集" or "80集全".
            if (text != null && text.toString().matches(".*(已完结|全\\d+集|共\\d+集|\\d+集全).*")) {
                return true;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (hasEpisodeCountText(vg.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * 匹配底部选集区域：屏幕下半部分，含选集/清屏文字或列表类 View
     */
    private static boolean matchesBottomEpisode(View view, int screenWidth, int screenHeight) {
        if (view == null || screenWidth <= 0 || screenHeight <= 0
                || view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        // Only views centred in the lower half qualify, for example below y = 1200 on a 2400-tall
        // screen.
        if (getViewLocation(view)[1] + view.getHeight() / 2f <= screenHeight * 0.5) return false;
        // Text views showing a clean-mode label match at once.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && (text.toString().contains("清屏")
                    || text.toString().contains("退出清屏"))) {
                return true;
            }
        }
        // A "选集" label anywhere in the subtree also matches.
        if (hasTextInChildren(view, "选集")) return true;
        // Otherwise any list, tab or episode-like class in the lower half matches, with no size
        // limit.
        String className = view.getClass().getName();
        return className.contains("RecyclerView") || className.contains("ListView")
                || className.contains("Episode") || className.contains("Selector")
                || className.contains("TabLayout");
    }

    /**
     * 匹配弹幕按钮：左下角、含"弹"字的小尺寸 View
     */
    private static boolean matchesDanmakuButton(View view, int screenWidth, int screenHeight) {
        if (view == null || screenWidth <= 0 || screenHeight <= 0
                || view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        // Worked example on 1080x2400: left edge before x = 324, bottom below y = 1680, width at
        // most 324 and height at most 360.
        int[] loc = getViewLocation(view);
        double maxX = screenWidth * 0.3;
        if (loc[0] < maxX && loc[1] + view.getHeight() > screenHeight * 0.7
                && view.getWidth() <= maxX && view.getHeight() <= screenHeight * 0.15) {
            // The position alone is not enough: some text in the subtree must contain "弹".
            return hasTextInChildren(view, "弹");
        }
        return false;
    }

    /**
     * 检查 View 自身或子树中的 TextView 是否包含指定文字
     */
    private static boolean hasTextInChildren(View view, String keyword) {
        // Searches the view and its whole subtree depth-first. Cost grows with subtree size, and
        // the matchers call it several times per view on each tick.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().contains(keyword)) return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (hasTextInChildren(vg.getChildAt(i), keyword)) return true;
            }
        }
        return false;
    }

    // ========== 独立隐藏功能（顶部/右侧/底部控件、弹幕按钮、横屏锁定） ==========

    /**
     * 检查是否有任何独立隐藏开关开启
     */
    private static boolean hasAnyIndepHideSwitchOn() {
        // True when at least one of the seven independent-hide switches is on. This decides
        // whether the loop runs at all.
        return PrefManager.isHideTopControlsEnabled()
                || PrefManager.isHideRightControlsEnabled()
                || PrefManager.isHideBottomInfoEnabled()
                || PrefManager.isHideBottomProgressEnabled()
                || PrefManager.isHideBottomEpisodesEnabled()
                || PrefManager.isHideDanmakuButtonEnabled()
                || PrefManager.isLandscapeLockEnabled();
    }

    /**
     * 指定类型的独立隐藏是否处于抑制期
     */
    private static boolean isIndepHideSuppressed(int type) {
        // Compared against wall-clock time, so the initial 0 deadlines mean not suppressed.
        return System.currentTimeMillis() < sSuppressIndepHideUntilByType[type];
    }

    /**
     * 在指定时长内抑制所有类型的独立隐藏
     */
    private static void suppressAllIndepHide(long delayMs) {
        // Overwrites every deadline with now+delay, even one set later by a swipe. For example, a
        // 3000 ms top delay set at t is cut to t+800 if this runs at t with 800.
        long until = System.currentTimeMillis() + delayMs;
        for (int i = 0; i < TYPE_COUNT; i++) {
            sSuppressIndepHideUntilByType[i] = until;
        }
    }

    /**
     * 判断 View 是否仍需要被独立隐藏。
     * 被开关禁用、抑制或类型变更后返回 false。
     */
    private static boolean shouldHideIndep(View view) {
        // Called only from restoreInvisibleViews, to keep clean-tagged views hidden when
        // independent hiding still wants them.
        if (view == null) return false;
        // The view's own size is read only to reject unmeasured views. Both variables are then
        // replaced by display metrics.
        int screenWidth = view.getWidth();
        int screenHeight = view.getHeight();
        if (screenWidth <= 0 || screenHeight <= 0) return false;
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        if (screenWidth <= 0 || screenHeight <= 0) return false;

        // 进度条：最高优先级
        if (PrefManager.isHideBottomProgressEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_PROGRESS)) {
            // Progress bars are checked first, by class and lower-half position.
            if (isBottomProgress(view, screenWidth, screenHeight)) return true;
            // isProgressThumbView accepts any lower-half view up to 80 dp with no text. While the
            // progress switch is on and unsuppressed, such views stay hidden when clean mode is
            // restored.
            if (isProgressThumbView(view, screenWidth, screenHeight)) return true;
        }
        // 选集：第二优先级
        if (PrefManager.isHideBottomEpisodesEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_EPISODES)) {
            if (isBottomEpisodeList(view, screenWidth, screenHeight)) return true;
        }
        // 其他控件
        if (PrefManager.isHideTopControlsEnabled() && !isIndepHideSuppressed(TYPE_TOP)) {
            if (isTopControl(view, screenWidth, screenHeight)) return true;
        }
        if (PrefManager.isHideRightControlsEnabled() && !isIndepHideSuppressed(TYPE_RIGHT)) {
            if (isRightControl(view, screenWidth, screenHeight)) return true;
        }
        if (PrefManager.isHideBottomInfoEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_INFO)) {
            if (isBottomInfoView(view, screenWidth, screenHeight)) return true;
        }

        if (PrefManager.isHideDanmakuButtonEnabled() && !isIndepHideSuppressed(TYPE_DANMAKU)) {
            if (isDanmakuButton(view, screenWidth, screenHeight)) return true;
        }

        // 横屏锁定按钮
        if (PrefManager.isLandscapeLockEnabled() && !isIndepHideSuppressed(TYPE_LANDSCAPE_LOCK)) {
            // The lock button counts only while the display is wider than it is tall.
            if (screenWidth > screenHeight // 仅横屏生效
                    && matchesLandscapeLock(view, screenWidth, screenHeight)) return true;
        }

        return false;
    }

    /**
     * 检测是否为顶部控件
     */
    private static boolean isTopControl(View view, int screenWidth, int screenHeight) {
        // Wrapper kept for the shouldHideIndep and traversal call sites.
        return matchesTopControl(view, screenWidth, screenHeight);
    }

    /**
     * 检测是否为右侧控件
     */
    private static boolean isRightControl(View view, int screenWidth, int screenHeight) {
        return matchesRightControl(view, screenWidth, screenHeight);
    }

    /**
     * 检测是否为底部剧信息区域
     */
    private static boolean isBottomInfoView(View view, int screenWidth, int screenHeight) {
        return matchesBottomInfo(view, screenWidth, screenHeight);
    }

    /**
     * 检测是否为底部进度条：SeekBar/ProgressBar 或类名含进度相关关键字，且位于屏幕下半区域
     */
    private static boolean isBottomProgress(View view, int screenWidth, int screenHeight) {
        // Rejects null, unmeasured views and invalid screen sizes.
        if (view == null) return false;
        if (screenWidth <= 0 || screenHeight <= 0) return false;
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return false;

        // 排除选集/清屏/退出清屏 - 永远不隐藏
        if (hasTextInChildren(view, "选集")) return false;
        // Views carrying the episode or clean-mode labels are never treated as progress.
        if (hasTextInChildren(view, "清屏") || hasTextInChildren(view, "退出清屏")) return false;

        // Progress-like means a SeekBar or ProgressBar instance, or a class name containing one of
        // the upper- or lower-case progress or seek fragments. For example,
        // com.example.VideoSeekLayout matches "Seek".
        String className = view.getClass().getName();

        // 类型检测：SSSeekBar / SeekBar / ProgressBar
        boolean isSeekBarLike = view instanceof SeekBar
                || view instanceof ProgressBar
                || className.contains("Progress")
                || className.contains("progress")
                || className.contains("Seek")
                || className.contains("seek")
                || className.contains("SSSeekBar")
                || className.contains("progressbarlayer");

        // Non-progress views are rejected before any location lookup.
        if (!isSeekBarLike) return false;

        // 仅位置在屏幕下半区域
        int[] loc = getViewLocation(view);
        // The centre must lie below half the height, which keeps top-area loading spinners out.
        float centerY = loc[1] + view.getHeight() / 2f;
        if (centerY <= screenHeight * 0.5) return false;

        return true;
    }

    /**
     * 检测是否为进度条滑块/Thumb（不大于 80dp 的 View）
     */
    private static boolean isProgressThumbView(View view, int screenWidth, int screenHeight) {
        // Screen sizes are validated, but only the height is used below.
        if (view == null) return false;
        if (screenWidth <= 0 || screenHeight <= 0) return false;

        // 80 dp in pixels: at density 3.0 this is 240 px, so either side above 240 rejects the
        // view.
        int maxSize = (int) (80 * view.getResources().getDisplayMetrics().density);
        if (view.getWidth() > maxSize || view.getHeight() > maxSize) return false;
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return false;

        // 仅位置在屏幕下半区域
        int[] loc = getViewLocation(view);
        float centerY = loc[1] + view.getHeight() / 2f;
        if (centerY <= screenHeight * 0.5) return false;

        // 排除有文字的 View
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) return false;
        }

        // Any small, textless, lower-half view passes. The check does not consider class or shape.
        return true;
    }

    /**
     * 检测底部选集列表/选集按钮 - 包含文字检测和类名关键词检测
     */
    private static boolean isBottomEpisodeList(View view, int screenWidth, int screenHeight) {
        // Covers the episode list, episode buttons and clean-mode labels in the lower half.
        if (view == null) return false;
        if (screenWidth <= 0 || screenHeight <= 0) return false;
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return false;

        // 必须在屏幕下半区域
        int[] loc = getViewLocation(view);
        // The centre must be below half the height.
        float centerY = loc[1] + view.getHeight() / 2f;
        if (centerY <= screenHeight * 0.5) return false;

        String className = view.getClass().getName();

        // TextView 自身文本或描述含"清屏/退出清屏"
        if (view instanceof TextView) {
            // A TextView whose text or content description mentions clean mode matches, whatever
            // its size.
            CharSequence text = ((TextView) view).getText();
            if (text != null) {
                String selfText = text.toString();
                if (selfText.contains("清屏") || selfText.contains("退出清屏")) return true;
            }
            CharSequence desc = view.getContentDescription();
            if (desc != null && (desc.toString().contains("清屏")
                    || desc.toString().contains("退出清屏"))) return true;
        }

        // 子 View 或自身描述中含"选集"
        if (hasTextInChildren(view, "选集")) return true;
        // A content description mentioning 选集 also matches.
        String selfDesc = view.getContentDescription() != null
                ? view.getContentDescription().toString() : null;
        if (selfDesc != null && selfDesc.contains("选集")) return true;

        // 含"清屏"文字的小尺寸容器
        if ((hasTextInChildren(view, "清屏") || hasTextInChildren(view, "退出清屏"))
                && view.getWidth() < screenWidth * 0.6 && view.getHeight() < screenHeight * 0.15) {
            // Containers with a clean-mode label match only if small, for example under 648 px
            // wide and 360 px tall on 1080x2400.
            return true;
        }

        // 类名关键词匹配
        return className.contains("RecyclerView") || className.contains("ListView")
                || className.contains("HorizontalScrollView")
                || className.contains("Episode") || className.contains("Drama")
                || className.contains("Selector") || className.contains("TabLayout")
                || className.contains("SwipeBack");
    }

    /**
     * 检查 View 自身或直接子节点中是否有 TextView
     */
    private static boolean hasDirectTextViewChild(View view) {
        // Checks the view itself and one level of children, not deeper.
        if (view instanceof TextView) return true;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (vg.getChildAt(i) instanceof TextView) return true;
            }
        }
        return false;
    }

    // 上次顶部候选日志时间戳（低频输出，排查遗漏）
    private static long sTopCandidateLogTime = 0;

    /**
     * 启动独立隐藏定时器（每 200ms 扫描一次，识别并隐藏对应控件）
     */
    private static void startIndepHideTimer(Activity activity) {
        // Shares the main-thread Handler with the clean-mode loop, but it uses its own Runnable,
        // so each loop can be stopped on its own.
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        // Starting always replaces any running loop, so repeated starts from resume, touch and the
        // settings listener leave one loop.
        stopIndepHideTimer();
        // The listener falls back to this activity when the settings change.
        sIndepHideActivity = activity;
        // Each tick runs in order: a liveness and switch check, the player-control gate, restoring
        // suppressed or disabled types, cleanup, re-evaluation and finally hiding. Restoring comes
        // before hiding, so a suppression takes effect within the same tick.
        sIndepHideRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends by not re-posting: when the activity finishes (its state is
                // released), or when every switch is off (after restoring everything). Clearing
                // sIndepHideRunnable lets handleTouchEvent start a new loop later.
                if (activity == null || activity.isFinishing()) {
                    // Drops the finished activity's state so its hidden-view lists no longer hold
                    // the views.
                    sIndepHideMap.remove(activity);
                    sIndepHideRunnable = null;
                    return;
                }
                // With every switch off, everything is restored once and the loop stops.
                if (!hasAnyIndepHideSwitchOn()) {
                    restoreAllIndepHiddenViews(activity);
                    sIndepHideRunnable = null;
                    return;
                }

                // Creates state on the first tick for an activity.
                IndependentHideState indepState = sIndepHideMap.get(activity);
                if (indepState == null) {
                    indepState = new IndependentHideState();
                    sIndepHideMap.put(activity, indepState);
                }

                // 仅当播放器控件仍在屏幕上时才执行独立隐藏
                View contentView = activity.getWindow().getDecorView()
                        .findViewById(android.R.id.content);
                if (contentView == null) {
                    contentView = activity.getWindow().getDecorView();
                }
                // Same grace logic as clean mode, on 200 ms ticks: controls missing at t=0 start
                // the timer, and the tick at t=600 restores everything. The loop keeps reposting,
                // so hiding resumes on the first tick after controls return.
                if (!containsPlayerControls(contentView)) {
                    long now = System.currentTimeMillis();
                    if (indepState.noPlayerControlsSince == 0L) {
                        indepState.noPlayerControlsSince = now;
                    }
                    if (now - indepState.noPlayerControlsSince >= 600L) {
                        // 连续600ms无播放器控件 → 可能已离开播放页
                        LogUtil.d("独立隐藏：连续无播放器控件，恢复所有视图（可能已离开播放页）");
                        restoreAllIndepHiddenViews(activity);
                    }
                    // Reposting during the absence keeps the loop alive, so the page can come back
                    // without any touch.
                    sHandler.postDelayed(this, 200);
                    return;
                }
                // 播放器控件存在，重置计时器
                indepState.noPlayerControlsSince = 0L;

                // 各控件类型抑制检测：被抑制的类型恢复其已隐藏的视图
                boolean supTop = isIndepHideSuppressed(TYPE_TOP);
                // Suppression is read once per tick, so every step in this tick uses the same
                // decision.
                boolean supRight = isIndepHideSuppressed(TYPE_RIGHT);
                boolean supInfo = isIndepHideSuppressed(TYPE_BOTTOM_INFO);
                boolean supProgress = isIndepHideSuppressed(TYPE_BOTTOM_PROGRESS);
                boolean supEpisodes = isIndepHideSuppressed(TYPE_BOTTOM_EPISODES);
                boolean supDanmaku = isIndepHideSuppressed(TYPE_DANMAKU);
                boolean supLandscape = isIndepHideSuppressed(TYPE_LANDSCAPE_LOCK);

                // 开关关闭或被抑制 → 恢复已隐藏视图
                if (!PrefManager.isHideTopControlsEnabled() || supTop) {
                    // A switch that is off or suppressed for this type restores its list and
                    // empties it. restoreViews skips detached views, but the list is cleared
                    // anyway.
                    restoreViews(indepState.hiddenTopViews);
                    indepState.hiddenTopViews.clear();
                }
                if (!PrefManager.isHideRightControlsEnabled() || supRight) {
                    restoreViews(indepState.hiddenRightViews);
                    indepState.hiddenRightViews.clear();
                }
                if (!PrefManager.isHideBottomInfoEnabled() || supInfo) {
                    restoreViews(indepState.hiddenBottomInfoViews);
                    indepState.hiddenBottomInfoViews.clear();
                }
                if (!PrefManager.isHideBottomProgressEnabled() || supProgress) {
                    restoreViews(indepState.hiddenBottomProgressViews);
                    indepState.hiddenBottomProgressViews.clear();
                }
                if (!PrefManager.isHideBottomEpisodesEnabled() || supEpisodes) {
                    restoreViews(indepState.hiddenBottomEpisodeViews);
                    indepState.hiddenBottomEpisodeViews.clear();
                }
                if (!PrefManager.isHideDanmakuButtonEnabled() || supDanmaku) {
                    restoreViews(indepState.hiddenDanmakuButtonViews);
                    indepState.hiddenDanmakuButtonViews.clear();
                }
                if (!PrefManager.isLandscapeLockEnabled() || supLandscape) {
                    restoreViews(indepState.hiddenLandscapeLockViews);
                    indepState.hiddenLandscapeLockViews.clear();
                }

                // 清理已 detach 的 View 引用
                cleanupDetachedViews(indepState);
                // 文字重评估：恢复含选集/清屏文字的误隐藏视图
                reevaluateHiddenViews(indepState);
                // 位置重评估：恢复已离开顶部区域的顶部隐藏控件
                reevaluateTopViewsByPosition(indepState, activity);

                // 执行独立隐藏
                hideIndepViews(activity, indepState);

                // The next tick is 200 ms away. Reposting the same Runnable keeps
                // stopIndepHideTimer able to remove it.
                sHandler.postDelayed(this, 200);
            }
        };
        // The first tick runs 200 ms after the start, not at once.
        sHandler.postDelayed(sIndepHideRunnable, 200);
        LogUtil.d("独立隐藏定时器已启动");
    }

    /**
     * 停止独立隐藏定时器
     */
    private static void stopIndepHideTimer() {
        // Removing the callback stops the loop between ticks. The null field lets handleTouchEvent
        // start a new loop later.
        if (sHandler != null && sIndepHideRunnable != null) {
            sHandler.removeCallbacks(sIndepHideRunnable);
            sIndepHideRunnable = null;
            LogUtil.d("独立隐藏定时器已停止");
        }
    }

    /**
     * 执行独立隐藏：遍历 View 树，识别并隐藏匹配的控件
     */
    private static void hideIndepViews(Activity activity, IndependentHideState indepState) {
        // The full decor view is used for the screen size and its content frame for the traversal,
        // matching the clean-mode passes.
        View decorView = activity.getWindow().getDecorView();
        View contentView = decorView.findViewById(android.R.id.content);
        if (contentView == null) {
            contentView = decorView;
        }

        // The top bar is found first from the speed text, and then the whole tree is traversed.
        // Views hidden by the bar pass may match again in the traversal, where contains() keeps
        // single entries.
        int screenWidth = getScreenWidth(decorView);
        int screenHeight = getScreenHeight(decorView);

        // 顶部控制栏：用 findTopControlBar 独立定位
        hideTopControlBarMembers(activity, indepState, contentView, screenWidth, screenHeight);

        // 全树遍历隐藏其他控件
        traverseAndHideIndep(contentView, indepState, screenWidth, screenHeight);
    }

    /**
     * 遍历 View 树，识别各类控件并独立隐藏。
     * 命中的 View 不再向下遍历；全屏容器不参与匹配，仅向下遍历。
     */
    private static void traverseAndHideIndep(View view, IndependentHideState indepState,
                                               int screenWidth, int screenHeight) {
        // Rejects null views.
        if (view == null) return;
        // Video surfaces and everything below them are never hidden.
        if (view instanceof SurfaceView || view instanceof TextureView) return;
        // Invisible views are pruned with their subtrees, including clean-mode-hidden views.
        if (view.getVisibility() != View.VISIBLE) return;
        // Unmeasured views are skipped.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;

        // 全屏容器（尺寸过大）不参与匹配
        boolean isFullScreenContainer = screenWidth > 0 && screenHeight > 0
                && view.getWidth() > screenWidth * 0.9
                && view.getHeight() > screenHeight * 0.9;

        // Full-screen containers are not matched against any type but are still descended into
        // below.
        if (!isFullScreenContainer) {
            // 底部进度条（最高优先级）
            if (PrefManager.isHideBottomProgressEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_PROGRESS)) {
                // Pre-order: a view is tested before its children, and the first matching type
                // hides it and stops the descent. A hidden container's children are not visited,
                // and its alpha applies to them when drawn.
                if (isBottomProgress(view, screenWidth, screenHeight)) {
                    // A progress view is hidden at its configured alpha, or through willNotDraw if
                    // its class name looks like a seek bar.
                    hideViewIndep(view, indepState.hiddenBottomProgressViews,
                            PrefManager.getBottomProgressAlpha());
                    // 扫描同级与子级 View，隐藏可能的独立小滑块
                    hideProgressThumbs(view, indepState.hiddenBottomProgressViews);
                    // The return stops the traversal, so the progress view's children are handled
                    // only by the thumb scan above.
                    return;
                }
            }

            // 选集
            if (PrefManager.isHideBottomEpisodesEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_EPISODES)) {
                // Episode lists take priority over the top, right and info types.
                if (isBottomEpisodeList(view, screenWidth, screenHeight)) {
                    hideViewIndep(view, indepState.hiddenBottomEpisodeViews,
                            PrefManager.getBottomEpisodesAlpha());
                    return;
                }
            }

            // 顶部控件
            if (PrefManager.isHideTopControlsEnabled() && !isIndepHideSuppressed(TYPE_TOP)) {
                // Top controls are checked before the lock button and right controls.
                if (isTopControl(view, screenWidth, screenHeight)) {
                    hideViewIndep(view, indepState.hiddenTopViews,
                            PrefManager.getTopControlsAlpha());
                    return;
                } else {
                    // 对未匹配但位置在顶部区域的 View 输出调试信息
                    logTopCandidateIfApplicable(view, screenWidth, screenHeight);
                }
            }

            // 横屏锁定按钮（在右侧控件之前判断）
            if (PrefManager.isLandscapeLockEnabled() && !isIndepHideSuppressed(TYPE_LANDSCAPE_LOCK)) {
                // The lock button is checked before right controls because a lock button at the
                // right edge would also satisfy the right-control geometry.
                if (screenWidth > screenHeight
                        && matchesLandscapeLock(view, screenWidth, screenHeight)) {
                    hideViewIndep(view, indepState.hiddenLandscapeLockViews,
                            PrefManager.getLandscapeLockAlpha());
                    return;
                }
            }

            // 右侧控件
            if (PrefManager.isHideRightControlsEnabled() && !isIndepHideSuppressed(TYPE_RIGHT)) {
                // Right controls come after the lock button.
                if (isRightControl(view, screenWidth, screenHeight)) {
                    hideViewIndep(view, indepState.hiddenRightViews,
                            PrefManager.getRightControlsAlpha());
                    return;
                }
            }

            // 底部剧信息
            if (PrefManager.isHideBottomInfoEnabled() && !isIndepHideSuppressed(TYPE_BOTTOM_INFO)) {
                // Bottom show information comes after right controls.
                if (isBottomInfoView(view, screenWidth, screenHeight)) {
                    hideViewIndep(view, indepState.hiddenBottomInfoViews,
                            PrefManager.getBottomInfoAlpha());
                    return;
                }
            }

            // 弹幕按钮
            if (PrefManager.isHideDanmakuButtonEnabled() && !isIndepHideSuppressed(TYPE_DANMAKU)) {
                // The danmaku button is checked last.
                if (isDanmakuButton(view, screenWidth, screenHeight)) {
                    hideViewIndep(view, indepState.hiddenDanmakuButtonViews,
                            PrefManager.getDanmakuButtonAlpha());
                    return;
                }
            }
        }

        // 弹幕容器：自身不隐藏，仅遍历子 View
        if (isDanmakuView(view)) {
            // Danmaku containers that matched nothing are never hidden themselves. Only their
            // children are searched.
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    traverseAndHideIndep(vg.getChildAt(i), indepState, screenWidth, screenHeight);
                }
            }
            return;
        }

        // Unmatched ordinary containers are descended into so that smaller controls inside can
        // match.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                traverseAndHideIndep(vg.getChildAt(i), indepState, screenWidth, screenHeight);
            }
        }
    }

    /**
     * 对未被匹配但位置在顶部区域的 View 输出类名和位置，
     * 用于调试排查某个控件为何未被隐藏。
     * 低频输出（间隔 2 秒）。
     */
    private static void logTopCandidateIfApplicable(View view, int screenWidth, int screenHeight) {
        // Rejects null views, invalid screens and unmeasured views.
        if (view == null || screenWidth <= 0 || screenHeight <= 0) return;
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
        // Full-width containers are ignored, since they are not candidates.
        if (view.getWidth() > screenWidth * 0.9f) return; // 过滤全屏容器
        int[] loc = getViewLocation(view);
        float centerY = loc[1] + view.getHeight() / 2f;
        // Only views centred in the top quarter, or at most 10% above the screen, are logged.
        if (centerY >= screenHeight * 0.25f || centerY < -screenHeight * 0.1f) return; // 不在顶部或屏外

        // 每 2 秒最多输出 1 条，避免刷屏
        long now = System.currentTimeMillis();
        // A single timestamp throttles across all views: at most one line every 2000 ms, however
        // many candidates a tick finds.
        if (now - sTopCandidateLogTime < 2000) return;
        sTopCandidateLogTime = now;

        StringBuilder sb = new StringBuilder();
        sb.append("顶部候选未匹配: 类名=").append(view.getClass().getName());
        sb.append(" 位置=(").append(loc[0]).append(",").append(loc[1]).append(")");
        sb.append(" 尺寸=").append(view.getWidth()).append("x").append(view.getHeight());
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(" 文本=").append(text);
            }
        }
        LogUtil.d(sb.toString());
    }

    /**
     * 独立隐藏 View：SeekBar 类设 willNotDraw，其余按透明度设置 alpha。
     */
    private static void hideViewIndep(View view, List<View> hiddenList, int alphaPercent) {
        // Detached views are not hidden or recorded, so lists only ever take attached views.
        if (!view.isAttachedToWindow()) return; // 防止隐藏已脱离窗口的 View
        String className = view.getClass().getName();
        boolean isSeekBar = className.contains("SSSeekBar") || className.contains("progressbarlayer")
                || className.contains("SeekBar") || className.contains("Progress");

        // Seek-bar-like classes only get willNotDraw(true). alphaPercent and the independent tag
        // do not apply to them, and willNotDraw(false) is the matching restore.
        if (isSeekBar) {
            // SeekBar：设 willNotDraw(true)，由 hookProgressDraw 的 Hook 拦截绘制
            try { view.setWillNotDraw(true); } catch (Throwable ignored) {}
        } else {
            // Worked example: alphaPercent 40 gives opacity 0.6, and 100 gives 0.
            view.setAlpha((100 - alphaPercent) / 100.0f);
            // The tag tells the clean-mode restore paths to leave this view's alpha alone.
            view.setTag(R.id.tag_indep_hidden, Boolean.TRUE);
            // Re-evaluated on each tick, so changing the switch updates views that are already
            // hidden.
            if (PrefManager.isTransparentUnclickableEnabled()) {
                rememberClickState(view);
                view.setClickable(false);
                view.setFocusable(false);
                // 100% 完全隐藏：标记为透明保护区域
                if (alphaPercent >= 100) {
                    // Only fully transparent views are registered for touch blocking. A partly
                    // visible control still receives touches through the page, but it is not
                    // clickable itself.
                    addTransparentBlockedView(view);
                }
            } else {
                // With the switch off, views are unregistered and their saved clickable state is
                // put back, while their alpha stays.
                removeTransparentBlockedView(view);
                // 开关关闭后，控件恢复隐藏前的可点击状态（保持透明度）
                restoreClickState(view);
            }
        }

        // Only the first hide adds the view and writes the debug line. Later ticks re-apply alpha
        // silently.
        if (!hiddenList.contains(view)) {
            hiddenList.add(view);
            // 首次隐藏时输出调试日志：类名 + 位置 + 文本信息
            try {
                int[] loc = getViewLocation(view);
                StringBuilder sb = new StringBuilder();
                sb.append("类名=").append(view.getClass().getName());
                sb.append(" 位置=(").append(loc[0]).append(",").append(loc[1]).append(")");
                sb.append(" 尺寸=").append(view.getWidth()).append("x").append(view.getHeight());
                sb.append(" alpha=").append(alphaPercent);
                if (view instanceof TextView) {
                    CharSequence text = ((TextView) view).getText();
                    if (text != null && text.length() > 0) {
                        sb.append(" 文本=").append(text);
                    }
                }
                LogUtil.d("独立隐藏(" + hiddenList.size() + ") " + sb);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * 隐藏进度条主体周围的小滑块/圆点 View（按尺寸判断，不大于 80dp）。
     * 同时检查同级兄弟与直接子 View。
     */
    private static void hideProgressThumbs(View progressView, List<View> hiddenList) {
        // The same 80 dp limit as isProgressThumbView, for example 240 px at density 3.0.
        int maxThumbSize = (int) (80 * progressView.getResources().getDisplayMetrics().density);

        // 扫描同级兄弟
        ViewParent parentObj = progressView.getParent();
        // Siblings are scanned because thumbs may be separate views in the same parent as the bar.
        if (parentObj instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) parentObj;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // The bar itself is skipped, since it was just handled by hideViewIndep.
                if (child == progressView) continue;
                hideIfThumbLike(child, hiddenList, maxThumbSize);
            }
        }

        // 扫描直接子 View
        if (progressView instanceof ViewGroup) {
            // Direct children of the bar are checked too, one level only.
            ViewGroup group = (ViewGroup) progressView;
            for (int i = 0; i < group.getChildCount(); i++) {
                hideIfThumbLike(group.getChildAt(i), hiddenList, maxThumbSize);
            }
        }
    }

    /** 检测并隐藏单个 View（若尺寸满足滑块特征） */
    private static void hideIfThumbLike(View v, List<View> hiddenList, int maxThumbSize) {
        // Rejects null views.
        if (v == null) return;
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
        // Either side larger than the limit rejects the view, as do invisible and unmeasured ones.
        if (v.getWidth() > maxThumbSize || v.getHeight() > maxThumbSize) return;
        // Text views with any text are kept.
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) return;
        }
        // 排除选集/清屏控件
        if (hasTextInChildren(v, "选集") || hasTextInChildren(v, "清屏")
                || hasTextInChildren(v, "退出清屏")) return;
        // Thumbs are made fully transparent regardless of the configured progress alpha.
        v.setAlpha(0f);
        v.setTag(R.id.tag_indep_hidden, Boolean.TRUE);
        // With the unclickable switch on, thumbs are always registered for touch blocking, since
        // their alpha is 0.
        if (PrefManager.isTransparentUnclickableEnabled()) {
            rememberClickState(v);
            v.setClickable(false);
            v.setFocusable(false);
            addTransparentBlockedView(v);
        }
        // Added to the progress list so that suppression or switch-off restores them with the bar.
        if (!hiddenList.contains(v)) hiddenList.add(v);
    }

    /** 首次设为不可点击前记录 View 的可点击、可聚焦状态 */
    private static void rememberClickState(View view) {
        // Only the first call stores state, so later calls after the view is disabled cannot
        // overwrite the true values with false.
        if (!sIndepOrigClick.containsKey(view)) {
            // Focusable is stored as the int from getFocusable(), so an auto-focusable setting
            // comes back as it was when passed to setFocusable(int).
            sIndepOrigClick.put(view, new int[]{view.isClickable() ? 1 : 0, view.getFocusable()});
        }
    }

    /** 还原记录的可点击、可聚焦状态；未被设为不可点击的 View 不变 */
    private static void restoreClickState(View view) {
        // remove() both fetches and forgets the entry, so a second restore is a no-op.
        int[] orig = sIndepOrigClick.remove(view);
        // Views never made unclickable have no entry and keep their current state.
        if (orig == null) return;
        view.setClickable(orig[0] == 1);
        // Focusable is restored before any later hide can change it again.
        view.setFocusable(orig[1]);
    }

    /**
     * 恢复列表中的 View
     */
    private static void restoreViews(List<View> viewList) {
        // The list is not modified here. Callers clear it afterwards.
        for (View view : viewList) {
            try {
                // Detached views are skipped, but callers clear the list anyway, so their state is
                // not put back. Clickable and focusable go back to their values before hiding.
                if (view.isAttachedToWindow()) {
                    // Alpha goes back to 1, not to whatever it was before hiding.
                    view.setAlpha(1f);
                    // Clickable and focusable are put back before the view is removed from touch
                    // blocking, so they are ready when touches reach it.
                    restoreClickState(view);
                    removeTransparentBlockedView(view);
                    view.setTag(R.id.tag_indep_hidden, null);
                    // SeekBar 类 View：恢复 willNotDraw(false)
                    String className = view.getClass().getName();
                    if (className.contains("SSSeekBar") || className.contains("progressbarlayer")
                            || className.contains("SeekBar") || className.contains("Progress")) {
                        try { view.setWillNotDraw(false); } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable e) {
                // 忽略
            }
        }
    }

    /**
     * 恢复所有独立隐藏的视图
     */
    private static void restoreAllIndepHiddenViews(Activity activity) {
        // An activity never handled by the independent loop has no state, so there is nothing to
        // restore.
        IndependentHideState indepState = sIndepHideMap.get(activity);
        if (indepState == null) return;

        // All seven lists are restored before any are cleared.
        restoreViews(indepState.hiddenTopViews);
        restoreViews(indepState.hiddenRightViews);
        restoreViews(indepState.hiddenBottomInfoViews);
        restoreViews(indepState.hiddenBottomProgressViews);
        restoreViews(indepState.hiddenBottomEpisodeViews);
        restoreViews(indepState.hiddenDanmakuButtonViews);
        restoreViews(indepState.hiddenLandscapeLockViews);

        indepState.hiddenTopViews.clear();
        indepState.hiddenRightViews.clear();
        indepState.hiddenBottomInfoViews.clear();
        indepState.hiddenBottomProgressViews.clear();
        indepState.hiddenBottomEpisodeViews.clear();
        indepState.hiddenDanmakuButtonViews.clear();
        indepState.hiddenLandscapeLockViews.clear();
        // Pending top restores are dropped as well, since their views are no longer hidden.
        indepState.pendingTopRestore.clear();
        LogUtil.d("已恢复所有独立隐藏的视图");
    }

    /**
     * 清理列表和待恢复记录中已脱离窗口的 View 引用。
     */
    private static void cleanupDetachedViews(IndependentHideState indepState) {
        // Drops detached views from every list. They are not restored, since they no longer draw.
        cleanupList(indepState.hiddenTopViews);
        cleanupList(indepState.hiddenRightViews);
        cleanupList(indepState.hiddenBottomInfoViews);
        cleanupList(indepState.hiddenBottomProgressViews);
        cleanupList(indepState.hiddenBottomEpisodeViews);
        cleanupList(indepState.hiddenDanmakuButtonViews);
        cleanupList(indepState.hiddenLandscapeLockViews);
        // 清理待恢复记录中已 detach 或不再隐藏的 view
        if (!indepState.pendingTopRestore.isEmpty()) {
            // Pending entries are dropped when the view is detached or no longer in
            // hiddenTopViews.
            Iterator<Map.Entry<View, Long>> it = indepState.pendingTopRestore.entrySet().iterator();
            while (it.hasNext()) {
                View v = it.next().getKey();
                // Keys are views from hiddenTopViews, so this removes stale timers.
                if (!v.isAttachedToWindow() || !indepState.hiddenTopViews.contains(v)) {
                    it.remove();
                }
            }
        }
    }

    private static void cleanupList(List<View> list) {
        // Explicit Iterator removal avoids a ConcurrentModificationException while filtering in
        // place.
        Iterator<View> it = list.iterator();
        while (it.hasNext()) {
            // Detached views are removed without being restored.
            if (!it.next().isAttachedToWindow()) {
                it.remove();
            }
        }
    }

    /**
     * 重评估已隐藏的视图：如果其子树中出现了"选集"或"清屏"文字，则恢复该 View。
     */
    private static void reevaluateHiddenViews(IndependentHideState indepState) {
        // Re-checks four lists. The episode, danmaku and landscape-lock lists are not re-checked.
        reevaluateList(indepState.hiddenBottomInfoViews, "底部信息");
        reevaluateList(indepState.hiddenBottomProgressViews, "进度条");
        reevaluateList(indepState.hiddenRightViews, "右侧控件");
        reevaluateList(indepState.hiddenTopViews, "顶部控件");
    }

    /**
     * 重评估指定列表中的隐藏视图：任何包含"选集"或"清屏"文字的 View 应被恢复
     */
    private static void reevaluateList(List<View> list, String label) {
        // Skips the iterator when the list is empty.
        if (list.isEmpty()) return;
        Iterator<View> it = list.iterator();
        while (it.hasNext()) {
            View v = it.next();
            // Detached entries are dropped here as well, without being restored.
            if (!v.isAttachedToWindow()) {
                it.remove();
                continue;
            }
            // 如果此 View 子树中包含"选集"或"清屏"文字，说明误隐藏了重要控件
            if (hasTextInChildren(v, "选集")
                    || hasTextInChildren(v, "清屏")
                    || hasTextInChildren(v, "退出清屏")) {
                // A hidden view whose subtree now shows 选集 or a clean-mode label is restored,
                // since its content changed after it was hidden.
                v.setAlpha(1f);
                restoreClickState(v);
                v.setTag(R.id.tag_indep_hidden, null);
                // SeekBar 类 View 恢复 onDraw 绘制
                String className = v.getClass().getName();
                if (className.contains("SSSeekBar") || className.contains("progressbarlayer")
                        || className.contains("SeekBar") || className.contains("Progress")) {
                    v.setWillNotDraw(false);
                }
                // Removal through the iterator keeps the loop valid. The view can be hidden again
                // on a later tick if it stops showing these labels.
                it.remove();
                LogUtil.d("重评估：恢复误隐藏的" + label + "视图（包含选集/清屏文本）");
            }
        }
    }

    /**
     * 重评估顶部控件：恢复不再位于顶部区域的隐藏控件。
     * 两种失效场景：
     * 1. 控件中心已不在屏幕上 25% 区域
     * 2. 控件已移出屏幕
     * 需持续 TOP_RESTORE_CONFIRM_MS 且不再匹配顶部控件时才恢复
     */
    private static void reevaluateTopViewsByPosition(IndependentHideState indepState, Activity activity) {
        // Returns early when no top views are hidden or top hiding is switched off.
        if (indepState.hiddenTopViews.isEmpty()) return;
        // With the switch off, the main loop has already restored and cleared the top list.
        if (!PrefManager.isHideTopControlsEnabled()) return;

        // Uses the same screen size source as hideIndepViews, so the bounds match those used when
        // the view was hidden.
        View decorView = activity.getWindow().getDecorView();
        int screenWidth = getScreenWidth(decorView);
        int screenHeight = getScreenHeight(decorView);
        // Returns when the decor view is unmeasured and has no visible frame.
        if (screenWidth <= 0 || screenHeight <= 0) return;

        // One timestamp for all views in this pass.
        long now = System.currentTimeMillis();
        Iterator<View> it = indepState.hiddenTopViews.iterator();

        while (it.hasNext()) {
            View v = it.next();
            // Detached views are dropped along with any pending timer.
            if (!v.isAttachedToWindow()) {
                it.remove();
                indepState.pendingTopRestore.remove(v);
                continue;
            }

            // The current screen position is compared with the top zone.
            int[] loc = getViewLocation(v);
            if (loc == null) continue;

            // 条件1：不在顶部区域
            boolean notInTopArea = (loc[1] + v.getHeight() / 2f) > screenHeight * 0.25f;
            // 条件2：已移出屏幕
            boolean offScreen = loc[1] + v.getHeight() <= 0 || loc[1] >= screenHeight;

            // Trace with 200 ms ticks: a top view moves below 25% at t, so its timer is stored.
            // The ticks at t+200 and t+400 wait. At t+600, elapsed reaches TOP_RESTORE_CONFIRM_MS,
            // and the view is restored unless it still matches the top-control rules.
            if (notInTopArea || offScreen) {
                // 满足恢复条件，开始或继续计时
                Long startTime = indepState.pendingTopRestore.get(v);
                // The first tick out of the zone only records the start time.
                if (startTime == null) {
                    // Uses put rather than putIfAbsent, but only when no entry exists, so the
                    // start time is kept across ticks.
                    indepState.pendingTopRestore.put(v, now);
                } else if (now - startTime >= TOP_RESTORE_CONFIRM_MS) {
                    // 重新确认控件不再匹配顶部属性后才恢复
                    if (matchesTopControl(v, screenWidth, screenHeight)) {
                        // Still matching means the view is only temporarily out of place. The
                        // timer restarts on the next tick it is out of the zone.
                        indepState.pendingTopRestore.remove(v);
                    } else {
                        // The restore mirrors restoreViews except for willNotDraw, since top views
                        // are hidden by alpha.
                        indepState.pendingTopRestore.remove(v);
                        // Alpha is reset to full and the view is removed from the list, so the
                        // traversal may hide it again if it returns to the top area.
                        v.setAlpha(1f);
                        restoreClickState(v);
                        v.setTag(R.id.tag_indep_hidden, null);
                        it.remove();
                        LogUtil.d("位置重评估：确认恢复已离开顶部区域的视图 " + v.getClass().getName());
                    }
                }
            } else {
                // 仍在顶部且可见，取消待恢复（短暂越界容忍）
                indepState.pendingTopRestore.remove(v);
            }
        }

        // 清理已不存在的待恢复条目
        if (!indepState.pendingTopRestore.isEmpty()) {
            // Removes timers for views no longer in the top list, such as views restored by
            // re-evaluation.
            Iterator<Map.Entry<View, Long>> pit = indepState.pendingTopRestore.entrySet().iterator();
            while (pit.hasNext()) {
                // Any pending key not in hiddenTopViews is discarded.
                if (!indepState.hiddenTopViews.contains(pit.next().getKey())) {
                    pit.remove();
                }
            }
        }
    }

    /**
     * Activity 级别的独立隐藏状态
     */
    private static class IndependentHideState {
        /**
         * One list per type. Views are held strongly until restored, cleaned up or the activity's
         * state is dropped.
         */
        final List<View> hiddenTopViews = new ArrayList<>();
        final List<View> hiddenRightViews = new ArrayList<>();
        final List<View> hiddenBottomInfoViews = new ArrayList<>();
        final List<View> hiddenBottomProgressViews = new ArrayList<>();
        final List<View> hiddenBottomEpisodeViews = new ArrayList<>();
        final List<View> hiddenDanmakuButtonViews = new ArrayList<>();
        final List<View> hiddenLandscapeLockViews = new ArrayList<>();
        /**
         * Maps a hidden top view to the time it was first seen outside the top zone. An entry is
         * removed when the view returns, is restored or detaches.
         */
        final Map<View, Long> pendingTopRestore = new HashMap<>();
        long noPlayerControlsSince = 0;                          // 连续无播放器控件检测起点（0=未检测到）
    }

    /**
     * Activity 级别的清屏状态（弱引用 Map 管理）
     */
    private static class ActivityState {
        /**
         * Flipped by toggleCleanMode and cleared by rotation, switch-off and landscape handling.
         * restoreAllViews does not touch it.
         */
        boolean isCleanMode = false;                               // 是否处于清屏模式
        /**
         * Filled by traverseAndHide and emptied by restoreAllViews. It holds every view hidden in
         * the current clean session.
         */
        final List<View> hiddenViews = new ArrayList<>();          // 进入清屏时隐藏的所有 View
        /**
         * Starts false, so the first check in landscape takes the entering-landscape branch.
         */
        boolean wasLandscape = false;                              // 上次检测到的横竖屏状态（true=横屏）
        boolean wasCleanBeforeLandscape = false;                   // 进入横屏前是否处于清屏模式
        /**
         * Set on the first re-hide tick without player controls and reset to 0 when they are seen.
         * restoreAllViews runs once it is 600 ms old.
         */
        long noPlayerControlsSince = 0;                            // 连续无播放器控件检测起点（0=未检测到）
    }
}
