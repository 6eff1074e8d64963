/*
 * Adds module entry points to the hooked Android app: long-press handlers on the bottom "首页" and
 * "我的" tabs, and extra buttons inside the host's share or more panel dialogs. hook() installs
 * three groups of hooks. An Activity.onResume hook scans the window 600 ms after each resume and
 * wraps the tab long-click listeners. Dialog.show and panel-constructor hooks record the panel and
 * its host Activity, then inject buttons after a delay by trying four placement strategies in
 * order. Further hooks force some host switch methods to return false. All view work runs through
 * the main-looper handler, and view tags stop a tab or panel from being handled twice. The buttons
 * do four things: confirm and send a stop broadcast, open the settings dialog (which first closes
 * the recorded panel), flip the auto-play switch, or copy the on-screen title into preferences.
 * Compose panels are located by reflecting over their semantics or layout-node trees.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hg.cleanplay.R;
import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 额外入口 Hook
 *
 * 功能:
 * 1. 长按"首页" tab -> 弹出模块设置，或直接进入首页清屏设置
 * 2. 长按"我的" tab -> 弹出模块设置
 * 3. 分享/更多面板 -> 追加 停止运行/清屏设置/指定剧集开关/填入当前剧名 入口
 */
public class ExtraEntryHook {

    private static final String TAG = "ExtraEntryHook";
    private static final String MODULE_PACKAGE = "com.hg.cleanplay";
    private static final String SETTINGS_ACTIVITY_NAME = MODULE_PACKAGE + ".ui.ModuleSettingsActivity";

    private static ClassLoader sClassLoader;
    private static XposedModule sModule;
    /**
     * Marker values stored under the R.id tag keys; string equality with these values is the only
     * test of whether a tab, panel window or share row was already handled.
     */
    private static final String TAG_HOME_LONGPRESS = "hg_cleanplay_home_lp";
    private static final String TAG_MINE_LONGPRESS = "hg_cleanplay_mine_lp";
    private static final String TAG_SHARE_INJECTED = "hg_cleanplay_share_inj";
    /**
     * Button labels shared by the root-overlay, near-cancel and KMP paths; the share-list path
     * passes the same texts as literals.
     */
    private static final String FILL_TITLE_LABEL = "填入当前剧名";

    private static final String STOP_LABEL = "停止运行";
    private static final String SETTINGS_LABEL = "清屏设置";
    private static final String TOGGLE_AUTO_PLAY_LABEL = "指定剧集开/关";

    /**
     * Main-looper handler: every delayed step is posted here, so view access always happens on the
     * UI thread. The steps are the 600 ms tab scan, the 300 ms and 500 ms injection checks and the
     * 400 ms forced close.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /** 当前分享面板 Dialog */
    private static volatile Dialog sSharePanelDialog;
    /** 分享面板弹出时的宿主 Activity(用于向其投递 BACK 键以触发原关闭流程) */
    private static volatile Activity sHostActivity;

    /** 模块自身 Dialog 集合 */
    private static final Set<Dialog> sOwnDialogs = new HashSet<>();

    /**
     * Stores the module and loader, then installs the three hook groups. Each group catches its
     * own failures, so a missing host class or method disables only that group.
     */
    public static void hook(XposedModule module, ClassLoader classLoader) {
        sModule = module;
        sClassLoader = classLoader;

        // Hook 1: Activity.onResume -> 查找首页和我的 tab 并设置长按监听
        try {
            // Activity subclasses must call super.onResume, so hooking the base method reaches
            // every resumed Activity in the process.
            Method onResume = Activity.class.getDeclaredMethod("onResume");
            module.hook(onResume).intercept(chain -> {
                // proceed() runs first so the original resume finishes before the tab scan is
                // scheduled; the original return value is passed back unchanged.
                Object result = chain.proceed();
                Object thisObj = chain.getThisObject();
                if (thisObj instanceof Activity) {
                    onActivityResumed((Activity) thisObj);
                }
                return result;
            });
            LogUtil.i("ExtraEntryHook: Activity.onResume Hook 已应用");
        } catch (Throwable t) {
            LogUtil.e("ExtraEntryHook: Activity.onResume Hook 失败", t);
        }

        // Hook 2: Dialog.show -> 在分享面板中注入设置项
        hookDialogShow(module, classLoader);

        // Hook 3: KMP 外层开关回退 - 强制返回 false 回退到旧版面板结构
        hookMorePanelKmpFallback(module, classLoader);
    }

    /**
     * KMP 面板外层开关回退：拦截开关方法强制返回 false，回退到旧版面板，使入口 Hook 能注入按钮。
     * 类或方法不存在时静默忽略。
     */
    private static void hookMorePanelKmpFallback(XposedModule module, ClassLoader classLoader) {
        // Each of these string-named classes has its zero-argument a() replaced; a class that
        // cannot be loaded only produces a debug log line.
        hookStaticNoArgBoolToFalse(module, classLoader, "mq4.j", "国行 KMP 外层开关");
        hookStaticNoArgBoolToFalse(module, classLoader, "wn4.j", "谷歌 KMP 外层开关");

        try {
            Class<?> cls = classLoader.loadClass(
                    "com.dragon.read.component.shortvideo.api.config.ssconfig.MorePanelV715");
            // Only a zero-parameter method named b declared directly on this class is hooked; an
            // inherited one is not found by getDeclaredMethod.
            Method m = cls.getDeclaredMethod("b");
            m.setAccessible(true);
            // The interceptor never calls proceed(), so the host's b() body does not run and every
            // caller sees FALSE.
            module.hook(m).intercept(c -> {
                LogUtil.d("MorePanelV715.b() 已被拦截 -> 返回 false（回退旧版面板）");
                return Boolean.FALSE;
            });
            LogUtil.i("KMP 面板回退 Hook 已应用: MorePanelV715.b() -> false");
        } catch (Throwable t) {
            LogUtil.d("KMP 面板回退 Hook 未应用（当前版本无该类，忽略）: " + t);
        }
    }

    /** 对 {className}.a() (无参) 统一拦截返回 false。 */
    private static void hookStaticNoArgBoolToFalse(XposedModule module, ClassLoader classLoader,
                                                   String className, String tag) {
        // Whatever tag says, the method hooked is always the zero-argument a() declared on
        // className; tag appears only in log lines.
        try {
            Class<?> cls = classLoader.loadClass(className);
            Method m = cls.getDeclaredMethod("a");
            m.setAccessible(true);
            // No proceed() call: the original a() is skipped entirely and every call returns
            // Boolean.FALSE.
            module.hook(m).intercept(c -> {
                LogUtil.d(tag + " a() 已被拦截 -> 返回 false（回退旧版面板）");
                return Boolean.FALSE;
            });
            LogUtil.i("KMP 面板回退 Hook 已应用: " + className + ".a() -> false");
        } catch (Throwable t) {
            LogUtil.d("KMP 面板回退 Hook 未应用（" + tag + " 无该类，忽略）: " + t);
        }
    }

    // ==================== Hook 1: Activity.onResume ====================

