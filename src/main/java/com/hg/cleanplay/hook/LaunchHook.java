/*
 * Mutes media volume and blocks playback starts on the first resume of a qualifying screen, then
 * runs timed tasks that jump to a chosen bottom tab, tap the screen to pause, move off a hidden
 * home tab, or search a configured keyword and tap its first result, restoring volume afterwards.
 * Activity.onResume, VideoView.start and app player start()/play() methods are hooked, and hook()
 * must run first so the module and class loader fields are set. The tasks share static flags and
 * run on one main-thread Handler, each flow guarded to fire once per process. Views are found by
 * walking the decor view tree and matching text, hint, content description, class or resource name
 * against screen-height thresholds.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.hg.cleanplay.dexkit.DexKitFinder;
import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;

/**
 * 启动体验 + 静音模块
 * - 启动跳转 / 隐藏首页 / 自动播放指定剧集 共用
 * - 启动静音 + 模拟点击暂停自动播放
 */
public class LaunchHook {
    private static final String TAG = "LaunchHook";

    /**
     * Set by hook() and used by hookPlayerMethod to install each player hook.
     */
    private static XposedModule sModule;
    /**
     * Preferred by openSearchActivityByReflection; the activity's own class loader is used only
     * while this is still null.
     */
    private static ClassLoader sClassLoader;
    /**
     * All delayed steps go through this main-looper handler, so the static flags below are read
     * and written by tasks queued on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the launch tab jump is scheduled and never cleared, so the jump runs at most once
     * per process; handleHomeTabHidden also reads it to skip its own tab switch.
     */
    private static boolean sLaunchTheaterDone = false;
    /**
     * Set when the pause tap is scheduled, or when the launch jump's delayed unmute runs;
     * handleHomeTabHidden checks it so the video is not tapped twice.
     */
    private static boolean sAutoplayHandled = false;
    /**
     * True from the first mute until unmuteMedia succeeds; it gates every start()/play() block,
     * and unmuteMedia returns at once while it is false.
     */
    private static boolean sStartupMuted = false;
    /**
     * Never cleared, so muting is tried only on the first resume that has a feature enabled, even
     * if that mute failed.
     */
    private static boolean sMuteAttempted = false;  // 避免重复尝试静音
    /**
     * Each one-shot flag below is set before its flow runs, so a later resume of a main screen
     * does not start the flow again.
     */
    private static boolean sHomeTabHiddenHandled = false;
    private static boolean sAutoPlayHistoryDone = false;
    /**
     * Set when the keyword auto-play flow begins and cleared when no keyword is configured or
     * when the first search result is tapped.
     * While true, VideoView.start is blocked even with disable-autoplay off, as long as
     * sStartupMuted holds, and the hidden-home tab switch is skipped.
     */
    private static boolean sAutoPlayActive = false;
    /**
     * Set once the search page was opened by a tap or by reflection; handleSearchActivity does
     * nothing until it is true.
     */
    private static boolean sSearchEntryClicked = false;
    /**
     * Set after the keyword is written into the input, so later resumes of the search page do not
     * type and submit it again.
     */
    private static boolean sKeywordSubmitted = false;
    /**
     * The trimmed keyword carried from autoPlayTarget on the main screen to handleSearchActivity
     * on the search page.
     */
    private static String sPendingKeyword = null;

    /**
     * Used only by autoPlayHistoryFirst through findViewByTextAny, which accepts a text that
     * equals or contains any entry.
     */
    private static final String[] HISTORY_ENTRY_TEXTS = {
            "历史",
            "播放历史",
            "观看历史",
            "最近观看",
            "继续观看",
            "History",
            "Watch History",
            "Recently Watched",
            "Continue Watching"
    };

    /**
     * In matchesKeyword only entries longer than two characters are compared, so two-character
     * entries such as 「搜剧」 and 「搜索」 never match through this list.
     */
    private static final String[] SEARCH_ENTRY_TEXTS = {
            "请输入短剧名或主演名",
            "请输入短剧名或作者名",
            "请输入剧名",
            "搜索剧名",
            "搜索短剧",
            "搜索你想添加的短剧",
            "搜索演员姓名/短剧名字",
            "搜一搜",
            "搜剧",
            "搜索",
            "Search"
    };

    /**
     * Compared by exact equality with a TextView's trimmed text in findSearchSubmit.
     */
    private static final String[] SEARCH_SUBMIT_TEXTS = {
            "一键搜索",
            "搜索",
            "Search"
    };

    /**
     * Minus one means no volume has been captured yet; muteMedia captures only while it is
     * negative, so a second mute cannot overwrite the saved level with zero.
     */
    private static int sOriginalMusicVolume = -1;

    // hook 去重，避免同一个方法被多个调用路径叠加 hook
    private static final Set<String> sHookedMethods = new HashSet<>();

    /**
     * Each of the three installs is wrapped separately, so a failure in one still leaves the
     * others in place.
     */
    public static void hook(XposedModule module, ClassLoader classLoader) {
        sModule = module;
        sClassLoader = classLoader;

        // 1. Hook Activity.onResume — 检测主界面并触发启动任务
        try {
            // Hooking the base Activity.onResume reaches every activity of the app, since
            // overrides must call through to super.
            Method onResume = Activity.class.getDeclaredMethod("onResume");
            module.hook(onResume).intercept(chain -> {
                // The original onResume runs first, so the activity has finished resuming before
                // the launch logic looks at it.
                Object result = chain.proceed();
                Object thisObj = chain.getThisObject();
                if (thisObj instanceof Activity) {
                    onActivityResumed((Activity) thisObj);
                }
                return result;
            });
            LogUtil.i("LaunchHook: Activity.onResume Hook 已应用");
        } catch (Throwable e) {
            LogUtil.e("LaunchHook: Activity.onResume Hook 失败", e);
        }

        // 2. Hook VideoView.start — 启动阶段拦截自动播放
        try {
            Method videoStart = VideoView.class.getDeclaredMethod("start");
            module.hook(videoStart).intercept(chain -> {
                // Returning null skips the real start(). The block lasts only while sStartupMuted
                // holds, so once any flow unmutes, starts pass through again.
                if (PrefManager.isInitialized() && sStartupMuted
                        && (PrefManager.isDisableAutoplayEnabled() || sAutoPlayActive)) {
                    LogUtil.d("LaunchHook: 拦截 VideoView.start()");
                    return null;
                }
                return chain.proceed();
            });
            LogUtil.i("LaunchHook: VideoView.start() Hook 已应用");
        } catch (Throwable e) {
            LogUtil.d("LaunchHook: VideoView.start() Hook 失败: " + e.getMessage());
        }

        // 3. DexKit 查找自定义视频播放器的 start()/play() 方法（短剧主播放器）
        hookCustomVideoPlayers(classLoader);
    }

