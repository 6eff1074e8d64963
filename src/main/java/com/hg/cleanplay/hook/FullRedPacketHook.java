/*
 * Hooks Activity.onResume so that, while an activity whose class name contains
 * "ShortSeriesActivity" is in front, a 300 ms main-thread poll walks its window's view tree and
 * lowers the alpha of red-packet widgets according to a preference. Each poll first collects
 * screen rectangles of small keyword-matched widgets, then traverses again and picks a target for
 * every keyword hit or suspect Lottie view: a small pendant container, a tight backdrop, or the
 * view itself. Original alpha, clickable and focusable values sit in weak maps so restoreAll can
 * undo every change when another activity resumes, the switch is turned off or the alpha setting
 * is zero. When the target is nearly invisible and the preference allows, its whole subtree is
 * made unclickable and registered with CleanPlayHook.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * 完整剧集播放器红包透明度控制 Hook
 *
 * 功能：通过 Activity.onResume Hook 检测完整剧集播放器，
 * 启动定时轮询遍历 View 树，找到红包容器 View 并设置透明度，
 * 离开播放器时立即恢复原始 alpha。
 */
public class FullRedPacketHook {

    private static final String TAG = "FullRedPacketHook";

    /** 轮询间隔 300ms */
    private static final long POLL_INTERVAL_MS = 300;

    /**
     * Bound to the main looper, so every poll reads and changes views on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * The one scheduled poll; startPolling cancels it before creating a new one, and stopPolling
     * needs this reference to remove it.
     */
    private static Runnable sPollRunnable;
    /**
     * Last resumed full-episode activity; onActivityResumed compares against it to detect a switch
     * between two such activities.
     */
    private static Activity sFullSeriesActivity;

    /** 记录被修改透明度的 View -> 原始 alpha，用于恢复 */
    private static final WeakHashMap<View, Float> sAppliedAlpha = new WeakHashMap<>();
    /** 记录完全透明且可点击已被禁用的 View */
    private static final WeakHashMap<View, Boolean> sClickBlocked = new WeakHashMap<>();

    /**
     * 判断 View 是否为已被透明度降低过的红包容器
     */
    public static boolean isRedPacketContainer(View view) {
        // Returns true only for views whose alpha this class changed and has not yet restored,
        // because restoreAll empties the map.
        if (view == null) return false;
        synchronized (sAppliedAlpha) {
            return sAppliedAlpha.containsKey(view);
        }
    }
    /** 记录被修改的 View 原始 clickable 状态 */
    private static final WeakHashMap<View, Boolean> sOrigClickable = new WeakHashMap<>();
    /** 记录被修改的 View 原始 focusable 状态 */
    private static final WeakHashMap<View, Boolean> sOrigFocusable = new WeakHashMap<>();

    /**
     * 注册 Activity.onResume Hook
     */
    public static void hook(XposedModule module, ClassLoader classLoader) {
        try {
            // Loads Activity through the given class loader without initializing it;
            // getDeclaredMethods below then sees only the methods Activity itself declares.
            Class<?> activityClass = Class.forName(
                    "android.app.Activity", false, classLoader);
            Method onResume = null;
            // Picks the zero-argument onResume; if none is found nothing is hooked and a warning
            // is logged.
            for (Method m : activityClass.getDeclaredMethods()) {
                if (m.getName().equals("onResume")
                        && m.getParameterTypes().length == 0) {
                    onResume = m;
                    break;
                }
            }

            if (onResume == null) {
                LogUtil.w(TAG + ": 未找到 Activity.onResume");
                return;
            }

            // The interceptor does its work before chain.proceed and catches its own errors, so
            // the app's onResume still runs and returns its normal result even if the red-packet
            // logic throws.
            module.hook(onResume)
                    .intercept(chain -> {
                        try {
                            Object thisObj = chain.getThisObject();
                            if (thisObj instanceof Activity) {
                                onActivityResumed((Activity) thisObj);
                            }
                        } catch (Throwable t) {
                            LogUtil.e(TAG + ": onResume 处理异常", t);
                        }
                        return chain.proceed();
                    });

            LogUtil.i(TAG + ": Activity.onResume Hook 已注册");
        } catch (Throwable t) {
            LogUtil.e(TAG + ": FullRedPacketHook 注册失败", t);
        }
    }

