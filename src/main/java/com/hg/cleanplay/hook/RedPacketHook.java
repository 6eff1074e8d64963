/*
 * Hides floating red-packet style views in the hooked app by intercepting
 * WindowManagerImpl.addView, the one-argument ViewGroup.addView, ViewGroup.addViewInner and
 * View.setVisibility(int). hook() registers all four, and each interceptor checks PrefManager on
 * every call before matching the view's fully qualified class name against RED_PACKET_KEYWORDS.
 * setVisibility also applies a Lottie size and position heuristic. Matches are hidden either by
 * setting them INVISIBLE before the original call proceeds or by rewriting the visibility
 * argument. Screen width, height and orientation are cached in static fields by ensureScreenSize
 * and shared by every size check. The addView interceptor also depends on sInHomeFeed, which is
 * set from outside through setHomeFeedActive.
 */
package com.hg.cleanplay.hook;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 悬浮红包窗口屏蔽 Hook
 * <p>
 * 策略：
 * 1. WindowManagerImpl.addView() 拦截 - 主力拦截（拦截浮窗红包类名/布局）
 * 2. ViewGroup.addView() 公开API 拦截 - 补充同Window内子View添加
 * 3. ViewGroup.addViewInner() 拦截 - 兜底拦截所有 addView 变体
 * 4. View.setVisibility() 拦截 - 兜底将红包View的 VISIBLE 改为 INVISIBLE
 *
 * 类名匹配使用宽泛关键词，附带"屏幕大小检测"防误杀。
 */
public class RedPacketHook {

    private static final String TAG = "RedPacketHook";

    /**
     * Minimum gap between two "not hidden" debug logs; one timestamp is shared by every
     * interceptor that logs misses.
     */
    private static final long MISS_LOG_INTERVAL_MS = 800;
    private static long sLastMissLogTime = 0;

    /**
     * Logs and returns true only if at least 800 ms of uptime have passed since the last logged
     * miss. For example, after a log at 1000 ms, a miss at 1500 ms is dropped and one at 1800 ms
     * is logged. Because the clock is shared, a miss logged by one hook also silences the others
     * for that window.
     */
    private static boolean logMissRateLimit(String msg) {
        long now = SystemClock.uptimeMillis();
        if (now - sLastMissLogTime < MISS_LOG_INTERVAL_MS) return false;
        sLastMissLogTime = now;
        LogUtil.d(msg);
        return true;
    }

    /**
     * Used only to keep framework and library classes out of the miss logs, never to decide
     * hiding; a null name counts as framework, so it is not logged.
     */
    private static boolean isFrameworkClass(String clsName) {
        if (clsName == null) return true;
        return clsName.startsWith("android.")
                || clsName.startsWith("com.android.")
                || clsName.startsWith("androidx.")
                || clsName.startsWith("kotlinx.")
                || clsName.startsWith("kotlin.")
                || clsName.startsWith("java.")
                || clsName.startsWith("javax.")
                || clsName.startsWith("com.google.android.material")
                || clsName.startsWith("com.google.android.flexbox")
                || clsName.startsWith("org.jetbrains");
    }

    /** 红包类名关键词（全部小写，匹配时转小写比较） */
    private static final String[] RED_PACKET_KEYWORDS = {
        "redpacket", "red_packet", "red-packet", "redpackage",
        "redpack", "hongbao", "hongbaoview", "hongbaowindow",
        "hongbao_", "hongbao",
        "redbag", "red_bag", "redbagview", "red_bag_view",
        "envelope", "redenvelope",
        "luckybag", "lucky_bag", "luckybox", "lucky_box",
        "luckydog", "luckycat", "lucky",
        "profit", "cash", "bonus",
        "goldcoin", "giftbox", "gift_box", "gift",
        "reward", "prize", "treasure", "chest",
        "coin", "wallet", "coupon"
    };

    /**
     * Cached real display size in pixels; 0 means not yet known, and every size rule that needs it
     * is skipped or relaxed while it is 0.
     */
    private static int sScreenW = 0;
    private static int sScreenH = 0;
    /**
     * Orientation the cached size was measured in; a different current orientation makes
     * ensureScreenSize measure again.
     */
    private static int sScreenOrientation = 0;

    /** 是否在首页 Feed 上下文 */
    private static volatile boolean sInHomeFeed = false;