    /**
     * Runs on every resume of every activity; the one-shot flags keep each flow from repeating,
     * while the search-page check runs on each resume.
     */
    private static void onActivityResumed(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        // Preferences are initialised with the first resumed activity, since the hook has no
        // earlier context to use.
        if (!PrefManager.isInitialized()) {
            PrefManager.initWithContext(activity);
        }

        // 立即静音
        if (!sMuteAttempted
                && (PrefManager.isLaunchTheaterEnabled()
                    || PrefManager.isDisableAutoplayEnabled()
                    || PrefManager.isHideTabHome()
                    || PrefManager.isAutoPlayHistoryEnabled())) {
            sMuteAttempted = true;
            sStartupMuted = true;
            muteMedia(activity);
            LogUtil.i("LaunchHook: 已静音媒体音量（sMuteAttempted 独立标志）");
        }

        // 延迟检查是否是主界面
        sHandler.postDelayed(() -> {
            if (activity == null || activity.isFinishing()) return;

            // 优先处理搜索结果/搜索页
            if (isSearchActivity(activity)) {
                handleSearchActivity(activity);
                return;
            }

            if (!isMainActivity(activity)) return;

            // 检测到主界面
            LogUtil.d("LaunchHook: 检测到主界面: " + activity.getClass().getName());

            // 首页清屏 / Tab 隐藏 Hook 晚装补偿
            scheduleHomeUiCompensate(activity);

            // 处理启动体验
            boolean launchTheater = PrefManager.isLaunchTheaterEnabled();
            boolean disableAutoplay = PrefManager.isDisableAutoplayEnabled();
            boolean hideTabHome = PrefManager.isHideTabHome();
            boolean autoPlayHistory = PrefManager.isAutoPlayHistoryEnabled();

            // 启动自动播放指定剧集优先于启动跳转
            if (autoPlayHistory) {
                launchTheater = false;
            }

            // When the jump is off or has already run, control falls to the autoplay branch, so
            // disable-autoplay can still pause on a later main-screen resume.
            if (launchTheater && !sLaunchTheaterDone) {
                sLaunchTheaterDone = true;
                switchToLaunchTab(activity);
                // 跳转完成后再恢复音量；开启阻止自动播放时延长静音时间
                int unmuteDelay = disableAutoplay ? 5000 : 2000;
                sHandler.postDelayed(() -> {
                    unmuteMedia(activity);
                    sAutoplayHandled = true;
                    LogUtil.i("LaunchHook: 标签页跳转完成，已恢复媒体音量");
                }, unmuteDelay);
            } else if (disableAutoplay && !sAutoplayHandled) {
                // 用模拟点击作为视频暂停手段
                sAutoplayHandled = true;
                // 模拟点击暂停视频后恢复音量
                sHandler.postDelayed(() -> simulateScreenTap(activity), 500);
                sHandler.postDelayed(() -> {
                    unmuteMedia(activity);
                    LogUtil.i("LaunchHook: 自动播放阻止结束，已恢复媒体音量");
                }, 3000);
            }

            // 隐藏首页标签处理（暂停 + 切换到第一个可见标签 + 恢复音量）
            if (hideTabHome && !sHomeTabHiddenHandled) {
                // It runs alongside a tab jump or the autoplay tap, and leaves the tab to the jump
                // and the pausing tap to the autoplay branch.
                sHomeTabHiddenHandled = true;
                handleHomeTabHidden(activity);
            }

            // 自动播放指定剧集
            if (autoPlayHistory && !sAutoPlayHistoryDone) {
                sAutoPlayHistoryDone = true;
                sAutoPlayActive = true;
                autoPlayTarget(activity);
            }

            // 当所有自动化功能都未开启时，才恢复音量
            if (!launchTheater && !disableAutoplay && !hideTabHome && !sAutoPlayActive && sStartupMuted) {
                unmuteMedia(activity);
                sStartupMuted = false;
            }
        }, 300);
    }