    /**
     * Activity 可见时的处理
     * 判断是否为完整剧集播放器，管理轮询生命周期
     */
    private static void onActivityResumed(Activity activity) {
        // Finishing activities are ignored, so a closing player neither restarts nor stops the
        // poll.
        if (activity == null || activity.isFinishing()) return;

        String className = activity.getClass().getName();
        // Detection rests only on this substring of the runtime class name; any subclass or
        // similarly named class counts.
        boolean isFullEpisode = className.contains("ShortSeriesActivity");

        // Resuming a second full-episode activity first restores the first one's views, so alpha
        // changes never straddle two players.
        if (isFullEpisode) {
            // 进入完整剧集页
            if (sFullSeriesActivity != null && sFullSeriesActivity != activity) {
                // 切换到另一个完整剧集页，恢复之前的
                restoreAll();
            }
            sFullSeriesActivity = activity;
            startPolling(activity);
            LogUtil.d(TAG + ": 检测到完整剧集播放器，红包透明度轮询已启动");
        } else {
            // 离开完整剧集页
            if (sFullSeriesActivity == activity) {
                sFullSeriesActivity = null;
            }
            stopPolling();
            restoreAll();
        }
    }

    /**
     * 启动轮询
     */
    private static void startPolling(Activity activity) {
        // Cancels any earlier poll first, so two runnables never run on the handler together.
        stopPolling();

        sPollRunnable = new Runnable() {
            @Override
            public void run() {
                // A finishing activity ends the loop without restoring; recorded changes stay
                // until the next restoreAll.
                if (activity == null || activity.isFinishing()) {
                    sPollRunnable = null;
                    return;
                }

                // 检查开关
                if (!PrefManager.isFullRedPacketEnabled()) {
                    restoreAll();
                    sPollRunnable = null;
                    sFullSeriesActivity = null;
                    return;
                }

                // Applies alpha and reschedules itself, repeating every 300 ms so views the app
                // adds or recreates later are caught too.
                applyRedPacketAlpha(activity);
                sHandler.postDelayed(this, POLL_INTERVAL_MS);
            }
        };

        // The first pass runs after one interval rather than at once, giving the resumed layout
        // time to be measured.
        sHandler.postDelayed(sPollRunnable, POLL_INTERVAL_MS);
    }

    /**
     * 停止轮询
     */
    private static void stopPolling() {
        if (sPollRunnable != null) {
            sHandler.removeCallbacks(sPollRunnable);
            sPollRunnable = null;
        }
    }

    /**
     * 遍历 DecorView，找到红包容器并设置透明度
     */
    private static void applyRedPacketAlpha(Activity activity) {
        try {
            View decorView = activity.getWindow().getDecorView();
            if (decorView == null) return;

            // A setting of zero or less counts as off and undoes every change.
            int alphaValue = PrefManager.getFullRedPacketAlpha();
            if (alphaValue <= 0) {
                // 透明度为0，恢复所有
                restoreAll();
                return;
            }

            // 转换为 View.setAlpha() 的浮点值：设置值越大越透明，100=完全透明
            float targetAlpha = (100 - alphaValue) / 100f;
            // Clamps settings outside 0..100, e.g. 120 would give -0.2 and becomes 0.
            if (targetAlpha < 0f) targetAlpha = 0f;
            if (targetAlpha > 1f) targetAlpha = 1f;

            // 屏幕尺寸：用于判定"小型挂件"并防止把整屏父布局误当作红包容器
            int sw = 0, sh = 0;
            // Three fallbacks for the screen size: real metrics including system bars, then
            // getSize, then resource metrics; if all fail sw and sh stay 0, which later code reads
            // as "size unknown" and uses to skip size checks.
            try {
                android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                sw = dm.widthPixels;
                sh = dm.heightPixels;
            } catch (Throwable t) {
                try {
                    android.graphics.Point p = new android.graphics.Point();
                    activity.getWindowManager().getDefaultDisplay().getSize(p);
                    sw = p.x;
                    sh = p.y;
                } catch (Throwable t2) {
                    try {
                        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                        sw = dm.widthPixels;
                        sh = dm.heightPixels;
                    } catch (Throwable ignored) {}
                }
            }
            if (sw <= 0 || sh <= 0) {
                LogUtil.w(TAG + ": 屏幕尺寸获取失败 sw=" + sw + " sh=" + sh + "，容器识别将跳过尺寸限制");
            }

            // 预收集已被关键字标记的红包挂件矩形，供 Lottie 候选的重叠判定
            java.util.List<Rect> taggedRects = new java.util.ArrayList<>();
            // Must run before traverseAndApply, whose Lottie test checks candidates against these
            // rectangles.
            collectRedPacketRects(decorView, taggedRects, sw, sh);

            traverseAndApply(decorView, targetAlpha, taggedRects, sw, sh);
        } catch (Throwable t) {
            LogUtil.e(TAG + ": applyRedPacketAlpha 异常", t);
        }
    }