    /**
     * Each registration has its own try/catch, so one method that cannot be found or hooked does
     * not stop the others from being registered.
     */
    public static void hook(XposedModule module, ClassLoader classLoader) {
        // 拦截WindowManager.addView（主力拦截 — 悬浮窗场景）
        hookWindowManagerAddView(module, classLoader);

        // 拦截ViewGroup.addView（补充 — 同Window内子View添加）
        hookViewGroupAddView(module, classLoader);

        // 拦截ViewGroup.addViewInner（兜底 — 所有addView变体）
        hookViewGroupAddViewInner(module, classLoader);

        // 拦截View.setVisibility（兜底 — 强制红包View隐藏）
        hookViewSetVisibility(module, classLoader);
    }

    /**
     * 拦截 WindowManagerImpl.addView - 主力拦截
     * 浮窗不依赖HomeFeed标志位，按类名/布局匹配即拦截
     */
    private static void hookWindowManagerAddView(XposedModule module, ClassLoader classLoader) {
        try {
            // Loaded through the target's class loader without running static initializers.
            Class<?> wmiClass = Class.forName("android.view.WindowManagerImpl", false, classLoader);

            Method method = null;
            // Only the overload with exactly (View, ViewGroup.LayoutParams) is accepted, compared
            // by class identity.
            for (Method m : wmiClass.getDeclaredMethods()) {
                if (m.getName().equals("addView") && m.getParameterTypes().length == 2) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0] == View.class && params[1] == ViewGroup.LayoutParams.class) {
                        method = m;
                        break;
                    }
                }
            }
            if (method == null) {
                LogUtil.w("RedPacketHook: 未找到 WindowManagerImpl.addView(View, LayoutParams)");
                return;
            }

            module.hook(method).intercept(chain -> {
                try {
                    // Preferences are read on every call, so turning the option off takes effect
                    // without re-hooking.
                    if (!PrefManager.isInitialized() || !PrefManager.isHomeCleanHideRedPacketEnabled()) {
                        return chain.proceed();
                    }

                    List<Object> args = chain.getArgs();
                    if (args == null || args.size() < 2) return chain.proceed();

                    View view = (View) args.get(0);
                    ViewGroup.LayoutParams paramsObj = (ViewGroup.LayoutParams) args.get(1);
                    if (view == null || paramsObj == null) return chain.proceed();

                    // Only WindowManager.LayoutParams carry the window type the next filter needs.
                    if (!(paramsObj instanceof WindowManager.LayoutParams)) return chain.proceed();

                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) paramsObj;

                    // 只处理浮窗类型
                    if (!isFloatingWindowType(lp.type)) return chain.proceed();

                    // A view being added to a window usually has not been laid out yet and reports
                    // 0, so the layout params are used instead. Those can be negative:
                    // WRAP_CONTENT gives vw = -2, which never reaches the 98% test, so such a
                    // window counts as not full screen.
                    int vw = view.getWidth();
                    int vh = view.getHeight();
                    if (vw <= 0) vw = lp.width;
                    if (vh <= 0) vh = lp.height;

                    // 全屏窗口不隐藏
                    boolean isFullScreen = (lp.width == WindowManager.LayoutParams.MATCH_PARENT
                            && lp.height == WindowManager.LayoutParams.MATCH_PARENT);

                    // 布局参数非全屏时，按实际尺寸是否接近屏幕大小判断
                    if (!isFullScreen) {
                        ensureScreenSize(view);
                        if (sScreenW > 0 && sScreenH > 0) {
                            // On a 1080x2400 screen, the window needs vw >= 1058.4 and vh >= 2352
                            // to count as full screen.
                            if (vw >= sScreenW * 0.98f && vh >= sScreenH * 0.98f) {
                                isFullScreen = true;
                            }
                        }
                    }

                    String clsName = view.getClass().getName();

                    // The window root's own class name is checked first; a full-screen match is
                    // only logged so that page-sized windows are never hidden.
                    if (containsRedPacketKeyword(clsName)) {
                        if (isFullScreen) {
                            LogUtil.d("RedPacketHook: 类名命中但全屏，未隐藏 "
                                    + clsName + " type=" + lp.type + " w=" + vw + " h=" + vh);
                        } else {
                            // Hidden before proceeding, so the window is still added but starts
                            // out invisible.
                            view.setVisibility(View.INVISIBLE);
                            LogUtil.i("RedPacketHook: 隐藏红包悬浮窗 "
                                    + clsName + " type=" + lp.type + " w=" + vw + " h=" + vh);
                        }
                    } else {
                        if (!isFullScreen) {
                            // 递归检查子View树
                            if (hideKeywordViewsInTree(view, "窗口")) {
                                return chain.proceed();
                            }
                            // 面积超过屏幕80%的窗口不记录日志
                            ensureScreenSize(view);
                            // On 1080x2400, a window up to 864 x 1920 is logged, and any window is
                            // logged while the screen size is unknown.
                            if (sScreenW <= 0 || sScreenH <= 0
                                    || (vw <= sScreenW * 0.8f && vh <= sScreenH * 0.8f)) {
                                LogUtil.d("RedPacketHook: 浮窗(未隐藏) " + clsName
                                        + " type=" + lp.type
                                        + " w=" + vw + " h=" + vh
                                        + " lpW=" + lp.width + " lpH=" + lp.height);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Failures are logged and fall through to proceed, so the window is still
                    // added.
                    LogUtil.e("RedPacketHook: addView 处理异常", t);
                }

                return chain.proceed();
            });

            LogUtil.i("RedPacketHook: WindowManager.addView Hook 已注册");
        } catch (Throwable t) {
            LogUtil.e("RedPacketHook: WindowManager.addView 注册失败", t);
        }
    }

    /**
     * 拦截 ViewGroup.addView 公开API（补充）
     * 未命中日志按时间间隔限流
     */
    private static void hookViewGroupAddView(XposedModule module, ClassLoader classLoader) {
        try {
            Class<?> vgClass = Class.forName("android.view.ViewGroup", false, classLoader);

            Method method = null;
            for (Method m : vgClass.getDeclaredMethods()) {
                // Only addView(View) is matched here; other addView overloads are not intercepted
                // by this hook.
                if (m.getName().equals("addView") && m.getParameterTypes().length == 1) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0] == View.class) {
                        method = m;
                        break;
                    }
                }
            }
            // Unlike the other registrations, a missing method returns without a log.
            if (method == null) return;

            module.hook(method).intercept(chain -> {
                try {
                    // 仅在首页 Feed 上下文中生效
                    if (!sInHomeFeed) return chain.proceed();
                    if (!PrefManager.isInitialized()
                            || !PrefManager.isHomeCleanHideRedPacketEnabled()) {
                        return chain.proceed();
                    }

                    List<Object> args = chain.getArgs();
                    if (args == null || args.isEmpty()) return chain.proceed();
                    View topView = (View) args.get(0);
                    if (topView == null) return chain.proceed();

                    String clsName = topView.getClass().getName();
                    if (containsRedPacketKeyword(clsName)) {
                        // Runs before the add proceeds, so any parent hidden by hideRedPacketView
                        // is the one the view had before this call.
                        hideRedPacketView(topView);
                        LogUtil.i("RedPacketHook: [addView]隐藏红包View " + clsName);
                    } else {
                        // Searches the children the added view already carries, because the view's
                        // own name did not match.
                        if (!hideKeywordViewsInTree(topView, "addView")) {
                            if (!isFrameworkClass(clsName)) {
                                ViewParent parent = topView.getParent();
                                logMissRateLimit("RedPacketHook: [addView](未隐藏) " + clsName
                                        + " parent=" + (parent != null ? parent.getClass().getName() : "null"));
                            }
                        }
                    }
                } catch (Throwable t) {
                    LogUtil.e("RedPacketHook: ViewGroup.addView 处理异常", t);
                }
                return chain.proceed();
            });

            LogUtil.i("RedPacketHook: ViewGroup.addView Hook 已注册");
        } catch (Throwable t) {
            LogUtil.e("RedPacketHook: ViewGroup.addView 注册失败", t);
        }
    }

    /**
     * 拦截 ViewGroup.addViewInner（兜底）
     * 覆盖所有 addView 变体
     */
    private static void hookViewGroupAddViewInner(XposedModule module, ClassLoader classLoader) {
        try {
            Class<?> vgClass = Class.forName("android.view.ViewGroup", false, classLoader);

            Method method = null;
            for (Method m : vgClass.getDeclaredMethods()) {
                // Takes the first declared addViewInner with four parameters, without checking
                // their types.
                if (m.getName().equals("addViewInner") && m.getParameterTypes().length == 4) {
                    method = m;
                    break;
                }
            }
            if (method == null) {
                LogUtil.w("RedPacketHook: 未找到 ViewGroup.addViewInner");
                return;
            }

            module.hook(method).intercept(chain -> {
                try {
                    // addViewInner 不受 sInHomeFeed 限制
                    List<Object> args = chain.getArgs();
                    // A missing or null child, or the option being disabled, lets the add go
                    // through untouched.
                    View child = (args != null && !args.isEmpty()) ? (View) args.get(0) : null;
                    if (child == null || !PrefManager.isInitialized()
                            || !PrefManager.isHomeCleanHideRedPacketEnabled()) {
                        return chain.proceed();
                    }

                    // 白名单：豁免本模块自绘 UI
                    Object thisObj = chain.getThisObject();
                    // thisObj is the ViewGroup receiving the child; isOwnUiSubtree walks upward
                    // from it, so any container inside a TAG_OWN_UI-tagged view is exempt.
                    if (isOwnUiSubtree((View) thisObj)) return chain.proceed();
                    // 子View自身带标记时同样豁免
                    if (isOwnUiSubtree(child)) return chain.proceed();

                    String clsName = child.getClass().getName();
                    if (containsRedPacketKeyword(clsName)) {
                        // Unlike the addView path, only the child is hidden here; its parent is
                        // never touched.
                        child.setVisibility(View.INVISIBLE);
                        LogUtil.i("RedPacketHook: [addViewInner]隐藏红包View " + clsName);
                    } else {
                        // 子View树递归检查
                        if (!hideKeywordViewsInTree(child, "addViewInner")) {
                            if (!isFrameworkClass(clsName)) {
                                // Reports the receiving group as the parent, since the child is
                                // not attached yet at this point.
                                View parent = (View) thisObj;
                                logMissRateLimit("RedPacketHook: [addViewInner](未隐藏) " + clsName
                                        + " parent=" + (parent != null ? parent.getClass().getName() : "null"));
                            }
                        }
                    }
                } catch (Throwable t) {
                    LogUtil.e("RedPacketHook: addViewInner 处理异常", t);
                    return null;
                }
                return chain.proceed();
            });

            LogUtil.i("RedPacketHook: ViewGroup.addViewInner Hook 已注册");
        } catch (Throwable t) {
            LogUtil.e("RedPacketHook: addViewInner 注册失败", t);
        }
    }

    /**
     * 拦截 View.setVisibility（兜底）
     * 红包View被设为 VISIBLE 时改为 INVISIBLE
     */
    private static void hookViewSetVisibility(XposedModule module, ClassLoader classLoader) {
        try {
            Class<?> viewClass = Class.forName("android.view.View", false, classLoader);

            Method method = null;
            for (Method m : viewClass.getDeclaredMethods()) {
                if (m.getName().equals("setVisibility") && m.getParameterTypes().length == 1) {
                    Class<?>[] params = m.getParameterTypes();
                    // Matches the primitive int parameter, so only setVisibility(int) is hooked.
                    if (params[0] == int.class) {
                        method = m;
                        break;
                    }
                }
            }
            if (method == null) return;

            module.hook(method).intercept(chain -> {
                try {
                    List<Object> args = chain.getArgs();
                    if (args == null || args.size() < 1) return chain.proceed();
                    // 只处理设为 VISIBLE 的调用
                    if (((Integer) args.get(0)).intValue() != View.VISIBLE) return chain.proceed();
                    if (!PrefManager.isInitialized()
                            || !PrefManager.isHomeCleanHideRedPacketEnabled()) {
                        return chain.proceed();
                    }

                    View self = (View) chain.getThisObject();
                    if (self == null) return chain.proceed();

                    String clsName = self.getClass().getName();
                    if (containsRedPacketKeyword(clsName)) {
                        // Replaces the argument in the list from chain.getArgs() before
                        // proceeding, so the call goes on with INVISIBLE instead of VISIBLE.
                        args.set(0, View.INVISIBLE);
                        LogUtil.i("RedPacketHook: [setVisibility]隐藏红包View " + clsName);
                    } else if (isRedPacketLottieLike(self)) {
                        args.set(0, View.INVISIBLE);
                        LogUtil.i("RedPacketHook: [setVisibility]Lottie启发式隐藏红包 "
                                + clsName + " w=" + self.getWidth() + " h=" + self.getHeight());
                    } else if (!isFrameworkClass(clsName)) {
                        logMissRateLimit("RedPacketHook: [setVisibility](未隐藏) " + clsName);
                    }
                } catch (Throwable t) {
                    LogUtil.e("RedPacketHook: setVisibility 处理异常", t);
                }
                return chain.proceed();
            });

            LogUtil.i("RedPacketHook: View.setVisibility Hook 已注册");
        } catch (Throwable t) {
            LogUtil.e("RedPacketHook: View.setVisibility 注册失败", t);
        }
    }

    // ============ 辅助方法 ============

    /**
     * 隐藏红包View，父容器不超过半屏时一并隐藏
     */
    private static void hideRedPacketView(View view) {
        try {
            // The view itself is always hidden, whatever its parent's size.
            view.setVisibility(View.INVISIBLE);

            // 隐藏父容器（屏幕尺寸已知且父容器超过半屏、或父容器尚未布局尺寸为 0 时跳过）
            ViewParent parent = view.getParent();
            // The parent is hidden only when both of its dimensions are positive and within half
            // the screen. On 1080x2400, a 400x300 parent is hidden, while a 1080x300 one is kept
            // because its width exceeds 540. With the screen size unknown, the parent is hidden
            // regardless of its size.
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                int pw = parentGroup.getWidth(), ph = parentGroup.getHeight();
                ensureScreenSize(view);
                if (sScreenW > 0 && sScreenH > 0) {
                    if (pw > 0 && ph > 0 && pw <= sScreenW * 0.5f && ph <= sScreenH * 0.5f) {
                        parentGroup.setVisibility(View.INVISIBLE);
                    }
                } else {
                    parentGroup.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 递归遍历子View树，隐藏包含红包关键词的View
     */
    private static boolean hideKeywordViewsInTree(View root, String tag) {
        // Each top-level search starts a fresh visited set, so nothing is remembered between
        // calls.
        return hideKeywordViewsInTree(root, tag, 0, new HashSet<View>());
    }

    private static boolean hideKeywordViewsInTree(View view, String tag, int depth, Set<View> visited) {
        // Depth above 64 stops the recursion and contributes false.
        if (view == null || depth > 64) return false;
        // A view already seen in this search is skipped, which guards against revisiting the same
        // instance.
        if (!visited.add(view)) return false;

        boolean found = false;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = vg.getChildAt(i);
                if (child == null) continue;
                String clsName = child.getClass().getName();
                // Only children are name-checked, never the root; the callers test the root's name
                // themselves before calling.
                if (containsRedPacketKeyword(clsName)) {
                    hideRedPacketView(child);
                    found = true;
                    LogUtil.i("RedPacketHook: [" + tag + "]树内隐藏红包View " + clsName);
                }
                // The search continues below a child that was just hidden, so nested matches are
                // also hidden and logged; found is true if any level hid something.
                if (hideKeywordViewsInTree(child, tag, depth + 1, visited)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * 检查View或其祖先是否带本模块自绘UI标记（豁免于被隐藏）
     */
    private static boolean isOwnUiSubtree(View view) {
        if (view == null) return false;
        int depth = 0;
        View cur = view;
        // Checks at most 64 views, counting the starting view, by following getParent().
        while (cur != null && depth++ < 64) {
            try {
                Object tag = cur.getTag();
                if (VideoFilterHook.TAG_OWN_UI.equals(tag)) return true;
            } catch (Throwable ignored) {
                // Any exception ends the walk as not exempt.
                return false;
            }
            ViewParent parent = cur.getParent();
            // A parent that is not a View ends the walk.
            cur = (parent instanceof View) ? (View) parent : null;
        }
        return false;
    }

    /**
     * 类名包含红包关键词检查（不区分大小写）
     */
    static boolean containsRedPacketKeyword(String clsName) {
        if (clsName == null) return false;
        // The fully qualified name is lowercased with the default locale and searched for
        // substrings. For example, com.x.HongBaoView becomes com.x.hongbaoview and matches
        // "hongbao". A keyword inside a package segment therefore matches every class in that
        // package, and short entries such as "coin" or "gift" match any name containing them.
        String lower = clsName.toLowerCase();
        for (String kw : RED_PACKET_KEYWORDS) {
            if (lower.contains(kw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 递归检查View树中是否包含红包关键词
     */
    public static boolean viewContainsRedPacketKeyword(View view) {
        // Unlike hideKeywordViewsInTree, this checks the root too, stops at the first hit and
        // hides nothing.
        return viewContainsRedPacketKeyword(view, 0, new HashSet<View>());
    }

    private static boolean viewContainsRedPacketKeyword(View view, int depth, Set<View> visited) {
        // Uses the same 64-level depth cap and visited set as the hiding search.
        if (view == null || depth > 64 || !visited.add(view)) return false;
        try {
            String clsName = view.getClass().getName();
            if (containsRedPacketKeyword(clsName)) return true;
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (viewContainsRedPacketKeyword(vg.getChildAt(i), depth + 1, visited)) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // ============ 容器级 Lottie 检测 ============

    /**
     * 递归检查View树中是否包含具有红包Lottie特征的View
     */
    public static boolean viewContainsRedPacketLottie(View view) {
        // Applies isRedPacketLottieLike to the view and its descendants, returning at the first
        // match.
        return viewContainsRedPacketLottie(view, 0, new HashSet<View>());
    }

    private static boolean viewContainsRedPacketLottie(View view, int depth, Set<View> visited) {
        if (view == null || depth > 64 || !visited.add(view)) return false;
        try {
            if (isRedPacketLottieLike(view)) return true;
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (viewContainsRedPacketLottie(vg.getChildAt(i), depth + 1, visited)) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 判断View是否属于红包组件容器：向上6层内存在不超过半屏、近似正方形，
     * 且View树含红包Lottie或红包关键词的父容器
     */
    public static boolean isRedPacketWidgetMember(View view) {
        // Starts from the parent, not the view itself, and tests at most 6 ancestors. The walk
        // stops early at the first parent that is not a ViewGroup.
        if (view == null) return false;
        try {
            ViewParent parent = view.getParent();
            int hops = 0;
            while (parent instanceof ViewGroup && hops < 6) {
                ViewGroup pg = (ViewGroup) parent;
                if (isRedPacketWidgetContainer(pg)) return true;
                parent = pg.getParent();
                hops++;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean isRedPacketWidgetContainer(ViewGroup group) {
        try {
            int w = group.getWidth(), h = group.getHeight();
            // An unmeasured container never counts as a widget.
            if (w <= 0 || h <= 0) return false;
            ensureScreenSize(group);
            // 跳过超过半屏的容器
            if (sScreenW > 0 && sScreenH > 0) {
                // On 1080x2400, widths up to 540 and heights up to 1200 pass; this size limit is
                // skipped while the screen size is unknown.
                if (w > sScreenW * 0.5f || h > sScreenH * 0.5f) return false;
            }
            float ratio = (float) w / (float) h;
            // Requires a near-square shape: 300x280 gives about 1.07 and passes, while 300x100
            // gives 3.0 and fails.
            if (ratio < 0.6f || ratio > 1.6f) return false;
            // Both scans cover the container itself and its whole subtree; the Lottie test runs
            // first.
            return viewContainsRedPacketLottie(group) || viewContainsRedPacketKeyword(group);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ============ Lottie 作用域级检测 ============

    /**
     * 判断View是否具有红包Lottie特征（类名含lottie且位置/尺寸符合红包特征）
     */
    public static boolean isRedPacketLottieLike(View view) {
        // A null view throws inside the try and ends up as false.
        try {
            String clsName = view.getClass().getName();
            if (clsName == null) return false;
            String lower = clsName.toLowerCase();
            // Only classes whose lowercased name contains "lottie" are considered.
            if (!lower.contains("lottie")) return false;

            int w = view.getWidth(), h = view.getHeight();
            if (w <= 0 || h <= 0) return false;

            // 屏幕尺寸校验：超过屏幕20%视为页面动画，不处理
            ensureScreenSize(view);
            if (sScreenW > 0 && sScreenH > 0) {
                float scaledW = sScreenW * 0.2f;
                float scaledH = sScreenH * 0.2f;
                // On 1080x2400, the view may be at most 216 wide and 480 tall; larger Lottie views
                // are left alone.
                if ((float) w > scaledW || (float) h > scaledH) return false;
            }

            // 宽高比：不能太窄或太宽（红包按钮近似正方形）
            float ratio = (float) w / (float) h;
            if (ratio < 0.6f || ratio > 1.6f) return false;

            // 中心点需位于屏幕左侧40%以外
            int[] loc = new int[2];
            // Position is in screen coordinates, so the tests below do not depend on how the view
            // is nested.
            view.getLocationOnScreen(loc);
            // The horizontal centre must be at or beyond 40% of the screen width. On a 1080-wide
            // screen that is 432: a 150-wide view at x = 300 has centre 375 and is rejected, while
            // at x = 900 its centre 975 passes. The test is skipped if the width is unknown.
            if (sScreenW > 0 && (loc[0] + w / 2) < sScreenW * 0.4f) return false;

            // 纵坐标需大于0
            if (loc[1] <= 0) return false;

            // 属于右侧按钮组时排除
            if (isRightButtonGroupMember(view, sScreenW, sScreenH)) return false;

            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 判断当前View是否位于一组按钮中（点赞/评论/收藏/分享）
     * 规则：父容器含≥3个子View，且至少2个其他兄弟View不超过屏幕20%并近似正方形
     */
    private static boolean isRightButtonGroupMember(View view, int screenW, int screenH) {
        // Declared outside the try so the log in the second try can report them.
        ViewGroup parent;
        int childCount;
        int similarCount;
        try {
            ViewParent parentObj = view.getParent();
            if (!(parentObj instanceof ViewGroup)) return false;
            parent = (ViewGroup) parentObj;
            childCount = parent.getChildCount();
            // Fewer than 3 children in the parent can never form a button group.
            if (childCount < 3) return false;

            // 仅统计按钮级别的兄弟View（宽不超过屏宽20% 且 高不超过屏高20%）
            similarCount = 0;
            for (int i = 0; i < childCount; i++) {
                View sib = parent.getChildAt(i);
                // The view itself and unmeasured siblings are not counted.
                if (sib == null || sib == view) continue;
                int sibW = sib.getWidth(), sibH = sib.getHeight();
                if (sibW <= 0 || sibH <= 0) continue;
                // Siblings larger than 20% of the screen in either dimension are not counted as
                // buttons.
                if (sibW > screenW * 0.2f || sibH > screenH * 0.2f) continue;
                float sibRatio = (float) sibW / (float) sibH;
                if (sibRatio >= 0.6f && sibRatio <= 1.6f) {
                    similarCount++;
                }
            }
            // 至少2个其他按钮级兄弟View
            if (similarCount < 2) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            // Logging has its own try so a failure while building the message still returns true.
            LogUtil.d("RedPacketHook: 按钮组排除 Lottie " + view.getClass().getSimpleName()
                    + " w=" + view.getWidth() + " h=" + view.getHeight()
                    + " 父=" + parent.getClass().getSimpleName()
                    + " 子数=" + childCount + " 相似兄弟=" + similarCount);
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * 获取屏幕真实尺寸（尚未获取或屏幕方向已变时）
     */
    private static void ensureScreenSize(View view) {
        // The orientation is read outside the try, so an exception here reaches the caller; each
        // caller in this class handles it in its own catch.
        int orientation = view.getResources().getConfiguration().orientation;
        // Remeasures only when the size is unknown or the orientation differs from the one stored
        // with the cache.
        if (sScreenW > 0 && sScreenH > 0 && orientation == sScreenOrientation) return;
        try {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display d = wm.getDefaultDisplay();
                Point sz = new Point();
                // getRealSize gives the full display size, which is what every percentage
                // threshold in this class is based on.
                d.getRealSize(sz);
                sScreenW = sz.x;
                sScreenH = sz.y;
                // The three fields are written only after a successful read, so a failure leaves
                // the old values and is retried on the next call.
                sScreenOrientation = orientation;
            }
        } catch (Throwable ignored) {}
    }

    private static boolean isFloatingWindowType(int type) {
        // Returns true only for types 2, 1000 to 1031 inclusive, 2002, 2003 and 2038; for example,
        // 1002 is accepted and 2005 is rejected. The values listed first are always rejected.
        if (type == 2005
                || type == 2011 || type == 2012 || type == 2000 || type == 2019
                || type == 2004 || type == 2013) {
            return false;
        }
        return type == 2 || (type >= 1000 && type <= 1031)
                || type == 2002 || type == 2038 || type == 2003;
    }

    /** 设置首页Feed上下文标志 */
    public static void setHomeFeedActive(boolean active) {
        // Written to a volatile field, so interceptors running on other threads see the new value;
        // only the ViewGroup.addView interceptor reads it.
        sInHomeFeed = active;
    }
}