    /**
     * Polls until HomeCleanHook and TabHideHook both report hooked, then calls forceResumeApply
     * once on each, so hooks installed after this resume still reach the current screen. Each
     * main-screen resume starts its own poller unless both are already hooked.
     */
    private static void scheduleHomeUiCompensate(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (HomeCleanHook.isHooked() && TabHideHook.isHooked()) return;

        // Polling stops 12 s after scheduling; a hook that is still not installed by then is never
        // applied to this activity.
        final long deadline = SystemClock.uptimeMillis() + 12_000L;
        // The anonymous Runnable keeps its per-hook done flags in this array, since it reposts
        // itself and cannot reassign captured locals.
        final boolean[] done = new boolean[2];
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;

                boolean needMore = false;

                if (!HomeCleanHook.isHooked()) {
                    needMore = true;
                } else if (!done[0]) {
                    HomeCleanHook.forceResumeApply(activity);
                    done[0] = true;
                    LogUtil.i("LaunchHook: 首页清屏 Hook 晚装补偿已触发");
                }

                if (!TabHideHook.isHooked()) {
                    needMore = true;
                } else if (!done[1]) {
                    TabHideHook.forceResumeApply(activity);
                    done[1] = true;
                    LogUtil.i("LaunchHook: Tab 隐藏 Hook 晚装补偿已触发");
                }

                // Reposting every 600 ms means a hook that is installed by 1.8 s is applied on the
                // fourth run (0, 600, 1200, 1800 ms).
                if (needMore && SystemClock.uptimeMillis() < deadline) {
                    sHandler.postDelayed(this, 600L);
                }
            }
        });
    }

    // ========== 音量管理 ==========

    private static void muteMedia(Context context) {
        // Flag 0 changes the music stream without showing the volume panel.
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // The first level seen is kept across calls, so restoring returns to the level before
            // any startup mute.
            if (sOriginalMusicVolume < 0) {
                sOriginalMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            LogUtil.i("LaunchHook: 媒体音量已静音（原始音量: " + sOriginalMusicVolume + "）");
        } catch (Throwable e) {
            LogUtil.e("LaunchHook: 静音失败", e);
        }
    }

    /**
     * sStartupMuted is shared by every flow, so whichever unmute runs first ends the mute and
     * lifts every start()/play() block.
     */
    private static void unmuteMedia(Context context) {
        // Once the volume is back, a later unmute leaves it, so the user's own change stays.
        if (!sStartupMuted) return;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // The fallback is half the maximum, e.g. 7 for a maximum of 15, and it is used when no
            // level was captured before muting.
            if (sOriginalMusicVolume >= 0) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, sOriginalMusicVolume, 0);
                LogUtil.i("LaunchHook: 媒体音量已恢复到 " + sOriginalMusicVolume);
            } else {
                am.setStreamVolume(AudioManager.STREAM_MUSIC,
                        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
                LogUtil.i("LaunchHook: 媒体音量已恢复到默认值");
            }
            // Cleared only after the volume call succeeds; if it throws, the flag stays set and a
            // later unmute tries again.
            sStartupMuted = false;
        } catch (Throwable e) {
            LogUtil.e("LaunchHook: 恢复音量失败", e);
        }
    }

    // ========== 模拟触摸点击 ==========

    private static void simulateScreenTap(Activity activity) {
        // The tap goes through Activity.dispatchTouchEvent, so it follows the normal touch path
        // into whichever view sits under the screen centre.
        try {
            View decorView = activity.getWindow().getDecorView();
            int width = decorView.getWidth();
            int height = decorView.getHeight();
            // The decor view is 0×0 before its first layout, and in that case no tap is sent.
            if (width <= 0 || height <= 0) {
                LogUtil.w("LaunchHook: 无法获取屏幕尺寸，跳过模拟点击");
                return;
            }
            // 点击屏幕中心区域（避免底部导航栏和顶部状态栏）
            float cx = width / 2f;
            float cy = height / 2f;
            long downTime = SystemClock.uptimeMillis();
            MotionEvent downEvent = MotionEvent.obtain(downTime, downTime,
                    MotionEvent.ACTION_DOWN, cx, cy, 0);
            activity.dispatchTouchEvent(downEvent);
            // Events from MotionEvent.obtain come from a shared pool and are handed back with
            // recycle once dispatched.
            downEvent.recycle();
            // UP 事件时间比 DOWN 晚 50ms
            MotionEvent upEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis() + 50,
                    MotionEvent.ACTION_UP, cx, cy, 0);
            activity.dispatchTouchEvent(upEvent);
            upEvent.recycle();
            LogUtil.i("LaunchHook: 已模拟点击屏幕中心区域 (" + cx + ", " + cy + ")");
        } catch (Throwable e) {
            LogUtil.e("LaunchHook: 模拟点击失败", e);
        }
    }

    /**
     * The tap lands at the centre of the view's visible part, which differs from the view centre
     * when the view is partly clipped or scrolled out.
     */
    private static void simulateTapOnView(Activity activity, View view) {
        try {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            float x = rect.centerX();
            float y = rect.centerY();
            // An empty visible rect means the view is fully off screen or hidden, and a tap there
            // would hit another view.
            if (rect.width() <= 0 || rect.height() <= 0) {
                LogUtil.w("LaunchHook: 目标视图不可见，无法触摸点击: " + view.getClass().getName());
                return;
            }
            long downTime = SystemClock.uptimeMillis();
            MotionEvent downEvent = MotionEvent.obtain(downTime, downTime,
                    MotionEvent.ACTION_DOWN, x, y, 0);
            activity.dispatchTouchEvent(downEvent);
            downEvent.recycle();
            MotionEvent upEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis() + 50,
                    MotionEvent.ACTION_UP, x, y, 0);
            activity.dispatchTouchEvent(upEvent);
            upEvent.recycle();
            LogUtil.i("LaunchHook: 已触摸点击视图 " + view.getClass().getSimpleName() + " @(" + (int) x + "," + (int) y + ")");
        } catch (Throwable e) {
            LogUtil.e("LaunchHook: 触摸点击失败", e);
        }
    }

    /**
     * Builds a log label from the class name plus any non-empty text, hint and content
     * description.
     */
    private static String describeView(View view) {
        if (view == null) return "null";
        StringBuilder sb = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text != null && text.length() > 0) {
                sb.append(" text=").append(text);
            }
            CharSequence hint = tv.getHint();
            if (hint != null && hint.length() > 0) {
                sb.append(" hint=").append(hint);
            }
        }
        CharSequence desc = view.getContentDescription();
        if (desc != null && desc.length() > 0) {
            sb.append(" desc=").append(desc);
        }
        return sb.toString();
    }

    // ========== 主界面检测 + Tab切换 ==========

    /**
     * 判断是否是主界面
     * 策略：排除明确的短剧/播放页面，并要求底部存在「首页」标签
     */
    private static boolean isMainActivity(Activity activity) {
        // Screens whose class name contains any of these fragments are rejected before the tree
        // walk, so player screens are never taken for the main screen.
        String className = activity.getClass().getName();
        // 明确排除的页面
        if (className.contains("ShortSeries") || className.contains("ShortVideo") ||
            className.contains("PlayerActivity") || className.contains("SeriesPlay")) {
            return false;
        }
        // 检查底部是否有「首页」标签
        return findBottomTab(activity.getWindow().getDecorView(), "首页") != null;
    }

    /**
     * 切换到启动体验选择的标签页（剧场/商城/赚钱/我的）
     */
    private static void switchToLaunchTab(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // Indices outside 0 to 3 fall back to index 0.
        int tab = PrefManager.getLaunchTab();
        // 0=剧场, 1=商城, 2=赚钱, 3=我的
        String[] tabNames = {"剧场", "商城", "赚钱", "我的"};
        String targetText = (tab >= 0 && tab < tabNames.length) ? tabNames[tab] : "剧场";

        View targetTab = findBottomTab(activity.getWindow().getDecorView(), targetText);
        if (targetTab != null) {
            // performClick calls the tab's click handler directly instead of sending touch events.
            targetTab.post(() -> {
                try {
                    targetTab.performClick();
                    LogUtil.i("LaunchHook: 已切换到「" + targetText + "」界面");
                } catch (Throwable e) {
                    LogUtil.e("LaunchHook: 切换「" + targetText + "」界面失败", e);
                }
            });
        } else {
            LogUtil.w("LaunchHook: 未找到「" + targetText + "」标签");
        }
    }

    /**
     * Timeline from the call: tap to pause at 500 ms, switch tab at 1500 ms, unmute at 2500 ms.
     * Each step is dropped if the activity is finishing by then; the tap also when the
     * disable-autoplay tap pauses the video, the switch also when the launch jump chose a tab.
     */
    private static void handleHomeTabHidden(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        LogUtil.i("LaunchHook: 首页标签已隐藏，执行静音+暂停+自动切换");

        // 模拟点击暂停首页视频
        sHandler.postDelayed(() -> {
            // The disable-autoplay tap already pauses the video; a second tap would play it again.
            if (activity.isFinishing() || sAutoplayHandled) return;
            simulateScreenTap(activity);
            LogUtil.d("LaunchHook: 已模拟点击暂停首页视频");
        }, 500);

        // 自动切换到第一个可见标签页（需要 Java View 树中有该 View）
        sHandler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            // 自动播放指定剧集已激活时跳过
            if (sAutoPlayActive) {
                LogUtil.i("LaunchHook: 自动播放指定剧集已激活，跳过标签自动切换");
                return;
            }
            // The launch jump has already gone to the tab the user chose.
            if (sLaunchTheaterDone) return;
            switchToFirstVisibleTab(activity);
        }, 1500);

        // 恢复音量
        sHandler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            unmuteMedia(activity);
            LogUtil.i("LaunchHook: 首页隐藏处理完成，已恢复媒体音量");
        }, 2500);
    }

    /**
     * 切换到第一个未被隐藏的标签页
     */
    private static void switchToFirstVisibleTab(Activity activity) {
        // Tabs are tried in this fixed order; the first that is neither hidden in preferences nor
        // invisible in the tree gets the click, and the method returns once it is posted.
        if (activity == null || activity.isFinishing()) return;
        View root = activity.getWindow().getDecorView();
        // 按优先级检查标签页（跳过首页，因为它被隐藏了）
        String[] tabs = {"剧场", "商城", "赚钱", "我的"};
        for (String tabName : tabs) {
            if (isTabHidden(tabName)) continue;
            View tab = findBottomTab(root, tabName);
            if (tab != null && tab.getVisibility() == View.VISIBLE) {
                tab.post(() -> {
                    try {
                        tab.performClick();
                        LogUtil.i("LaunchHook: 已自动切换到「" + tabName + "」标签");
                    } catch (Throwable e) {
                        LogUtil.e("LaunchHook: 切换到「" + tabName + "」失败", e);
                    }
                });
                return;
            }
        }
        LogUtil.w("LaunchHook: 未找到任何可见标签可切换");
    }

    /**
     * Maps a label to its preference; unknown labels and null count as not hidden.
     */
    private static boolean isTabHidden(String tabName) {
        if (tabName == null) return false;
        switch (tabName) {
            case "首页": return PrefManager.isHideTabHome();
            case "剧场": return PrefManager.isHideTabTheater();
            case "商城": return PrefManager.isHideTabMall();
            case "赚钱": return PrefManager.isHideTabEarn();
            case "我的": return PrefManager.isHideTabMine();
            default: return false;
        }
    }

    // ========== 自定义视频播放器 Hook（DexKit）==========

    /**
     * 通过 DexKit 查找短剧自定义视频播放器的 start()/play() 方法并 hook
     */
    private static void hookCustomVideoPlayers(ClassLoader classLoader) {
        // Two name queries, start and play, are filtered to no-arg void methods whose declaring
        // class has the app prefix and contains Play or Video; then fixed class names are tried
        // through tryHookMethod.
        try {
            DexKitBridge dexKit = DexKitFinder.getDexKitBridge();
            if (dexKit == null) {
                LogUtil.w("LaunchHook: DexKit 不可用，跳过自定义播放器 hook");
                return;
            }

            // 搜索所有名为 "start" 的无参方法
            MethodDataList startMethods = dexKit.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().name("start")));
            if (startMethods != null) {
                for (MethodData md : startMethods) {
                    // Each candidate is wrapped separately, so a method that cannot be loaded or
                    // hooked is skipped and the loop goes on.
                    try {
                        Method m = md.getMethodInstance(classLoader);
                        if (m.getParameterTypes().length != 0) continue;
                        if (!m.getReturnType().equals(void.class)) continue;

                        String declaredClass = m.getDeclaringClass().getName();
                        // 只 hook com.dragon.read 包下的方法，且类名包含 Player/Video/Play
                        if (declaredClass.startsWith("com.dragon.read")
                                && (declaredClass.contains("Player")
                                    || declaredClass.contains("Video")
                                    || declaredClass.contains("Play"))) {
                            hookPlayerMethod(m, declaredClass, "start");
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            // 搜索所有名为 "play" 的无参方法
            MethodDataList playMethods = dexKit.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().name("play")));
            if (playMethods != null) {
                for (MethodData md : playMethods) {
                    try {
                        Method m = md.getMethodInstance(classLoader);
                        if (m.getParameterTypes().length != 0) continue;
                        if (!m.getReturnType().equals(void.class)) continue;

                        String declaredClass = m.getDeclaringClass().getName();
                        if (declaredClass.startsWith("com.dragon.read")
                                && (declaredClass.contains("Player")
                                    || declaredClass.contains("Video")
                                    || declaredClass.contains("Play"))) {
                            hookPlayerMethod(m, declaredClass, "play");
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            // 额外：直接 hook 已知的自定义播放器类
            String[] knownPlayerClasses = {
                "com.dragon.read.component.shortvideo.impl.reader.ShortVideoPlayer",
                "com.dragon.read.component.shortvideo.impl.reader.view.VideoContainer",
                "com.dragon.read.pageshortvideo.player.ShortVideoPlayer",
                "com.dragon.read.video.VideoView",
                "com.dragon.read.video.view.VideoView",
                "com.dragon.read.player.VideoPlayer",
                "com.dragon.read.component.shortvideo.impl.reader.player.ShortVideoPlayer"
            };
            // Classes that are missing in this build throw from loadClass and are silently
            // skipped.
            for (String cls : knownPlayerClasses) {
                try {
                    Class<?> playerClass = classLoader.loadClass(cls);
                    tryHookMethod(playerClass, "start");
                    tryHookMethod(playerClass, "play");
                } catch (Throwable ignored) {
                }
            }

        } catch (Throwable e) {
            LogUtil.e("LaunchHook: DexKit 查找自定义播放器失败", e);
        }
    }

    /**
     * 尝试 hook 指定类（或其父类）中声明的同名无参方法
     */
    private static void tryHookMethod(Class<?> clazz, String methodName) {
        // Walks up from the given class until one declares a no-arg method with this name, hooks
        // that first one, then stops; the walk ends before Object.
        Class<?> cur = clazz;
        while (cur != null && cur != Object.class) {
            try {
                Method m = cur.getDeclaredMethod(methodName);
                // The key uses the requested class, not the declaring one found during the walk.
                String key = clazz.getName() + "." + methodName;
                if (sHookedMethods.contains(key)) return;
                sHookedMethods.add(key);
                hookPlayerMethod(m, clazz.getName(), methodName);
                return;
            } catch (NoSuchMethodException e) {
                cur = cur.getSuperclass();
            }
        }
    }

    /**
     * Hook 播放器方法：静音阶段拦截 start()/play()
     */
    private static void hookPlayerMethod(Method method, String cls, String methodName) {
        // Unlike the VideoView hook, this block ignores sAutoPlayActive and holds only while
        // disable-autoplay is on and the startup mute lasts.
        try {
            sModule.hook(method).intercept(chain -> {
                if (PrefManager.isInitialized()
                        && PrefManager.isDisableAutoplayEnabled()
                        && sStartupMuted) {
                    LogUtil.d("LaunchHook: 拦截 " + cls + "." + methodName + "()");
                    return null;
                }
                return chain.proceed();
            });
            LogUtil.i("LaunchHook: " + cls + "." + methodName + "() Hook 已应用");
        } catch (Throwable e) {
            LogUtil.d("LaunchHook: " + cls + "." + methodName + " Hook 失败: " + e.getMessage());
        }
    }

    // ========== 底部 Tab 查找 ==========

    private static View findBottomTab(View view, String tabName) {
        // Depth-first, in child order, returning the first TextView whose trimmed text or content
        // description equals the label and whose visible top is in the bottom quarter of the
        // screen.
        if (view == null) return null;

        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && tabName.equals(text.toString().trim())) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int screenH = view.getResources().getDisplayMetrics().heightPixels;
                // For a 2400 px screen the top must exceed 1800 px. If the display height is 0,
                // nothing matches, while the search lookups accept any position in that case.
                if (screenH > 0 && rect.top > screenH * 0.75) {
                    return findClickableParent(view);
                }
            }
            // 也检查 content description
            CharSequence desc = view.getContentDescription();
            if (desc != null && tabName.equals(desc.toString().trim())) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int screenH = view.getResources().getDisplayMetrics().heightPixels;
                if (screenH > 0 && rect.top > screenH * 0.75) {
                    return findClickableParent(view);
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View result = findBottomTab(vg.getChildAt(i), tabName);
                if (result != null) return result;
            }
        }

        return null;
    }

    /**
     * Checks the view and up to four ancestors for the first clickable one; if none is clickable,
     * it returns the direct parent, or the view itself when that parent is not a View.
     */
    private static View findClickableParent(View view) {
        View current = view;
        for (int i = 0; i < 5 && current != null; i++) {
            if (current.isClickable()) return current;
            ViewParent parent = current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
            } else {
                break;
            }
        }
        ViewParent direct = view.getParent();
        if (direct instanceof View) {
            return (View) direct;
        }
        return view;
    }

    // ========== 自动播放指定剧集 / 历史第一个视频 ==========

    private static void autoPlayTarget(Activity activity) {
        // Without a keyword the flow ends at once and the volume returns; otherwise an 8 s
        // fallback unmute is queued before the search entry is looked for.
        if (activity == null || activity.isFinishing()) return;
        String keyword = PrefManager.getAutoPlayTargetKeyword();
        if (keyword == null || keyword.trim().isEmpty()) {
            LogUtil.i("LaunchHook: 未设置剧名关键词，启动自动播放指定剧集取消");
            sAutoPlayActive = false;
            unmuteMedia(activity);
            return;
        }
        sPendingKeyword = keyword.trim();
        LogUtil.i("LaunchHook: 执行启动自动播放指定剧集: " + sPendingKeyword);
        // 8 秒后兜底恢复媒体音量
        sHandler.postDelayed(() -> {
            if (!activity.isFinishing()) unmuteMedia(activity);
        }, 8000);
        clickSearchEntry(activity);
    }

    /**
     * Matching is by class-name substring, so any activity whose name contains SearchActivity is
     * treated as a search page.
     */
    private static boolean isSearchActivity(Activity activity) {
        String name = activity.getClass().getName();
        return name.contains("SearchActivity") || name.contains("SearchResultActivity");
    }

    private static void clickSearchEntry(Activity activity) {
        clickSearchEntryWithRetry(activity, 0);
    }

    /**
     * Up to five tree searches run 700 ms apart (attempts 0 to 4), about 2.8 s in all, before
     * falling back to opening the search page by reflection.
     */
    private static void clickSearchEntryWithRetry(Activity activity, int attempt) {
        if (activity == null || activity.isFinishing()) return;

        // 漫剧版（com.kylin.read）：直接通过反射打开搜索页
        if ("com.kylin.read".equals(activity.getPackageName())) {
            if (openSearchActivityByReflection(activity)) {
                sSearchEntryClicked = true;
                LogUtil.i("LaunchHook: 漫剧版已通过反射打开搜索页");
            } else {
                LogUtil.w("LaunchHook: 漫剧版反射打开搜索页失败，自动播放指定剧集取消");
                unmuteMedia(activity);
            }
            return;
        }

        final View entry = findSearchEntry(activity.getWindow().getDecorView());
        if (entry == null) {
            if (attempt < 4) {
                LogUtil.w("LaunchHook: 未找到首页搜索入口，第 " + (attempt + 1) + " 次重试");
                sHandler.postDelayed(() -> clickSearchEntryWithRetry(activity, attempt + 1), 700);
                return;
            }
            if (openSearchActivityByReflection(activity)) {
                sSearchEntryClicked = true;
                LogUtil.i("LaunchHook: 已通过反射打开搜索页");
                return;
            }
            LogUtil.w("LaunchHook: 多次未找到首页搜索入口，自动播放指定剧集取消");
            unmuteMedia(activity);
            return;
        }

        LogUtil.i("LaunchHook: 找到首页搜索入口: " + entry.getClass().getName() + " " + describeView(entry));
        // The tap is posted to the entry's own queue; sSearchEntryClicked is set even when
        // simulateTapOnView declines a hidden view, because that method logs and returns rather
        // than throwing.
        entry.post(() -> {
            try {
                simulateTapOnView(activity, entry);
                sSearchEntryClicked = true;
                LogUtil.i("LaunchHook: 已触摸点击首页搜索入口");
            } catch (Throwable e) {
                LogUtil.e("LaunchHook: 点击搜索入口失败", e);
                unmuteMedia(activity);
            }
        });
    }

    /**
     * 通过反射打开搜索页面
     */
    private static boolean openSearchActivityByReflection(Activity activity) {
        // Any missing class, field or method throws inside the chain, which is reported by
        // returning false; true means only that the navigator call returned.
        try {
            ClassLoader cl = sClassLoader != null ? sClassLoader : activity.getClassLoader();
            // NsCommonDepend.IMPL.appNavigator().openBookSearchActivity(activity, SearchSource.BOOKSTORE.getValue(), parentPage)
            Class<?> depsClass = Class.forName("com.dragon.read.NsCommonDepend", false, cl);
            Object depsImpl = depsClass.getField("IMPL").get(null);
            Object navDep = depsClass.getMethod("appNavigator").invoke(depsImpl);
            Class<?> searchSourceCls = Class.forName("com.dragon.read.rpc.model.SearchSource", false, cl);
            Object bookstore = searchSourceCls.getField("BOOKSTORE").get(null);
            int searchSource = ((Number) searchSourceCls.getMethod("getValue").invoke(bookstore)).intValue();
            Class<?> pageRecorderUtilsCls = Class.forName("com.dragon.read.report.PageRecorderUtils", false, cl);
            Object parentPage = pageRecorderUtilsCls.getMethod("getParentPage", Object.class).invoke(null, activity);
            Class<?> navDepCls = Class.forName("com.dragon.read.component.interfaces.NsAppNavigator", false, cl);
            Class<?> pageRecorderCls = Class.forName("com.dragon.read.report.PageRecorder", false, cl);
            navDepCls.getMethod("openBookSearchActivity", Context.class, int.class, pageRecorderCls)
                    .invoke(navDep, activity, searchSource, parentPage);
            return true;
        } catch (Throwable e) {
            LogUtil.e("LaunchHook: 反射打开搜索页失败", e);
            return false;
        }
    }

    /**
     * Runs on each search-page resume, but only after the search entry was opened and before the
     * keyword was typed.
     */
    private static void handleSearchActivity(Activity activity) {
        if (!sSearchEntryClicked || sKeywordSubmitted) return;
        final String keyword = sPendingKeyword;
        if (keyword == null || keyword.isEmpty()) return;

        // 延迟 400ms 等搜索页渲染
        sHandler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            View edit = findEditText(activity.getWindow().getDecorView());
            if (edit == null) {
                LogUtil.w("LaunchHook: 搜索页未找到输入框");
                return;
            }
            try {
                EditText et = (EditText) edit;
                et.setText(keyword);
                // Puts the cursor at the end of the typed keyword.
                et.setSelection(et.getText().length());
                // The flag is set only after setText succeeds, so a failure leaves the flow open
                // for the next resume of the search page.
                sKeywordSubmitted = true;
                LogUtil.i("LaunchHook: 已输入关键词: " + keyword);
            } catch (Throwable e) {
                LogUtil.e("LaunchHook: 输入关键词失败", e);
                return;
            }

            // 延迟 600ms 后提交搜索
            sHandler.postDelayed(() -> {
                if (activity.isFinishing()) return;
                submitSearch(activity);
            }, 600);

            // 延迟 3200ms 后点击第一个搜索结果
            sHandler.postDelayed(() -> {
                if (activity.isFinishing()) return;
                clickFirstSearchResult(activity);
            }, 3200);
        }, 400);
    }

    /**
     * Pre-order depth-first, so a matching outer container is returned before any of its children
     * are checked.
     */
    private static View findSearchEntry(View view) {
        if (view == null) return null;
        String text = "";
        String hint = "";
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            text = tv.getText() != null ? tv.getText().toString().trim() : "";
            hint = tv.getHint() != null ? tv.getHint().toString().trim() : "";
        }
        String desc = view.getContentDescription() != null
                ? view.getContentDescription().toString().trim() : "";
        boolean isContainer = matchesSearchEntryByClassName(view);
        if (matchesSearchEntry(text, desc, hint) || matchesSearchEntryByResName(view) || isContainer) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            int screenH = view.getResources().getDisplayMetrics().heightPixels;
            // Containers only need a top above 90 % of the height, while text or resource matches
            // need the top 35 %; on a 2000 px screen that is below 1800 px and below 700 px.
            float topThreshold = isContainer ? 0.9f : 0.35f;
            if (rect.width() > 0 && rect.height() > 0
                    && (screenH <= 0 || rect.top < screenH * topThreshold)) {
                // Class-name containers are returned as they are, while text or id matches are
                // lifted to a clickable ancestor.
                return isContainer ? view : findClickableParent(view);
            }
        }
        // Compose 搜索框：有点击监听且位于顶部时直接返回
        if (isComposeSearchBox(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View result = findSearchEntry(vg.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    private static boolean isComposeSearchBox(View view) {
        if (view == null) return false;
        // An exact class-name check, so subclasses of ComposeView are not treated as search boxes
        // here.
        if (!"androidx.compose.ui.platform.ComposeView".equals(view.getClass().getName())) return false;
        if (!view.hasOnClickListeners()) return false;
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        int screenH = view.getResources().getDisplayMetrics().heightPixels;
        // 只接受位于屏幕上方 35% 的 ComposeView
        return rect.width() > 0 && rect.height() > 0
                && (screenH <= 0 || rect.top < screenH * 0.35f);
    }

    private static boolean matchesSearchEntry(String text, String desc, String hint) {
        return matchesKeyword(text) || matchesKeyword(desc) || matchesKeyword(hint);
    }

    /**
     * Matches if the string contains "搜索" or is itself part of "搜索", so a lone "搜" or "索" matches.
     * It also matches on containment either way with list entries longer than 2 characters; a text
     * of 2 characters, such as the 「短剧」 tab, is not taken for a part of one.
     */
    private static boolean matchesKeyword(String s) {
        if (s == null) return false;
        s = s.trim();
        if (s.isEmpty()) return false;
        // 包含「搜索」或为其子串即命中
        if ("搜索".equals(s) || "搜索".contains(s) || s.contains("搜索")) {
            return true;
        }
        for (String target : SEARCH_ENTRY_TEXTS) {
            // For example 「输入剧名」 (4 characters) is inside 「请输入剧名」 and matches, while 「短剧」 fails
            // the length check even though list entries contain it.
            if (target.length() > 2 && (s.contains(target) || (s.length() > 2 && target.contains(s)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lowercased full name includes the package path, so a matching package segment also marks
     * the view as a search container.
     */
    private static boolean matchesSearchEntryByClassName(View view) {
        if (view == null) return false;
        String className = view.getClass().getName();
        if (className == null) return false;
        String lower = className.toLowerCase();
        return lower.contains("searchword")
                || lower.contains("searchentry")
                || lower.contains("searchbar")
                || lower.contains("searchbox")
                || lower.contains("searchview")
                || lower.contains("searchinput");
    }

    private static boolean matchesSearchEntryByResName(View view) {
        try {
            int id = view.getId();
            // getResourceEntryName throws for ids that are not resources, such as generated ids,
            // and that case returns false through the catch.
            if (id == View.NO_ID || id == 0) return false;
            String resName = view.getResources().getResourceEntryName(id);
            if (resName == null) return false;
            String lower = resName.toLowerCase();
            return lower.contains("search")
                    || lower.contains("seek")
                    || lower.contains("search_box")
                    || lower.contains("searchbar");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the first EditText in depth-first order, so handleSearchActivity can cast the result
     * directly.
     */
    private static View findEditText(View view) {
        if (view == null) return null;
        if (view instanceof EditText) return view;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View result = findEditText(vg.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * A visible submit button is tapped first; only when none is found is an Enter key down and up
     * sent through the activity to the focused view.
     */
    private static void submitSearch(Activity activity) {
        View submit = findSearchSubmit(activity.getWindow().getDecorView());
        if (submit != null) {
            submit.post(() -> {
                try {
                    simulateTapOnView(activity, submit);
                    LogUtil.i("LaunchHook: 已触摸点击搜索按钮");
                } catch (Throwable e) {
                    LogUtil.e("LaunchHook: 点击搜索按钮失败", e);
                }
            });
            return;
        }
        // 找不到搜索按钮，按回车键提交
        try {
            long now = SystemClock.uptimeMillis();
            activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
            activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
            LogUtil.i("LaunchHook: 未找到搜索按钮，已派发回车键提交");
        } catch (Throwable e) {
            LogUtil.e("LaunchHook: 提交搜索失败", e);
        }
    }

    private static View findSearchSubmit(View view) {
        if (view == null) return null;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String s = text == null ? "" : text.toString().trim();
            for (String target : SEARCH_SUBMIT_TEXTS) {
                if (s.equals(target)) {
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    int screenH = view.getResources().getDisplayMetrics().heightPixels;
                    // The button's top must lie above 90 % of the screen height, or anywhere when
                    // the height is unknown.
                    if (screenH <= 0 || rect.top < screenH * 0.9) {
                        return findClickableParent(view);
                    }
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View result = findSearchSubmit(vg.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Uses the first view in the tree whose class name contains RecyclerView and taps its first
     * attached child, which is the topmost laid-out row rather than necessarily the first data
     * item.
     */
    private static void clickFirstSearchResult(Activity activity) {
        View list = findRecyclerView(activity.getWindow().getDecorView());
        if (!(list instanceof ViewGroup)) {
            LogUtil.w("LaunchHook: 未找到搜索结果列表");
            return;
        }
        if (((ViewGroup) list).getChildCount() == 0) {
            LogUtil.w("LaunchHook: 搜索结果列表为空");
            return;
        }

        final View firstChild = ((ViewGroup) list).getChildAt(0);
        firstChild.post(() -> {
            try {
                View target = findClickableParent(firstChild);
                // The chosen episode may start at once; only the volume waits the 2 s below.
                sAutoPlayActive = false;
                simulateTapOnView(activity, target);
                LogUtil.i("LaunchHook: 已触摸点击第一个搜索结果");
                // 点击后延迟 2 秒再恢复音量
                sHandler.postDelayed(() -> {
                    if (!activity.isFinishing()) {
                        unmuteMedia(activity);
                    }
                }, 2000);
            } catch (Throwable e) {
                LogUtil.e("LaunchHook: 点击搜索结果失败", e);
                unmuteMedia(activity);
            }
        });
    }
    /**
     * Timeline from the call: 「我的」 tab clicked at 500 ms, history entry at 1800 ms, first history
     * row at 3200 ms; each step uses performClick rather than a touch.
     */
    private static void autoPlayHistoryFirst(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        LogUtil.i("LaunchHook: 执行启动自动播放历史第一个视频");

        sHandler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            View myTab = findBottomTabAny(activity.getWindow().getDecorView(),
                    "我的", "Mine", "Me", "Profile");
            if (myTab == null) {
                LogUtil.w("LaunchHook: 未找到「我的」标签，无法自动播放历史");
                return;
            }
            myTab.post(() -> {
                try {
                    myTab.performClick();
                    LogUtil.i("LaunchHook: 已点击「我的」标签");
                } catch (Throwable e) {
                    LogUtil.e("LaunchHook: 点击「我的」标签失败", e);
                }
            });
        }, 500);

        sHandler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            View historyEntry = findViewByTextAny(activity.getWindow().getDecorView(),
                    HISTORY_ENTRY_TEXTS);
            if (historyEntry == null) {
                LogUtil.w("LaunchHook: 未找到历史入口");
                return;
            }
            historyEntry.post(() -> {
                try {
                    historyEntry.performClick();
                    LogUtil.i("LaunchHook: 已点击历史入口");
                } catch (Throwable e) {
                    LogUtil.e("LaunchHook: 点击历史入口失败", e);
                }
            });
        }, 1800);

        sHandler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            clickFirstHistoryItem(activity);
        }, 3200);
    }

    /**
     * Names are tried in the given order, with one full tree walk per name.
     */
    private static View findBottomTabAny(View root, String... names) {
        if (root == null || names == null) return null;
        for (String name : names) {
            View tab = findBottomTab(root, name);
            if (tab != null) return tab;
        }
        return null;
    }

    /**
     * Unlike findBottomTab, this accepts text that equals or contains a target and requires the
     * top above 75 % of the screen, e.g. above 1800 px on a 2400 px display.
     */
    private static View findViewByTextAny(View view, String... targets) {
        if (view == null || targets == null) return null;

        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String s = text == null ? "" : text.toString().trim();
            if (!s.isEmpty()) {
                for (String target : targets) {
                    if (s.equals(target) || s.contains(target)) {
                        Rect rect = new Rect();
                        view.getGlobalVisibleRect(rect);
                        int screenH = view.getResources().getDisplayMetrics().heightPixels;
                        if (screenH <= 0 || rect.top < screenH * 0.75) {
                            return findClickableParent(view);
                        }
                    }
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View result = findViewByTextAny(vg.getChildAt(i), targets);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Matching by class-name substring covers any list class whose name contains RecyclerView,
     * whatever its package.
     */
    private static View findRecyclerView(View view) {
        if (view == null) return null;
        if (view.getClass().getName().contains("RecyclerView")) return view;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View result = findRecyclerView(vg.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    private static void clickFirstHistoryItem(Activity activity) {
        View list = findRecyclerView(activity.getWindow().getDecorView());
        if (!(list instanceof ViewGroup)) {
            LogUtil.w("LaunchHook: 未找到历史列表");
            return;
        }
        if (((ViewGroup) list).getChildCount() == 0) {
            LogUtil.w("LaunchHook: 历史列表为空");
            return;
        }

        final View firstChild = ((ViewGroup) list).getChildAt(0);
        firstChild.post(() -> {
            try {
                // If neither the row nor up to four ancestors is clickable, findClickableParent
                // returns the row's direct parent, which is the list itself.
                View target = findClickableParent(firstChild);
                target.performClick();
                LogUtil.i("LaunchHook: 已点击历史第一个视频");
            } catch (Throwable e) {
                LogUtil.e("LaunchHook: 点击历史第一个视频失败", e);
            }
        });
    }
}