    private static void onActivityResumed(Activity activity) {
        // Finishing activities are skipped here and again inside the delayed task, because an
        // activity may start finishing during the 600 ms wait.
        if (activity == null || activity.isFinishing()) return;
        // 确保 PrefManager 已初始化
        if (!PrefManager.isInitialized()) {
            // Preferences are initialised lazily from the first resumed activity, because the tab
            // setup reads its entry switches from PrefManager.
            PrefManager.initWithContext(activity);
        }

        // 延迟一段时间等待 UI 加载完成
        sHandler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            setupHomeLongPress(activity);
            setupMineLongPress(activity);
        }, 600L);
    }

    /** 设置首页 tab 长按监听 */
    private static void setupHomeLongPress(Activity activity) {
        // Checked at setup time, and the listener checks the same switch again on each press, so
        // turning the entry off later falls back to the host listener without unhooking.
        if (!PrefManager.isEntryHomeLongpressEnabled()) return;

        View root = activity.getWindow().getDecorView();
        View homeTab = findHomeTab(root);
        if (homeTab == null) return;

        // 避免重复设置
        Object existingTag = homeTab.getTag(R.id.tag_home_longpress);
        // The tag check must come before wrapping: without it every resume would wrap again, and
        // getOriginalLongClickListener would capture the module's own listener as the "original".
        if (TAG_HOME_LONGPRESS.equals(existingTag)) return;

        // Captured once, before replacement. When it is null, presses the module does not handle
        // return false and the long press stays unconsumed.
        final View.OnLongClickListener originalListener = getOriginalLongClickListener(homeTab);
        // Per press: switch off goes to the host listener. A recent entry trigger (TabHideHook)
        // also goes to the host listener. Otherwise settings open and the press is consumed, with
        // the host listener as the fallback when nothing opened.
        homeTab.setOnLongClickListener(v -> {
            if (!PrefManager.isEntryHomeLongpressEnabled()) {
                return originalListener != null
                        ? originalListener.onLongClick(v)
                        : false;
            }
            // 入口刚被触发过时交给原监听器处理
            boolean inPostDismissWindow = TabHideHook.wasEntryTriggeredRecently();
            if (inPostDismissWindow) {
                return originalListener != null ? originalListener.onLongClick(v) : false;
            }
            // 根据用户选择的长按行为进入设置
            boolean opened = PrefManager.isHomeLongPressHomeCleanDirect()
                    ? SettingsDialog.showHomeCleanDirect(v.getContext())
                    : showSettingsDialog(v.getContext());
            if (opened) {
                // Recorded in TabHideHook; the wasEntryTriggeredRecently check above consults it
                // on later presses of either tab.
                TabHideHook.markEntryTriggered();
                LogUtil.i("首页长按：已启动" + (PrefManager.isHomeLongPressHomeCleanDirect()
                        ? "首页清屏设置" : "模块设置"));
                return true;
            }
            return originalListener != null ? originalListener.onLongClick(v) : false;
        });
        // Tag is written only after the listener is installed, so a failed lookup leaves the tab
        // untagged for a later retry.
        homeTab.setTag(R.id.tag_home_longpress, TAG_HOME_LONGPRESS);
        LogUtil.i("首页长按入口已设置: " + homeTab.getClass().getName());
    }

    /** 递归查找首页 tab View */
    private static View findHomeTab(View root) {
        // Depth-first search, children in index order; the first matching view in that order wins.
        if (root == null) return null;

        // 查找文本为"首页"的 TextView 或含 contentDescription
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence text = tv.getText();
            // Text must equal "首页" after trimming, and the visible top must lie in the bottom
            // quarter of the screen. On a 2400 px tall screen that means top > 1800, so a "首页"
            // label higher on the page does not match.
            if (text != null && "首页".equals(text.toString().trim())) {
                // 检查是否在底部 tab 区域
                Rect rect = new Rect();
                root.getGlobalVisibleRect(rect);
                int screenHeight = root.getResources().getDisplayMetrics().heightPixels;
                if (screenHeight > 0 && rect.top > screenHeight * 0.75) {
                    return findClickableParent(root);
                }
            }
            // 也检查 contentDescription
            CharSequence desc = root.getContentDescription();
            // contentDescription gets the same exact-match and bottom-quarter test. Both checks
            // sit inside the TextView branch, so a non-text view carrying this description is
            // never matched.
            if (desc != null && "首页".equals(desc.toString().trim())) {
                Rect rect = new Rect();
                root.getGlobalVisibleRect(rect);
                int screenHeight = root.getResources().getDisplayMetrics().heightPixels;
                if (screenHeight > 0 && rect.top > screenHeight * 0.75) {
                    return findClickableParent(root);
                }
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findHomeTab(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 向上查找可点击的父级容器 */
    private static View findClickableParent(View v) {
        // Tests v itself and up to four ancestors for isClickable, stopping early at a non-View
        // parent. For example label → icon row → clickable tab cell returns the cell.
        View current = v;
        int depth = 0;
        while (current != null && depth < 5) {
            if (current.isClickable()) return current;
            ViewParent parent = current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
                depth++;
            } else {
                break;
            }
        }
        // 向上找不到可点击的，返回直接父 View，没有则返回自身
        ViewParent parent = v.getParent();
        // With nothing clickable in reach the direct parent is used; a view without a View parent
        // returns itself.
        if (parent instanceof View) return (View) parent;
        return v;
    }

    /** 尝试获取原始长按监听器 */
    private static View.OnLongClickListener getOriginalLongClickListener(View v) {
        try {
            // ListenerInfo is View's hidden holder; the method is looked up on View.class, so it
            // resolves for any subclass instance.
            Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
            getListenerInfo.setAccessible(true);
            Object listenerInfo = getListenerInfo.invoke(v);
            if (listenerInfo != null) {
                // mOnLongClickListener is read from the ListenerInfo object's own class. Any
                // reflective failure lands in the catch and yields null, so the wrapper then has
                // no host listener to fall back to.
                Field longClickField = listenerInfo.getClass().getDeclaredField("mOnLongClickListener");
                longClickField.setAccessible(true);
                Object listener = longClickField.get(listenerInfo);
                if (listener instanceof View.OnLongClickListener) {
                    return (View.OnLongClickListener) listener;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** 设置"我的" tab 长按监听 */
    private static void setupMineLongPress(Activity activity) {
        // Same structure as the home tab without the direct-clean option: the "我的" tab always
        // opens the full settings dialog.
        if (!PrefManager.isEntryMineLongpressEnabled()) return;

        View root = activity.getWindow().getDecorView();
        View mineTab = findMineTab(root);
        if (mineTab == null) return;

        // 避免重复设置
        Object existingTag = mineTab.getTag(R.id.tag_mine_longpress);
        // Prevents a second wrap on later resumes, for the same reason as the home tab.
        if (TAG_MINE_LONGPRESS.equals(existingTag)) return;

        final View.OnLongClickListener originalListener = getOriginalLongClickListener(mineTab);
        mineTab.setOnLongClickListener(v -> {
            if (!PrefManager.isEntryMineLongpressEnabled()) {
                return originalListener != null
                        ? originalListener.onLongClick(v)
                        : false;
            }
            // 与首页长按一致：入口刚被触发过时交给原监听器处理
            boolean inPostDismissWindow = TabHideHook.wasEntryTriggeredRecently();
            if (inPostDismissWindow) {
                return originalListener != null ? originalListener.onLongClick(v) : false;
            }
            // showSettingsDialog returns true when SettingsDialog.show returned without throwing;
            // only then is the press consumed.
            if (showSettingsDialog(v.getContext())) {
                TabHideHook.markEntryTriggered();
                LogUtil.i("我的长按：已启动模块设置");
                return true;
            }
            return originalListener != null ? originalListener.onLongClick(v) : false;
        });
        mineTab.setTag(R.id.tag_mine_longpress, TAG_MINE_LONGPRESS);
        LogUtil.i("我的长按入口已设置: " + mineTab.getClass().getName());
    }

    /** 递归查找"我的" tab View */
    private static View findMineTab(View root) {
        // Same search as findHomeTab with "我的": exact trimmed text or description on a TextView
        // whose visible top is below 75% of screen height, then resolved to a clickable ancestor.
        if (root == null) return null;

        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence text = tv.getText();
            if (text != null && "我的".equals(text.toString().trim())) {
                Rect rect = new Rect();
                root.getGlobalVisibleRect(rect);
                int screenHeight = root.getResources().getDisplayMetrics().heightPixels;
                if (screenHeight > 0 && rect.top > screenHeight * 0.75) {
                    return findClickableParent(root);
                }
            }
            CharSequence desc = root.getContentDescription();
            if (desc != null && "我的".equals(desc.toString().trim())) {
                Rect rect = new Rect();
                root.getGlobalVisibleRect(rect);
                int screenHeight = root.getResources().getDisplayMetrics().heightPixels;
                if (screenHeight > 0 && rect.top > screenHeight * 0.75) {
                    return findClickableParent(root);
                }
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findMineTab(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // ==================== Hook 2: Dialog.show -> 分享面板追加按钮 ====================

    private static void hookDialogShow(XposedModule module, ClassLoader classLoader) {
        // Three layers: show() on each listed host panel class, show() on Dialog itself, and
        // constructors of the main panel classes. Several can fire for one dialog; the decor-view
        // tag set in injectSharePanel makes later passes return early.
        try {
            // Keys are class#show; the set is local, so it only prevents a repeat within this one
            // call.
            Set<String> hookedMethods = new HashSet<>();

            // 分享面板相关类列表
            String[] shareDialogClasses = {
                    "com.dragon.read.widget.dialog.AnimationBottomDialog",
                    "com.dragon.read.component.shortvideo.impl.moredialog.ShortSeriesMorePanelDialog",
                    "com.dragon.read.component.shortvideo.impl.moredialog.ShortSeriesMorePanelDialogImmersive",
                    "com.dragon.read.component.shortvideo.impl.moredialog.ShortSeriesMorePanelDialogV2",
                    "com.dragon.read.base.share2.view.ShortSeriesSharePanelDialog",
                    "com.dragon.read.base.share2.view.ShortSeriesSharePanelLandDialog",
                    "com.dragon.read.base.share2.view.SharePanelDialog",
                    "com.dragon.read.base.share2.view.CustomBottomShareDialog",
                    "com.dragon.read.base.share2.view.DoubleLineSharePanelDialog",
                    "com.dragon.read.base.share2.view.ScreenShotShareDialog",
                    "com.dragon.read.base.share2.view.SeriesScreenShotShareDialog",
                    "com.dragon.read.base.share2.view.ShareImagePanelDialog"
            };

            // Each class is tried on its own. getDeclaredMethod finds show() only when that class
            // declares it, and a missing class or method is silently skipped.
            for (String className : shareDialogClasses) {
                try {
                    Class<?> cls = classLoader.loadClass(className);
                    // 尝试 Hook show() 方法
                    Method show = cls.getDeclaredMethod("show");
                    show.setAccessible(true);
                    String methodKey = cls.getName() + "#show";
                    if (hookedMethods.add(methodKey)) {
                        // proceed() first, so the window exists and isShowing() is true by the
                        // time onDialogShown schedules injection.
                        module.hook(show).intercept(chain -> {
                            Object result = chain.proceed();
                            Object thisObj = chain.getThisObject();
                            if (thisObj instanceof Dialog) {
                                onDialogShown((Dialog) thisObj);
                            }
                            return result;
                        });
                        LogUtil.i("分享面板 Hook 已应用: " + className);
                    }
                } catch (Throwable ignored) {
                }
            }

            // 通用 Dialog.show() Hook - 作为回退方案
            Method dialogShow = Dialog.class.getDeclaredMethod("show");
            module.hook(dialogShow).intercept(chain -> {
                Object result = chain.proceed();
                Object thisObj = chain.getThisObject();
                if (thisObj instanceof Dialog) {
                    onDialogShown((Dialog) thisObj);
                }
                return result;
            });
            LogUtil.i("Dialog.show() Hook 已应用（通用回退）");

            // 构造兜底：面板 Dialog 构造完成后延迟检查，已显示则注入
            String[] shareCtors = {
                    "com.dragon.read.widget.dialog.AnimationBottomDialog",
                    "com.dragon.read.component.shortvideo.impl.moredialog.ShortSeriesMorePanelDialog",
                    "com.dragon.read.component.shortvideo.impl.moredialog.ShortSeriesMorePanelDialogImmersive",
                    "com.dragon.read.component.shortvideo.impl.moredialog.ShortSeriesMorePanelDialogV2",
                    "com.dragon.read.base.share2.view.ShortSeriesSharePanelDialog",
                    "com.dragon.read.base.share2.view.ShortSeriesSharePanelLandDialog",
                    "com.dragon.read.base.share2.view.SharePanelDialog",
                    "com.dragon.read.base.share2.view.CustomBottomShareDialog"
            };
            // Constructor hooks cover a subset of the panel classes and schedule a check 500 ms
            // after construction.
            Set<String> ctorHooked = new HashSet<>();
            for (String className : shareCtors) {
                try {
                    Class<?> cls = classLoader.loadClass(className);
                    for (Constructor<?> ctor : cls.getDeclaredConstructors()) {
                        // Dedup key is class name plus parameter count, so when two constructors
                        // share a count only the first one returned by getDeclaredConstructors is
                        // hooked.
                        if (!ctorHooked.add(className + "#" + ctor.getParameterTypes().length)) continue;
                        try {
                            // A failed setAccessible is ignored; the hook is still attempted.
                            ctor.setAccessible(true);
                        } catch (Throwable ignored) {
                        }
                        module.hook(ctor).intercept(chain -> {
                            Object res = chain.proceed();
                            Object thisObj = chain.getThisObject();
                            if (thisObj instanceof Dialog) {
                                Dialog d = (Dialog) thisObj;
                                // 构造时尚未显示，延迟 500ms 等面板窗口挂载后再注入
                                sHandler.postDelayed(() -> {
                                    try {
                                        // The constructor has returned, but the dialog is not yet
                                        // shown. After 500 ms only a dialog that is showing is
                                        // injected, and only while the share-panel entry is on.
                                        // isOwnDialog here also consumes a mark.
                                        if (d.isShowing() && PrefManager.isEntryShareMenuEnabled()
                                                && !isOwnDialog(d)) {
                                            // Unlike onDialogShown, this path records neither
                                            // sSharePanelDialog nor sHostActivity, so a settings
                                            // button injected here closes whatever panel was
                                            // recorded last, if any.
                                            injectSharePanel(d);
                                        }
                                    } catch (Throwable t) {
                                        LogUtil.e("分享面板：构造兜底注入失败", t);
                                    }
                                }, 500L);
                            }
                            return res;
                        });
                        LogUtil.d("分享面板 构造兜底 Hook 已应用: " + className + "#ctor");
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            LogUtil.e("Dialog.show Hook 失败", t);
        }
    }

    /** Dialog 显示时触发 - 尝试注入分享面板按钮 */
    private static void onDialogShown(Dialog dialog) {
        // Called from the show hooks after the original show() has returned.
        if (dialog == null) return;

        // Initialised from the dialog's context when no resumed activity has done it yet, because
        // the share-menu switch is read next.
        if (!PrefManager.isInitialized()) {
            Context ctx = dialog.getContext();
            if (ctx != null) {
                PrefManager.initWithContext(ctx);
            }
        }
        // Read on every show, so turning the switch off takes effect without removing hooks.
        if (!PrefManager.isEntryShareMenuEnabled()) return;

        // 排除模块自身弹出的窗口
        if (isOwnDialog(dialog)) {
            // Checked before recording, so a module dialog never replaces the recorded share
            // panel. The call also removes a manual mark, so the same dialog shown again is judged
            // only by its class name.
            LogUtil.d("分享面板：模块自身 Dialog，跳过");
            return;
        }

        LogUtil.d("分享面板：onDialogShown 触发, dialog=" + dialog.getClass().getName());
        // 记录分享面板与宿主 Activity，供关闭面板时使用
        sSharePanelDialog = dialog;
        sHostActivity = unwrapActivity(dialog.getContext());
        // 延迟一下等 UI 就绪
        sHandler.postDelayed(() -> {
            try {
                injectSharePanel(dialog);
            } catch (Throwable t) {
                LogUtil.e("分享面板注入失败", t);
            }
        }, 300L);
    }

    /** 标记模块自身的 Dialog，防止被分享面板 Hook 处理 */
    public static void markOwnDialog(Dialog dialog) {
        // The mark has to be in place before show() for the Dialog.show hook to see it. It is
        // removed by the first isOwnDialog call that finds it.
        if (dialog == null) return;
        sOwnDialogs.add(dialog);
        LogUtil.d("ExtraEntryHook: 已标记模块自身 Dialog");
    }

    /** 检查 Dialog 是否为模块自身弹出的（命中标记集合后即移除标记） */
    public static boolean isOwnDialog(Dialog dialog) {
        // Two tests: a one-shot mark, or a class name under the module package, which matches on
        // every call.
        if (dialog == null) return false;
        // 检查标记集合
        if (sOwnDialogs.contains(dialog)) {
            sOwnDialogs.remove(dialog);
            return true;
        }
        // 用类名判断是否为模块自身代码创建的 Dialog
        String className = dialog.getClass().getName();
        if (className != null && className.startsWith("com.hg.cleanplay")) return true;
        return false;
    }

    // ==================== 工具方法 ====================

    /**
     * 以宿主原生行为关闭分享面板：
     * 1) 调用 Dialog.onBackPressed()；
     * 2) 面板仍显示时向宿主 Activity 派发 KEYCODE_BACK；
     * 3) 面板仍显示时向 Dialog 派发 KEYCODE_BACK；
     * 4) 400ms 后仍显示则调用 cancel()（触发宿主 onCancel），cancel 失败时强制 dismiss()。
     */
    private static void dismissSharePanel() {
        // Reads and clears the record first, so a second call finds null and returns at once. Each
        // later step runs only while the panel is still showing after the previous one.
        Dialog d = sSharePanelDialog;
        if (d == null) return;
        sSharePanelDialog = null;
        try {
            // A panel that is already closed is only forgotten; no key events are sent.
            if (!d.isShowing()) {
                return;
            }
            // 1) Dialog.onBackPressed()
            try {
                // onBackPressed is public on Dialog but invoked reflectively here. The platform
                // default cancels a cancelable dialog, and host subclasses may override it.
                Method onBackPressed = Dialog.class.getDeclaredMethod("onBackPressed");
                onBackPressed.setAccessible(true);
                onBackPressed.invoke(d);
                LogUtil.d("分享面板：已调用 Dialog.onBackPressed()");
            } catch (Throwable t) {
                LogUtil.d("分享面板：调用 Dialog.onBackPressed() 异常: " + t);
            }
            // 2) 向宿主 Activity 派发 BACK
            if (d.isShowing()) {
                Activity host = sHostActivity;
                if (host != null && !host.isFinishing()) {
                    try {
                        // Down and up share one uptime timestamp with repeat count 0, forming one
                        // complete BACK press that the Activity processes through
                        // dispatchKeyEvent.
                        long now = SystemClock.uptimeMillis();
                        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
                        KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
                        boolean downConsumed = host.dispatchKeyEvent(down);
                        boolean upConsumed = host.dispatchKeyEvent(up);
                        LogUtil.d("分享面板：已向宿主 Activity 派发 BACK（consumed="
                                + (downConsumed || upConsumed) + "）");
                    } catch (Throwable t) {
                        LogUtil.d("分享面板：向宿主 Activity 派发 BACK 异常: " + t);
                    }
                }
            }
            // 3) 向 Dialog 派发 BACK
            if (d.isShowing()) {
                // Reached only when the activity path left the panel showing; the same down/up
                // pair is sent through the dialog's own dispatchKeyEvent.
                try {
                    long now = SystemClock.uptimeMillis();
                    KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
                    KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
                    boolean downConsumed = d.dispatchKeyEvent(down);
                    boolean upConsumed = d.dispatchKeyEvent(up);
                    LogUtil.d("分享面板：已派发 BACK 键到 Dialog（consumed="
                            + (downConsumed || upConsumed) + "）");
                } catch (Throwable t) {
                    LogUtil.d("分享面板：派发 BACK 键异常: " + t);
                }
            }
            // 4) 延迟检查，仍未关闭则 cancel()
            sHandler.postDelayed(() -> {
                try {
                    if (d.isShowing()) {
                        try {
                            d.cancel();
                            LogUtil.d("分享面板：BACK 未关闭，已调用 cancel()（触发宿主 onCancel 复原）");
                        } catch (Throwable cancelErr) {
                            // cancel 失败时强制 dismiss
                            d.dismiss();
                            LogUtil.d("分享面板：cancel() 异常，已强制 dismiss");
                        }
                    } else {
                        LogUtil.d("分享面板：已通过 BACK 键正常关闭（宿主复原流程已触发）");
                    }
                } catch (Throwable err) {
                    LogUtil.e("分享面板：关闭面板异常", err);
                }
            }, 400L);
        } catch (Throwable t) {
            LogUtil.e("分享面板：关闭面板异常", t);
        }
    }

    /** 从 Context 向上取出 Activity，取不到返回 null */
    private static Activity unwrapActivity(Context ctx) {
        // Walks getBaseContext() through ContextWrapper layers until an Activity appears. A
        // non-wrapper base ends the loop with null, as does any exception; dismissSharePanel then
        // skips its activity step.
        try {
            Context c = ctx;
            while (c instanceof ContextWrapper) {
                if (c instanceof Activity) {
                    return (Activity) c;
                }
                c = ((ContextWrapper) c).getBaseContext();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** 向分享面板注入入口按钮 */
    private static void injectSharePanel(Dialog dialog) {
        // Runs on the main thread from delayed tasks; the isShowing check drops panels closed
        // during the delay.
        if (dialog == null || !dialog.isShowing()) return;

        Window window = dialog.getWindow();
        if (window == null) return;

        View decorView = window.getDecorView();
        if (decorView == null) return;

        // 避免重复注入
        Object marker = decorView.getTag(R.id.tag_share_inj);
        if (TAG_SHARE_INJECTED.equals(marker)) return;

        // 只注入真正的分享/更多面板
        if (!isInjectablePanel(dialog, decorView)) {
            LogUtil.d("分享面板：非可注入面板（无面板特征文本），跳过");
            return;
        }

        // 1) 优先：插入分享列表（"微博"项之前）
        boolean injected = tryInjectIntoShareList(decorView);

        // 2) KMP Compose 面板走专用注入
        if (!injected && isKmpPanelDialog(dialog)) {
            LogUtil.i("分享面板：检测到 KMP Compose 面板，走 KMP 专用注入");
            injected = addSettingsEntryToKmpContainer(decorView);
        }

        // 3) 在"分享至"面板中，加到"取消"按钮所在容器
        if (!injected) {
            View titleView = findTextView(decorView, "分享至");
            if (titleView != null) {
                injected = addSettingsEntryNearCancel(titleView, decorView);
            }
        }
        if (!injected) {
            // 4) 最后兜底：直接加按钮到面板顶部
            if (addSettingsEntryToTop(decorView)) {
                injected = true;
            }
        }
        // Marked only on success, so a failed attempt can be retried by a later show or
        // constructor check.
        if (injected) {
            decorView.setTag(R.id.tag_share_inj, TAG_SHARE_INJECTED);
        }
    }

    /**
     * 判断候选 Dialog 是否为可注入的分享/更多面板：先按宿主类名判定，
     * 再按面板特征文本（倍速+清晰度，或分享至）兜底。
     */
    private static boolean isInjectablePanel(Dialog dialog, View decor) {
        // Class-name rules come first. Module classes, and names containing SettingsDialog, are
        // rejected before any text search. Known host panel names and the KMP dialog package are
        // accepted at once.
        if (decor == null) return false;
        // 类名快速判定
        if (dialog != null) {
            String cls = dialog.getClass().getName();
            if (cls == null) return false;
            // 排除模块自身 UI
            if (cls.startsWith("com.hg.cleanplay") || cls.contains("SettingsDialog")) {
                LogUtil.d("分享面板：模块自身 UI，跳过");
                return false;
            }
            if (cls.contains("ShortSeriesMorePanelDialog") || cls.contains("MorePanelDialog")
                    || cls.contains("SharePanel") || cls.contains("share2")) {
                return true;
            }
            // KMP Compose 面板宿主类
            if (cls.startsWith("com.dragon.read.biz.kmp.dialog.")) {
                LogUtil.i("分享面板：命中 KMP Compose 面板宿主类: " + cls);
                return true;
            }
        }
        // 面板特征文本兜底(覆盖未知宿主类)
        if (findTextView(decor, "倍速") != null && findTextView(decor, "清晰度") != null) return true;
        if (findTextView(decor, "分享至") != null) return true;
        LogUtil.d("分享面板：非可注入面板（无面板特征文本），跳过");
        return false;
    }

    /** 判定是否 KMP 面板宿主 Dialog */
    private static boolean isKmpPanelDialog(Dialog dialog) {
        // Same package-prefix rule that isInjectablePanel uses to accept KMP hosts.
        if (dialog == null) return false;
        String cls = dialog.getClass().getName();
        return cls != null && cls.startsWith("com.dragon.read.biz.kmp.dialog.");
    }

    /** 兜底：把按钮直接加到面板根容器并定位到面板上方 */
    private static boolean addSettingsEntryToTop(View decor) {
        // Last strategy: buttons are overlaid on the panel's content container with setX/setY
        // after layout rather than inserted into its rows.
        if (decor == null) return false;
        Context context = decor.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        // Picks a container under decor by size; null only when decor has no usable ViewGroup.
        ViewGroup panelRoot = findPanelRootContainer(decor);
        if (panelRoot == null) {
            LogUtil.d("分享面板：未找到可注入的根容器");
            return false;
        }

        // Null when size reflection fails; addEntryButtons then places the row at the container's
        // top.
        Rect anchor = findPanelAnchorRect(panelRoot, decor);
        // No KMP ComposeView is passed here, so no delayed recalibration is scheduled. Without an
        // anchor the buttons go at the container top.
        return addEntryButtons(panelRoot, context, density, "顶部", anchor, null);
    }

    /**
     * 从 panelRoot 沿祖先链向上到 decor，取高度最大且不接近全屏的容器，
     * 返回其窗口坐标矩形；失败返回 null。
     */
    private static Rect findPanelAnchorRect(ViewGroup panelRoot, View decor) {
        // panelRoot's own height is the starting bar, so an ancestor wins only when strictly
        // taller and under 98% of screen height. On a 2400 px screen a 1400 px sheet above a 900
        // px content view is picked, but a 2360 px window (≥ 2352) is not.
        try {
            int screenH = panelRoot.getResources().getDisplayMetrics().heightPixels;
            int baseH = panelRoot.getHeight();
            ViewGroup best = panelRoot;
            int bestH = baseH;
            ViewGroup cur = panelRoot;
            // The climb ends after testing decor itself, or as soon as the parent is not a
            // ViewGroup.
            while (cur != null) {
                int height = cur.getHeight();
                if (height > bestH && height < screenH * 0.98f && cur.getWidth() > 0) {
                    bestH = height;
                    best = cur;
                }
                if (cur == decor) break;
                ViewParent parent = cur.getParent();
                cur = (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
            }
            int[] loc = new int[2];
            // getLocationInWindow gives window coordinates; the positioners later subtract the
            // button container's own window position.
            best.getLocationInWindow(loc);
            return new Rect(loc[0], loc[1], loc[0] + best.getWidth(), loc[1] + best.getHeight());
        } catch (Throwable t) {
            LogUtil.e("分享面板：面板锚点计算失败，回退容器顶部定位", t);
        }
        return null;
    }


    /**
     * 添加入口按钮：横屏为 [停止运行][清屏设置]，竖屏另加 [指定剧集开/关][填入当前剧名]。
     * anchorRect 为面板窗口坐标区域，可为 null；kmpComposeView 为 KMP ComposeView，非空时延迟按面板真实坐标校准。
     */
    private static boolean addEntryButtons(ViewGroup root, Context context, float density,
                                           String logTag, Rect anchorRect, View kmpComposeView) {
        // Buttons are added with WRAP_CONTENT and moved by setX/setY once laid out, so any
        // container type can host them. In landscape only stop and settings are created.
        if (root == null) return false;
        // Decided from screen metrics; an exception counts as portrait, which adds all four
        // buttons.
        boolean landscape = isLandscapeScreen(root);
        TextView btnStop = createEntryButton(context, STOP_LABEL);
        TextView btnClear = createEntryButton(context, SETTINGS_LABEL);
        TextView btnToggle = null;
        TextView btnFill = null;
        if (!landscape) {
            btnToggle = createEntryButton(context, TOGGLE_AUTO_PLAY_LABEL);
            btnFill = createEntryButton(context, FILL_TITLE_LABEL);
        }

        btnStop.setOnClickListener(v -> {
            LogUtil.d("分享面板：停止运行被点击");
            stopRedFruitApp(v.getContext());
        });
        btnClear.setOnClickListener(v -> {
            LogUtil.d("分享面板：清屏设置被点击");
            showSettingsDialog(v.getContext());
        });
        // Effectively-final copies for the lambdas. Both are null in landscape, and that is how
        // the positioning step chooses the two-button layout.
        final TextView fbtnToggle = btnToggle;
        if (btnToggle != null) {
            btnToggle.setOnClickListener(v -> {
                LogUtil.d("分享面板：指定剧集开/关被点击");
                toggleAutoPlaySwitch(v.getContext());
            });
        }
        final TextView fbtnFill = btnFill;
        if (btnFill != null) {
            btnFill.setOnClickListener(v -> {
                LogUtil.d("分享面板：填入当前剧名被点击");
                fillCurrentDramaTitle(v.getContext());
            });
        }

        // Added in the order stop, clear, toggle, fill; an addView failure returns false so
        // injectSharePanel can try its next strategy.
        try {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            root.addView(btnStop, lp);
            root.addView(btnClear, lp);
            if (btnToggle != null) root.addView(btnToggle, lp);
            if (btnFill != null) root.addView(btnFill, lp);
        } catch (Throwable t) {
            LogUtil.e("分享面板：顶部注入失败", t);
            return false;
        }

        // 布局完成后按锚点定位；有 KMP ComposeView 时再延迟按面板真实坐标校准
        final ViewGroup fRoot = root;
        final float fDensity = density;
        final String fLog = logTag;
        // Posted to btnClear so it runs after the next layout pass, when getWidth() reports real
        // widths instead of 0.
        btnClear.post(() -> {
            try {
                if (fbtnToggle != null && fbtnFill != null) {
                    positionFourEntryButtons(fRoot, fDensity, fLog, btnClear, fbtnFill, fbtnToggle, btnStop, anchorRect);
                } else {
                    positionTwoEntryButtons(fRoot, fDensity, fLog, btnClear, btnStop, anchorRect);
                }
            } catch (Throwable t) {
                LogUtil.e("分享面板：顶部定位入口失败", t);
            }
        });
        // Only the KMP path passes a ComposeView. After 600 ms the panel bounds are read again
        // from Compose and the row is repositioned; if that read fails the first placement stays.
        if (anchorRect != null && kmpComposeView != null) {
            btnClear.postDelayed(() -> {
                try {
                    int screenWidth = fRoot.getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = fRoot.getResources().getDisplayMetrics().heightPixels;
                    Rect panelBounds = getKmpPanelBounds(kmpComposeView, screenWidth, screenHeight);
                    if (panelBounds == null) {
                        LogUtil.w("分享面板：延迟校准未取到面板坐标，保持当前定位");
                        return;
                    }
                    if (fbtnToggle != null && fbtnFill != null) {
                        positionFourEntryButtons(fRoot, fDensity, fLog, btnClear, fbtnFill, fbtnToggle, btnStop, panelBounds);
                    } else {
                        positionTwoEntryButtons(fRoot, fDensity, fLog, btnClear, btnStop, panelBounds);
                    }
                } catch (Throwable t) {
                    LogUtil.e("分享面板：KMP 延迟定位入口失败", t);
                }
            }, 600L);
        }
        return true;
    }

    /**
     * 竖屏四按钮定位：从右向左依次为 [清屏设置][填入当前剧名][指定剧集开/关][停止运行]。
     * anchorRect 非空时按面板上沿和右缘定位，否则放在容器顶部右侧。
     */
    private static void positionFourEntryButtons(ViewGroup root, float density, String logTag,
                                                 TextView btnClear, TextView btnFill, TextView btnToggle,
                                                 TextView btnStop, Rect anchorRect) {
        // Example at density 3 (spacing 18, margin 36, y 30), rootW 1080, widths clear 200, fill
        // 260, toggle 280, stop 200: xClear 844, xFill 566, xToggle 268, xStop 50, which clears
        // the margin.
        int rootW = root.getWidth();
        int wClear = btnClear.getWidth();
        int wFill = btnFill.getWidth();
        int wToggle = btnToggle.getWidth();
        int wStop = btnStop.getWidth();
        int spacing = (int) (6 * density);
        int margin = (int) (12 * density);
        float y = (int) (10 * density);

        if (anchorRect != null) {
            try {
                int[] loc = new int[2];
                root.getLocationInWindow(loc);
                // Subtracting root's window position makes the anchor relative to root, the frame
                // setX/setY use. An anchor top of 1500 with root at 100 gives absTop 1400, so y
                // becomes 1400 − 30 = 1370.
                float absTop = anchorRect.top - loc[1];
                float absRight = anchorRect.right - loc[0];
                // With an anchor, the button tops sit 10dp above the panel's top edge, unless that
                // is above the container (an anchor at or above it), where they stay at its top.
                // The right edge of the row becomes the panel's right edge whenever that lies
                // beyond the margin.
                if (absTop >= y) y = absTop - y;
                if (absRight > margin) rootW = (int) absRight;
                LogUtil.i("分享面板：竖屏四按钮 KMP 面板定位 rootTop=" + loc[1]
                        + " panelTopRel=" + absTop + " panelRightRel=" + absRight
                        + " -> y=" + y + " panelWidth=" + rootW);
            } catch (Throwable e) {
                LogUtil.e("分享面板：KMP 面板坐标转换失败，回退容器顶部定位", e);
                rootW = root.getWidth();
            }
        }

        float xClear = Math.max(rootW - wClear - margin, margin);
        float xFill = xClear - wFill - spacing;
        float xToggle = xFill - wToggle - spacing;
        float xStop = xToggle - wStop - spacing;
        // With rootW 900 the same widths give xStop −130, so the row is rebuilt left to right from
        // max(36, 900 − 36 − 940 − 54) = 36. That gives stop 36, toggle 254, fill 552 and clear
        // 830, and the row then runs past the right edge.
        if (xStop < margin) {
            // 空间不足：从左边距开始依次向右排
            xStop = Math.max((float) margin,
                    rootW - margin - (float) wStop - wToggle - wFill - wClear - spacing * 3);
            xToggle = wStop + xStop + spacing;
            xFill = wToggle + xToggle + spacing;
            xClear = wFill + xFill + spacing;
        }
        btnClear.setX(xClear);
        btnClear.setY(y);
        btnFill.setX(xFill);
        btnFill.setY(y);
        btnToggle.setX(xToggle);
        btnToggle.setY(y);
        btnStop.setX(xStop);
        btnStop.setY(y);
        LogUtil.i("分享面板：已在" + logTag
                + "右侧添加 [停止运行][指定剧集开/关][填入当前剧名][清屏设置] 入口");
    }

    /** 当前是否横屏（屏宽大于屏高） */
    private static boolean isLandscapeScreen(View anchor) {
        // Compares screen pixel width and height only; the orientation of any container is
        // ignored.
        try {
            Resources res = anchor.getResources();
            return res.getDisplayMetrics().widthPixels > res.getDisplayMetrics().heightPixels;
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * 定位两个入口按钮 [停止运行][清屏设置]。
     * 横屏：按测量尺寸放到面板区域（或容器）右下角；竖屏：放在容器顶部右侧，
     * panelRect 非空时按面板上沿和右缘定位。
     */
    private static void positionTwoEntryButtons(ViewGroup root, float density, String logTag,
                                                TextView btnClear, TextView btnStop, Rect panelRect) {
        // Landscape comes from the container's own size first, then from the screen, so a wide
        // container on a portrait screen also gets the bottom-right layout.
        int rootW = root.getWidth();
        int rootH = root.getHeight();
        int wClear = btnClear.getWidth();
        int wStop = btnStop.getWidth();
        int spacing = (int) (6 * density);
        int margin = (int) (12 * density);
        float baseY = (int) (10 * density);

        boolean landscape = rootW > rootH;
        if (!landscape) {
            try {
                Resources res = root.getResources();
                landscape = res.getDisplayMetrics().widthPixels > res.getDisplayMetrics().heightPixels;
            } catch (Throwable ignored) {
            }
        }

        float y;
        if (panelRect != null) {
            try {
                int[] loc = new int[2];
                root.getLocationInWindow(loc);
                float absTop = panelRect.top - loc[1];
                float absRight = panelRect.right - loc[0];
                // y is absTop minus 10dp with no lower bound, so the row sits just above the panel
                // edge and may start above root.
                y = absTop - baseY;
                if (absRight > margin) rootW = (int) absRight;
                LogUtil.i("分享面板：KMP 面板定位 rootTop=" + loc[1]
                        + " panelTopRel=" + absTop + " panelRightRel=" + absRight
                        + " -> y=" + y + " panelWidth=" + rootW);
            } catch (Throwable e) {
                LogUtil.e("分享面板：KMP 面板坐标转换失败，回退容器顶部定位", e);
                rootW = root.getWidth();
                y = baseY;
            }
        } else {
            y = baseY;
        }

        if (landscape) {
            // 容器尺寸未知时用屏幕尺寸
            if (rootW <= 0 || rootH <= 0) {
                try {
                    Resources res = root.getResources();
                    rootW = res.getDisplayMetrics().widthPixels;
                    rootH = res.getDisplayMetrics().heightPixels;
                } catch (Throwable ignored) {
                }
            }
            float areaRight = rootW;
            float areaBottom = rootH;
            float areaLeft;
            float areaTop;
            // The area is the panel rectangle in root coordinates when it is non-empty there;
            // otherwise it runs from root's origin to its size.
            if (panelRect != null) {
                int[] panelLoc = new int[2];
                root.getLocationInWindow(panelLoc);
                areaLeft = panelRect.left - panelLoc[0];
                areaTop = panelRect.top - panelLoc[1];
                float plRight = panelRect.right - panelLoc[0];
                float plBottom = panelRect.bottom - panelLoc[1];
                if (plRight > areaLeft && plBottom > areaTop) {
                    areaBottom = plBottom;
                    areaRight = plRight;
                } else {
                    areaLeft = 0f;
                    areaTop = 0f;
                }
            } else {
                areaLeft = 0f;
                areaTop = 0f;
            }
            float marginBtn = (int) (24 * density); // 距区域边缘的留白
            // Both buttons use the larger of the two measured sizes, so they get equal slots.
            float textW = Math.max(measureEntryWidth(btnClear, density), measureEntryWidth(btnStop, density));
            float textH = Math.max(measureEntryHeight(btnClear, density), measureEntryHeight(btnStop, density));
            float gap = spacing;
            // Example at density 3 (marginBtn 72, gap 18), areaRight 2400, textW 240: right 2328,
            // xClear 2088, xStop 1830.
            float right = areaRight - marginBtn;
            float xClear = right - textW;
            float xStop = xClear - gap - textW;
            float yBottom = areaBottom - baseY - textH;
            float minX = areaLeft + marginBtn;
            // If stop would cross the area's left padding it is recomputed; if it is still short
            // it is pinned to minX and clear is placed one slot to its right.
            if (xStop < minX) {
                xStop = right - gap - textW * 2.0f;
            }
            if (xStop < minX) {
                xStop = Math.max(minX, right - gap - 2.0f * textW);
                xClear = textW + xStop + gap;
            }
            float finalXClear = Math.min(xClear, right);
            // Since 24dp exceeds 10dp, yBottom is always above the cap areaBottom − marginBtn −
            // textH, so finalY equals that cap. With areaBottom 1080, marginBtn 72 and textH 90 it
            // is 918.
            float finalY = Math.min(Math.max(areaTop + marginBtn, yBottom), areaBottom - marginBtn - textH);
            btnClear.setX(finalXClear);
            btnClear.setY(finalY);
            btnStop.setX(xStop);
            btnStop.setY(finalY);
            LogUtil.i("分享面板：横屏两按钮右下角布局完成 [停止运行|清屏设置] x1=" + xStop
                    + " x2=" + finalXClear + " y=" + finalY
                    + " panelRect=" + (panelRect != null ? panelRect.toShortString() : "null"));
            return;
        }

        // Portrait: the same right-to-left rule with two buttons. On overflow the pair restarts at
        // the left margin.
        float xClear = Math.max(rootW - wClear - margin, margin);
        float xStop = xClear - wStop - spacing;
        if (xStop < margin) {
            xStop = Math.max((float) margin, rootW - margin - (float) wStop - wClear - spacing);
            xClear = wStop + xStop + spacing;
        }
        btnClear.setX(xClear);
        btnClear.setY(y);
        btnStop.setX(xStop);
        btnStop.setY(y);
        LogUtil.i("分享面板：已在" + logTag + "右侧添加 [停止运行][清屏设置] 入口");
    }

    /** 测量入口按钮的实际宽度，测量失败时按 96dp 估算。 */
    private static int measureEntryWidth(TextView b, float density) {
        // Measured with UNSPECIFIED so the text's natural width is available before layout; a zero
        // result or an exception gives 96dp.
        try {
            int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            b.measure(wSpec, wSpec);
            int w = b.getMeasuredWidth();
            if (w > 0) return w;
        } catch (Throwable ignored) {
        }
        return (int) (96 * density);
    }

    /** 测量入口按钮的实际高度，测量失败时按 34dp 估算。 */
    private static int measureEntryHeight(TextView b, float density) {
        // Same UNSPECIFIED measure as the width, with a 34dp fallback; used by the landscape
        // layout for its bottom offset.
        try {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            b.measure(spec, spec);
            int h = b.getMeasuredHeight();
            if (h > 0) return h;
        } catch (Throwable ignored) {
        }
        return (int) (34 * density);
    }

    /** 找分享面板的根容器(包含所有内容的 ViewGroup) */
    private static ViewGroup findPanelRootContainer(View root) {
        // Takes the first child group of decor with both dimensions positive, then descends
        // through findDeepPanelContainer; when nothing deeper has width, that child itself is
        // used.
        if (root == null) return null;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ViewGroup) {
                    ViewGroup childGroup = (ViewGroup) child;
                    if (childGroup.getWidth() > 0 && childGroup.getHeight() > 0) {
                        // 往下找真正的内容容器
                        ViewGroup deepChild = findDeepPanelContainer(childGroup);
                        return deepChild != null ? deepChild : childGroup;
                    }
                }
            }
            // 或者使用顶级容器的第一个子 ViewGroup
            if (group.getChildCount() > 0 && group.getChildAt(0) instanceof ViewGroup) {
                return (ViewGroup) group.getChildAt(0);
            }
        }
        if (root instanceof ViewGroup) return (ViewGroup) root;
        return null;
    }

    /** 向下查找面板内容容器：取最后一个有宽度的子容器，并继续向下取其最深层 */
    private static ViewGroup findDeepPanelContainer(ViewGroup parent) {
        // Later siblings overwrite earlier ones, so the result is the deepest descendant of the
        // last child with width. A child with width but no such descendant is the result itself.
        // Height is not checked here.
        ViewGroup result = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup childGroup = (ViewGroup) child;
                if (childGroup.getWidth() > 0) {
                    // 继续往下找
                    ViewGroup deeper = findDeepPanelContainer(childGroup);
                    result = deeper != null ? deeper : childGroup;
                }
            }
        }
        return result;
    }

    /**
     * 尝试将入口插入分享列表中"微博"项之前；容器为 RecyclerView 时放弃，交给后续路径。
     */
    private static boolean tryInjectIntoShareList(View root) {
        // "微博" is the anchor item in the share row; the buttons are inserted as siblings of that
        // item's cell, so the row's own layout places them.
        View anchorView = findTextView(root, "微博");
        if (anchorView == null) return false;

        // Climbs from the text to a narrow ancestor that looks like a single cell.
        View anchorChild = findShareItemContainer(anchorView);
        if (anchorChild == null) return false;

        ViewParent parent = anchorChild.getParent();
        if (!(parent instanceof ViewGroup)) return false;
        ViewGroup container = (ViewGroup) parent;

        // RecyclerView 无法直接插入子 View
        if (container.getClass().getName().contains("RecyclerView")) {
            LogUtil.d("分享面板：容器是 RecyclerView，无法直接插入，将使用标题旁注入");
            return false;
        }

        // Row-level marker: when this row was already filled, report success without adding again.
        if (TAG_SHARE_INJECTED.equals(container.getTag(R.id.tag_share_inj))) {
            return true;
        }

        // Position of the cell among the container's children; if it is not a direct child, give
        // up.
        int anchorIndex = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) == anchorChild) {
                anchorIndex = i;
                break;
            }
        }
        if (anchorIndex < 0) return false;

        // 横屏只加停止/清屏两项
        boolean landscape = isLandscapeScreen(anchorChild);
        // Each item mimics a share cell with a coloured badge. A null from createShareItemView
        // aborts before anything is added to the row.
        View btnStop = createShareItemView(anchorChild.getContext(), "停止运行", "停", 0xFFE74C3C);
        View btnClear = createShareItemView(anchorChild.getContext(), "清屏设置", "清", 0xFFE54848);
        if (btnStop == null || btnClear == null) return false;
        View btnToggle = null;
        View btnFill = null;
        if (!landscape) {
            btnToggle = createShareItemView(anchorChild.getContext(), "指定剧集开/关", "剧", 0xFF27AE60);
            btnFill = createShareItemView(anchorChild.getContext(), "填入当前剧名", "填", 0xFF4A90D9);
            if (btnToggle == null || btnFill == null) return false;
        }

        // Each new item gets its own LayoutParams built from the anchor cell's width, height and
        // margins.
        copyLayoutParams(anchorChild, btnStop);
        copyLayoutParams(anchorChild, btnClear);
        if (btnToggle != null) copyLayoutParams(anchorChild, btnToggle);
        if (btnFill != null) copyLayoutParams(anchorChild, btnFill);

        btnStop.setOnClickListener(v -> stopRedFruitApp(v.getContext()));
        btnClear.setOnClickListener(v -> showSettingsDialog(v.getContext()));
        if (btnToggle != null) {
            btnToggle.setOnClickListener(v -> toggleAutoPlaySwitch(v.getContext()));
        }
        if (btnFill != null) {
            btnFill.setOnClickListener(v -> fillCurrentDramaTitle(v.getContext()));
        }

        // Inserting at anchorIndex and then at rising indexes puts stop, toggle, fill, clear in
        // that order ahead of the anchor; an anchor at 3 ends at 7 in portrait and at 5 in
        // landscape.
        try {
            // 插在微博项之前：停止 / 指定剧集开关 / 填入当前剧名 / 清屏设置
            container.addView(btnStop, anchorIndex);
            if (btnToggle != null) {
                container.addView(btnToggle, anchorIndex + 1);
                container.addView(btnFill, anchorIndex + 2);
                container.addView(btnClear, anchorIndex + 3);
            } else {
                container.addView(btnClear, anchorIndex + 1);
            }

            container.setTag(R.id.tag_share_inj, TAG_SHARE_INJECTED);
            LogUtil.i("分享面板：已在微博前注入 [停止运行][指定剧集开/关][填入当前剧名][清屏设置] (位置=" + anchorIndex + "，横屏=" + landscape + ")");
            return true;
        } catch (Throwable t) {
            LogUtil.e("分享面板：列表注入失败", t);
            return false;
        }
    }


    /**
     * KMP Compose 面板注入：把按钮加到 decor 下的首个非 Compose 容器，
     * 并按 ComposeView 读取的面板坐标定位；读不到时按屏高 60% 估算面板上沿。
     */
    private static boolean addSettingsEntryToKmpContainer(View root) {
        // Compose draws the panel inside a ComposeView, so the buttons go into an ordinary sibling
        // ViewGroup and are placed over the panel's on-screen rectangle.
        if (root == null) return false;
        Context context = root.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        // 1) 找首个有尺寸的非 ComposeView 子容器，找不到取第一个子 ViewGroup
        ViewGroup rowContainer = null;
        if (root instanceof ViewGroup) {
            ViewGroup rg = (ViewGroup) root;
            for (int i = 0; i < rg.getChildCount(); i++) {
                View c = rg.getChildAt(i);
                // ComposeView is excluded by class name; a child qualifies when either dimension
                // is non-zero.
                if (c instanceof ViewGroup && !c.getClass().getName().contains("ComposeView")) {
                    ViewGroup child = (ViewGroup) c;
                    if (child.getWidth() > 0 || child.getHeight() > 0) {
                        rowContainer = child;
                        break;
                    }
                }
            }
            if (rowContainer == null && rg.getChildCount() > 0 && rg.getChildAt(0) instanceof ViewGroup) {
                rowContainer = (ViewGroup) rg.getChildAt(0);
            }
        }
        if (rowContainer == null) {
            LogUtil.d("分享面板：KMP 容器未找到可注入的根容器");
            return false;
        }

        // 2) 从 ComposeView 读取面板矩形
        Rect kmpPanelRect = null;
        View kmpComposeView = findKmpComposeView(root);
        if (kmpComposeView != null) {
            // Screen size is passed so the bounds search can filter candidates by share of screen
            // width and height.
            kmpPanelRect = getKmpPanelBounds(kmpComposeView, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        } else {
            LogUtil.w("分享面板：KMP 未找到 ComposeView，无法读取面板坐标");
        }
        if (kmpPanelRect == null) {
            // 估算：面板上沿在屏高 60% 处
            int sw = context.getResources().getDisplayMetrics().widthPixels;
            int sh = context.getResources().getDisplayMetrics().heightPixels;
            // On a 1080×2400 screen the estimate is (0, 1440, 1080, 2400).
            kmpPanelRect = new Rect(0, (int) (sh * 0.6f), sw, sh);
            LogUtil.w("分享面板：KMP 面板坐标获取失败，使用估算定位 top=" + kmpPanelRect.top);
        }
        LogUtil.i("分享面板：KMP 面板定位区域 top=" + kmpPanelRect.top + " right=" + kmpPanelRect.right + " bottom=" + kmpPanelRect.bottom);

        // 3) 添加并定位按钮
        return addEntryButtons(rowContainer, context, density, "KMP", kmpPanelRect, kmpComposeView);
    }

    /**
     * 在子树中查找面板 ComposeView：先找有尺寸的 AndroidComposeView，再放宽为任意 ComposeView。
     * 找不到返回 null。
     */
    private static View findKmpComposeView(View root) {
        // Non-group roots have no children to search and return null.
        if (root == null) {
            return null;
        }
        if (!(root instanceof ViewGroup)) {
            return null;
        }

        ViewGroup viewGroup = (ViewGroup) root;
        // 先按 AndroidComposeView 类名精确匹配
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getClass().getName().contains("AndroidComposeView")
                    && child.getWidth() > 0 && child.getHeight() > 0) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findKmpComposeView(child);
                if (found != null && found.getClass().getName().contains("AndroidComposeView")) {
                    return found;
                }
            }
        }
        // 再在子树中寻任意 ComposeView
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getClass().getName().contains("ComposeView")
                    && child.getWidth() > 0 && child.getHeight() > 0) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findKmpComposeView(child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Two reflective strategies, semantics tree first and then layout-node tree; each returns a
     * wide rectangle in the lower screen, or null.
     */
    private static Rect getKmpPanelBounds(View composeView, int sw, int sh) {
        Rect semanticsBound = getKmpPanelBoundsBySemantics(composeView, sw, sh);
        if (semanticsBound != null) return semanticsBound;
        LogUtil.w("分享面板：Semantics 树定位失败，回退 LayoutNode 树");
        return getKmpPanelBoundsByLayoutNode(composeView, sw, sh);
    }

    private static Rect getKmpPanelBoundsByLayoutNode(View composeView, int sw, int sh) {
        if (composeView == null) return null;
        try {
            Object wrapper = findLayoutNodeRoot(composeView);
            if (wrapper == null) {
                LogUtil.w("分享面板：未找到 LayoutNode 根节点");
                return null;
            }
            List<Rect> rectList = new ArrayList<>();
            // Collects non-empty window rectangles for every node reached, in depth-first order.
            walkLayoutNodes(wrapper, rectList, 0);

            LogUtil.i("分享面板：LayoutNode 树节点数=" + rectList.size());
            // walkLayoutNodes stops adding after a little over 4000 nodes; this trims the list to
            // exactly 4000.
            if (rectList.size() > 4000) {
                LogUtil.w("分享面板：LayoutNode 节点过多，截断分析");
                rectList = rectList.subList(0, 4000);
            }

            // 取足够宽、位于屏幕中下部的最宽节点作为面板主体
            Rect bestRect = null;
            // On 1080×2400 a node needs width ≥ 756, top between 240 and 1800, bottom ≤ 2405 and
            // height ≥ 200. Among those the widest wins, and ties go to the higher top.
            for (Rect rect : rectList) {
                if (rect.width() < sw * 0.70f) continue;
                if (rect.top < sh * 0.10f || rect.top > sh * 0.75f) continue;
                if (rect.bottom > sh + 5) continue;
                if (rect.height() < 200) continue;
                if (bestRect == null || rect.width() > bestRect.width() || (rect.width() == bestRect.width() && rect.top < bestRect.top)) {
                    bestRect = rect;
                }
            }
            if (bestRect != null) {
                LogUtil.i("分享面板：KMP 面板主体节点 " + bestRect.toShortString());
            } else {
                LogUtil.w("分享面板：LayoutNode 树中未匹配到面板主体节点");
            }
            return bestRect;
        } catch (Throwable t) {
            LogUtil.e("分享面板：LayoutNode 树反射失败", t);
            return null;
        }
    }

    /** 在 ComposeView 类层级中查找 LayoutNode 类型字段（排除 Delegate），返回其值。 */
    private static Object findLayoutNodeRoot(View composeView) {
        // Scans declared fields from the concrete class up to Object. The first non-null field
        // whose type name contains LayoutNode but not Delegate is returned; an access error skips
        // the rest of that class.
        Class<?> cls = composeView.getClass();
        while (cls != null && !cls.getName().equals("java.lang.Object")) {
            try {
                for (Field field : cls.getDeclaredFields()) {
                    String typeName = field.getType().getName();
                    if (typeName.contains("LayoutNode") && !typeName.contains("Delegate")) {
                        field.setAccessible(true);
                        Object node = field.get(composeView);
                        if (node != null) return node;
                    }
                }
            } catch (Throwable ignored) {
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /** 递归遍历 LayoutNode 树,收集所有节点的窗口坐标 Rect。 */
    private static void walkLayoutNodes(Object node, List<Rect> result, int depth) {
        // The depth limit of 20 counts from the node passed in. Empty or unreadable nodes are not
        // added, but their children are still walked.
        if (node == null || depth > 20) return;
        if (result.size() > 4000) return;
        Rect rect = getLayoutNodeBoundsInWindow(node);
        if (rect != null && rect.width() > 0 && rect.height() > 0) {
            result.add(rect);
        }
        List<?> children = getLayoutNodeChildren(node);
        if (children != null) {
            for (Object child : children) {
                walkLayoutNodes(child, result, depth + 1);
            }
        }
    }

    /** 从 LayoutNode 获取子节点列表。 */
    private static List<?> getLayoutNodeChildren(Object node) {
        // 先尝试 getChildren()
        try {
            // getMethod finds public methods only, including inherited ones; a non-List result
            // falls through to the field scan.
            Method m = node.getClass().getMethod("getChildren");
            Object result = m.invoke(node);
            if (result instanceof List) return (List<?>) result;
        } catch (Throwable ignored) {
        }
        // 回退：从 collection/Vector 类型字段中取内部 Object 数组，并按其 int 字段（size）截取
        try {
            // Fallback reads a vector-like field directly: the last Object[] field seen is the
            // store, and the largest int field within [0, length] is taken as its size.
            for (Field f : node.getClass().getDeclaredFields()) {
                String typeName = f.getType().getName();
                if (typeName.contains("collection") || typeName.contains("Vector")) {
                    f.setAccessible(true);
                    Object collection = f.get(node);
                    if (collection == null) continue;
                    List<Integer> intFieldValues = new ArrayList<>();
                    Object backingArray = null;
                    for (Field ff : collection.getClass().getDeclaredFields()) {
                        ff.setAccessible(true);
                        if (ff.getType() == int.class) {
                            intFieldValues.add(ff.getInt(collection));
                        } else if (ff.getType().isArray() && ff.getType().getComponentType() == Object.class) {
                            backingArray = ff.get(collection);
                        }
                    }
                    if (backingArray == null) continue;
                    Object[] elements = (Object[]) backingArray;
                    int maxIndex = -1;
                    // Array length 16 with int fields 3 and 20: 20 exceeds the length, so 3 is
                    // used and the non-null entries at indexes 0–2 are returned.
                    for (int idx : intFieldValues) {
                        if (idx >= 0 && idx <= elements.length && idx > maxIndex) maxIndex = idx;
                    }
                    List<Object> result = new ArrayList<>();
                    for (int i = 0; i < maxIndex && i < elements.length; i++) {
                        Object entry = elements[i];
                        if (entry != null) result.add(entry);
                    }
                    // An empty result moves on to the next matching field; when none yields
                    // entries the result is null and the node is treated as a leaf.
                    if (!result.isEmpty()) return result;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * 反射读取 LayoutNode 在窗口中的矩形：
     * 坐标取 NodeCoordinator 上首个返回 long 的无参方法（打包的 x/y 浮点），
     * 尺寸取首个带 getWidth/getHeight 的无参方法返回对象。
     */
    private static Rect getLayoutNodeBoundsInWindow(Object node) {
        // Any failure returns null, and walkLayoutNodes then records nothing for this node.
        try {
            // 取 NodeCoordinator 类型字段
            Object outerCoordinator = getFieldValueByTypeName(node, "NodeCoordinator");
            if (outerCoordinator == null) return null;

            // 首个返回 long 的无参方法视为打包坐标
            long boundsInLong = 0;
            boolean boundsInLongOk = false;
            // Class.getMethods returns methods in no fixed order, so "first" is whichever the
            // runtime lists first.
            for (Method m : outerCoordinator.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                Class<?> rt = m.getReturnType();
                if (rt == long.class || rt == Long.class) {
                    try {
                        m.setAccessible(true);
                        Object r = m.invoke(outerCoordinator);
                        if (r instanceof Long) {
                            boundsInLong = (Long) r;
                            boundsInLongOk = true;
                            break;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            // 首个带 getWidth/getHeight 的返回对象视为尺寸来源
            Object coreCoordinator = null;
            for (Method m : outerCoordinator.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                if (m.getReturnType() == void.class
                        || m.getReturnType().isPrimitive()
                        || m.getReturnType().isArray()) continue;
                try {
                    m.setAccessible(true);
                    Object r = m.invoke(outerCoordinator);
                    if (r != null && hasGetWidthHeight(r)) {
                        coreCoordinator = r;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }

            int w = 0, h = 0;
            if (coreCoordinator != null) {
                w = callIntGetter(coreCoordinator, "getWidth");
                h = callIntGetter(coreCoordinator, "getHeight");
            }

            // The long holds two floats, x in the high 32 bits and y in the low 32. Each half goes
            // through Float.intBitsToFloat and is rounded; positions outside −5000..10000 are
            // rejected as unreadable.
            if (boundsInLongOk && w > 0 && h > 0) {
                float px = Float.intBitsToFloat((int) (boundsInLong >> 32));
                float py = Float.intBitsToFloat((int) (boundsInLong & 0xFFFFFFFFL));
                int pxi = Math.round(px), pyi = Math.round(py);
                if (pxi >= -5000 && pyi >= -5000 && pxi <= 10000 && pyi <= 10000) {
                    return new Rect(pxi, pyi, pxi + w, pyi + h);
                }
                LogUtil.w("分享面板：LayoutNode position 超出屏幕范围 px=" + pxi + " py=" + pyi);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** 检测 obj 类的 getWidth/getHeight 方法返回 int 类型。 */
    private static boolean hasGetWidthHeight(Object obj) {
        // Both names must be public, take no arguments and return primitive int.
        boolean hasWidth = false, hasHeight = false;
        for (Method m : obj.getClass().getMethods()) {
            if (m.getParameterCount() == 0) {
                if (m.getName().equals("getWidth") && m.getReturnType() == int.class) hasWidth = true;
                if (m.getName().equals("getHeight") && m.getReturnType() == int.class) hasHeight = true;
            }
        }
        return hasWidth && hasHeight;
    }

    /**
     * Any failure returns 0, which makes getLayoutNodeBoundsInWindow reject the node because it
     * requires w > 0 and h > 0.
     */
    private static int callIntGetter(Object obj, String methodName) {
        try {
            Method m = obj.getClass().getMethod(methodName);
            Object r = m.invoke(obj);
            if (r instanceof Integer) return (Integer) r;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Substring match on field type names, walking up to Object; the first non-null value wins.
     */
    private static Object getFieldValueByTypeName(Object node, String typeName) {
        Class<?> cls = node.getClass();
        while (cls != null && !cls.getName().equals("java.lang.Object")) {
            try {
                for (Field f : cls.getDeclaredFields()) {
                    if (f.getType().getName().contains(typeName)) {
                        f.setAccessible(true);
                        Object v = f.get(node);
                        if (v != null) return v;
                    }
                }
            } catch (Throwable ignored) {
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * getSemanticsOwner is called by name on the view; the owner is then searched for a root node
     * object.
     */
    private static Rect getKmpPanelBoundsBySemantics(View composeView, int sw, int sh) {
        if (composeView == null) return null;
        try {
            Object owner = composeView.getClass().getMethod("getSemanticsOwner").invoke(composeView);
            if (owner == null) {
                LogUtil.w("分享面板：getSemanticsOwner 返回 null");
                return null;
            }

            // 提取语义树根节点：先按方法返回类型，再按字段查找
            Object root = null;
            Class<?> ownerClass = owner.getClass();
            // Only methods declared by the owner's own class are tried. The return type name must
            // contain "semantics" and the value must pass hasBoundsAndChildren.
            for (Method m : ownerClass.getDeclaredMethods()) {
                if (m.getParameterCount() != 0) continue;
                if (m.getReturnType() == void.class || m.getReturnType().isPrimitive() || m.getReturnType().isArray()) continue;
                String retName = m.getReturnType().getName();
                // 返回类型需属 semantics 包
                if (!retName.contains("semantics")) continue;
                try {
                    m.setAccessible(true);
                    Object r = m.invoke(owner);
                    if (r == null) continue;
                    if (!hasBoundsAndChildren(r)) continue;
                    root = r;
                    break;
                } catch (Throwable ignored) { }
            }
            // 字段扫描兜底：类自身字段 + 继承字段
            if (root == null) {
                // Field fallback walks the owner's class chain with the same type-name and shape
                // tests.
                for (Class<?> cls = ownerClass; cls != null && !cls.getName().equals("java.lang.Object"); cls = cls.getSuperclass()) {
                    for (Field f : cls.getDeclaredFields()) {
                        if (f.getType().isPrimitive() || f.getType().isArray()) continue;
                        if (!f.getType().getName().contains("semantics")) continue;
                        try {
                            f.setAccessible(true);
                            Object v = f.get(owner);
                            if (v != null && hasBoundsAndChildren(v)) { root = v; break; }
                        } catch (Throwable ignored) { }
                    }
                    if (root != null) break;
                }
            }
            if (root == null) {
                LogUtil.w("分享面板：SemanticsOwner 根节点获取失败（语义树未构建）");
                return null;
            }

            List<Rect> allRects = new ArrayList<>();
            walkSemanticsNodes(root, 0, allRects);
            LogUtil.i("分享面板：Semantics 树节点数=" + allRects.size());

            // walkSemanticsNodes stops adding after a little over 2500 nodes, so this trim to 2000
            // can apply.
            if (allRects.size() > 2000) {
                LogUtil.w("分享面板：Semantics 节点过多，截断分析");
                allRects = allRects.subList(0, 2000);
            }

            Rect panel = null;
            // Same rules as the layout-node scan, but top has only a lower bound: on a 2400 px
            // screen top must be ≥ 360, so a block starting near the bottom still qualifies.
            for (Rect r : allRects) {
                if (r.width() < sw * 0.70f) continue;
                if (r.top < sh * 0.15f) continue;
                if (r.bottom > sh + 5) continue;
                if (r.height() < 200) continue;
                if (panel == null || r.width() > panel.width()
                        || (r.width() == panel.width() && r.top < panel.top)) {
                    panel = r;
                }
            }

            if (panel != null) {
                LogUtil.i("分享面板：KMP 面板主体节点 " + panel.toShortString());
            } else {
                LogUtil.w("分享面板：Semantics 树中未匹配到面板主体节点");
            }
            return panel;
        } catch (Throwable t) {
            LogUtil.e("分享面板：Semantics 树反射失败", t);
            return null;
        }
    }

    /**
     * 检查对象是否同时有返回 List 的无参方法和返回"含 4 个 float 字段对象"的无参方法，
     * 用于判定是否语义树节点。
     */
    private static boolean hasBoundsAndChildren(Object obj) {
        // Invokes every declared non-primitive zero-argument method to test its value, so calling
        // this runs those methods. It returns as soon as both a List method and a four-float
        // result have been seen.
        boolean hasBounds = false, hasChildren = false;
        for (Method m : obj.getClass().getDeclaredMethods()) {
            if (m.getParameterCount() != 0) continue;
            if (m.getReturnType() == void.class) continue;
            if (List.class.isAssignableFrom(m.getReturnType())) {
                hasChildren = true;
            } else if (!m.getReturnType().isPrimitive()) {
                try {
                    m.setAccessible(true);
                    Object r = m.invoke(obj);
                    if (r != null && readFloat4(r) != null) hasBounds = true;
                } catch (Throwable ignored) { }
            }
            if (hasBounds && hasChildren) return true;
        }
        return false;
    }

    /** 读取对象声明的前 4 个 float 字段，不足 4 个返回 null。 */
    private static float[] readFloat4(Object obj) {
        // Field order comes from getDeclaredFields, which Java does not fix. Because idx++ is
        // evaluated before getFloat, a failed read leaves its slot at 0 but still counts toward
        // the four.
        if (obj == null) return null;
        float[] r = new float[4];
        int idx = 0;
        // 如 Rect 的 left/top/right/bottom
        for (Field f : obj.getClass().getDeclaredFields()) {
            if (f.getType() == float.class) {
                try { f.setAccessible(true); r[idx++] = f.getFloat(obj); } catch (Throwable ignored) {}
                if (idx == 4) break;
            }
        }
        if (idx != 4) return null;
        return r;
    }

    /** 递归遍历 SemanticsNode 树,收集节点 bounds Rect。深度上限 14。 */
    private static void walkSemanticsNodes(Object node, int depth, List<Rect> result) {
        // The depth limit of 14 counts from the root node; empty rectangles are skipped, but their
        // children are still walked.
        if (node == null || depth > 14) return;
        if (result.size() > 2500) return;

        Rect r = readRectMethod(node);
        if (r != null && r.width() > 0 && r.height() > 0) result.add(r);

        List<?> children = getSemanticsChildren(node);
        if (children != null) {
            for (Object child : children) walkSemanticsNodes(child, depth + 1, result);
        }
    }

    /** 通过类自身声明的无参方法读取 bounds Rect(返回对象含 4 个 float 字段)。 */
    private static Rect readRectMethod(Object node) {
        // Skips return types whose names contain Node, Layout, Modifier or semantics. The first
        // remaining object with four float fields is read as left, top, right, bottom, truncated
        // to int.
        if (node == null) return null;
        for (Method m : node.getClass().getDeclaredMethods()) {
            if (m.getParameterCount() != 0) continue;
            if (m.getReturnType() == void.class) continue;
            Class<?> rt = m.getReturnType();
            if (rt.isPrimitive() || rt.isArray() || List.class.isAssignableFrom(rt)) continue;
            // 跳过节点、布局、Modifier 及语义结构类型
            String rtName = rt.getName();
            if (rtName.contains("Node") || rtName.contains("Layout") || rtName.contains("Modifier")
                    || rtName.contains("semantics")) continue;
            try {
                m.setAccessible(true);
                Object value = m.invoke(node);
                if (value == null) continue;
                float[] vals = readFloat4(value);
                if (vals != null) return new Rect((int) vals[0], (int) vals[1], (int) vals[2], (int) vals[3]);
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /** 获取语义节点的 children：先找返回 List 的无参方法，再找 List 类型字段。 */
    private static List<?> getSemanticsChildren(Object node) {
        // 先找类自身声明的、返回 List 的无参方法
        try {
            // The first List returned by a declared method wins, even an empty one; fields are
            // searched only when no method yields a List.
            for (Method m : node.getClass().getDeclaredMethods()) {
                if (m.getParameterCount() != 0) continue;
                if (m.getReturnType() == void.class) continue;
                if (!List.class.isAssignableFrom(m.getReturnType())) continue;
                try {
                    m.setAccessible(true);
                    Object r = m.invoke(node);
                    if (r instanceof List) return (List<?>) r;
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        // 字段扫描兜底(找 List 字段)
        for (Class<?> cls = node.getClass(); cls != null && !cls.getName().equals("java.lang.Object"); cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(node);
                    if (v instanceof List) return (List<?>) v;
                } catch (Throwable ignored) { }
            }
        }
        return null;
    }

    /** 在"取消"按钮所在容器内添加入口按钮，并定位到容器右上角。 */
    private static boolean addSettingsEntryNearCancel(View titleView, View panelRoot) {
        // titleView only triggers this strategy; placement uses the container of the "取消" button.
        if (panelRoot == null) return false;
        Context context = panelRoot.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        View cancelBtn = findTextView(panelRoot, "取消");
        if (cancelBtn == null) {
            LogUtil.d("分享面板：未找到\"取消\"按钮，无法注入入口");
            return false;
        }

        // 找"取消"所在的容器作为插入点
        ViewGroup container = findSuitableParent(cancelBtn, panelRoot);
        if (container == null) {
            LogUtil.d("分享面板：未找到合适的父容器");
            return false;
        }

        // Orientation comes from screen metrics, not container size; landscape gets only stop and
        // settings.
        final boolean landscape = isLandscapeScreen(panelRoot);
        // 横屏两个按钮：停止运行 / 清屏设置；竖屏另加 指定剧集开关 / 填入当前剧名
        TextView btnStop = createEntryButton(context, STOP_LABEL);
        TextView btnClear = createEntryButton(context, SETTINGS_LABEL);
        TextView btnToggle = null;
        TextView btnFill = null;
        if (!landscape) {
            btnToggle = createEntryButton(context, TOGGLE_AUTO_PLAY_LABEL);
            btnFill = createEntryButton(context, FILL_TITLE_LABEL);
        }

        // 设置点击事件
        btnStop.setOnClickListener(v -> {
            LogUtil.d("分享面板：停止运行被点击");
            stopRedFruitApp(v.getContext());
        });
        btnClear.setOnClickListener(v -> {
            LogUtil.d("分享面板：清屏设置被点击");
            showSettingsDialog(v.getContext());
        });
        final TextView fsBtnToggle = btnToggle;
        if (btnToggle != null) {
            btnToggle.setOnClickListener(v -> {
                LogUtil.d("分享面板：指定剧集开/关被点击");
                toggleAutoPlaySwitch(v.getContext());
            });
        }
        final TextView fsBtnFill = btnFill;
        if (btnFill != null) {
            btnFill.setOnClickListener(v -> {
                LogUtil.d("分享面板：填入当前剧名被点击");
                fillCurrentDramaTitle(v.getContext());
            });
        }

        try {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(btnStop, lp);
            container.addView(btnClear, lp);
            if (btnToggle != null) container.addView(btnToggle, lp);
            if (btnFill != null) container.addView(btnFill, lp);
        } catch (Throwable t) {
            LogUtil.e("分享面板：添加入口失败", t);
            return false;
        }

        // 布局完成后从右向左排：[清屏设置][填入当前剧名][指定剧集开/关][停止运行]
        final ViewGroup fContainer = container;
        final float fDensity = density;
        // This layout uses its own spacing: gap 8dp, margin 16dp, top 12dp. At density 3, width
        // 1080 and widths 200/260/280/200, xStop is 20 < 48. The row then restarts at 48, giving
        // toggle 272, fill 576 and clear 860.
        btnClear.post(() -> {
            try {
                int width = fContainer.getWidth();
                int wClear = btnClear.getWidth();
                int wStop = btnStop.getWidth();
                int gap = (int) (8 * fDensity);
                int margin = (int) (16 * fDensity);
                float lineY = (int) (12 * fDensity);
                if (fsBtnToggle != null && fsBtnFill != null) {
                    int wFill = fsBtnFill.getWidth();
                    int wToggle = fsBtnToggle.getWidth();
                    float xClear = width - wClear - margin;
                    float xFill = xClear - wFill - gap;
                    float xToggle = xFill - wToggle - gap;
                    float xStop = xToggle - wStop - gap;
                    if (xStop < margin) {
                        xStop = Math.max((float) margin,
                                width - margin - (float) wStop - wToggle - wFill - wClear - gap * 3);
                        xToggle = xStop + wStop + gap;
                        xFill = wToggle + xToggle + gap;
                        xClear = wFill + xFill + gap;
                    }
                    btnClear.setX(xClear);
                    btnClear.setY(lineY);
                    fsBtnFill.setX(xFill);
                    fsBtnFill.setY(lineY);
                    fsBtnToggle.setX(xToggle);
                    fsBtnToggle.setY(lineY);
                    btnStop.setX(xStop);
                    btnStop.setY(lineY);
                    LogUtil.i("分享面板：已在右上角添加 [停止运行][指定剧集开/关][填入当前剧名][清屏设置] 入口");
                } else {
                    float xClear = width - wClear - margin;
                    float xStop = xClear - wStop - gap;
                    if (xStop < margin) {
                        xStop = Math.max((float) margin, width - margin - (float) wStop - wClear - gap);
                        xClear = wStop + xStop + gap;
                    }
                    btnClear.setX(xClear);
                    btnClear.setY(lineY);
                    btnStop.setX(xStop);
                    btnStop.setY(lineY);
                    LogUtil.i("分享面板：已在右上角添加 [停止运行][清屏设置] 入口（横屏）");
                }
            } catch (Throwable t) {
                LogUtil.e("分享面板：定位入口失败", t);
            }
        });
        return true;
    }

    /** 创建分享面板入口按钮 */
    private static TextView createEntryButton(Context context, String text) {
        // 13sp label with 10dp horizontal and 5dp vertical padding, on a transparent background
        // with a 1dp outline and 8dp corners.
        float density = context.getResources().getDisplayMetrics().density;

        TextView btn = new TextView(context);
        btn.setText(text);
        btn.setTextColor(0xFF9966CC);
        btn.setTextSize(13);
        int padH = (int) (10 * density);
        int padV = (int) (5 * density);
        btn.setPadding(padH, padV, padH, padV);
        btn.setClickable(true);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x00000000);
        bg.setStroke((int) (1 * density), 0xFF9966CC);
        bg.setCornerRadius(8 * density);
        btn.setBackground(bg);

        return btn;
    }

    /**
     * 从 view 向上最多 8 层查找 panelRoot 的直接子容器；
     * 找不到时返回 view 的直接父容器，再不行返回最后经过的容器。
     */
    private static ViewGroup findSuitableParent(View view, View panelRoot) {
        // Example: "取消" → row → sheet → decor (panelRoot) returns sheet, the ancestor whose parent
        // is panelRoot. If "取消" sits directly in panelRoot, the loop breaks at once and panelRoot
        // itself is returned.
        ViewParent parent = view.getParent();
        int levels = 8;
        View lastBeforeOutside = null;
        while (parent != null && parent instanceof View && levels > 0) {
            View pv = (View) parent;
            if (pv == panelRoot) break;
            parent = pv.getParent();
            // pv 是 panelRoot 的直接子 View
            if (parent == panelRoot) {
                return (pv instanceof ViewGroup) ? (ViewGroup) pv : null;
            }
            levels--;
            lastBeforeOutside = pv;
        }
        ViewParent fallback = view.getParent();
        if (fallback instanceof ViewGroup) return (ViewGroup) fallback;
        return (lastBeforeOutside instanceof ViewGroup) ? (ViewGroup) lastBeforeOutside : null;
    }

    /** 递归查找文本或 contentDescription 含关键字的 TextView */
    private static View findTextView(View root, String keyword) {
        // Depth-first substring match on text, then on description, for TextViews only; the first
        // hit in traversal order wins.
        if (root == null) return null;

        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence text = tv.getText();
            if (text != null && text.toString().contains(keyword)) return root;

            // 也检查 contentDescription
            CharSequence desc = root.getContentDescription();
            if (desc != null && desc.toString().contains(keyword)) return root;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTextView(group.getChildAt(i), keyword);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 从文本向上最多 4 层查找宽度小于 120dp 的分享项容器，找不到返回直接父 View。 */
    private static View findShareItemContainer(View textView) {
        // Checks up to four ancestors, only those whose own parent is a ViewGroup. A visible width
        // under 120dp (360 px at density 3) marks a single cell rather than the whole row.
        View current = textView;
        int levels = 4;
        while (current != null && levels > 0) {
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) break;
            current = (View) parent;
            if (current.getParent() instanceof ViewGroup) {
                Rect rect = new Rect();
                current.getGlobalVisibleRect(rect);
                float density = current.getResources().getDisplayMetrics().density;
                if (rect.width() > 0 && rect.width() < 120 * density) {
                    return current;
                }
            }
            levels--;
        }
        // 回退为直接父 View
        ViewParent parent = textView.getParent();
        if (parent instanceof View) return (View) parent;
        return null;
    }

    /** 创建分享项视图(默认图标文字与颜色)。 */
    private static View createShareItemView(Context context, String text) {
        return createShareItemView(context, text, "清", 0xFFE54848);
    }

    /** 创建分享项视图：圆形图标(badge 文字、color 底色) + 下方文字标签。 */
    private static View createShareItemView(Context context, String text, String badge, int color) {
        // Vertical cell: a 44dp oval badge with white text, then an 11sp label 6dp below. Any
        // failure is logged and returns null.
        try {
            float density = context.getResources().getDisplayMetrics().density;

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            int pad = (int) (6 * density);
            layout.setPadding(pad, pad, pad, pad);

            // 圆形图标
            TextView iconTV = new TextView(context);
            iconTV.setText(badge);
            iconTV.setGravity(Gravity.CENTER);
            iconTV.setTextColor(0xFFFFFFFF);
            iconTV.setTextSize(14);
            int iconSize = (int) (44 * density);

            GradientDrawable iconBg = new GradientDrawable();
            iconBg.setShape(GradientDrawable.OVAL);
            iconBg.setColor(color);
            iconTV.setBackground(iconBg);

            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconLp.gravity = Gravity.CENTER_HORIZONTAL;
            layout.addView(iconTV, iconLp);

            // 文字标签
            TextView labelTV = new TextView(context);
            labelTV.setText(text);
            labelTV.setTextSize(11);
            labelTV.setTextColor(0xFF333333);
            labelTV.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.topMargin = pad;
            labelLp.gravity = Gravity.CENTER_HORIZONTAL;
            layout.addView(labelTV, labelLp);

            return layout;
        } catch (Throwable t) {
            LogUtil.e("创建分享项视图失败", t);
            return null;
        }
    }

    // ==================== 操作方法 ====================

    /** 切换"指定剧集开/关"开关 */
    private static void toggleAutoPlaySwitch(Context context) {
        // Read-then-write flip of the stored value; the toast reports the new state.
        if (!PrefManager.isInitialized() && context != null) {
            PrefManager.initWithContext(context);
        }
        boolean newVal = !PrefManager.isAutoPlayHistoryEnabled();
        PrefManager.setAutoPlayHistoryEnabled(newVal);
        Toast.makeText(context, newVal ? "已开启：启动自动播放指定剧集" : "已关闭：启动自动播放指定剧集", Toast.LENGTH_SHORT).show();
        LogUtil.i("分享面板：指定剧集开关已切换为 " + newVal);
    }

    /** 停止红果免费短剧：弹窗确认后通过 PrefManager 发送停止广播 */
    private static void stopRedFruitApp(Context context) {
        if (context == null) return;
        // Prefers the Activity behind the context, because an AlertDialog needs the window token
        // an Activity context carries. The broadcast is sent only from the positive button.
        Context activity = getActivityFromContext(context);
        if (activity != null) context = activity;
        final Context finalCtx = context;
        new AlertDialog.Builder(context)
                .setTitle("停止运行")
                .setMessage("确定要停止红果免费短剧的运行吗？")
                .setPositiveButton("确定", (d, w) -> {
                    Toast.makeText(finalCtx, "已发送停止指令", Toast.LENGTH_SHORT).show();
                    PrefManager.sendStopAppBroadcast(finalCtx);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 填入当前剧名：找到当前正在播放剧的剧名，并设为指定剧集搜索词。
     *
     * 查找方式:
     * 1. 收集屏幕中下部(55%-92% 屏高)、偏左的可见 TextView 作为候选，排除集数、数字、状态与控制项文字；
     * 2. 只考虑位于"热评"之上的候选，优先取资源名含 title/name/drama/book 的；
     * 3. 否则在字号接近最大字号的候选中取清洗后最长的，长度相同取更靠上的；
     * 4. 清洗书名号、前缀标签与首尾标点。
     */
    private static void fillCurrentDramaTitle(Context context) {
        // Searches the activity window underneath, not the panel. A null activity yields a null
        // title and the "not found" toast.
        Activity activity = getActivityFromContext(context);
        String title = findCurrentDramaTitle(activity);
        if (title == null || title.trim().isEmpty()) {
            Toast.makeText(context, "未找到当前剧名", Toast.LENGTH_SHORT).show();
            return;
        }
        final String finalTitle = title.trim();
        if (!PrefManager.isInitialized()) {
            PrefManager.initWithContext(context);
        }
        // Only the target keyword is stored; the auto-play switch itself is not changed.
        PrefManager.setAutoPlayTargetKeyword(finalTitle);
        Toast.makeText(context, "已填入剧名：" + finalTitle, Toast.LENGTH_SHORT).show();
        LogUtil.i("分享面板：已填入当前剧名: " + finalTitle);
    }

    /** 从 Context 解析 Activity，取不到返回 null */
    static Activity getActivityFromContext(Context ctx) {
        // Unlike unwrapActivity, this also checks the final non-wrapper context and does not catch
        // exceptions.
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof Activity) return (Activity) c;
        return null;
    }

    /** 找当前剧名，找不到返回 null。 */
    private static String findCurrentDramaTitle(Activity activity) {
        if (activity == null || activity.getWindow() == null) return null;
        View rootView = activity.getWindow().getDecorView();
        if (rootView == null) return null;

        List<TextView> candidates = new ArrayList<>();
        collectTitleCandidates(rootView, candidates);
        if (candidates.isEmpty()) return null;

        // 只考虑"热评"之上的候选
        int hotY = findHotCommentTop(rootView);
        TextView best = null;
        // 优先资源名像标题的
        for (TextView tv : candidates) {
            // Resource-name match takes priority over text size and length; the first match in
            // traversal order is used.
            if (screenTop(tv) > hotY) continue;
            if (matchesTitleResName(tv)) { best = tv; break; }
        }
        if (best == null) {
            // 取最大字号，只保留接近最大字号的候选
            float maxTextSize = -1;
            for (TextView tv : candidates) {
                if (screenTop(tv) > hotY) continue;
                float s = tv.getTextSize();
                // maxTextSize stays -1 when every candidate lies below "热评". In that case the
                // size filter is off, but the loop below skips them all and returns null.
                if (s > maxTextSize) maxTextSize = s;
            }
            // getTextSize is in pixels, so the tolerance is 1.5 × density: at density 3,
            // candidates within 4.5 px of the largest size remain.
            float scaleDensity = candidates.get(0).getResources().getDisplayMetrics().density;
            if (!(scaleDensity > 0)) scaleDensity = 1;
            float tolerance = 1.5f * scaleDensity;

            // 取清洗后最长的，长度相同取更靠上的
            int bestLen = -1, bestTop = Integer.MAX_VALUE;
            for (TextView tv : candidates) {
                if (screenTop(tv) > hotY) continue;
                CharSequence text = tv.getText();
                if (text == null) continue;
                if (maxTextSize > 0 && tv.getTextSize() < maxTextSize - tolerance) continue;
                String t = cleanTitle(text.toString());
                int len = t.length();
                int top = screenTop(tv);
                // Longer cleaned text wins, and equal non-empty lengths go to the higher view.
                // "Foo Bar" (7) beats "Baz" (3).
                if (len > bestLen || (len == bestLen && len > 0 && top < bestTop)) {
                    bestLen = len;
                    bestTop = top;
                    best = tv;
                }
            }
            if (best == null) return null;
        }

        CharSequence rawText = best.getText();
        String rawString = rawText != null ? rawText.toString() : null;
        String cleaned = rawString != null ? cleanTitle(rawString) : null;
        LogUtil.d("填入当前剧名：候选数=" + candidates.size()
                + " 热评阈值top=" + hotY
                + " 选中原文=" + rawString
                + " 清洗后=" + cleaned);
        return cleaned;
    }

    /** 查找屏幕中下部"热评"文字的最小顶部坐标，找不到返回 Integer.MAX_VALUE。 */
    private static int findHotCommentTop(View root) {
        // On a 2400 px screen only "热评" labels with top between 960 and 2280 count; the smallest
        // such top is the cutoff.
        int[] best = { Integer.MAX_VALUE };
        findHotCommentTopInner(root, best);
        return best[0];
    }

    private static void findHotCommentTopInner(View view, int[] best) {
        if (view == null) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getVisibility() == View.GONE) return;
            CharSequence t = tv.getText();
            if (t == null) return;
            String s = t.toString();
            if (s.contains("热评")) {
                int top = screenTop(tv);
                int h = tv.getResources().getDisplayMetrics().heightPixels;
                // 只取位于 40%-95% 屏高之间的
                if (top > h * 0.4 && top < h * 0.95 && top < best[0]) best[0] = top;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                findHotCommentTopInner(g.getChildAt(i), best);
            }
        }
    }

    /** 递归收集候选标题 TextView。 */
    private static void collectTitleCandidates(View view, List<TextView> out) {
        // On 1080×2400 the centre must have y in (1320, 2208) and x < 702, and width must be <
        // 810. Text is trimmed and must be 2–40 chars.
        if (view == null) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getVisibility() == View.GONE) return;
            CharSequence t = tv.getText();
            if (t != null) {
                String s = t.toString().trim();
                if (s.length() >= 2 && s.length() <= 40) {
                    // 排除非标题文字
                    if (!isNonTitleText(s)) {
                        Rect r = new Rect();
                        // A view with no visible part falls back to its on-screen location and
                        // full size, so it can still be a candidate.
                        if (!tv.getGlobalVisibleRect(r)) {
                            int[] loc = new int[2];
                            tv.getLocationOnScreen(loc);
                            r.set(loc[0], loc[1], loc[0] + tv.getWidth(), loc[1] + tv.getHeight());
                        }
                        int sw = tv.getResources().getDisplayMetrics().widthPixels;
                        int sh = tv.getResources().getDisplayMetrics().heightPixels;
                        int cx = r.left + r.width() / 2;
                        int cy = r.top + r.height() / 2;
                        int width = r.width();
                        // 中心在 55%-92% 屏高、65% 屏宽以左，宽度小于 75% 屏宽
                        if (sw > 0 && sh > 0 && width > 0
                                && cy > sh * 0.55 && cy < sh * 0.92
                                && cx < sw * 0.65
                                && width < sw * 0.75) {
                            out.add(tv);
                        }
                    }
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTitleCandidates(g.getChildAt(i), out);
            }
        }
    }

    /** 判定文字是否非标题。 */
    private static boolean isNonTitleText(String s) {
        // 集号如"第1集"、纯数字
        if (s.matches("^第\\d+集.*")) return true;
        if (s.matches("^\\d+$")) return true;
        // "从第XX集开始看"
        if (s.matches("^从第\\d+集开始看.*")) return true;
        // "更新至..."
        if (s.matches("^更新至.*")) return true;
        // "共N集"、"全N集"
        if (s.matches("^共\\d+集.*") || s.matches("^全\\d+集.*")) return true;
        // 数量如"12.3万..."
        if (s.matches("^\\d+(\\.\\d+)?万.*")) return true;
        // 状态文字"已完结/连载中/完结/全集/开播/番外"
        if (s.matches("^(已完结|连载中|完结|全集|开播|番外).*")) return true;
        // 控制项与功能文字
        String[] kw = {"选集","清屏","退出清屏","评论","点赞","分享","弹幕","倍速",
                       "清晰度","下载","收藏","关注","举报","投屏","听书","自动播放",
                       "热评","作者","追剧","立即","限免","领","券","回","退出","完整","观看",
                       "入口", "开始看",
                       "剧集","类型","剧情","简介"};
        // Any text containing one of these keywords is rejected, including the single characters
        // "领", "券" and "回", so a title containing them is never a candidate.
        for (String k : kw) {
            if (s.contains(k)) return true;
        }
        return false;
    }

    /** 资源名是否像标题（含 title/name/drama/book）。 */
    private static boolean matchesTitleResName(TextView tv) {
        try {
            // Lowercased resource entry name; any failure, such as an id with no entry name,
            // returns false.
            int id = tv.getId();
            if (id == View.NO_ID) return false;
            String n = tv.getResources().getResourceEntryName(id);
            if (n == null) return false;
            String lower = n.toLowerCase();
            return lower.contains("title") || lower.contains("name")
                || lower.contains("drama") || lower.contains("book");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 去除书名号、前缀标签及首尾分隔符与标点。 */
    private static String cleanTitle(String text) {
        // "《短剧·Foo》" loses its brackets, then the "短剧" label, then the leading "·", giving "Foo".
        // Labels are stripped repeatedly until none leads.
        if (text == null) return null;
        String t = text.trim();
        t = t.replace("\u300A", "").replace("\u300B", "");
        String[] labels = {"系列剧","短剧","漫剧","电视剧","电影","剧场","独播","抢先看","特别篇"};
        boolean changed = true;
        while (changed) {
            changed = false;
            for (String l : labels) {
                if (t.startsWith(l)) {
                    t = t.substring(l.length()).trim();
                    changed = true;
                    break;
                }
            }
        }
        t = t.replaceFirst("^[·•|｜:：\\-—\\s]+", "");
        // \p{Punct} covers only ASCII punctuation, so full-width marks at the ends survive unless
        // the earlier leading-separator pattern removed them.
        t = t.replaceAll("^[\\s\\p{Punct}]+|[\\s\\p{Punct}]+$", "");
        return t;
    }

    private static int screenTop(View v) {
        // Top of the global visible rect; all "热评" comparisons use this same measure.
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return r.top;
    }

    /** 复制源 View 的 LayoutParams（含外边距）到目标 View。 */
    private static void copyLayoutParams(View source, View target) {
        // Only width, height and margins are carried over; container-specific fields such as
        // weight or gravity are not.
        try {
            ViewGroup.LayoutParams sourceLp = source.getLayoutParams();
            if (sourceLp != null) {
                ViewGroup.LayoutParams newLp;
                if (sourceLp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) sourceLp;
                    newLp = new ViewGroup.MarginLayoutParams(sourceLp.width, sourceLp.height);
                    ((ViewGroup.MarginLayoutParams) newLp).setMargins(
                            mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                } else {
                    newLp = new ViewGroup.LayoutParams(sourceLp.width, sourceLp.height);
                }
                target.setLayoutParams(newLp);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?>... paramTypes) {
        Class<?> current = cls;
        while (current != null && current != Object.class) {
            try {
                Method m = current.getDeclaredMethod(name, paramTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Closes the share panel and shows SettingsDialog. It returns true whenever show()
     * returns without throwing, and callers use false to fall back to the host's behaviour.
     */
    private static boolean showSettingsDialog(Context context) {
        // The recorded panel is closed before show(), so it is gone even when show() throws.
        if (context == null) return false;
        dismissSharePanel();
        try {
            SettingsDialog.show(context);
            return true;
        } catch (Throwable t) {
            LogUtil.e("弹出模块设置窗口失败", t);
            return false;
        }
    }
}