    /**
     * 收集所有已被关键字标记的红包挂件矩形（含外扩，供 Lottie 候选的重叠判定）
     */
    private static void collectRedPacketRects(View view, java.util.List<Rect> rects, int sw, int sh) {
        if (view == null) return;
        try {
            // Only keyword-matched views feed the list; Lottie views alone add nothing here.
            if (RedPacketHook.containsRedPacketKeyword(view.getClass().getName())) {
                int w = view.getWidth();
                int h = view.getHeight();
                // Small means both sides at most 30% of the screen, e.g. at most 324 x 720 on a
                // 1080 x 2400 screen; with no screen size every match counts as small.
                boolean isSmall = sw <= 0 || sh <= 0
                        || (w > 0 && h > 0 && w <= sw * 0.3f && h <= sh * 0.3f);
                if (isSmall) {
                    Rect r = getScreenRect(view);
                    if (r != null && r.width() > 0 && r.height() > 0) {
                        // A negative inset grows the rectangle by 64 px on each side, so a Lottie
                        // view near the widget, not only on it, counts as overlapping.
                        r.inset(-64, -64);
                        rects.add(r);
                    }
                    // 同时记录匹配到的小型挂件容器矩形
                    ViewGroup container = findRedPacketPendantContainer(view, sw, sh);
                    if (container != null) {
                        Rect rc = getScreenRect(container);
                        if (rc != null && rc.width() > 0 && rc.height() > 0) {
                            rc.inset(-8, -8);
                            rects.add(rc);
                        }
                    }
                }
            }
            // Recursion continues below a match, so nested matches add their own rectangles.
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    collectRedPacketRects(vg.getChildAt(i), rects, sw, sh);
                }
            }
        } catch (Throwable t) {
            LogUtil.e(TAG + ": collectRedPacketRects 异常", t);
        }
    }

    /**
     * 识别"红包挂件容器"——向上最多 4 层，必须是小型、接近正方形的 ViewGroup，
     * 且除命中 View 外还有子节点的子树含红包关键字或 Lottie，
     * 用来避免把整屏父布局当作红包容器。
     */
    private static ViewGroup findRedPacketPendantContainer(View view, int sw, int sh) {
        try {
            android.view.ViewParent cur = view.getParent();
            int depth = 0;
            // Checks at most four ancestors; one failing a test is skipped and the walk goes on
            // upward, it does not stop.
            while (cur instanceof ViewGroup && depth < 4) {
                ViewGroup vg = (ViewGroup) cur;
                int w = vg.getWidth();
                int h = vg.getHeight();
                // 必须是小型容器（不超过屏幕 40%）
                if (sw > 0 && sh > 0 && (w <= 0 || h <= 0
                        || w > sw * 0.4f || h > sh * 0.4f)) {
                    cur = cur.getParent(); depth++; continue;
                }
                // 长宽比接近正方形（挂件通常是圆角方块/椭圆）
                float ratio = Math.max((float) w / Math.max(h, 1), (float) h / Math.max(w, 1));
                if (ratio > 2.5f) {
                    cur = cur.getParent(); depth++; continue;
                }
                // 其他子节点的子树须含红包关键字或 Lottie
                if (hasRedPacketRelatedChild(vg, view)) {
                    return vg;
                }
                cur = cur.getParent(); depth++;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * 判断容器中除 self 外是否有子节点的子树包含红包关键字或 Lottie
     */
    private static boolean hasRedPacketRelatedChild(ViewGroup vg, View self) {
        try {
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // Skipping self keeps the matched view from making its own parent qualify.
                if (child == null || child == self) continue;
                if (subtreeHasRedPacketOrLottie(child)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 从关键字命中的 View 向上最多 6 层寻找小型挂件容器。
     * 必须是不超过半屏、长宽比 ≤ 4 的 ViewGroup。
     * 比 findRedPacketPendantContainer 更宽松：只要 subtree 含红包或 Lottie 即可作为挂件锚点。
     */
    private static ViewGroup findPendantByLottieAncestor(View view, int sw, int sh) {
        try {
            android.view.ViewParent cur = view.getParent();
            int depth = 0;
            // Looser than findRedPacketPendantContainer: six levels, up to half the screen and a
            // ratio up to 4.
            while (cur instanceof ViewGroup && depth < 6) {
                ViewGroup vg = (ViewGroup) cur;
                int w = vg.getWidth();
                int h = vg.getHeight();
                if (sw > 0 && sh > 0 && (w <= 0 || h <= 0
                        || w > sw * 0.5f || h > sh * 0.5f)) {
                    cur = cur.getParent(); depth++; continue;
                }
                float ratio = Math.max((float) w / Math.max(h, 1), (float) h / Math.max(w, 1));
                if (ratio > 4.0f) {
                    cur = cur.getParent(); depth++; continue;
                }
                // 子树任意后代出现红包/Lottie 节点即可（不要求当前 View 自身名）
                if (subtreeHasRedPacketOrLottie(vg)) {
                    return vg;
                }
                cur = cur.getParent(); depth++;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Logs up to six levels from the view upward with size, child count and a subtree scan; it is
     * called for every keyword hit on each poll.
     */
    private static void dumpParentChain(View view, String tag) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(TAG).append(": 父链诊断 ").append(tag).append(" ->");
            View cur = view;
            int i = 0;
            while (cur != null && i < 6) {
                sb.append("\n  [").append(i).append("] ").append(cur.getClass().getName())
                        .append(" w=").append(cur.getWidth())
                        .append(" h=").append(cur.getHeight());
                if (cur instanceof ViewGroup) {
                    sb.append(" children=").append(((ViewGroup) cur).getChildCount());
                    sb.append(" lottieSub=").append(subtreeHasRedPacketOrLottie(cur));
                }
                android.view.ViewParent p = cur.getParent();
                cur = (p instanceof View) ? (View) p : null;
                i++;
            }
            LogUtil.d(sb.toString());
        } catch (Throwable ignored) {}
    }

    /** 判断子树中任意 View 是否包含红包关键字或 Lottie 路径 */
    private static boolean subtreeHasRedPacketOrLottie(View v) {
        if (v == null) return false;
        try {
            String className = v.getClass().getName();
            if (className != null) {
                // Lottie is matched case-insensitively on the class name, while the keyword test
                // gets the unchanged name.
                String lowerName = className.toLowerCase();
                if (lowerName.contains("lottie")) return true;
                if (RedPacketHook.containsRedPacketKeyword(className)) return true;
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    // Depth-first search that returns at the first hit, so a match early in the
                    // tree cuts the scan short.
                    if (subtreeHasRedPacketOrLottie(vg.getChildAt(i))) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** 获取 View 屏幕矩形 */
    private static Rect getScreenRect(View view) {
        try {
            int[] loc = new int[2];
            // Absolute screen coordinates plus the current size; null on failure, which every
            // caller checks.
            view.getLocationOnScreen(loc);
            return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
        } catch (Throwable t) {
            return null;
        }
    }

    /** 判断矩形是否与任意命中区域相交 */
    private static boolean intersectsAny(Rect r, java.util.List<Rect> rects) {
        if (r == null || rects == null) return false;
        for (Rect x : rects) {
            // Rect.intersects is strict, so rectangles that only share an edge do not count as
            // overlapping.
            if (x != null && Rect.intersects(r, x)) return true;
        }
        return false;
    }

    /** 判断是否为右下角控制区 */
    private static boolean isBottomRightControl(int x, int y, int w, int h, int sw, int sh) {
        if (sw <= 0 || sh <= 0) return false;
        // Uses the view's centre: on 1080 x 2400 it must lie beyond x 756 and y 1680; with no
        // screen size nothing counts as the control area.
        int cx = x + w / 2;
        int cy = y + h / 2;
        return cx > sw * 0.7f && cy > sh * 0.7f;
    }

    /**
     * 递归遍历 View 树，找到红包容器并设置 alpha
     *
     * @param taggedRects 已被关键字命中的红包挂件屏幕矩形列表，用于 Lottie 候选的重叠判定
     */
    private static void traverseAndApply(View view, float alpha,
                                         java.util.List<Rect> taggedRects, int sw, int sh) {
        if (view == null) return;
        try {
            String className = view.getClass().getName();
            // 方式一：类名包含红包关键字
            boolean isRedPacket = RedPacketHook.containsRedPacketKeyword(className);

            // 方式二：Lottie 类名不含红包关键字，按 Lottie + 尺寸/右区/重叠 联合判定
            boolean isLottieSuspect = false;
            // The Lottie route is tried only for views without the keyword and needs a known
            // screen size.
            if (!isRedPacket && className != null) {
                String lowerName = className.toLowerCase();
                if (lowerName.contains("lottie")) {
                    int w = view.getWidth();
                    int h = view.getHeight();
                    // At most 20% of each screen side, e.g. 216 x 480 on 1080 x 2400, with
                    // width/height between 0.6 and 1.6.
                    if (w > 0 && h > 0 && sw > 0 && sh > 0
                            && w <= sw * 0.2f && h <= sh * 0.2f) {
                        float ratio = (float) w / h;
                        if (ratio >= 0.6f && ratio <= 1.6f) {
                            // 右半屏定位检查（挂件一般在右区但不在最右下控制组）
                            int[] loc = new int[2];
                            try { view.getLocationOnScreen(loc); } catch (Throwable ignored) { loc = null; }
                            // Requires a positive top edge and a centre at or right of 40% of the
                            // screen width; a failed location lookup leaves loc null and rejects
                            // the view.
                            if (loc != null && loc[1] > 0 && loc[0] + w / 2 >= sw * 0.4f) {
                                // 候选 Lottie 与已命中的红包容器矩形相交，几乎可以确认
                                Rect cr = new Rect(loc[0], loc[1], loc[0] + w, loc[1] + h);
                                // Overlapping a tagged rectangle is enough; with no tagged
                                // rectangles at all, the view must lie outside the bottom-right
                                // area and either have a keyword sibling or not belong to
                                // HomeCleanHook's right button group.
                                if (intersectsAny(cr, taggedRects)) {
                                    isLottieSuspect = true;
                                } else if (taggedRects.isEmpty()
                                        && !isBottomRightControl(loc[0], loc[1], w, h, sw, sh)
                                        && (hasRedPacketKeywordSibling(view)
                                            || !HomeCleanHook.isRightButtonGroupMember(view, sw, sh))) {
                                    // 无参照且非右下角群组成员——保守命中
                                    isLottieSuspect = true;
                                }
                            }
                        }
                    }
                }
            }

            // After a hit the method returns without visiting children, so views nested inside a
            // handled view are never handled on their own.
            if (isRedPacket || isLottieSuspect) {
                if (isRedPacket) {
                    // Diagnostic parent chain for keyword hits only, logged on every poll.
                    dumpParentChain(view, "kwHit=" + className + " sw=" + sw + " sh=" + sh);
                }
                // 关键：向上寻找小型挂件容器，设置挂件本身而不是整屏父布局
                ViewGroup pendant = null;
                View target = view;
                if (sw > 0 && sh > 0) {
                    // Pendant searches run only for keyword hits; a Lottie suspect can only reach
                    // a tight backdrop or stay the target itself.
                    if (isRedPacket) {
                        pendant = findRedPacketPendantContainer(view, sw, sh);
                        if (pendant == null) {
                            // 宽松兜底：向上找第一个包含红包/Lottie 子树的小型 ViewGroup
                            pendant = findPendantByLottieAncestor(view, sw, sh);
                        }
                    }
                    // Without a pendant, a tight backdrop is tried; if none fits, the hit view
                    // itself is the target.
                    if (pendant == null) {
                        // 紧密背景匹配：用尺寸+位置匹配紧贴命中 View 的父 ViewGroup 作为目标
                        View backdrop = findTightBackdrop(view, sw, sh);
                        if (backdrop != null) {
                            target = backdrop;
                        }
                    } else {
                        LogUtil.d(TAG + ": 命中红包挂件容器 " + pendant.getClass().getName()
                                + " w=" + pendant.getWidth() + " h=" + pendant.getHeight());
                        target = pendant;
                    }
                } else {
                    // With no screen size no backdrop search runs, and the finders' size limits
                    // are skipped.
                    if (isRedPacket) {
                        pendant = findRedPacketPendantContainer(view, sw, sh);
                        if (pendant == null) {
                            pendant = findPendantByLottieAncestor(view, sw, sh);
                        }
                    }
                    if (pendant != null) {
                        LogUtil.d(TAG + ": 命中红包挂件容器(无屏尺寸) " + pendant.getClass().getName()
                                + " w=" + pendant.getWidth() + " h=" + pendant.getHeight());
                        target = pendant;
                    }
                }
                // 记录原始 alpha
                if (sAppliedAlpha.get(target) == null) {
                    sAppliedAlpha.put(target, target.getAlpha());
                }
                // 应用透明度
                if (Math.abs(target.getAlpha() - alpha) > 0.01f) {
                    target.setAlpha(alpha);
                    LogUtil.d(TAG + ": 红包透明度应用 "
                            + target.getClass().getName() + " alpha=" + target.getAlpha() + " target=" + alpha);
                }
                // 完全透明时根据防误触开关控制点击
                {
                    try {
                        boolean transparentClickDisabled = PrefManager.isTransparentUnclickableEnabled();
                        // Blocking applies at alpha 0.05 or less, i.e. settings of 95 and above.
                        boolean shouldBlock = alpha <= 0.05f;
                        boolean alreadyBlocked = sClickBlocked.containsKey(target);
                        // Blocks a target only once; the else branch unblocks it when alpha rises
                        // above 0.05 or the preference is turned off.
                        if (shouldBlock && transparentClickDisabled && !alreadyBlocked) {
                            // 递归禁用整个挂件子树的可点击状态
                            setRecursiveClickable(target, false, true);
                            // 同步登记到 CleanPlayHook 的透明拦截集合
                            CleanPlayHook.addTransparentBlockedView(target);
                            sClickBlocked.put(target, true);
                            LogUtil.d(TAG + ": 红包容器完全透明，已禁用点击 " + target.getClass().getName());
                        } else if (alreadyBlocked && (!shouldBlock || !transparentClickDisabled)) {
                            // 先恢复可点击状态，再从拦截集合中移除
                            setRecursiveClickable(target, true, false);
                            CleanPlayHook.removeTransparentBlockedView(target);
                            sClickBlocked.remove(target);
                            LogUtil.d(TAG + ": 红包容器点击已恢复 " + target.getClass().getName());
                        }
                    } catch (Throwable t) {
                        LogUtil.e(TAG + ": 红包容器点击控制异常", t);
                    }
                }
                // 不再继续遍历此容器（已处理、避免重复设置）
                return;
            }

            // 继续遍历子节点（仅在未命中时向下搜索）
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    traverseAndApply(vg.getChildAt(i), alpha, taggedRects, sw, sh);
                }
            }
        } catch (Throwable t) {
            LogUtil.e(TAG + ": traverseAndApply 异常", t);
        }
    }

    /**
     * 判断 View 的兄弟节点中是否含有红包关键字。
     */
    private static boolean hasRedPacketKeywordSibling(View view) {
        try {
            android.view.ViewParent p = view.getParent();
            // A view with no ViewGroup parent has no siblings and yields false.
            if (!(p instanceof ViewGroup)) return false;
            ViewGroup vg = (ViewGroup) p;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View sib = vg.getChildAt(i);
                if (sib == null || sib == view) continue;
                if (RedPacketHook.containsRedPacketKeyword(sib.getClass().getName())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 沿父链向上最多 4 层查找紧密背景 ViewGroup：长宽比接近正方形、
     * 宽高为命中 View 的 1.2~3.5 倍、中心与命中 View 重叠且小于半屏。
     * 找到后作为等效命中点一并应用透明度并禁用点击。
     */
    private static View findTightBackdrop(View lottie, int sw, int sh) {
        if (lottie == null) return null;
        try {
            int lw = lottie.getWidth();
            int lh = lottie.getHeight();
            // Unmeasured hit views have no usable size ratio, so no backdrop is searched.
            if (lw <= 0 || lh <= 0) return null;
            int[] lloc = new int[2];
            lottie.getLocationOnScreen(lloc);
            int lcx = lloc[0] + lw / 2;
            int lcy = lloc[1] + lh / 2;
            android.view.ViewParent cur = lottie.getParent();
            int depth = 0;
            while (cur instanceof ViewGroup && depth < 4) {
                ViewGroup vg = (ViewGroup) cur;
                int pw = vg.getWidth();
                int ph = vg.getHeight();
                // Unmeasured ancestors are skipped, not treated as a stop.
                if (pw <= 0 || ph <= 0) { cur = cur.getParent(); depth++; continue; }
                float ratio = (float) pw / ph;
                boolean ratioOk = ratio >= 0.6f && ratio <= 1.8f;
                // 背景宽高须为命中 View 的 1.2~3.5 倍
                boolean sizeOk = pw >= lw * 1.2f && pw <= lw * 3.5f
                        && ph >= lh * 1.2f && ph <= lh * 3.5f;
                int[] ploc = new int[2];
                vg.getLocationOnScreen(ploc);
                int pcx = ploc[0] + pw / 2;
                int pcy = ploc[1] + ph / 2;
                // Centres must lie within half the larger of the two sizes: for a 100 px view in a
                // 200 px parent, within 100 px on each axis.
                boolean centerClose = Math.abs(pcx - lcx) <= Math.max(lw, pw) / 2
                        && Math.abs(pcy - lcy) <= Math.max(lh, ph) / 2;
                if (ratioOk && sizeOk && centerClose
                        && pw < sw * 0.5f && ph < sh * 0.5f) {
                    return vg;
                }
                cur = cur.getParent(); depth++;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * 递归禁用/恢复 View 及其子节点的可点击、可聚焦状态
     *
     * @param block true=禁用点击并记录原始状态，false=恢复原始状态
     */
    private static void setRecursiveClickable(View view, boolean restoreMode, boolean block) {
        if (view == null) return;
        try {
            if (block) {
                // 禁用点击：记录原始状态后设为 false
                if (!sOrigClickable.containsKey(view)) {
                    sOrigClickable.put(view, view.isClickable());
                }
                if (!sOrigFocusable.containsKey(view)) {
                    sOrigFocusable.put(view, view.isFocusable());
                }
                // Setters are called only on change, avoiding needless state updates on every
                // poll.
                if (view.isClickable()) {
                    view.setClickable(false);
                }
                if (view.isFocusable()) {
                    view.setFocusable(false);
                }
            } else {
                // 恢复点击：从记录中取出原始状态
                Boolean origCl = sOrigClickable.remove(view);
                if (origCl != null && view.isClickable() != origCl) {
                    view.setClickable(origCl);
                }
                Boolean origFo = sOrigFocusable.remove(view);
                if (origFo != null && view.isFocusable() != origFo) {
                    view.setFocusable(origFo);
                }
            }

            // 递归子节点
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    setRecursiveClickable(vg.getChildAt(i), restoreMode, block);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 恢复所有红包容器的原始 alpha
     */
    private static void restoreAll() {
        try {
            // Same lock as isRedPacketContainer; setAlpha and the other maps do not alter
            // sAppliedAlpha's key set during the loop.
            synchronized (sAppliedAlpha) {
                for (View view : sAppliedAlpha.keySet()) {
                    if (view != null) {
                        Float original = sAppliedAlpha.get(view);
                        if (original != null) {
                            // Puts back the alpha saved at the first change, whatever was applied
                            // since.
                            view.setAlpha(original);
                        }
                        // 恢复被禁用的点击状态，并从透明拦截集合中移除
                        if (sClickBlocked.containsKey(view)) {
                            setRecursiveClickable(view, true, false);
                            CleanPlayHook.removeTransparentBlockedView(view);
                            sClickBlocked.remove(view);
                        }
                    }
                }
                // Cleared afterwards so the next poll records fresh originals.
                sAppliedAlpha.clear();
            }
        } catch (Throwable t) {
            LogUtil.e(TAG + ": restoreAll 异常", t);
        }
    }
}
