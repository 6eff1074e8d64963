/*
 * Hides and fades controls and labels on the app's home screen, following a JSON switch set stored
 * under home_clean_config. hook intercepts Activity.onResume and Activity.dispatchTouchEvent: the
 * first, after a 400 ms delay, decides whether the activity is a home screen and starts a 300 ms
 * poll on the main-thread handler; the second lets CleanPlayHook consume touches on the feed. Each
 * poll pass reads the config and restores the tree when the config changed or a mine, theater or
 * mall page shows. It then runs traverseAndApply to hide or fade matched views and
 * applySlidingTabPass to shrink tab rows. Views are matched by on-screen position and size as
 * fractions of the decor view, by class-name substrings and by text. Prior visibility, alpha,
 * clickability, row height, indicator values and reflected fields are kept in static weak maps
 * keyed by view, which restoreViews and restoreDecorView use to undo the changes.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class HomeCleanHook {

    private static final String TAG = "HomeCleanHook";
    /**
     * Set after both interceptor attempts, even when one or both threw, so isHooked reports that
     * setup ran rather than that the hooks took effect.
     */
    private static final AtomicBoolean sHooked = new AtomicBoolean(false);

    /**
     * Keys into the JSON object stored as home_clean_config. A key ending in _en is a boolean that
     * turns one rule on; the matching _alpha key is an int percent of transparency that applyAlpha
     * turns into view alpha (100 - percent) / 100, so 30 gives 0.7 and 100 gives 0. Missing keys
     * read as false or 0 through optBoolean and optInt, so an enabled rule with no percent leaves
     * the view at full opacity.
     */
    public static final String CFG_HIDE_MENU = "hide_menu";
    public static final String CFG_HIDE_TAB_DRAMA = "hide_tab_drama";
    public static final String CFG_HIDE_TAB_COMIC = "hide_tab_comic";
    public static final String CFG_HIDE_TAB_REAL = "hide_tab_real";
    public static final String CFG_HIDE_TAB_REC = "hide_tab_rec";
    public static final String CFG_HIDE_SEARCH = "hide_search";
    public static final String CFG_HIDE_KW_EN = "hide_kw_en";
    public static final String CFG_HIDE_KEYWORDS = "hide_keywords";
    public static final String CFG_RIGHT_EN = "right_en";
    public static final String CFG_RIGHT_ALPHA = "right_alpha";
    public static final String CFG_DMK_EN = "dmk_en";
    public static final String CFG_DMK_ALPHA = "dmk_alpha";
    public static final String CFG_FS_EN = "fs_en";
    public static final String CFG_FS_ALPHA = "fs_alpha";
    public static final String CFG_BW_EN = "bw_en";
    public static final String CFG_BW_ALPHA = "bw_alpha";
    public static final String CFG_BP_EN = "bp_en";
    public static final String CFG_BP_ALPHA = "bp_alpha";
    public static final String CFG_LS_EN = "ls_en";
    public static final String CFG_LS_ALPHA = "ls_alpha";
    public static final String CFG_TOP_EN = "top_en";
    public static final String CFG_TOP_ALPHA = "top_alpha";
    public static final String CFG_BT_EN = "bt_en";
    public static final String CFG_BT_ALPHA = "bt_alpha";
    public static final String CFG_BT_KEYWORDS = "bt_keywords";
    public static final String CFG_RP_EN = "rp_en";
    public static final String CFG_RP_ALPHA = "rp_alpha";

    /**
     * Percent last applied by applyAlpha to each view; a key here marks a view this code has
     * faded. Weak keys let views that leave the tree be collected without an explicit cleanup.
     */
    private static final WeakHashMap<View, Integer> sAlphaDone = new WeakHashMap<>();

    /**
     * Values taken before the first change: alpha is recorded in applyAlpha only while the view is
     * not yet in sAlphaDone, and clickable and focusable only on the first disable in
     * setRecursiveClickable, so repeated passes keep the first recorded value.
     */
    private static final WeakHashMap<View, Float> sOrigAlpha = new WeakHashMap<>();
    private static final WeakHashMap<View, Boolean> sOrigClickable = new WeakHashMap<>();
    private static final WeakHashMap<View, Boolean> sOrigFocusable = new WeakHashMap<>();

    /**
     * Cached answer of isNonFeedTabDetected and the uptime of the scan that produced it; with the
     * 600 ms cache, the touch hook, the poll and shouldSkipTabDraw reuse one recent scan instead
     * of each walking the tree.
     */
    private static boolean sNonFeedTabDetected = false;
    private static long sNonFeedTabDetectTime = 0;
    /**
     * Texts that mark a page other than the home feed. Each text view adds at most one to its
     * page's count, however many markers it contains, and NON_FEED_TAB_NEED sets how many such
     * views each page needs.
     */
    private static final String[] MINE_PAGE_MARKERS = new String[]{"我的收藏", "观看历史", "我的追剧", "我的钱包", "离线缓存", "我的等级", "立即登录", "免费短剧 尽在红果"};
    private static final String[] THEATER_PAGE_MARKERS = new String[]{"排行榜", "新剧", "预约", "筛选", "找剧", "听书"};
    private static final String[] MALL_PAGE_MARKERS = new String[]{"我的订单", "卡券/红包", "国家补贴", "登录可查看商品价格"};
    // Marker hits needed per page type: mine, theater, mall
    private static final int[] NON_FEED_TAB_NEED = new int[]{1, 2, 1};
    /**
     * sNonFeedTabDetectDiagLast throttles every detection log to one per 5 s, including the ones
     * inside the recursive scan. sNonFeedTabLastHitTime is the uptime of the last scan that found
     * markers, and it keeps the detection on for 4 s afterwards.
     */
    private static long sNonFeedTabDetectDiagLast = 0;
    private static long sNonFeedTabLastHitTime = 0;

    /**
     * Visibility each view had before setHidden first hid it; a key here marks a view this code
     * has hidden. sHideReason, filled at the same time, names the switch that owns the hide, so
     * traverseAndApply can tell whether the hide should be undone.
     */
    private static final WeakHashMap<View, Integer> sOrigVis = new WeakHashMap<>();
    private static long sAlphaDiagLast = 0;

    /**
     * Vertical span of the bottom progress line found during the current walk, or -1 before one is
     * found. applyHomeClean resets both before each walk, so a thumb is only checked against a
     * band seen earlier in the same pass, which depends on tree order.
     */
    private static int sBottomProgressBandTop = -1;
    private static int sBottomProgressBandBottom = -1;

    private static final WeakHashMap<View, String> sHideReason = new WeakHashMap<>();

    /**
     * Per tab container: the results of getSelectedTabIndicatorHeight, getSelectedTabIndicator and
     * getSelectedTabIndicatorColor, in that order, with null where the getter is missing or threw.
     * The restore only sets back entries of the expected type.
     */
    private static final WeakHashMap<View, Object[]> sTabIndicatorOrig = new WeakHashMap<>();

    /**
     * The one activity whose tree is being cleaned. Feed-only rules test isHomeFeedActivity on
     * this field rather than on the view's own context, so they stay off until a feed activity has
     * been accepted.
     */
    private static Activity sHomeActivity = null;
    /**
     * Bound to the main looper, so the delayed resume check and every poll pass run on the UI
     * thread, where views may be changed.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static Runnable sPollRunnable;
    // The config applied by the last pass. A changed config restores the tree first, so a switch
    // turned off leaves no hide or fade behind.
    private static String sAppliedConfig = "";

    /**
     * Original LayoutParams.height of each tab row shrunk by applyTabRowHeightShrink. It may be
     * the negative MATCH_PARENT or WRAP_CONTENT constant, and it is written back unchanged.
     */
    private static final WeakHashMap<View, Integer> sSlidingTabShrinkOrig = new WeakHashMap<>();
    private static long sIndicatorDiagLastTime = 0;
    private static long sTabContainerDiagLast = 0;
    private static long sTabRowDiagLast = 0;
    private static long sTabCandidateDiagLast = 0;
    /**
     * Holds, per view, each field name and value saved before applyTabIndicatorFieldHide changed
     * it; a key here means the field hide is in place.
     */
    private static final WeakHashMap<View, Map<String, Object>> sTabFieldOrig = new WeakHashMap<>();
    /**
     * Thin row lines made invisible by scanTabRowBottomLine; their restore sets VISIBLE rather
     * than a saved visibility, since only the view is recorded.
     */
    private static final WeakHashMap<View, String> sHiddenTabRowLines = new WeakHashMap<>();

    private static long sTabTreeDumpLast = 0;

    /**
     * Gap between poll passes; the diagnostic intervals only limit how often the matching log
     * lines are written.
     */
    private static final long POLL_INTERVAL = 300;
    private static final long ALPHA_DIAG_INTERVAL_MS = 5000;
    private static final long INDICATOR_DIAG_INTERVAL_MS = 2000;
    private static final long TAB_CONTAINER_DIAG_INTERVAL_MS = 3000;
    private static final long TAB_TREE_DUMP_INTERVAL_MS = 15000;

    private static XposedModule sModule;
    private static ClassLoader sClassLoader;

    /**
     * Each interceptor is installed in its own try, so if one method cannot be found or hooked,
     * the other still works.
     */
    public static void hook(XposedModule module, ClassLoader classLoader) {
        sModule = module;
        sClassLoader = classLoader;

        try {
            Method m = Activity.class.getDeclaredMethod("onResume");
            module.hook(m).intercept(chain -> {
                // The activity's own onResume runs first, so the clean logic starts only after the
                // host has done its resume work; the host's return value is passed back unchanged.
                Object res = chain.proceed();
                Object thisObj = chain.getThisObject();
                if (thisObj instanceof Activity) {
                    onActivityResumed((Activity) thisObj);
                }
                return res;
            });
            LogUtil.i("HomeCleanHook: Activity.onResume Hook 已应用");
        } catch (Throwable t) {
            LogUtil.e("HomeCleanHook: Activity.onResume Hook 失败", t);
        }

        try {
            Method m = Activity.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
            // Unlike the resume hook, this one may skip chain.proceed: returning true reports the
            // event as consumed, and the activity never dispatches it to its views.
            module.hook(m).intercept(chain -> {
                Object thisObj = chain.getThisObject();
                Object arg = chain.getArg(0);
                if (thisObj instanceof Activity && arg instanceof MotionEvent) {
                    Activity act = (Activity) thisObj;
                    MotionEvent ev = (MotionEvent) arg;
                    // Only the feed activity takes part, and only while no mine, theater or mall
                    // page is showing; isNonFeedTabDetected is cached for 600 ms, so most events
                    // cost only a time check.
                    if (isHomeFeedActivity(act) && !isNonFeedTabDetected(act.getWindow().getDecorView())) {
                        // The transparent-block test runs before the double-tap handler, so a
                        // touch on a faded, unclickable area is swallowed even when double-tap
                        // comments are on.
                        if (CleanPlayHook.isTouchOnTransparentBlocked(ev)) {
                            return true;
                        }
                        if (PrefManager.isHomeDoubleClickCommentEnabled()
                                && CleanPlayHook.handleDoubleClickCommentTouch(act, ev)) {
                            return true;
                        }
                    }
                }
                return chain.proceed();
            });
            LogUtil.i("HomeCleanHook: Activity.dispatchTouchEvent Hook 已应用（首页双击打开评论）");
        } catch (Throwable t) {
            LogUtil.e("HomeCleanHook: Activity.dispatchTouchEvent Hook 失败", t);
        }

        sHooked.set(true);
        LogUtil.i("HomeCleanHook: 所有 Hook 流程执行完毕");
    }

    public static boolean isHooked() {
        return sHooked.get();
    }

    /**
     * Public entry that runs the resume logic for an activity that is already showing; any
     * exception is logged instead of thrown to the caller.
     */
    public static void forceResumeApply(Activity activity) {
        if (activity == null) return;
        try {
            onActivityResumed(activity);
        } catch (Throwable t) {
            LogUtil.e("HomeCleanHook: forceResumeApply 异常", t);
        }
    }

    /**
     * Runs after each activity resume. Preferences are initialised from the activity when needed.
     * RedPacketHook learns whether the feed is in front before the clean switch is read, so it is
     * told even when cleaning is off. With cleaning off, the tracked activity is restored and the
     * poll stopped.
     */
    private static void onActivityResumed(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (!PrefManager.isInitialized()) {
            PrefManager.initWithContext(activity);
        }
        RedPacketHook.setHomeFeedActive(isHomeFeedActivity(activity));
        if (!PrefManager.isHomeCleanEnabled()) {
            restoreActivityIfNeeded(activity);
            stopPolling();
            return;
        }
        // The home check runs 400 ms later on the main handler; isFinishing is checked again
        // because the activity can finish in that gap.
        sHandler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            if (isHomeActivity(activity)) {
                // Only one activity is cleaned at a time, so a new home activity first gets the
                // old one's tree restored; startPolling then replaces the old poll.
                if (sHomeActivity != null && sHomeActivity != activity) {
                    restoreDecorView(sHomeActivity);
                }
                sHomeActivity = activity;
                startPolling(activity);
                LogUtil.d("HomeCleanHook: 检测到首页，清屏轮询已启动");
            } else {
                // A non-home resume only restores when it is the tracked activity itself; resuming
                // some other page leaves the tracked home activity and its poll as they are.
                restoreActivityIfNeeded(activity);
            }
        }, 400);
    }

    /**
     * Undoes the changes only when the given activity is the tracked one, and then clears the
     * tracking.
     */
    private static void restoreActivityIfNeeded(Activity activity) {
        if (sHomeActivity == activity) {
            restoreDecorView(activity);
            sHomeActivity = null;
        }
    }

    private static boolean isHomeActivity(Activity activity) {
        // The order of tests matters: ShortSeriesActivity is accepted before the exclusion list,
        // which would otherwise reject it because its name contains ShortSeries. Names in neither
        // list fall back to a tree search, so any such activity holding a RecyclerView or
        // ViewPager2 counts as home.
        String cn = activity.getClass().getName();
        if (cn.contains("MainFragmentActivity") || cn.contains("MainActivity")) return true;
        if (cn.contains("ShortSeriesActivity")) return true;
        if (cn.contains("ShortSeries") || cn.contains("ShortVideo") || cn.contains("PlayerActivity") || cn.contains("SeriesPlay") || cn.contains("Detail") || cn.contains("Splash")) return false;
        return findRecyclerViewOrPager(activity.getWindow().getDecorView());
    }

    /**
     * Narrower than isHomeActivity: only the main activities count as the feed. It accepts null,
     * so callers can pass sHomeActivity before any activity is tracked.
     */
    private static boolean isHomeFeedActivity(Activity activity) {
        if (activity == null) return false;
        String cn = activity.getClass().getName();
        return cn.contains("MainFragmentActivity") || cn.contains("MainActivity");
    }

    /**
     * Depth-first search by class-name substring, so subclasses whose names contain RecyclerView
     * or ViewPager2 also count; it stops at the first hit.
     */
    private static boolean findRecyclerViewOrPager(View view) {
        if (view == null) return false;
        String className = view.getClass().getName();
        if (className.contains("RecyclerView") || className.contains("ViewPager2")) return true;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (findRecyclerViewOrPager(vg.getChildAt(i))) return true;
            }
        }
        return false;
    }

    // Result is cached for 600 ms; a hit keeps the detection alive for 4 s
    static boolean isNonFeedTabDetected(View decorView) {
        // Any exception keeps and returns the previous cached value.
        try {
            long now = SystemClock.uptimeMillis();
            if (now - sNonFeedTabDetectTime < 600) return sNonFeedTabDetected;
            sNonFeedTabDetectTime = now;
            // The screen height comes from display metrics rather than the decor view, so text is
            // kept or dropped by its position against the physical screen.
            boolean hit = scanNonFeedTabMarkers(decorView, decorView.getResources().getDisplayMetrics().heightPixels);
            if (hit) sNonFeedTabLastHitTime = now;
            // Worked case: a scan at uptime 1000 finds markers. Later scans that miss keep the
            // result true while now - 1000 < 4000, that is until 4999, and the first miss at or
            // after 5000 turns it false.
            sNonFeedTabDetected = hit || now - sNonFeedTabLastHitTime < 4000;
            long diagNow = SystemClock.uptimeMillis();
            if (sNonFeedTabDetected && diagNow - sNonFeedTabDetectDiagLast >= 5000) {
                sNonFeedTabDetectDiagLast = diagNow;
                LogUtil.d("HomeCleanHook: 非信息流Tab(我的/剧场/商城) 检测命中 -> 整树跳过透明度");
            }
            if (!sNonFeedTabDetected && diagNow - sNonFeedTabDetectDiagLast >= 5000) {
                sNonFeedTabDetectDiagLast = diagNow;
                LogUtil.d("HomeCleanHook: 非信息流Tab 未命中 -> 按首页信息流处理透明度");
            }
        } catch (Throwable ignored) {}
        return sNonFeedTabDetected;
    }

    /**
     * Returns true as soon as any one page reaches its need, for example one mine marker, or two
     * theater markers from two different text views. A view whose class name contains
     * shopping.mall counts on its own.
     */
    private static boolean scanNonFeedTabMarkers(View root, int screenH) {
        // counts: mine, theater, mall, mall structure
        int[] counts = new int[4];
        scanNonFeedTabMarkersRec(root, screenH, counts);
        return counts[0] >= NON_FEED_TAB_NEED[0] || counts[1] >= NON_FEED_TAB_NEED[1]
                || counts[2] >= NON_FEED_TAB_NEED[2] || counts[3] >= 1;
    }

    /**
     * Invisible or gone views are skipped together with their whole subtree. The class-name test
     * for the mall structure runs only until it has hit once.
     */
    private static void scanNonFeedTabMarkersRec(View view, int screenH, int[] counts) {
        if (view == null) return;
        try {
            if (view.getVisibility() != View.VISIBLE) return;
            // The walk stops early only when all three text counts are met or the mall structure
            // was found; one page reaching its need alone does not stop it, so the rest of the
            // tree is still visited.
            if (endsNonFeedScan(counts)) return;
            if (counts[3] == 0) {
                try {
                    String cn = view.getClass().getName();
                    if (cn != null && cn.contains("shopping.mall")) {
                        counts[3] = 1;
                        long now = SystemClock.uptimeMillis();
                        if (now - sNonFeedTabDetectDiagLast >= 5000) {
                            sNonFeedTabDetectDiagLast = now;
                            LogUtil.d("HomeCleanHook: 商城页结构命中 cn=" + cn);
                        }
                        if (endsNonFeedScan(counts)) return;
                    }
                } catch (Throwable ignored) {}
            }
            CharSequence text;
            // Text comes from a TextView or, for nodes isLynxTextNode accepts, from a reflective
            // getText call; other views contribute only through their children.
            if (view instanceof TextView) {
                text = ((TextView) view).getText();
            } else if (isLynxTextNode(view)) {
                text = readLynxText(view);
            } else {
                text = null;
            }
            if (text != null) {
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                // Text lying wholly above the screen or starting below it is ignored, and the
                // return also skips that view's children.
                if (pos[1] + view.getHeight() < 0 || pos[1] > screenH) return;
                String t = text.toString();
                if (counts[0] < NON_FEED_TAB_NEED[0]) {
                    for (String marker : MINE_PAGE_MARKERS) {
                        if (t.contains(marker)) {
                            counts[0]++;
                            break;
                        }
                    }
                }
                if (counts[1] < NON_FEED_TAB_NEED[1]) {
                    // These two markers only count near the top of the screen
                    boolean nearTop = pos[1] < screenH * 0.3f;
                    for (String marker : THEATER_PAGE_MARKERS) {
                        // With a screen height of 2400, nearTop means a top edge above 720 px; the
                        // other four theater markers count anywhere on screen.
                        if (t.contains(marker) && ((!"找剧".equals(marker) && !"听书".equals(marker)) || nearTop)) {
                            counts[1]++;
                            break;
                        }
                    }
                }
                if (counts[2] < NON_FEED_TAB_NEED[2]) {
                    for (String marker : MALL_PAGE_MARKERS) {
                        if (t.contains(marker)) {
                            counts[2]++;
                            break;
                        }
                    }
                }
                try {
                    if (view.getClass().getName().contains("lynx")) {
                        long now = SystemClock.uptimeMillis();
                        if (now - sNonFeedTabDetectDiagLast >= 5000) {
                            sNonFeedTabDetectDiagLast = now;
                            LogUtil.d("HomeCleanHook: Lynx文本内容=" + t);
                        }
                    }
                } catch (Throwable ignored) {}
                if (endsNonFeedScan(counts)) return;
            }
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    scanNonFeedTabMarkersRec(vg.getChildAt(i), screenH, counts);
                    // Checked after each child, so the walk unwinds as soon as a deeper call meets
                    // the stop condition.
                    if (endsNonFeedScan(counts)) return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Stop condition for the walk. It is stricter than the result test in scanNonFeedTabMarkers,
     * which needs only one page.
     */
    private static boolean endsNonFeedScan(int[] counts) {
        return (counts[0] >= NON_FEED_TAB_NEED[0] && counts[1] >= NON_FEED_TAB_NEED[1]
                && counts[2] >= NON_FEED_TAB_NEED[2]) || counts[3] >= 1;
    }

    /**
     * Treats a class whose name contains lynx as a text node when the name ends in Text or has a
     * .text. package segment.
     */
    private static boolean isLynxTextNode(View view) {
        try {
            String cn = view.getClass().getName();
            if (cn != null && cn.contains("lynx")) {
                return cn.endsWith("Text") || cn.contains(".text.");
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A missing public getText, any failure, or a null result gives null, so the node is treated
     * as having no text; a non-CharSequence result is turned into its string form.
     */
    private static CharSequence readLynxText(View view) {
        try {
            Method m = view.getClass().getMethod("getText");
            Object res = m.invoke(view);
            if (res instanceof CharSequence) return (CharSequence) res;
            if (res != null) return String.valueOf(res);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Only one poll runs, since any previous runnable is removed first. Each pass re-posts itself
     * 300 ms later, and the first pass starts 300 ms after this call. The loop ends when the
     * activity is finishing, or when cleaning is switched off, in which case the tree is restored
     * and tracking cleared so the next resume starts fresh.
     */
    private static void startPolling(Activity activity) {
        stopPolling();
        sPollRunnable = new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    sPollRunnable = null;
                    return;
                }
                if (!PrefManager.isHomeCleanEnabled()) {
                    restoreDecorView(activity);
                    sPollRunnable = null;
                    sHomeActivity = null;
                    return;
                }
                applyHomeClean(activity);
                sHandler.postDelayed(this, POLL_INTERVAL);
            }
        };
        sHandler.postDelayed(sPollRunnable, POLL_INTERVAL);
    }

    private static void stopPolling() {
        // Reads the field once, so the removal and the clearing act on the same runnable.
        Runnable r = sPollRunnable;
        if (r != null) {
            sHandler.removeCallbacks(r);
            sPollRunnable = null;
        }
    }

    /**
     * One pass over the tracked activity. A missing or unparsable config becomes an empty object,
     * so every switch reads as off and the walk only undoes earlier changes.
     */
    private static void applyHomeClean(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) return;
        SharedPreferences prefs = PrefManager.getPrefs();
        if (prefs == null) return;
        JSONObject cfg;
        try {
            String json = prefs.getString("home_clean_config", "");
            cfg = json != null && !json.isEmpty() ? new JSONObject(json) : new JSONObject();
        } catch (Throwable t) {
            cfg = new JSONObject();
        }
        int sw = decorView.getWidth();
        int sh = decorView.getHeight();
        // Skips the pass until the decor view has a size, since every rule works in fractions of
        // sw and sh.
        if (sw <= 0 || sh <= 0) return;
        int sbH = getStatusBarHeight(activity);
        boolean nonFeed = isNonFeedTabDetected(decorView);
        String applied = cfg.toString();
        // A non-feed page forces the full restore on every pass while it shows. The config is
        // compared as the parsed object's string form, so whitespace differences in the stored
        // text alone do not force a restore.
        if (nonFeed || !applied.equals(sAppliedConfig)) {
            restoreViews(decorView);
        }
        sAppliedConfig = applied;
        sBottomProgressBandTop = -1;
        sBottomProgressBandBottom = -1;
        // nonFeed is passed as parentAlphaApplied, so on a non-feed page the walk hides and fades
        // nothing and undoes any hide it meets, while the tab pass undoes its shrinks.
        traverseAndApply(decorView, cfg, sw, sh, sbH, nonFeed);
        applySlidingTabPass(decorView, cfg, sw, sh, sbH, nonFeed);
    }

    /**
     * Public test that returns true only when a feed activity is tracked, no non-feed page shows,
     * preferences are ready, at least one tab switch is on, and the given view's top lies in the
     * top 12% of the screen; with a screen height of 2400 that is above 288 px. The config is
     * parsed on every call, and any failure gives false.
     */
    public static boolean shouldSkipTabDraw(View tabLayout) {
        try {
            if (tabLayout == null) return false;
            Context ctx = tabLayout.getContext();
            if (ctx == null) return false;
            if (!isHomeFeedActivity(sHomeActivity)) return false;

            View decor = tabLayout.getRootView();
            if (decor != null && isNonFeedTabDetected(decor)) return false;

            if (!PrefManager.isInitialized()) return false;
            String json = PrefManager.getPrefs().getString("home_clean_config", "");
            // An empty stored string makes the JSONObject constructor throw, which the catch turns
            // into false, the same result as all tab switches off.
            JSONObject cfg = new JSONObject(json != null ? json : "");
            boolean hideTabDrama = cfg.optBoolean(CFG_HIDE_TAB_DRAMA, false);
            boolean hideTabComic = cfg.optBoolean(CFG_HIDE_TAB_COMIC, false);
            boolean hideTabReal = cfg.optBoolean(CFG_HIDE_TAB_REAL, false);
            boolean hideTabRec = cfg.optBoolean(CFG_HIDE_TAB_REC, false);
            if (!hideTabDrama && !hideTabComic && !hideTabReal && !hideTabRec) return false;

            int[] loc = new int[2];
            tabLayout.getLocationOnScreen(loc);
            DisplayMetrics dm = tabLayout.getResources().getDisplayMetrics();
            int screenH = dm.heightPixels;
            if (screenH <= 0) return false;

            if (loc[1] < screenH * 0.12f) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Turning every tab switch off, or landing on a non-feed tab, restores each shrunk row; the
     * search switch alone shrinks none. The copy of the key set is needed because the restore
     * removes entries while the loop runs.
     */
    private static void applySlidingTabPass(View decorView, JSONObject cfg, int sw, int sh, int sbH, boolean currentIsNonFeed) {
        boolean hideTabs = cfg.optBoolean(CFG_HIDE_TAB_DRAMA, false)
                || cfg.optBoolean(CFG_HIDE_TAB_COMIC, false)
                || cfg.optBoolean(CFG_HIDE_TAB_REAL, false)
                || cfg.optBoolean(CFG_HIDE_TAB_REC, false);

        if (!hideTabs || currentIsNonFeed) {
            for (View v : new ArrayList<>(sSlidingTabShrinkOrig.keySet())) {
                applyTabRowHeightShrink(v, false);
            }
            return;
        }

        // Shrinking and field hiding run only on the feed activity. On other tracked home
        // activities nothing is shrunk, and rows shrunk earlier are not restored by this path
        // either.
        if (!isHomeFeedActivity(sHomeActivity)) return;
        scanSlidingTabViews(decorView, sw, sh, sbH, hideTabs);
    }

    /**
     * Every ViewGroup whose class name contains SlidingTab, TabLayout or TabView and whose top
     * lies in the top band gets its indicator fields hidden and its height shrunk. The search
     * continues into children even after a hit, so nested tab views are handled too; both actions
     * skip views they have already changed.
     */
    private static void scanSlidingTabViews(View view, int sw, int sh, int sbH, boolean hideTabs) {
        if (view == null) return;
        try {
            String cn = view.getClass().getName();
            if ((cn.contains("SlidingTab")
                    || cn.contains("TabLayout")
                    || cn.contains("TabView"))
                    && view instanceof ViewGroup) {
                int[] loc = new int[2];
                try { view.getLocationOnScreen(loc); } catch (Throwable ignored) {}
                int top = loc[1];
                // With sbH 80 and sh 2400, a top from 60 up to but not including 800 counts as the
                // top area. A failed location leaves top at 0, which falls inside only when sbH is
                // 20 or less.
                boolean atTopArea = top >= sbH - 20 && top < sbH + sh * 0.3f;
                if (atTopArea && hideTabs) {
                    applyTabIndicatorFieldHide(view, true);
                    applyTabRowHeightShrink(view, true);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    scanSlidingTabViews(vg.getChildAt(i), sw, sh, sbH, hideTabs);
                }
            }
        } catch (Throwable ignored) {}
    }

    // Shrinks the tab row to the bottom of its children, cutting off a self-drawn indicator below them
    private static void applyTabRowHeightShrink(View view, boolean shrink) {
        // Height 0 makes the call return before either branch, so a row without a size is neither
        // shrunk nor restored in that call.
        if (!(view instanceof ViewGroup)) return;
        try {
            ViewGroup vg = (ViewGroup) view;
            int h = view.getHeight();
            if (h <= 0) return;
            if (shrink) {
                // A row already in the map is not shrunk again, so the saved height stays the
                // original one.
                if (sSlidingTabShrinkOrig.containsKey(view)) return;
                int[] loc = new int[2];
                try { view.getLocationOnScreen(loc); } catch (Throwable t) { return; }
                int contentH = 0;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child == null) continue;
                    int ch = child.getHeight();
                    if (ch <= 0) continue;
                    int[] cl = new int[2];
                    try { child.getLocationOnScreen(cl); } catch (Throwable t) { continue; }
                    // contentH is the lowest child bottom measured from the row's top. Example: a
                    // row with top 100 and height 150, whose children end at 190 and 220 on
                    // screen, gives contentH 120, so the row is set to 120 and its bottom 30 px
                    // are cut.
                    int childBottom = cl[1] + ch - loc[1];
                    if (childBottom > contentH) contentH = childBottom;
                }
                // Rows whose children already reach the bottom, or that have no sized children,
                // keep their height.
                if (contentH > 0 && contentH < h) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp == null) return;
                    sSlidingTabShrinkOrig.put(view, lp.height);
                    lp.height = contentH;
                    view.setLayoutParams(lp);
                    LogUtil.d("HomeCleanHook: SlidingTab高度压缩 " + view.getClass().getName() + " h="
                            + h + "->" + contentH + "（底部自绘指示条区裁掉）");
                }
                // Child groups are shrunk after the parent, each against its own children.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child instanceof ViewGroup) applyTabRowHeightShrink(child, true);
                }
            } else {
                // The restore goes children first, then the row itself, taking each saved height
                // out of the map.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child instanceof ViewGroup) applyTabRowHeightShrink(child, false);
                }
                Integer saved = sSlidingTabShrinkOrig.remove(view);
                if (saved != null) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        lp.height = saved;
                        view.setLayoutParams(lp);
                    }
                    LogUtil.d("HomeCleanHook: SlidingTab高度恢复 " + view.getClass().getName());
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Recursive pass that applies hides and fades to one view and then to its children.
     * parentAlphaApplied is true below a view faded in this pass, or for the whole tree on a
     * non-feed page. In that case the view is neither hidden nor faded, and a hide it carries is
     * undone, since the ancestor's alpha already reaches it.
     */
    private static void traverseAndApply(View view, JSONObject cfg, int sw, int sh, int sbH, boolean parentAlphaApplied) {
        if (view == null) return;

        // A failed location leaves all four edges at 0.
        int left = 0, top = 0, right = 0, bottom = 0;
        int[] pos = new int[2];
        try {
            view.getLocationOnScreen(pos);
            left = pos[0];
            top = pos[1];
            right = left + view.getWidth();
            bottom = top + view.getHeight();
        } catch (Throwable ignored) {}

        boolean handled = false;
        boolean hideMenu = cfg.optBoolean(CFG_HIDE_MENU, false);
        boolean hideTabDrama = cfg.optBoolean(CFG_HIDE_TAB_DRAMA, false);
        boolean hideTabComic = cfg.optBoolean(CFG_HIDE_TAB_COMIC, false);
        boolean hideTabReal = cfg.optBoolean(CFG_HIDE_TAB_REAL, false);
        boolean hideTabRec = cfg.optBoolean(CFG_HIDE_TAB_REC, false);
        boolean hideSearch = cfg.optBoolean(CFG_HIDE_SEARCH, false);
        boolean hideKwEn = cfg.optBoolean(CFG_HIDE_KW_EN, false);
        boolean hideAnyTab = hideTabDrama || hideTabComic || hideTabReal || hideTabRec || hideSearch;

        boolean topLeftSmall = false;
        // Marks a small view in the top-left corner; with sw 1080 that is a left edge below 162 px
        // and a width below about 238 px. The flag keeps the top-bar and indicator rules, which
        // follow the tab switches, from hiding the icon there.
        if (!parentAlphaApplied) {
            topLeftSmall = left < sw * 0.15f && view.getWidth() < sw * 0.22f
                    && view.getHeight() < sh * 0.1f
                    && top > sbH - 20 && bottom < sbH + sh * 0.25f;
        }
        int matchedHide = 0;
            // The first matching rule wins and sets the reason stored with the hide. The menu rule
            // holds on the feed only: elsewhere the top-left icon is a back or close button.
            if (!parentAlphaApplied) {
                if (hideMenu && isHomeFeedActivity(sHomeActivity) && matchesHomeMenuButton(view, left, top, right, bottom, sw, sh, sbH)) {
                    setHidden(view, "menu");
                    matchedHide = 1;
                } else if (hideTabDrama && matchesHomeTabText(view, "短剧", sh, sbH)) {
                    setHidden(view, "tabDrama");
                    matchedHide = 1;
                } else if (hideTabComic && matchesHomeTabText(view, "漫剧", sh, sbH)) {
                    setHidden(view, "tabComic");
                    matchedHide = 1;
                } else if (hideTabReal && matchesHomeTabText(view, "真人剧", sh, sbH)) {
                    setHidden(view, "tabReal");
                    matchedHide = 1;
                } else if (hideTabRec && matchesHomeTabText(view, "推荐", sh, sbH)) {
                    setHidden(view, "tabRec");
                    matchedHide = 1;
                } else if (hideSearch && matchesHomeSearch(view, left, top, right, bottom, sw, sh, sbH)) {
                    setHidden(view, "search");
                    matchedHide = 1;
                } else if (hideKwEn && matchesHideKeyword(view, cfg)) {
                    // The hide goes to the text's enclosing chip when findHideKeywordTarget finds
                    // one, so the reason and saved visibility belong to that parent and not to the
                    // matched text view.
                    setHidden(findHideKeywordTarget(view, sw, sh), "hideKw");
                    matchedHide = 1;
                } else if (hideAnyTab && !topLeftSmall && matchesHomeTopBar(view, sw, sh, sbH)) {
                    setHidden(view, "topBar");
                    matchedHide = 1;
                } else if (hideAnyTab && !topLeftSmall && matchesHomeTabIndicator(view, sw, sh, sbH)) {
                    setHidden(view, "indicator");
                    matchedHide = 1;
                }
            }

        boolean hideTabs = hideTabDrama || hideTabComic || hideTabReal || hideTabRec;
        // Tab containers are handled on every pass, whatever the hide match above; with hideAnyTab
        // false the call restores the indicator, fields and row lines it changed earlier.
        if (!parentAlphaApplied && isTabContainerCandidate(view, sw, sh, sbH)) {
            applyTabIndicatorHidden(view, hideAnyTab, sw, sh, sbH, hideTabs);
        }

        // Red-packet hiding runs only when no other rule matched this view, and it also hides a
        // backdrop found around the animation.
        if (!parentAlphaApplied && matchedHide == 0 && isHomeFeedActivity(sHomeActivity)
                && PrefManager.isHomeCleanHideRedPacketEnabled()
                && isRedPacketLottie(view, left, top, right, bottom, sw, sh)) {
            setHidden(view, "redPacket");
            View unit = findRedPacketBackdrop(view, sw, sh);
            if (unit != null && unit != view) setHidden(unit, "redPacket");
        } else if (matchedHide == 0 && sOrigVis.containsKey(view)) {
            String reasonId = sHideReason.get(view);
            boolean reasonOff = parentAlphaApplied || !isReasonSwitchOn(reasonId, cfg);
            if (reasonOff) {
                restoreHidden(view);
            }
        }

        // Views hidden above are now INVISIBLE, so they are not faded in the same pass.
        if (!parentAlphaApplied) {
            if (view.getVisibility() != View.GONE && view.getVisibility() != View.INVISIBLE) {
                int alphaVal = matchAlpha(view, cfg, sw, sh, sbH);
                if (alphaVal >= 0) {
                    applyAlpha(view, alphaVal);
                    handled = true;
                    // When the faded view is a red-packet animation, the fade spreads to its unit
                    // container or, if there is none, to nearby small siblings.
                    if (cfg.optBoolean(CFG_RP_EN, false) && isRedPacketLottie(view, left, top, right, bottom, sw, sh)) {
                        View container = findRedPacketUnitContainer(view, sw, sh);
                        if (container != null) {
                            applyAlpha(container, alphaVal);
                        } else {
                            applyAlpha(view, alphaVal);
                            int lottieW = view.getWidth(), lottieH = view.getHeight();
                            if (view.getParent() instanceof ViewGroup) {
                                int[] lottiePos = new int[2];
                                try { view.getLocationOnScreen(lottiePos); } catch (Throwable ignored) {}
                                int lottieCX = lottiePos[0] + lottieW / 2, lottieCY = lottiePos[1] + lottieH / 2;
                                ViewGroup parentVG = (ViewGroup) view.getParent();
                                for (int i = 0; i < parentVG.getChildCount(); i++) {
                                    View sibling = parentVG.getChildAt(i);
                                    if (sibling == null || sibling == view) continue;
                                    int sibW = sibling.getWidth(), sibH = sibling.getHeight();
                                    if (sibW <= 0 || sibH <= 0) continue;
                                    if (sibW >= sw * 0.5f || sibH >= sh * 0.5f) continue;
                                    if (lottieW <= 0 || lottieH <= 0) continue;
                                    if (sibW > lottieW * 3.5f || sibH > lottieH * 3.5f) continue;
                                    int[] sp = new int[2];
                                    try { sibling.getLocationOnScreen(sp); } catch (Throwable ignored) {}
                                    int sibCX = sp[0] + sibW / 2, sibCY = sp[1] + sibH / 2;
                                    // Worked case: an animation 100x100 centred at (900, 1200) and
                                    // a sibling 150x150 centred at (920, 1250) give tol and tolY
                                    // of 75. The offsets 20 and 50 fit, so the sibling is faded.
                                    // Siblings wider or taller than 3.5 times the animation, or
                                    // than half the screen, are skipped.
                                    int tol = Math.max(lottieW, sibW) / 2;
                                    int tolY = Math.max(lottieH, sibH) / 2;
                                    if (Math.abs(sibCX - lottieCX) <= tol && Math.abs(sibCY - lottieCY) <= tolY) {
                                        applyAlpha(sibling, alphaVal);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // Children inherit the flag once this view was faded, so nothing inside a faded
            // subtree is faded a second time; a child's alpha would otherwise combine with the
            // parent's.
            for (int i = 0; i < vg.getChildCount(); i++) {
                traverseAndApply(vg.getChildAt(i), cfg, sw, sh, sbH, parentAlphaApplied || handled);
            }
        }
    }

    /**
     * Returns the transparency percent of the first rule that matches, or -1. The rules are tried
     * in a fixed order, so a view that fits several gets the earliest: fullscreen, bottom title
     * variants, watch button, progress, danmaku, red packet, landscape lock, right column, top
     * controls.
     */
    private static int matchAlpha(View view, JSONObject cfg, int sw, int sh, int sbH) {
        int[] pos = new int[2];
        try {
            view.getLocationOnScreen(pos);
        } catch (Throwable e) {
            return -1;
        }
        int w = view.getWidth();
        int h = view.getHeight();
        if (w <= 0 || h <= 0) return -1;

        int left = pos[0];
        int top = pos[1];
        int right = left + w;
        int bottom = top + h;

        // Every alpha rule is feed-only; other tracked home activities get hides but no fades.
        if (!isHomeFeedActivity(sHomeActivity)) return -1;

        boolean topLeftSmall = left < sw * 0.15f && w < sw * 0.22f
                && h < sh * 0.1f && top > sbH - 20 && bottom < sbH + sh * 0.25f;
        // A view in the lower 45% of the screen (top at or below 1320 px for sh 2400) that sits
        // near a watch-button text is kept out of the title and progress rules and falls to the
        // watch-button rule instead.
        boolean nearProgressBand = top >= sh * 0.55f && isInsideWatchButton(view);

        // Fullscreen views come first, so they take fs_alpha even when they also fit a title rule.
        // With fs_en off, the title rules below give them -1 instead of bt_alpha.
        if (cfg.optBoolean(CFG_FS_EN, false) && isHomeFeedActivity(sHomeActivity) && isFullscreenButtonRelated(view)) {
            return cfg.optInt(CFG_FS_ALPHA, 0);
        }
        if (cfg.optBoolean(CFG_BT_EN, false) && !nearProgressBand && matchesHomeBottomTitle(view, left, top, right, bottom, w, h, sw, sh)) {
            if (!cfg.optBoolean(CFG_FS_EN, false) && isFullscreenButtonRelated(view)) return -1;
            return cfg.optInt(CFG_BT_ALPHA, 0);
        }
        if (cfg.optBoolean(CFG_BT_EN, false) && !topLeftSmall && !nearProgressBand && matchesHomeHotCommentIcon(view, left, top, right, bottom, w, h, sw, sh)) {
            if (!cfg.optBoolean(CFG_FS_EN, false) && isFullscreenButtonRelated(view)) return -1;
            return cfg.optInt(CFG_BT_ALPHA, 0);
        }
        if (cfg.optBoolean(CFG_BT_EN, false) && !nearProgressBand && matchesBtKeyword(view, cfg, sw, sh)) {
            if (!cfg.optBoolean(CFG_FS_EN, false) && isFullscreenButtonRelated(view)) return -1;
            return cfg.optInt(CFG_BT_ALPHA, 0);
        }
        if (cfg.optBoolean(CFG_BT_EN, false) && !nearProgressBand && !isFullscreenButtonRelated(view)
                && matchesHomeBottomTitleArrow(view, left, top, right, bottom, w, h, sw, sh)) {
            if (!cfg.optBoolean(CFG_FS_EN, false) && isFullscreenButtonRelated(view)) return -1;
            return cfg.optInt(CFG_BT_ALPHA, 0);
        }
        if (cfg.optBoolean(CFG_BT_EN, false) && !nearProgressBand && !isFullscreenButtonRelated(view)
                && matchesHomeHotCommentPlayIcon(view, left, top, right, bottom, w, h, sw, sh)) {
            if (!cfg.optBoolean(CFG_FS_EN, false) && isFullscreenButtonRelated(view)) return -1;
            return cfg.optInt(CFG_BT_ALPHA, 0);
        }
        // Watch-button fading covers both the watch text itself and anything near it in the lower
        // band.
        if (cfg.optBoolean(CFG_BW_EN, false) && !isFullscreenButtonRelated(view)
                && (matchesHomeWatchButton(view, left, top, right, bottom, w, h, sw, sh) || nearProgressBand)) {
            return cfg.optInt(CFG_BW_ALPHA, 0);
        }

        if (cfg.optBoolean(CFG_BP_EN, false) && !nearProgressBand
                && matchesHomeBottomProgress(view, left, top, right, bottom, w, h, sw, sh)) {
            return cfg.optInt(CFG_BP_ALPHA, 0);
        }

        if (cfg.optBoolean(CFG_DMK_EN, false)
                && matchesHomeDanmakuButton(view, left, top, right, bottom, w, h, sw, sh)) {
            return cfg.optInt(CFG_DMK_ALPHA, 0);
        }

        if (cfg.optBoolean(CFG_RP_EN, false) && isHomeFeedActivity(sHomeActivity)
                && isRedPacketLottie(view, left, top, right, bottom, sw, sh)) {
            return cfg.optInt(CFG_RP_ALPHA, 0);
        }

        // The landscape-lock rule is checked only when the decor view is wider than it is tall.
        if (sw > sh && cfg.optBoolean(CFG_LS_EN, false)
                && matchesHomeLandscapeLock(view, w, h, sw, sh)) {
            return cfg.optInt(CFG_LS_ALPHA, 0);
        }

        // Right-column views that are red-packet animations return -1 here, so this rule does not
        // fade a red packet; the earlier rp rule handles those when it is on.
        if (cfg.optBoolean(CFG_RIGHT_EN, false) && matchesHomeRightControl(view, left, top, right, bottom, w, h, sw, sh)) {
            if (isRedPacketLottie(view, left, top, right, bottom, sw, sh)) {
                return -1;
            }
            return cfg.optInt(CFG_RIGHT_ALPHA, 0);
        }

        if (cfg.optBoolean(CFG_TOP_EN, false) && matchesHomeTopControl(view, left, top, right, bottom, w, h, sw, sh, sbH)) {
            return cfg.optInt(CFG_TOP_ALPHA, 0);
        }

        return -1;
    }

    /**
     * Maps percent to alpha, so 30 gives 0.7 and 100 gives 0. When the unclickable preference is
     * on, a fully transparent view and its subtree are also made unclickable and registered with
     * CleanPlayHook. That is undone when the percent drops below 100 or the preference is turned
     * off.
     */
    private static void applyAlpha(View view, int percent) {
        boolean cleanAll = PrefManager.isHomeTransparentUnclickableEnabled();
        Integer prevAlpha = sAlphaDone.get(view);
        // On a repeat call with the same percent, only clickability is resynced, and only for
        // fully transparent views whose preference state changed. The call then ends if the alpha
        // is still within 0.02 of the target; a larger drift falls through, and the alpha is set
        // again.
        if (prevAlpha != null && prevAlpha == percent) {
            float target = (100 - percent) / 100.0f;
            if (prevAlpha >= 100) {
                boolean protectedNow = CleanPlayHook.isViewTransparentBlocked(view);
                if (cleanAll && !protectedNow) {
                    setRecursiveClickable(view, false, true);
                    CleanPlayHook.addTransparentBlockedView(view);
                } else if (!cleanAll && protectedNow) {
                    setRecursiveClickable(view, true, false);
                    CleanPlayHook.removeTransparentBlockedView(view);
                }
            }
            if (Math.abs(view.getAlpha() - target) < 0.02f) return;
        }
        float target = (100 - percent) / 100.0f;
        try {
            // The original alpha is taken only on the first fade, before any change.
            if (!sAlphaDone.containsKey(view)) {
                sOrigAlpha.put(view, view.getAlpha());
            }
            view.setAlpha(target);
            sAlphaDone.put(view, percent);

            // A matched piece inside a progress bar also fades the bar ancestor found by
            // findProgressRoot, with the same percent and the same clickability handling.
            View progressRoot = findProgressRoot(view);
            if (progressRoot != null && progressRoot != view) {
                if (!sAlphaDone.containsKey(progressRoot)) {
                    sOrigAlpha.put(progressRoot, progressRoot.getAlpha());
                }
                progressRoot.setAlpha(target);
                sAlphaDone.put(progressRoot, percent);
                if (percent >= 100 && cleanAll) {
                    setRecursiveClickable(progressRoot, false, true);
                    CleanPlayHook.addTransparentBlockedView(progressRoot);
                } else if (prevAlpha != null && prevAlpha >= 100 && (percent < 100 || !cleanAll)) {
                    setRecursiveClickable(progressRoot, true, false);
                    CleanPlayHook.removeTransparentBlockedView(progressRoot);
                }
            }
            // Clickability is disabled only at 100 percent with the preference on, and re-enabled
            // only when the previous percent for this view was 100 or more, the only case in which
            // it was disabled.
            if (percent >= 100 && cleanAll) {
                setRecursiveClickable(view, false, true);
                CleanPlayHook.addTransparentBlockedView(view);
            } else if (prevAlpha != null && prevAlpha >= 100 && (percent < 100 || !cleanAll)) {
                setRecursiveClickable(view, true, false);
                CleanPlayHook.removeTransparentBlockedView(view);
            }
            long now = SystemClock.uptimeMillis();
            if (now - sAlphaDiagLast >= ALPHA_DIAG_INTERVAL_MS) {
                sAlphaDiagLast = now;
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                LogUtil.d("HomeCleanHook: 透明度命中 " + view.getClass().getName()
                        + " w=" + view.getWidth() + " h=" + view.getHeight()
                        + " top=" + pos[1] + " left=" + pos[0]
                        + " alpha=" + percent
                        + (view instanceof TextView ? " text=" + ((TextView) view).getText() : ""));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Walks the whole subtree. Disabling records each view's clickable and focusable state the
     * first time. Enabling writes those records back but keeps them; restoreViews removes them
     * later.
     */
    private static void setRecursiveClickable(View view, boolean keepLayout, boolean disable) {
        if (view == null) return;
        try {
            if (disable) {
                if (!sOrigClickable.containsKey(view)) sOrigClickable.put(view, view.isClickable());
                if (!sOrigFocusable.containsKey(view)) sOrigFocusable.put(view, view.isFocusable());
                if (view.isClickable()) view.setClickable(false);
                if (view.isFocusable()) view.setFocusable(false);
            } else {
                Boolean origC = sOrigClickable.get(view);
                if (origC != null && view.isClickable() != origC) view.setClickable(origC);
                Boolean origF = sOrigFocusable.get(view);
                if (origF != null && view.isFocusable() != origF) view.setFocusable(origF);
            }
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    setRecursiveClickable(vg.getChildAt(i), keepLayout, disable);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Decides whether a stored hide reason still has its switch on. Reasons from the tab rules
     * follow the four tab switches, and all of them except tabRow also follow search; redPacket
     * follows its own preference. A null or unlisted reason gives false, so such a hide is undone
     * on the next pass that does not match the view.
     */
    private static boolean isReasonSwitchOn(String reason, JSONObject cfg) {
        if (reason == null) return false;
        switch (reason) {
            case "menu": return cfg.optBoolean(CFG_HIDE_MENU, false);
            case "tabDrama": return cfg.optBoolean(CFG_HIDE_TAB_DRAMA, false);
            case "tabComic": return cfg.optBoolean(CFG_HIDE_TAB_COMIC, false);
            case "tabReal": return cfg.optBoolean(CFG_HIDE_TAB_REAL, false);
            case "tabRec": return cfg.optBoolean(CFG_HIDE_TAB_REC, false);
            case "search": return cfg.optBoolean(CFG_HIDE_SEARCH, false);
            case "topBar": return cfg.optBoolean(CFG_HIDE_TAB_DRAMA, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_COMIC, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_REAL, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_REC, false)
                    || cfg.optBoolean(CFG_HIDE_SEARCH, false);
            case "indicator": return cfg.optBoolean(CFG_HIDE_TAB_DRAMA, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_COMIC, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_REAL, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_REC, false)
                    || cfg.optBoolean(CFG_HIDE_SEARCH, false);
            case "tabRow": return cfg.optBoolean(CFG_HIDE_TAB_DRAMA, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_COMIC, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_REAL, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_REC, false);
            case "redPacket": return PrefManager.isHomeCleanHideRedPacketEnabled();
            case "tabContainer": return cfg.optBoolean(CFG_HIDE_TAB_DRAMA, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_COMIC, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_REAL, false)
                    || cfg.optBoolean(CFG_HIDE_TAB_REC, false)
                    || cfg.optBoolean(CFG_HIDE_SEARCH, false);
            case "hideKw": return cfg.optBoolean(CFG_HIDE_KW_EN, false);
            default: return false;
        }
    }


    private static void setHidden(View view) {
        setHidden(view, "unknown");
    }

    /**
     * Only the first hide records the original visibility and reason, so a later hide by another
     * rule keeps the first reason. INVISIBLE keeps the view's layout space, so its neighbours do
     * not shift.
     */
    private static void setHidden(View view, String reason) {
        if (!sOrigVis.containsKey(view)) {
            sOrigVis.put(view, view.getVisibility());
            sHideReason.put(view, reason);
        }
        if (view.getVisibility() != View.INVISIBLE) {
            view.setVisibility(View.INVISIBLE);
            try {
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                LogUtil.d("HomeCleanHook: 隐藏[" + reason + "] " + view.getClass().getName()
                        + " w=" + view.getWidth() + " h=" + view.getHeight()
                        + " top=" + pos[1] + " left=" + pos[0]
                        + (view instanceof TextView ? " text=" + ((TextView) view).getText() : ""));
            } catch (Throwable ignored) {}
        }
        // A hidden view drops its alpha tracking and gets its original alpha back, so a later
        // applyAlpha treats it as new and a restore leaves it unfaded.
        if (sAlphaDone.remove(view) != null) {
            Float origAlpha = sOrigAlpha.remove(view);
            view.setAlpha(origAlpha != null ? origAlpha : 1.0f);
        }
    }

    /**
     * Undoes one hide. Visibility goes back only if it differs. The map entries are cleared so
     * that a later match records the current state afresh, and the view's fade tracking is dropped
     * too.
     */
    private static void restoreHidden(View view) {
        try {
            Integer origVal = sOrigVis.get(view);
            if (origVal != null) {
                int visBefore = view.getVisibility();
                if (visBefore != origVal) {
                    view.setVisibility(origVal);
                    try {
                        LogUtil.d("HomeCleanHook: 恢复可见 " + view.getClass().getName()
                                + " w=" + view.getWidth() + " h=" + view.getHeight()
                                + " vis=" + origVal
                                + (view instanceof TextView ? " text=" + ((TextView) view).getText() : ""));
                    } catch (Throwable ignored) {}
                }
                sOrigVis.remove(view);
                sHideReason.remove(view);
            }
            sAlphaDone.remove(view);
        } catch (Throwable ignored) {}
    }

    /**
     * Full undo for one activity; an activity that is finishing is left alone.
     */
    private static void restoreDecorView(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            View decor = activity.getWindow().getDecorView();
            if (decor == null) return;
            restoreViews(decor);
            // Shrunk tab rows, indicators, their fields and row lines are kept apart from the tree
            // walk, so they go back here too.
            for (View v : new ArrayList<>(sSlidingTabShrinkOrig.keySet())) applyTabRowHeightShrink(v, false);
            for (View v : new ArrayList<>(sTabIndicatorOrig.keySet())) {
                applyTabIndicatorHidden(v, false, decor.getWidth(), decor.getHeight(), getStatusBarHeight(activity), false);
            }
            for (View v : new ArrayList<>(sTabFieldOrig.keySet())) applyTabIndicatorFieldHide(v, false);
            for (View v : new ArrayList<>(sHiddenTabRowLines.keySet())) {
                // Each entry is removed before the view is shown; the loop runs over a copy of the
                // key set, so the removal does not disturb it.
                sHiddenTabRowLines.remove(v);
                v.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            LogUtil.e("HomeCleanHook: 恢复视图失败", t);
        }
    }

    /**
     * Recursive undo over the current tree: visibility, alpha, clickable and focusable state, and
     * the CleanPlayHook block. Views no longer in the tree keep their entries until they are
     * collected.
     */
    private static void restoreViews(View view) {
        if (view == null) return;
        try {
            Integer saved = sOrigVis.get(view);
            if (saved != null) {
                view.setVisibility(saved);
                sOrigVis.remove(view);
                sHideReason.remove(view);
            }
            Integer appliedPercent = sAlphaDone.remove(view);
            if (appliedPercent != null) {
                Float origAlpha = sOrigAlpha.remove(view);
                view.setAlpha(origAlpha != null ? origAlpha : 1.0f);
                CleanPlayHook.removeTransparentBlockedView(view);
                Boolean savedClick = sOrigClickable.remove(view);
                if (savedClick != null && view.isClickable() != savedClick) {
                    view.setClickable(savedClick);
                }
                Boolean savedFocus = sOrigFocusable.remove(view);
                if (savedFocus != null && view.isFocusable() != savedFocus) {
                    view.setFocusable(savedFocus);
                }
            } else {
                // A view that was never faded itself can still hold clickable records, set when an
                // ancestor's subtree was made unclickable, so those are written back here as well.
                sOrigAlpha.remove(view);
                Boolean savedClick = sOrigClickable.remove(view);
                if (savedClick != null && view.isClickable() != savedClick) {
                    view.setClickable(savedClick);
                }
                Boolean savedFocus = sOrigFocusable.remove(view);
                if (savedFocus != null && view.isFocusable() != savedFocus) {
                    view.setFocusable(savedFocus);
                }
            }
        } catch (Throwable ignored) {}
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                restoreViews(vg.getChildAt(i));
            }
        }
    }


    /**
     * Reads the system status_bar_height dimension. It gives 0 when the dimension is absent or the
     * lookup fails, which moves every top-band check to the very top of the screen.
     */
    private static int getStatusBarHeight(Activity activity) {
        try {
            int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) return activity.getResources().getDimensionPixelSize(resId);
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Matches a tall, narrow, textless view on the right edge, such as a column of side buttons.
     * With sw 1080 and sh 2400, its centre must lie right of about 778 px and between 288 and 2112
     * px down, with a width of at most about 346 and a height of at most 1320. Anything
     * RedPacketHook recognises as red-packet content is excluded.
     */
    private static boolean matchesHomeRightControl(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh) {
        if (w <= 0 || h <= 0) return false;
        int cx = left + w / 2, cy = top + h / 2;
        if (cx < sw * 0.72f) return false;
        if (cy < sh * 0.12f || cy > sh * 0.88f) return false;
        if (w > sw * 0.32f) return false;
        if (h > sh * 0.55f) return false;
        // Only tall, narrow views (a vertical button column) match
        boolean tallNarrow = h >= w && w < h * 0.35f;
        if (!tallNarrow) return false;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) return false;
        }
        if (RedPacketHook.viewContainsRedPacketKeyword(view)) return false;
        if (RedPacketHook.viewContainsRedPacketLottie(view)) return false;
        if (RedPacketHook.isRedPacketWidgetMember(view)) return false;
        return true;
    }

    /**
     * Small view in the lower left: left edge within 35% of the width, bottom below 55% of the
     * height, at most 25% wide and 10% tall. It matches by a text containing 弹 or by a class name
     * containing danmaku with either capitalisation.
     */
    private static boolean matchesHomeDanmakuButton(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh) {
        if (w <= 0 || h <= 0) return false;
        if (left > sw * 0.35f) return false;
        if (bottom < sh * 0.55f) return false;
        if (w > sw * 0.25f || h > sh * 0.10f) return false;

        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().contains("弹")) {
                return true;
            }
        }
        String cn = view.getClass().getName();
        if (cn.contains("Danmaku") || cn.contains("danmaku")) return true;
        return false;
    }

    /**
     * Text in the bottom band, with its bottom below 70% and its top no lower than 95% of the
     * height. Texts with any of the listed words are left out, so labels such as the watch button
     * are not faded as a title; one-character texts are left out too. Text starting right of 62%
     * counts only if it holds 展开, 更多 or 收起 and ends below 80%.
     */
    private static boolean matchesHomeBottomTitle(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh) {
        if (!(view instanceof TextView)) return false;
        if (w <= 0 || h <= 0) return false;
        if (bottom < sh * 0.7f) return false;
        if (top > sh * 0.95f) return false;
        if (w > sw * 0.75f || h > sh * 0.13f) return false;
        CharSequence text = ((TextView) view).getText();
        if (text == null || text.length() == 0) return false;
        String t = text.toString();
        if (t.contains("完整") || t.contains("观看") || t.contains("播放") || t.contains("短剧") || t.contains("漫剧") || t.contains("剧集") || t.contains("全集") || t.contains("全屏") || t.contains("榜") || t.contains("热门")) return false;
        if (t.length() <= 1) return false;
        if (left > sw * 0.62f) {
            if (!t.contains("展开") && !t.contains("更多") && !t.contains("收起")) return false;
            if (bottom < sh * 0.8f) return false;
        }
        return true;
    }

    /**
     * The keyword list is split on ASCII commas and each piece trimmed; empty pieces are skipped,
     * so "a, b,,c" gives a, b and c. A text matches when it contains any piece and lies in the
     * lower part of the screen, with its bottom at or below 65% of the height and its top no lower
     * than 98%.
     */
    private static boolean matchesBtKeyword(View view, JSONObject cfg, int sw, int sh) {
        if (!(view instanceof TextView)) return false;
        String kw = cfg.optString(CFG_BT_KEYWORDS, "");
        if (kw == null || kw.trim().isEmpty()) return false;
        CharSequence text = ((TextView) view).getText();
        if (text == null || text.length() == 0) return false;
        String t = text.toString();
        int[] pos = new int[2];
        try { view.getLocationOnScreen(pos); } catch (Throwable ignored) { return false; }
        int top = pos[1];
        if (top + view.getHeight() < sh * 0.65f) return false;
        if (top > sh * 0.98f) return false;
        String[] parts = kw.split(",");
        for (String p : parts) {
            String v = p.trim();
            if (v.isEmpty()) continue;
            if (t.contains(v)) return true;
        }
        return false;
    }

    /**
     * Same list handling as matchesBtKeyword but with no position limit, so a match anywhere on
     * screen is hidden; one-character texts are ignored.
     */
    private static boolean matchesHideKeyword(View view, JSONObject cfg) {
        if (!(view instanceof TextView)) return false;
        String kw = cfg.optString(CFG_HIDE_KEYWORDS, "");
        if (kw == null || kw.trim().isEmpty()) return false;
        CharSequence text = ((TextView) view).getText();
        if (text == null || text.length() == 0) return false;
        String t = text.toString();
        if (t.length() <= 1) return false;
        String[] parts = kw.split(",");
        for (String p : parts) {
            String v = p.trim();
            if (v.isEmpty()) continue;
            if (t.contains(v)) return true;
        }
        return false;
    }

    /**
     * Climbs at most two parents and returns the first that has a background and is under 70% of
     * the width and 20% of the height, so a keyword inside a small backed chip hides the whole
     * chip; otherwise the text view itself is returned.
     */
    private static View findHideKeywordTarget(View view, int sw, int sh) {
        try {
            View p = view;
            for (int i = 0; i < 2 && p.getParent() instanceof ViewGroup; i++) {
                ViewGroup pg = (ViewGroup) p.getParent();
                if (pg == null || pg == p) break;
                int pw = pg.getWidth(), ph = pg.getHeight();
                if (pw > 0 && ph > 0 && pg.getBackground() != null
                        && pw < sw * 0.7f && ph < sh * 0.2f) {
                    return pg;
                }
                p = pg;
            }
        } catch (Throwable ignored) {}
        return view;
    }

    /**
     * Small non-text icon in the bottom band. For sw 1080 and sh 2400: width at most 108 and
     * height at most 240, and not both wider than 64.8 and taller than 120.
     */
    private static boolean matchesHomeBottomTitleArrow(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh) {
        if (view instanceof TextView) return false;
        if (w <= 0 || h <= 0) return false;
        if (bottom < sh * 0.7f) return false;
        if (top > sh * 0.98f) return false;
        if (w > sw * 0.1f || h > sh * 0.1f) return false;
        if (w > sw * 0.06f && h > sh * 0.05f) return false;
        if (isInsideWatchButton(view)) return false;
        return true;
    }

    /**
     * Hot-comment area: the view lies between 76% and 95% of the height, starts in the left 40%,
     * is at most 30% wide and 6% tall, and is not near a watch or fullscreen label. A TextView
     * must contain 热评; any other view matches on geometry alone.
     */
    private static boolean matchesHomeHotCommentIcon(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh) {
        if (w <= 0 || h <= 0) return false;
        if (top < sh * 0.76f || bottom > sh * 0.95f) return false;
        if (left > sw * 0.4f) return false;
        if (w > sw * 0.3f || h > sh * 0.06f) return false;
        if (isInsideWatchButton(view)) return false;
        if (isFullscreenButtonRelated(view)) return false;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) return false;
            return text.toString().contains("热评");
        }
        return true;
    }

    /**
     * Very small non-text icon at the lower left, at most 6% in each dimension, excluding views
     * near a watch label or described as fullscreen.
     */
    private static boolean matchesHomeHotCommentPlayIcon(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh) {
        if (view instanceof TextView) return false;
        if (w <= 0 || h <= 0) return false;
        if (bottom < sh * 0.7f) return false;
        if (top > sh * 0.98f) return false;
        if (left > sw * 0.4f) return false;
        if (w > sw * 0.06f || h > sh * 0.06f) return false;
        if (isInsideWatchButton(view)) return false;
        try {
            CharSequence cd = view.getContentDescription();
            if (cd != null && cd.toString().contains("全屏")) return false;
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Climbs up to 18 ancestors and searches each one three levels down. A view therefore counts
     * as inside when a 完整 or 播放 text sits within three levels of any of those ancestors, including
     * in siblings' subtrees.
     */
    private static boolean isInsideWatchButton(View view) {
        try {
            ViewParent p = view.getParent();
            for (int i = 0; i < 18 && p instanceof ViewGroup; i++, p = p.getParent()) {
                if (viewTreeHasWatchText((ViewGroup) p, 3)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean viewTreeHasWatchText(View v, int depth) {
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && containsWatchKeyword(text.toString())) return true;
        }
        if (depth > 0 && v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (viewTreeHasWatchText(vg.getChildAt(i), depth - 1)) return true;
            }
        }
        return false;
    }

    private static boolean containsWatchKeyword(String text) {
        return text.contains("完整") || text.contains("播放");
    }

    /**
     * Public test: true when the view's content description holds 全屏, or when any of up to four
     * ancestors has that word in a text or description within two levels below it.
     */
    public static boolean isFullscreenButtonRelated(View view) {
        try {
            CharSequence cd = view.getContentDescription();
            if (cd != null && cd.toString().contains("全屏")) return true;

            View p = view;
            for (int i = 0; i < 4 && p.getParent() instanceof ViewGroup; i++) {
                ViewGroup pg = (ViewGroup) p.getParent();
                if (viewTreeHasFullscreenText(pg, 2)) return true;
                p = pg;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean viewTreeHasFullscreenText(View v, int depth) {
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().contains("全屏")) return true;
        } else {
            CharSequence cd = v.getContentDescription();
            if (cd != null && cd.toString().contains("全屏")) return true;
        }
        if (depth > 0 && v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (viewTreeHasFullscreenText(vg.getChildAt(i), depth - 1)) return true;
            }
        }
        return false;
    }

    /**
     * Only TextViews containing 完整 in the bottom band match; other views reach the watch rule only
     * through nearProgressBand.
     */
    private static boolean matchesHomeWatchButton(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh) {
        if (w <= 0 || h <= 0) return false;
        if (bottom < sh * 0.68f) return false;
        if (top > sh * 0.98f) return false;
        if (w > sw * 0.7f) return false;
        if (h > sh * 0.13f) return false;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().contains("完整")) return true;
        }
        return false;
    }

    /**
     * Three routes. A class named like a seek or progress bar that is thin and wide matches. Any
     * other view at least 40% wide, at most 3% tall and without text matches too, but a ViewGroup
     * must also be or extend ProgressBar or SeekBar, or carry such a name. Narrower views go to
     * the thumb test. The first two routes record the band used by later thumb checks in the same
     * pass.
     */
    private static boolean matchesHomeBottomProgress(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh) {
        if (w <= 0 || h <= 0) return false;
        if (bottom < sh * 0.85f) return false;
        if (top > sh * 0.97f) return false;
        String cn = view.getClass().getName();
        if ((cn.contains("SeekBar") || cn.contains("Progress")) && bottom >= sh * 0.85f && h <= sh * 0.06f && w >= sw * 0.4f) {
            sBottomProgressBandTop = top; sBottomProgressBandBottom = bottom;
            return true;
        }
        if (w >= sw * 0.4f) {
            if (h > sh * 0.03f) return false;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) return false;
            }
            if (view instanceof ViewGroup) {
                Class<?> c = view.getClass();
                boolean progressClass = false;
                while (c != null) {
                    String sn = c.getName();
                    if (sn.equals("android.widget.ProgressBar") || sn.equals("android.widget.SeekBar")) {
                        progressClass = true;
                        break;
                    }
                    c = c.getSuperclass();
                }
                if (!cn.contains("SeekBar") && !cn.contains("Progress") && !cn.contains("SSSeekBar") && !progressClass) return false;
            }
            sBottomProgressBandTop = top; sBottomProgressBandBottom = bottom;
            return true;
        }
        return matchesHomeBottomProgressThumb(view, left, top, right, bottom, w, h, sw, sh);
    }

    /**
     * Thumb: at most 6% wide and 3% tall, without text. Before any band is known it needs a
     * progress ancestor or a wide, thin sibling. Afterwards it must overlap the band with a
     * tolerance of 3% of the height. With sh 2400 the tolerance is 72, so for a band from 2200 to
     * 2210 the thumb's top must be at most 2282 and its bottom at least 2128.
     */
    private static boolean matchesHomeBottomProgressThumb(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh) {
        if (w <= 0 || h <= 0) return false;
        if (bottom < sh * 0.85f) return false;
        if (top > sh * 0.97f) return false;
        if (h > sh * 0.03f) return false;
        if (w > sw * 0.06f) return false;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) return false;
        }
        if (sBottomProgressBandTop < 0) {
            return hasProgressAncestor(view) || hasBottomProgressLineSibling(view, sw, sh);
        }
        int tol = (int)(sh * 0.03f);
        if (top > sBottomProgressBandBottom + tol) return false;
        if (bottom < sBottomProgressBandTop - tol) return false;
        return true;
    }

    private static boolean hasProgressAncestor(View view) {
        return findProgressRoot(view) != null;
    }

    /**
     * Walks up to six parents for one named like a seek or progress bar that is at most 6% of the
     * root height tall and at least 40% of the root width wide. The root size falls back to
     * display metrics when the root has no size yet.
     */
    private static View findProgressRoot(View view) {
        int sh = view.getRootView().getHeight(); if (sh <= 0) sh = view.getResources().getDisplayMetrics().heightPixels;
        int sw = view.getRootView().getWidth(); if (sw <= 0) sw = view.getResources().getDisplayMetrics().widthPixels;
        int maxH = (int)(sh * 0.06f); int minW = (int)(sw * 0.4f);
        ViewParent p = view.getParent();
        int d = 0;
        while (p instanceof View && d < 6) {
            View pv = (View) p;
            String cn = pv.getClass().getName();
            if ((cn.contains("SeekBar") || cn.contains("Progress"))
                    && pv.getHeight() > 0 && pv.getHeight() <= maxH && pv.getWidth() >= minW) {
                return pv;
            }
            p = pv.getParent();
            d++;
        }
        return null;
    }

    /**
     * True when the parent is wide and short and has another child at least 40% of the screen
     * width wide and at most 4% of the height tall, without text.
     */
    private static boolean hasBottomProgressLineSibling(View view, int sw, int sh) {
        ViewParent p = view.getParent();
        if (!(p instanceof ViewGroup)) return false;
        ViewGroup pv = (ViewGroup) p;
        if (pv.getWidth() < sw * 0.4f) return false;
        if (pv.getHeight() <= 0 || pv.getHeight() > sh * 0.1f) return false;
        int cnt = pv.getChildCount(); float minW = sw * 0.4f;
        for (int i = 0; i < cnt; i++) {
            View c = pv.getChildAt(i);
            if (c == null || c == view) continue;
            if (c.getWidth() < minW) continue;
            if (c.getHeight() <= 0) continue;
            if (c.getHeight() > sh * 0.04f) continue;
            if (c instanceof TextView) {
                CharSequence t = ((TextView) c).getText();
                if (t != null && t.length() > 0) continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Icon-sized view in the top left: left edge within 14% of the width, lying between 20 px
     * above the status bar bottom and 20% of the height below it, with no text.
     */
    private static boolean matchesHomeMenuButton(View view, int left, int top, int right, int bottom, int sw, int sh, int sbH) {
        int viewW = view.getWidth(); int viewH = view.getHeight();
        if (viewW <= 0 || viewH <= 0) return false;
        if (left > sw * 0.14f) return false;
        if (top < sbH - 20 || bottom > sbH + sh * 0.2f) return false;
        if (viewW > sw * 0.2f || viewH > sh * 0.1f) return false;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) return false;
        }
        return true;
    }

    /**
     * The trimmed text must equal the tab name exactly, so longer labels that only contain it are
     * not hidden; the view must overlap the band from the status bar bottom down 22% of the
     * height.
     */
    private static boolean matchesHomeTabText(View view, String target, int sh, int sbH) {
        if (!(view instanceof TextView)) return false;
        CharSequence text = ((TextView) view).getText();
        if (text == null || !target.equals(text.toString().trim())) return false;
        int[] pos = new int[2];
        try { view.getLocationOnScreen(pos); } catch (Throwable ignored) { return false; }
        int top = pos[1];
        return top + view.getHeight() > sbH && top < sbH + sh * 0.22f;
    }

    /**
     * Icon at the top right: left edge at or right of 78% and right edge at or right of 88% of the
     * width, in the top band, with no text in itself or its direct children, and no class name
     * containing Tab or tab.
     */
    private static boolean matchesHomeSearch(View view, int left, int top, int right, int bottom, int sw, int sh, int sbH) {
        int viewW = view.getWidth(); int viewH = view.getHeight();
        if (viewW <= 0 || viewH <= 0) return false;
        if (left < sw * 0.78f || right < sw * 0.88f) return false;
        if (top < sbH - 20 || bottom > sbH + sh * 0.2f) return false;
        if (viewW > sw * 0.2f || viewH > sh * 0.1f) return false;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = vg.getChildAt(i);
                if (c instanceof TextView) {
                    CharSequence ct = ((TextView) c).getText();
                    if (ct != null && ct.length() > 0) return false;
                }
            }
        }
        String cn = view.getClass().getName();
        if (cn.contains("Tab") || cn.contains("tab")) return false;
        return true;
    }

    /**
     * Red-packet animation: a class name containing lottie in any case, at most 20% of each screen
     * dimension, an aspect between 0.6 and 1.6, a centre right of 40% of the width, a top below
     * the screen's top edge, and no membership in a group of similar icons.
     */
    private static boolean isRedPacketLottie(View view, int left, int top, int right, int bottom, int sw, int sh) {
        try {
            String cn = view.getClass().getName();
            if (cn == null || !cn.toLowerCase().contains("lottie")) return false;
            if (right - left <= 0 || bottom - top <= 0) return false;
            int w = right - left; int h = bottom - top;
            if (w > sw * 0.2f || h > sh * 0.2f) return false;
            float ratio = (float) w / (float) h;
            if (ratio < 0.6f || ratio > 1.6f) return false;
            if (left + w / 2 < sw * 0.4f) return false;
            if (top <= 0) return false;
            if (isRightButtonGroupMember(view, sw, sh)) return false;
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static View findRedPacketContainer(View view, int sw, int sh) {
        if (view == null) return null;
        try {
            ViewParent p = view.getParent();
            if (!(p instanceof ViewGroup)) return null;
            ViewGroup pg = (ViewGroup) p;
            int pw = pg.getWidth(); int ph = pg.getHeight();
            if (pw <= 0 || ph <= 0) return null;
            if (pw >= sw * 0.5f || ph >= sh * 0.5f) return null;
            int vw = view.getWidth(); int vh = view.getHeight();
            if (vw <= 0 || vh <= 0) return null;
            if (pw > vw * 5.0f || ph > vh * 5.0f) return null;
            return pg;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Climbs up to four parents while each has a size and is smaller than half the screen each
     * way, and returns the outermost of them; the result is null when the direct parent already
     * fails.
     */
    public static View findRedPacketUnitContainer(View view, int sw, int sh) {
        ViewParent p = (view == null) ? null : view.getParent();
        int d = 0;
        View last = null;
        while (p instanceof ViewGroup && d < 4) {
            ViewGroup pg = (ViewGroup) p;
            int pw = pg.getWidth(); int ph = pg.getHeight();
            if (pw <= 0 || ph <= 0 || !(pw < sw * 0.5f && ph < sh * 0.5f)) break;
            last = pg;
            p = pg.getParent();
            d++;
        }
        return last;
    }

    /**
     * Searches up to four ancestors first, then the direct siblings, for a roughly square view 1.2
     * to 3.5 times the animation's size, centred on it and under half the screen. For a 100x100
     * animation that means 120 to 350 px in each dimension, with an aspect from 0.6 to 1.8.
     */
    private static View findRedPacketBackdrop(View view, int sw, int sh) {
        if (view == null) return null;
        try {
            int w = view.getWidth(); int h = view.getHeight();
            if (w <= 0 || h <= 0) return null;
            int[] pos = new int[2];
            view.getLocationOnScreen(pos);
            int cx = pos[0] + w / 2; int cy = pos[1] + h / 2;
            ViewParent p = view.getParent();
            int d = 0;
            while (p instanceof ViewGroup && d < 4) {
                ViewGroup pg = (ViewGroup) p; int pw = pg.getWidth(); int ph = pg.getHeight();
                if (pw > 0 && ph > 0) {
                    float ratio = (float) pw / (float) ph;
                    boolean isSquareish = ratio >= 0.6f && ratio <= 1.8f;
                    boolean isConsiderablySized = pw >= w * 1.2f && pw <= w * 3.5f
                            && ph >= h * 1.2f && ph <= h * 3.5f;
                    int[] pp = new int[2]; pg.getLocationOnScreen(pp);
                    int pcx = pp[0] + pw / 2; int pcy = pp[1] + ph / 2;
                    boolean centered = Math.abs(pcx - cx) <= Math.max(w, pw) / 2 && Math.abs(pcy - cy) <= Math.max(h, ph) / 2;
                    if (isSquareish && isConsiderablySized && centered && pw < sw * 0.5f && ph < sh * 0.5f) {
                        return pg;
                    }
                }
                p = pg.getParent();
                d++;
            }
            p = view.getParent();
            if (p instanceof ViewGroup) {
                ViewGroup sg = (ViewGroup) p;
                for (int i = 0; i < sg.getChildCount(); i++) {
                    View sib = sg.getChildAt(i);
                    if (sib == null || sib == view) continue;
                    int sibW = sib.getWidth(); int sibH = sib.getHeight();
                    if (sibW <= 0 || sibH <= 0) continue;
                    float ratio = (float) sibW / (float) sibH;
                    if (ratio < 0.6f || ratio > 1.8f) continue;
                    if (sibW < w * 1.2f || sibW > w * 3.5f) continue;
                    if (sibH < h * 1.2f || sibH > h * 3.5f) continue;
                    int[] sp = new int[2]; sib.getLocationOnScreen(sp);
                    int scx = sp[0] + sibW / 2; int scy = sp[1] + sibH / 2;
                    if (Math.abs(scx - cx) <= Math.max(w, sibW) / 2 && Math.abs(scy - cy) <= Math.max(h, sibH) / 2
                            && sibW < sw * 0.5f && sibH < sh * 0.5f) {
                        return sib;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Small, near-square, non-text icon in the right quarter, with its centre between 20% and 65%
     * of the height; it is checked only in landscape. A content description without a lock word
     * rejects the view when it contains one of the listed words for other controls. No
     * description, or a lock word, leaves the geometry result.
     */
    private static boolean matchesHomeLandscapeLock(View view, int w, int h, int sw, int sh) {
        if (view == null || sw <= 0 || sh <= 0) return false;
        try {
            if (view instanceof TextView) return false;
            if (w <= 0 || h <= 0) return false;
            if (w > sw * 0.12f) return false;
            if (h > sh * 0.12f) return false;
            float ratio = (float) w / (float) h;
            if (ratio < 0.7f || ratio > 1.4f) return false;
            int[] pos = new int[2];
            view.getLocationOnScreen(pos);
            float cx = pos[0] + w / 2.0f;
            float cy = pos[1] + h / 2.0f;
            if (cx <= sw * 0.75f) return false;
            float cyRatio = cy / sh;
            if (cyRatio < 0.2f || cyRatio > 0.65f) return false;
        } catch (Throwable t) {
            return false;
        }
        try {
            CharSequence cd = view.getContentDescription();
            if (cd != null && cd.length() > 0) {
                String d = cd.toString();
                if (!d.contains("锁") && !d.contains("锁定") && !d.contains("解锁")) {
                    return !d.contains("分享") && !d.contains("更多") && !d.contains("菜单")
                            && !d.contains("设置") && !d.contains("倍速") && !d.contains("清晰度");
                }
            }
        } catch (Throwable ignored) {}
        return true;
    }

    // A Lottie with at least two similar small icon siblings belongs to a button group, not a red packet
    public static boolean isRightButtonGroupMember(View v, int sw, int sh) {
        // Needs at least three children in the parent, and at least two other children that are
        // small and near-square by the same limits as isRedPacketLottie.
        ViewGroup container;
        int childCount;
        int smallSiblings;
        try {
            ViewParent p = v.getParent();
            if (!(p instanceof ViewGroup)) return false;
            container = (ViewGroup) p;
            childCount = container.getChildCount();
            if (childCount < 3) return false;
            smallSiblings = 0;
            for (int i = 0; i < childCount; i++) {
                View s = container.getChildAt(i);
                if (s == null || s == v) continue;
                int cw = s.getWidth(); int ch = s.getHeight();
                if (cw <= 0 || ch <= 0) continue;
                if (cw > sw * 0.2f || ch > sh * 0.2f) continue;
                float rs = (float) cw / (float) ch;
                if (rs < 0.6f || rs > 1.6f) continue;
                smallSiblings++;
            }
            if (smallSiblings < 2) return false;
        } catch (Throwable ignored) { return false; }
        try {
            LogUtil.d("HomeCleanHook: 按钮组排除 Lottie " + v.getClass().getSimpleName()
                + " w=" + v.getWidth() + " h=" + v.getHeight()
                + " 父=" + container.getClass().getSimpleName()
                + " 子数=" + childCount + " 相似兄弟=" + smallSiblings);
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Thin line just under the status bar: bottom below the status bar, top within 6% of the
     * height below it, height at most 2%. With sh 2400 that is at most 48 px tall and starting no
     * lower than sbH + 144. Text views with text, groups of two or more children, header and
     * identity classes, and small top-left views are excluded.
     */
    private static boolean matchesHomeTabIndicator(View view, int sw, int sh, int sbH) {
        if (view instanceof TextView) {
            try {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) return false;
            } catch (Throwable t) {
                return false;
            }
        }
        boolean isGroup = view instanceof ViewGroup;
        if (isGroup && ((ViewGroup) view).getChildCount() >= 2) return false;
        int w = view.getWidth();
        int h = view.getHeight();
        if (w <= 0 || h <= 0) return false;
        int[] pos = new int[2];
        try { view.getLocationOnScreen(pos); } catch (Throwable t) { return false; }
        int top = pos[1];
        int bottom = top + h;
        if (bottom <= sbH) return false;
        float band = sh * 0.06f;
        if (top > sbH + band) return false;
        String cn = view.getClass().getName();
        if (cn.contains("InfoHeader") || cn.contains("infoheader") || cn.contains("InfoHeaderView") || cn.contains("HeaderView")) return false;
        if (cn.contains("UserIdentity") || cn.contains("IdentityView") || cn.contains("identity")) return false;
        if (pos[0] < sw * 0.12f && w < sw * 0.15f && h < band) return false;
        if (h > sh * 0.02f) return false;
        // A class named as an indicator or underline matches here; any other view must pass the
        // width tests below.
        if (cn.contains("Indicator") || cn.contains("indicator") || cn.contains("Underline") || cn.contains("underline")) {
            try {
                LogUtil.d("HomeCleanHook: 指示条命中(类名): " + cn + " w=" + w + " h=" + h + " top=" + top);
            } catch (Throwable ignored) {}
            return true;
        }
        // Full-width lines starting within 20 px of the status bar are kept; the rest need a width
        // of at least 1.5% of the screen and at least three times their height.
        if (w >= sw * 0.85f && top <= sbH + 20) return false;
        if (w < sw * 0.015f) return false;
        if (w > sw * 0.85f) {
            if (isGroup && ((ViewGroup) view).getChildCount() >= 2) return false;
            if (h > sh * 0.015f) return false;
        }
        if (w < h * 3) return false;
        try {
            long now = SystemClock.uptimeMillis();
            if (now - sIndicatorDiagLastTime >= INDICATOR_DIAG_INTERVAL_MS) {
                sIndicatorDiagLastTime = now;
                LogUtil.d("HomeCleanHook: 顶部候选(未命中) " + cn + " w=" + w + " h=" + h
                        + " top=" + top + " bottom=" + bottom
                        + " 子视图数=" + (view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : -1)
                        + (view instanceof TextView ? " text=" + ((TextView) view).getText() : ""));
            }
        } catch (Throwable ignored) {}
        try {
            LogUtil.d("HomeCleanHook: 指示条命中(几何): " + cn + " w=" + w + " h=" + h
                    + " top=" + top + " bottom=" + bottom
                    + " 子视图数=" + (view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : -1));
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Tab-like class names are accepted wherever they are. Other groups need two or more children,
     * at least 30% of the width, and must lie between 20 px above the status bar bottom and 30% of
     * the height below it.
     */
    private static boolean isTabContainerCandidate(View view, int sw, int sh, int sbH) {
        if (!(view instanceof ViewGroup)) return false;
        String cn = view.getClass().getName();
        if (cn.contains("TabLayout") || cn.contains("TabLayoutView") || cn.contains("TabView") || cn.contains("TabBar")) return true;
        int[] pos = new int[2];
        try { view.getLocationOnScreen(pos); } catch (Throwable t) { return false; }
        int top = pos[1];
        int bottom = top + view.getHeight();
        if (top < sbH - 20 || bottom > sbH + sh * 0.3f) return false;
        int w = view.getWidth();
        if (w < sw * 0.3f) return false;
        ViewGroup vg = (ViewGroup) view;
        int childCount = vg.getChildCount();
        if (childCount < 2) return false;
        try {
            long now = SystemClock.uptimeMillis();
            if (now - sTabCandidateDiagLast >= TAB_CONTAINER_DIAG_INTERVAL_MS) {
                sTabCandidateDiagLast = now;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < childCount && i < 6; i++) {
                    View c = vg.getChildAt(i);
                    sb.append('[').append(c.getClass().getSimpleName()).append(' ')
                            .append(c.getWidth()).append('x').append(c.getHeight()).append(']');
                }
                LogUtil.d("HomeCleanHook: 顶部容器候选 " + cn + " w=" + w + " h=" + view.getHeight()
                        + " top=" + top + " 子视图=" + childCount + " " + sb);
            }
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Hides or restores a tab container's indicator. Row-line and field hiding run only when a tab
     * switch is on, not for search alone. The TabLayout-style setters zero the height, drawable
     * and colour on every pass, so the indicator stays zeroed; methods that are missing are
     * ignored.
     */
    private static void applyTabIndicatorHidden(View view, boolean hide, int sw, int sh, int sbH, boolean hideTabs) {
        Class<?> cls = view.getClass();
        try {
            if (hide) {
                String cn = cls.getName();
                try {
                    long now = SystemClock.uptimeMillis();
                    if (now - sTabRowDiagLast >= TAB_CONTAINER_DIAG_INTERVAL_MS) {
                        sTabRowDiagLast = now;
                        StringBuilder sb = new StringBuilder();
                        if (view instanceof ViewGroup) {
                            ViewGroup vg = (ViewGroup) view;
                            int childCount = vg.getChildCount();
                            for (int i = 0; i < childCount && i < 12; i++) {
                                View c = vg.getChildAt(i);
                                String txt = c instanceof TextView ? " text=" + ((TextView) c).getText() : "";
                                sb.append('[').append(c.getClass().getSimpleName()).append(' ')
                                        .append(c.getWidth()).append('x').append(c.getHeight()).append(txt)
                                        .append(']');
                            }
                        }
                        int[] pos = new int[2];
                        try { view.getLocationOnScreen(pos); } catch (Throwable ignored) {}
                        LogUtil.d("HomeCleanHook: 顶部容器诊断 " + cn + " w=" + view.getWidth() + " h=" + view.getHeight()
                                + " left=" + pos[0] + " top=" + pos[1]
                                + " 子视图=" + (view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : -1)
                                + " " + sb);
                    }
                } catch (Throwable ignored) {}
                if (hideTabs) {
                    applyTabIndicatorFieldHide(view, true);
                    applyTabRowBottomLineHide(view, true, sw, sh);
                }
                try {
                    long now = SystemClock.uptimeMillis();
                    if (now - sTabTreeDumpLast >= TAB_TREE_DUMP_INTERVAL_MS && view.getWidth() >= sw * 0.85f
                            && view.getHeight() <= sh * 0.08f) {
                        sTabTreeDumpLast = now;
                        StringBuilder sb = new StringBuilder();
                        dumpViewTree(view, 0, sb);
                        LogUtil.d("HomeCleanHook: 顶部容器子树dump " + view.getClass().getName() + sb);
                    }
                } catch (Throwable ignored) {}
                // The getters are read once per view, before any setter changes them, so the
                // stored values are the originals.
                if (!sTabIndicatorOrig.containsKey(view)) {
                    Object[] orig = new Object[3];
                    try { orig[0] = cls.getMethod("getSelectedTabIndicatorHeight").invoke(view); } catch (Throwable ignored) {}
                    try { orig[1] = cls.getMethod("getSelectedTabIndicator").invoke(view); } catch (Throwable ignored) {}
                    try { orig[2] = cls.getMethod("getSelectedTabIndicatorColor").invoke(view); } catch (Throwable ignored) {}
                    sTabIndicatorOrig.put(view, orig);
                    boolean hasTabApi;
                    try {
                        cls.getMethod("setSelectedTabIndicatorHeight", int.class);
                        hasTabApi = true;
                    } catch (Throwable t) {
                        hasTabApi = false;
                    }
                    try {
                        if (hasTabApi) {
                            LogUtil.d("HomeCleanHook: Tab指示条反射隐藏: " + cls.getName());
                        } else {
                            LogUtil.d("HomeCleanHook: 顶部容器无TabLayoutAPI(非标准Tab): " + cls.getName() + " 未反射隐藏指示条");
                            // A class without setSelectedTabIndicatorHeight cannot have its
                            // indicator zeroed, so a short-named non-framework container in the
                            // top band is hidden as a whole, with reason tabContainer.
                            if (isObfuscatedTabContainer(view, sw, sh, sbH)) {
                                setHidden(view, "tabContainer");
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                try { cls.getMethod("setSelectedTabIndicatorHeight", int.class).invoke(view, 0); } catch (Throwable ignored) {}
                try { cls.getMethod("setSelectedTabIndicator", Drawable.class).invoke(view, new Object[]{null}); } catch (Throwable ignored) {}
                try { cls.getMethod("setSelectedTabIndicatorColor", int.class).invoke(view, 0); } catch (Throwable ignored) {}
                view.invalidate();
            } else {
                // The restore writes back only values of the expected type, then undoes the field
                // and row-line hides, which runs even when nothing was stored for this view.
                Object[] orig = sTabIndicatorOrig.remove(view);
                if (orig != null) {
                    try {
                        if (orig[0] instanceof Integer) {
                            cls.getMethod("setSelectedTabIndicatorHeight", int.class).invoke(view, orig[0]);
                        }
                    } catch (Throwable ignored) {}
                    try {
                        if (orig[1] instanceof Drawable) {
                            cls.getMethod("setSelectedTabIndicator", Drawable.class).invoke(view, orig[1]);
                        }
                    } catch (Throwable ignored) {}
                    try {
                        if (orig[2] instanceof Integer) {
                            cls.getMethod("setSelectedTabIndicatorColor", int.class).invoke(view, orig[2]);
                        }
                    } catch (Throwable ignored) {}
                    try { view.invalidate(); } catch (Throwable ignored) {}
                }
                applyTabIndicatorFieldHide(view, false);
                applyTabRowBottomLineHide(view, false, sw, sh);
            }
        } catch (Throwable ignored) {}
    }

    private static void applyTabRowBottomLineHide(View view, boolean hide, int sw, int sh) {
        if (!(view instanceof ViewGroup)) return;
        try {
            scanTabRowBottomLine(view, view, hide, sw, sh);
        } catch (Throwable ignored) {}
    }

    // Hides thin, wide leaf views in the lower third of the tab row
    private static void scanTabRowBottomLine(View root, View node, boolean hide, int sw, int sh) {
        // Worked thresholds: for a row 150 px tall, a node qualifies when its top is at least 100
        // px below the row's top, its height at most 2% of the screen height, and its width at
        // least half the screen width. A node with text, or with two or more children, ends the
        // descent there.
        if (node == null) return;
        try {
            if (node != root) {
                int w = node.getWidth();
                int h = node.getHeight();
                if (w > 0 && h > 0) {
                    if (node instanceof TextView && ((TextView) node).getText().length() > 0) return;
                    if (node instanceof ViewGroup && ((ViewGroup) node).getChildCount() >= 2) return;
                    int[] pos = new int[2];
                    try {
                        node.getLocationOnScreen(pos);
                    } catch (Throwable t) {
                        pos[1] = 0;
                        pos[0] = 0;
                    }
                    int[] rootPos = new int[2];
                    try {
                        root.getLocationOnScreen(rootPos);
                    } catch (Throwable t) {
                        rootPos[1] = 0;
                        rootPos[0] = 0;
                    }
                    int rootTop = rootPos[1];
                    int top = pos[1];
                    if (top >= rootTop + root.getHeight() * 2 / 3 && h <= sh * 0.02f && w >= sw * 0.5f) {
                        if (hide) {
                            if (!sHiddenTabRowLines.containsKey(node)) {
                                sHiddenTabRowLines.put(node, "tabRowLine");
                                if (node.getVisibility() != View.INVISIBLE) {
                                    node.setVisibility(View.INVISIBLE);
                                    LogUtil.d("HomeCleanHook: 隐藏[tabRowLine] " + node.getClass().getName()
                                            + " w=" + w + " h=" + h + " top=" + top);
                                }
                            }
                        } else if (sHiddenTabRowLines.remove(node) != null) {
                            node.setVisibility(View.VISIBLE);
                            LogUtil.d("HomeCleanHook: 恢复可见 tabRowLine " + node.getClass().getName());
                        }
                    }
                }
            }
            if (node instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) node;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    scanTabRowBottomLine(root, vg.getChildAt(i), hide, sw, sh);
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void dumpViewTree(View view, int depth, StringBuilder sb) {
        // Debug text of up to five levels and eight children per level, indented two spaces per
        // level.
        if (view == null || depth > 4) return;
        try {
            int[] pos = new int[2];
            view.getLocationOnScreen(pos);
            String txt = view instanceof TextView ? " text=" + ((TextView) view).getText() : "";
            sb.append('\n');
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(view.getClass().getSimpleName()).append(' ').append(view.getWidth()).append('x')
                    .append(view.getHeight()).append(" top=").append(pos[1]).append(" left=").append(pos[0])
                    .append(" vis=").append(view.getVisibility()).append(txt);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount() && i < 8; i++) {
                    dumpViewTree(vg.getChildAt(i), depth + 1, sb);
                }
            }
        } catch (Throwable ignored) {}
    }

    // Disables self-drawn indicator/line fields by reflection and remembers their values
    private static void applyTabIndicatorFieldHide(View view, boolean hide) {
        // Walks the class and its superclasses up to Object, picking fields whose lowercased names
        // contain indicator, underline, divider or line, minus the listed framework-style
        // prefixes. Drawables are hidden in place, ints set to 0, booleans set to false and views
        // made invisible; other types are skipped. The map entry is stored only when something
        // changed, so a view with no such fields is scanned again on the next pass.
        try {
            Class<?> cls = view.getClass();
            if (hide) {
                if (sTabFieldOrig.containsKey(view)) return;
                Map<String, Object> saved = new HashMap<>();
                StringBuilder sb = new StringBuilder();
                boolean found = false;
                for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
                    try {
                        for (Field f : k.getDeclaredFields()) {
                            String fn = f.getName();
                            String lower = fn.toLowerCase();
                            if (!lower.contains("indicator") && !lower.contains("underline")
                                    && !lower.contains("divider") && !lower.contains("line")) continue;
                            if (lower.startsWith("moutline") || lower.startsWith("pflag") || lower.startsWith("mprivate")
                                    || lower.startsWith("mdisplay") || lower.equals("outlineprovider")) continue;
                            try {
                                f.setAccessible(true);
                                Object val = f.get(view);
                                if (val == null) continue;
                                Class<?> type = f.getType();
                                if (Drawable.class.isAssignableFrom(type)) {
                                    ((Drawable) val).setVisible(false, false);
                                    ((Drawable) val).setAlpha(0);
                                } else if (type == int.class) {
                                    f.setInt(view, 0);
                                } else if (type == boolean.class) {
                                    f.setBoolean(view, false);
                                } else if (View.class.isAssignableFrom(type)) {
                                    ((View) val).setVisibility(View.INVISIBLE);
                                } else {
                                    continue;
                                }
                                saved.put(fn, val);
                                try {
                                    sb.append('[').append(fn).append(' ').append(type.getSimpleName()).append(']');
                                } catch (Throwable ignored) {}
                            } catch (Throwable ignored) {
                                continue;
                            }
                            found = true;
                        }
                    } catch (Throwable ignored) {}
                }
                if (found) {
                    sTabFieldOrig.put(view, saved);
                    try { view.invalidate(); } catch (Throwable ignored) {}
                    LogUtil.d("HomeCleanHook: Tab自绘指示条字段反射隐藏 " + cls.getName() + " " + sb);
                } else {
                    LogUtil.d("HomeCleanHook: Tab自绘指示条字段扫描未命中 " + cls.getName()
                            + "（横条将保留，仅隐藏对应 Tab 文字）");
                }
            } else {
                // Each field is looked up by name through the hierarchy. Drawables are made
                // visible with alpha 255, not with a saved alpha, because the saved value is the
                // same object that was changed.
                Map<String, Object> saved = sTabFieldOrig.remove(view);
                if (saved != null) {
                    for (Map.Entry<String, Object> e : saved.entrySet()) {
                        try {
                            Field f = null;
                            for (Class<?> k = cls; k != null && k != Object.class && f == null; k = k.getSuperclass()) {
                                try { f = k.getDeclaredField(e.getKey()); } catch (NoSuchFieldException ignored) {}
                            }
                            if (f == null) continue;
                            f.setAccessible(true);
                            Object val = e.getValue();
                            Class<?> type = f.getType();
                            if (Drawable.class.isAssignableFrom(type)) {
                                ((Drawable) val).setVisible(true, true);
                                ((Drawable) val).setAlpha(255);
                            } else if (type == int.class) {
                                f.setInt(view, (Integer) val);
                            } else if (type == boolean.class) {
                                f.setBoolean(view, (Boolean) val);
                            } else if (View.class.isAssignableFrom(type)) {
                                ((View) val).setVisibility(View.VISIBLE);
                            }
                        } catch (Throwable ignored) {}
                    }
                    view.invalidate();
                }
            }
        } catch (Throwable ignored) {}
    }

    // Short, non-framework class name in the top band: likely an obfuscated custom tab container
    private static boolean isObfuscatedTabContainer(View view, int sw, int sh, int sbH) {
        // Rejects names starting with the listed framework and library prefixes and names longer
        // than 12 characters. Geometry: two or more children, a width from 30% up to but not
        // including 85% of the screen, a height of at most 12%, a bottom below the status bar and
        // a top within 30% of the height below it. For sw 1080 the width must be at least 324 and
        // under 918. A status bar height of 0 rejects every view.
        if (!(view instanceof ViewGroup)) return false;
        String cn = view.getClass().getName();
        if (cn == null) return false;
        if (cn.startsWith("android.") || cn.startsWith("androidx.") || cn.startsWith("java.")
                || cn.startsWith("javax.") || cn.startsWith("com.dragon") || cn.startsWith("com.android")
                || cn.startsWith("com.google") || cn.startsWith("com.airbnb")) return false;
        if (cn.length() > 12) return false;
        if (((ViewGroup) view).getChildCount() < 2) return false;
        int w = view.getWidth();
        int h = view.getHeight();
        if (w <= 0 || h <= 0) return false;
        if (w >= sw * 0.85f) return false;
        if (w < sw * 0.3f) return false;
        if (h > sh * 0.12f) return false;
        int[] pos = new int[2];
        try { view.getLocationOnScreen(pos); } catch (Throwable t) { return false; }
        int top = pos[1];
        int bottom = top + h;
        if (sbH <= 0) return false;
        return bottom > sbH && top <= sbH + sh * 0.3f;
    }

    /**
     * Childless, textless thin bar near the top: height at most 1.2% of the screen height (28.8 px
     * for sh 2400), width between 1.5% and 60% and at least three times the height, overlapping
     * the band from the status bar down 6%.
     */
    private static boolean matchesHomeTopBar(View view, int sw, int sh, int sbH) {
        if (view instanceof TextView) {
            try {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) return false;
            } catch (Throwable t) {
                return false;
            }
        }
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() >= 1) return false;
        int w = view.getWidth();
        int h = view.getHeight();
        if (w <= 0 || h <= 0) return false;
        if (h > sh * 0.012f) return false;
        if (w < sw * 0.015f || w > sw * 0.6f) return false;
        if (w < h * 3) return false;
        int[] pos = new int[2];
        try { view.getLocationOnScreen(pos); } catch (Throwable t) { return false; }
        int top = pos[1];
        if (top + h <= sbH) return false;
        float band = sh * 0.06f;
        if (top > sbH + band) return false;
        String cn = view.getClass().getName();
        if (cn.contains("InfoHeader") || cn.contains("HeaderView")) return false;
        // Rejects only views that meet all three small top-left limits at once; if any one fails,
        // the bar matches.
        return !(pos[0] < sw * 0.12f) || !(w < sw * 0.15f) || !(h < band);
    }

    /**
     * Anything in the top strip: top within 8% and bottom within 12% of the height below the
     * status bar, at most 14% tall and 92% wide. With sbH 80 and sh 2400, the top must be at most
     * 272 and the bottom at most 368.
     */
    private static boolean matchesHomeTopControl(View view, int left, int top, int right, int bottom, int w, int h, int sw, int sh, int sbH) {
        if (w <= 0 || h <= 0 || bottom <= sbH) return false;
        if (top > sbH + sh * 0.08f) return false;
        if (bottom > sbH + sh * 0.12f) return false;
        // Views starting above the status bar bottom and no taller than the status bar plus 10 px
        // are left out.
        if (top < sbH && h <= sbH + 10) return false;
        if (w > sw * 0.95f && h > sh * 0.1f) return false;
        if (h > sh * 0.14f) return false;
        if (w > sw * 0.92f) return false;
        return true;
    }
}
