/*
 * Installs Xposed hooks so that two live preference switches control what a video pager layer does
 * when playback ends: one stops the automatic move to the next episode, the other makes the module
 * run the next-video Runnable itself. hook() first resolves the pager class, its single-argument
 * handleVideoEvent, a no-arg M() and a timer class with onFinish, trying fixed class names before
 * DexKit queries, and stores the results in static fields that every later hook reads. A
 * View.setTag recorder fills a shared weak map of Runnables per view, which the event, onFinish
 * and clearing helpers later read. Every interceptor reads both switches on each call, so a toggle
 * takes effect without re-hooking.
 */
package com.hg.cleanplay.hook;

import android.os.Bundle;

import com.hg.cleanplay.dexkit.DexKitFinder;
import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassDataList;
import org.luckypray.dexkit.result.MethodDataList;

/**
 * 自动播放控制
 *
 * 运行时解析：
 *   1) Pager 类：优先硬编码包名候选，失败再用 DexKit 特征查找
 *   2) 方法/计时器：从 Pager 类反射，计时器类失败再用 DexKit 特征查找
 *   3) 动态记录 View.setTag -> Runnable tag 映射（硬编码 tag 兜底）
 *
 * 保持多重兜底结构：
 *   1) handleVideoEvent(event) 主拦截：102 / 104 事件
 *   2) M() 拦截
 *   3) 计时器 onFinish 拦截
 *   4) pager 全方法兜底：运行时枚举全部无参方法，阻止开关开启时拦截并返回默认值，否则放行
 *      —— 两个开关都关闭时 chain.proceed() 系统正常执行
 */
public class AutoPlayHook {
    private static final String TAG = "AutoPlayHook";

    // 硬编码 Runnable tag（兜底）
    private static final int TAG_NEXT_VIDEO_RUNNABLE = 2131835937;
    private static final int TAG_NEXT_CHAPTER_RUNNABLE_MANJU = 2131835659;
    private static final int TAG_NEXT_CHAPTER_RUNNABLE = 2131835833;

    // Pager 类候选包名
    private static final String[] PAGER_CLASS_CANDIDATES = {
            "com.dragon.read.pages.video.layers.videoendguidelayer.AutoVideoPagerPlayLayer",
            "com.phoenix.read.pages.video.layers.videoendguidelayer.AutoVideoPagerPlayLayer",
            "com.kylin.read.pages.video.layers.videoendguidelayer.AutoVideoPagerPlayLayer",
            "com.phong.read.pages.video.layers.videoendguidelayer.AutoVideoPagerPlayLayer",
    };

    // 播下一集 Runnable tag 候选（兜底）
    private static final int[] TAG_NEXT_RUNNABLE_CANDIDATES = {
            TAG_NEXT_VIDEO_RUNNABLE,
            TAG_NEXT_CHAPTER_RUNNABLE_MANJU,
            TAG_NEXT_CHAPTER_RUNNABLE,
    };

    // 运行时解析结果
    private static Class<?> sPagerClass;
    /**
     * Set either by the DexKit method search inside findPagerClassByDexKit or by the
     * declared-method scan in resolveClasses, which runs afterwards and replaces it whenever it
     * finds a match.
     */
    private static Method sHandleMethod;          // handleVideoEvent(event) 单参
    private static Method sM_Method;              // M() 无参
    private static Class<?> sTimerClass;          // 播完计时器（AutoVideoPagerPlayLayer$a）
    private static Method sOnFinishMethod;        // 计时器 onFinish() 无参

    // 动态记录 View.setTag -> Runnable，替代硬编码 tag
    private static final Map<Object, Map<Integer, WeakReference<Runnable>>> TAG_RUNNABLE_CACHE = new WeakHashMap<>();

    /**
     * resolveClasses must finish before any install step, because each step reads the static
     * fields it fills, and hookPagerAllNoArg dereferences sPagerClass without a null check, which
     * is why a missing pager class returns early.
     */
    public static void hook(XposedModule module, ClassLoader classLoader) {
        // 解析类/方法（失败不阻断，留 pager 兜底）
        resolveClasses(classLoader);

        // 硬前置：没解析到 Pager 类，主拦截不可用，pager 兜底也无从查起，跳过
        if (sPagerClass == null) {
            LogUtil.e("AutoPlayHook: AutoVideoPagerPlayLayer 解析失败，自动播放控制不可用");
            return;
        }

        // 1. handleVideoEvent 主拦截（核心）
        if (sHandleMethod != null) {
            hookHandleVideoEvent(module);
        } else {
            LogUtil.w("AutoPlayHook: 未找到 handleVideoEvent 方法，主拦截不可用，仅保留 pager 全方法兜底");
        }

        // 2. View.setTag 记录（辅助，给 Runnable 兜底用）
        hookViewSetTag(module, classLoader);

        // 3. M() 拦截
        hookM(module);

        // 4. 计时器 onFinish 响应（自然播完兜底）
        hookTimerOnFinish(module);

        // 5. pager 全方法兜底（全量无参方法）
        hookPagerAllNoArg(module);

        // Each resolved piece is reported as ok or null, so one log line shows which interception
        // layers are active for this process.
        LogUtil.i("AutoPlayHook: v1.3.64 自动播放控制注册完成 ["
                + "pager=" + sPagerClass.getName() + ", event=" + (sHandleMethod != null ? "ok" : "null")
                + ", M=" + (sM_Method != null ? "ok" : "null") + ", timer=" + (sTimerClass != null ? sTimerClass.getName() : "null")
                + ", onFinish=" + (sOnFinishMethod != null ? "ok" : "null") + "]");
    }

    // ========== 运行时解析 ==========

    /** 解析：Pager 类 → handleVideoEvent / M / 计时器类 / onFinish */
    private static void resolveClasses(ClassLoader cl) {
        // 1) Pager：优先硬编码 4 候选
        for (String candidate : PAGER_CLASS_CANDIDATES) {
            // initialize=false loads the class without running its static initializer at hook
            // time; the first name that loads wins, so the array order sets the priority.
            try {
                sPagerClass = Class.forName(candidate, false, cl);
                if (sPagerClass != null) break;
            } catch (Throwable ignored) {
            }
        }
        // 2) 若硬编码失败，DexKit 字符串/方法特征查找
        if (sPagerClass == null) {
            // Besides returning the class, the DexKit method-feature path may also set
            // sHandleMethod as a side effect.
            sPagerClass = findPagerClassByDexKit(cl);
        }
        if (sPagerClass == null) {
            LogUtil.w("AutoPlayHook: 未找到 AutoVideoPagerPlayLayer（硬编码 4 包名 + DexKit 特征均失败）");
            return;
        }
        LogUtil.i("AutoPlayHook: AutoVideoPagerPlayLayer = " + sPagerClass.getName());

        // 2) 从 Pager 找 handleVideoEvent 单参方法
        for (Method m : sPagerClass.getDeclaredMethods()) {
            // Only methods declared on the pager itself are scanned, not inherited ones, and the
            // first single-parameter overload returned by getDeclaredMethods is taken.
            if ("handleVideoEvent".equals(m.getName())
                    && m.getParameterTypes().length == 1) {
                sHandleMethod = m;
                break;
            }
        }
        if (sHandleMethod == null) {
            LogUtil.w("AutoPlayHook: 未找到 handleVideoEvent 方法");
            // Returning here also leaves M() and the timer unresolved, so only the setTag recorder
            // and the all-no-arg pager hook are installed.
            return;
        }
        // 记录 event 参数类型
        Class<?> eventClz = sHandleMethod.getParameterTypes()[0];
        // The event type is only logged; the interceptor later reads the event reflectively
        // through getType() and never casts it to this class.
        LogUtil.i("AutoPlayHook: handleVideoEvent 参数类型 = " + eventClz.getName());

        // 3) M() 无参
        sM_Method = findNoArgMethod(sPagerClass, "M");

        // 4) 计时器：pager 内部类 AutoVideoPagerPlayLayer$a，再回退包内 a
        try {
            // The lookup first tries a nested class: for a pager named x.y.Pager this is
            // x.y.Pager$a, and if that fails the next block tries x.y.a in the same package.
            sTimerClass = Class.forName(sPagerClass.getName() + "$a", false, cl);
        } catch (Throwable ignored) {
        }
        if (sTimerClass == null) {
            String pkg = sPagerClass.getName();
            pkg = pkg.substring(0, pkg.lastIndexOf('.'));
            try {
                sTimerClass = Class.forName(pkg + ".a", false, cl);
            } catch (Throwable ignored) {
            }
        }
        // 4b) 计时器仍找不到 → DexKit 特征：CountDownTimer 子类 + onTick + 构造含 pager 相关类型
        if (sTimerClass == null) {
            // hasCtorWithPager, used by this search, reads sPagerClass, which is non-null here
            // because of the earlier return.
            sTimerClass = findTimerClassByDexKit(cl);
        }
        if (sTimerClass != null) {
            // findNoArgMethod walks up the superclass chain, so if the timer class does not
            // declare onFinish itself, an inherited declaration can be returned instead.
            sOnFinishMethod = findNoArgMethod(sTimerClass, "onFinish");
            LogUtil.i("AutoPlayHook: 计时器类 = " + sTimerClass.getName()
                    + ", onFinish=" + (sOnFinishMethod != null ? "ok" : "null"));
        } else {
            LogUtil.w("AutoPlayHook: 未找到计时器类，onFinish 兜底不可用");
        }
    }

    /**
     * DexKit 查找 pager 类（兜底）
     * 特征：引用字符串 has_next_video_chapter 且含 handleVideoEvent 单参方法；
     * 或声明了返回 boolean 的 handleVideoEvent 单参方法且类名匹配。
     */
    private static Class<?> findPagerClassByDexKit(ClassLoader cl) {
        // Any failure in the bridge or in a query is caught below and gives null, so
        // resolveClasses simply moves on to its not-found handling.
        try {
            DexKitBridge bridge = DexKitFinder.getDexKitBridge();
            if (bridge == null) return null;

            // 1) 字符串特征：引用 has_next_video_chapter
            ClassDataList classes = bridge.findClass(FindClass.create()
                    .matcher(ClassMatcher.create()
                            .usingStrings("has_next_video_chapter")));
            // Classes found through the string are loaded one by one; one that fails to load is
            // skipped, and the first that declares a single-argument handleVideoEvent is accepted.
            if (classes != null && !classes.isEmpty()) {
                for (int i = 0; i < classes.size(); i++) {
                    try {
                        Class<?> c = classes.get(i).getInstance(cl);
                        if (hasHandleVideoEvent(c)) {
                            LogUtil.i("AutoPlayHook: DexKit[字符串] 找到 pager: " + c.getName());
                            return c;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            // 2) 方法特征：handleVideoEvent 返回 boolean
            MethodDataList methods = bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .name("handleVideoEvent")
                            .returnType("boolean")));
            if (methods != null && !methods.isEmpty()) {
                for (int i = 0; i < methods.size(); i++) {
                    try {
                        // Matches must take exactly one parameter, and the declaring class name
                        // must contain one of three substrings; for example a name ending in
                        // AutoVideoPagerPlayLayer passes through "AutoVideo".
                        Method m = methods.get(i).getMethodInstance(cl);
                        if (m.getParameterTypes().length != 1) continue;
                        Class<?> c = m.getDeclaringClass();
                        // 确保是 pager（类名含 videoendguide/AutoVideo/VideoPager）
                        String name = c.getName();
                        if (name.contains("videoendguide") || name.contains("AutoVideo") || name.contains("VideoPager")) {
                            sHandleMethod = m;
                            LogUtil.i("AutoPlayHook: DexKit[方法] 找到 pager: " + name);
                            return c;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable t) {
            LogUtil.w("AutoPlayHook: DexKit 查找 pager 失败", t);
        }
        return null;
    }

    private static boolean hasHandleVideoEvent(Class<?> clz) {
        for (Method m : clz.getDeclaredMethods()) {
            if ("handleVideoEvent".equals(m.getName())
                    && m.getParameterTypes().length == 1) return true;
        }
        return false;
    }

    /**
     * DexKit 查找计时器类（兜底）
     * 特征：继承自 CountDownTimer，且含 onTick 单参方法、构造函数参数含 pager 相关类型
     */
    private static Class<?> findTimerClassByDexKit(ClassLoader cl) {
        try {
            DexKitBridge bridge = DexKitFinder.getDexKitBridge();
            if (bridge == null) return null;

            // 1) 按方法特征：返回 void 的 onFinish 方法
            MethodDataList onFinishHits = bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .name("onFinish")
                            .returnType("void")));
            // A null or empty result ends the search at once, without trying the per-class checks.
            if (onFinishHits == null || onFinishHits.isEmpty()) {
                LogUtil.w("AutoPlayHook: DexKit 未找到任何 onFinish 方法");
                return null;
            }
            for (int i = 0; i < onFinishHits.size(); i++) {
                try {
                    Method m = onFinishHits.get(i).getMethodInstance(cl);
                    if (m.getParameterTypes().length != 0) continue;
                    Class<?> c = m.getDeclaringClass();
                    if (c == null) continue;
                    // 特征校验：是 CountDownTimer 子类 + 同时含 onTick + 构造含 pager 相关类型
                    if (isCountDownTimerSubclass(c) && hasOnTick(c) && hasCtorWithPager(c)) {
                        LogUtil.i("AutoPlayHook: DexKit 找到计时器类: " + c.getName());
                        return c;
                    }
                } catch (Throwable ignored) {
                }
            }
            LogUtil.w("AutoPlayHook: DexKit 未找到符合特征的计时器类");
        } catch (Throwable t) {
            LogUtil.w("AutoPlayHook: DexKit 查找计时器类失败", t);
        }
        return null;
    }

    /**
     * Compares class names along the superclass chain and stops at Object, so an interface or a
     * class below Object that never reaches CountDownTimer yields false.
     */
    private static boolean isCountDownTimerSubclass(Class<?> clz) {
        Class<?> cur = clz;
        while (cur != null && cur != Object.class) {
            if ("android.os.CountDownTimer".equals(cur.getName())) return true;
            cur = cur.getSuperclass();
        }
        return false;
    }

    private static boolean hasOnTick(Class<?> clz) {
        for (Method m : clz.getDeclaredMethods()) {
            if ("onTick".equals(m.getName()) && m.getParameterTypes().length == 1) return true;
        }
        return false;
    }

    private static boolean hasCtorWithPager(Class<?> clz) {
        try {
            for (Constructor<?> ctor : clz.getDeclaredConstructors()) {
                for (Class<?> p : ctor.getParameterTypes()) {
                    // A parameter counts if it is a supertype or subtype of the pager, has the
                    // same name, or lies under the pager's package prefix; for pager x.y.Pager the
                    // prefix is "x.y.", so x.y.z.Other also matches.
                    if (p.isAssignableFrom(sPagerClass) || sPagerClass.isAssignableFrom(p)
                            || p.getName().equals(sPagerClass.getName())
                            || p.getName().startsWith(sPagerClass.getName().substring(0,
                            sPagerClass.getName().lastIndexOf('.') + 1))) return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    // ========== 1. 动态记录 View.setTag ==========

    private static void hookViewSetTag(XposedModule module, ClassLoader classLoader) {
        try {
            Class<?> viewClass = Class.forName("android.view.View", false, classLoader);
            Method setTagInt = viewClass.getMethod("setTag", int.class, Object.class);
            // Only Integer keys with Runnable values are recorded, and the original call always
            // proceeds, so the view's real tag is set whether or not recording succeeds.
            module.hook(setTagInt).intercept(chain -> {
                Object value = chain.getArg(1);
                if (value instanceof Runnable) {
                    try {
                        Object view = chain.getThisObject();
                        Object keyArg = chain.getArg(0);
                        if (keyArg instanceof Integer) {
                            int tag = (Integer) keyArg;
                            // WeakHashMap is not synchronized, so every access to the cache takes
                            // this lock. Weak view keys let a collected view drop its entry; the
                            // Runnable, which often refers to its view, is held weakly too.
                            synchronized (TAG_RUNNABLE_CACHE) {
                                Map<Integer, WeakReference<Runnable>> tags =
                                        TAG_RUNNABLE_CACHE.computeIfAbsent(view, k -> new HashMap<>());
                                // A later setTag with the same key replaces the recorded
                                // reference, while setTag with a null value is not a Runnable and
                                // leaves any older entry in place.
                                tags.put(tag, new WeakReference<>((Runnable) value));
                            }
                        }
                    } catch (Throwable ignored) {
                        // 静默：记录失败不影响正常 setTag
                    }
                }
                return chain.proceed();
            });
            LogUtil.i("AutoPlayHook: View.setTag(int,Object) 已 Hook（Runnable 动态记录）");
        } catch (Throwable t) {
            LogUtil.w("AutoPlayHook: View.setTag Hook 失败（记录法不可用，依赖硬编码 tag）", t);
        }
    }

    // ========== 2. handleVideoEvent 主拦截 ==========

    private static void hookHandleVideoEvent(XposedModule module) {
        try {
            // Returning false here skips the original handleVideoEvent and supplies false as its
            // result; every path that returns chain.proceed() keeps the system behaviour.
            module.hook(sHandleMethod).intercept(chain -> {
                // 双开关独立：任一开启即生效；都关 → 完全不干预（交给系统）
                final boolean stopEnabled = PrefManager.isStopAutoNextEnabledLive();
                final boolean homeContEnabled = PrefManager.isHomeAutoContinueEnabledLive();
                if (!stopEnabled && !homeContEnabled) {
                    return chain.proceed();
                }

                Object eventObj = chain.getArg(0);
                // A null event cannot be inspected, so it is handed to the original method
                // unchanged.
                if (eventObj == null) return chain.proceed();

                // getEventType gives -1 when the event has no usable getType(), and -1 falls into
                // the pass-through below.
                int type = getEventType(eventObj);
                LogUtil.i("AutoPlayHook: handleVideoEvent type=" + type
                        + " stop=" + stopEnabled + " cont=" + homeContEnabled);
                // Only event types 102 and 104 are acted on; every other value continues to the
                // original method.
                if (type != 102 && type != 104) return chain.proceed();

                Object pager = chain.getThisObject();
                Object mediaView = getMediaView(pager);
                // Without a media view there is no bundle or tag to work with, so the event passes
                // through untouched.
                if (mediaView == null) return chain.proceed();

                // For 102 the bundle flags are rewritten before proceeding, so the original method
                // reads the false values; with only the home-continue switch on, 102 passes
                // through unchanged.
                if (type == 102) {
                    if (stopEnabled) {
                        // 阻止自动播放下一集：把 has_next 标志改成 false
                        if (setNextChapterFlags(mediaView, false)) {
                            LogUtil.i("AutoPlayHook: 阻止自动播放下一集 -> 102 已改写 has_next 标志");
                        } else {
                            // 改写失败 → 不 proceed，避免系统仍据 has_next=true 自动播下一集
                            LogUtil.w("AutoPlayHook: 阻止自动播放下一集 -> 102 改写 bundle 失败，直接 return false");
                            return false;
                        }
                    }
                    return chain.proceed();
                }

                // type == 104
                boolean hasNext = getHasNextVideoChapter(mediaView);
                if (!hasNext) {
                    // 无下一章节：阻止开关开 → 直接拦截
                    if (stopEnabled) {
                        LogUtil.i("AutoPlayHook: 阻止自动播放下一集 -> 104-false 已拦截");
                        return false;
                    }
                    if (homeContEnabled) {
                        // 首页自动连播：模块自己执行播下一个视频的 Runnable，成功则不交给系统
                        if (runNextVideoRunnable(mediaView)) {
                            LogUtil.i("AutoPlayHook: 首页自动连播 -> 立即播下一个视频");
                            return false;
                        }
                        // Runnable 未就绪：放行让系统接管（M()/onFinish 兜底会 hook）
                        LogUtil.i("AutoPlayHook: 首页自动连播 -> Runnable 未就绪，走 M()/onFinish 兜底");
                        return chain.proceed();
                    }
                    return chain.proceed();
                }

                // 104-true 有下一章节
                // 开关 A：阻止自动播放下一集 → 清除 Runnable，阻止系统跳转
                if (stopEnabled) {
                    // clearChapterRunnable removes every Runnable recorded for this view, then the
                    // event still proceeds with those tags already nulled.
                    clearChapterRunnable(mediaView);
                    return chain.proceed();
                }
                // 开关 B：首页自动连播 → 执行播下一个视频 Runnable
                if (homeContEnabled) {
                    // 先执行播下一个视频 Runnable 再清除章节 Runnable（清除会连同它一起移除）
                    boolean played = runNextVideoRunnable(mediaView);
                    clearChapterRunnable(mediaView);
                    if (played) {
                        LogUtil.i("AutoPlayHook: 首页自动连播 -> 章节场景改播下一个视频");
                        return false;
                    }
                    return chain.proceed();
                }
                return chain.proceed();
            });
            // These two lines run once at install time, not on each event.
            LogUtil.i("AutoPlayHook: handleVideoEvent 已 Hook");
            // 运行时自检哨兵：handleVideoEvent 运行后 type= 日志应出现，否则主拦截未生效
            LogUtil.w("AutoPlayHook: 提示：运行后如无 type= 日志，说明 handleVideoEvent 入口已失效，需重新逆向");
        } catch (Throwable t) {
            LogUtil.e("AutoPlayHook: handleVideoEvent Hook 注册失败", t);
        }
    }

    // ========== 3. M() 拦截 ==========

    private static void hookM(XposedModule module) {
        if (sM_Method == null) {
            LogUtil.w("AutoPlayHook: 未找到 M()，跳过（依赖 handleVideoEvent 主拦截）");
            return;
        }
        try {
            // The stop switch wins when both switches are on: it forces false, while home-continue
            // alone forces true, without calling the original in either case.
            module.hook(sM_Method).intercept(chain -> {
                boolean stopEnabled = PrefManager.isStopAutoNextEnabledLive();
                boolean homeContEnabled = PrefManager.isHomeAutoContinueEnabledLive();
                LogUtil.i("AutoPlayHook: M() 被调用 stop=" + stopEnabled + " cont=" + homeContEnabled);
                if (stopEnabled) return false;
                if (homeContEnabled) return true;
                return chain.proceed();
            });
            LogUtil.i("AutoPlayHook: M() 已 Hook");
        } catch (Throwable t) {
            LogUtil.e("AutoPlayHook: M() Hook 注册失败", t);
        }
    }

    // ========== 4. 计时器 onFinish 响应（自然播完兜底） ==========

    private static void hookTimerOnFinish(XposedModule module) {
        if (sTimerClass == null) {
            LogUtil.w("AutoPlayHook: 未找到计时器类，onFinish 兜底不可用");
            return;
        }
        if (sOnFinishMethod == null) {
            LogUtil.w("AutoPlayHook: 计时器类无 onFinish 无参方法: " + sTimerClass.getName());
            return;
        }
        try {
            // Returning null skips the original onFinish body.
            module.hook(sOnFinishMethod).intercept(chain -> {
                boolean stopEnabled = PrefManager.isStopAutoNextEnabledLive();
                boolean homeContEnabled = PrefManager.isHomeAutoContinueEnabledLive();
                Object timer = chain.getThisObject();
                // 取外层 pager 的 mediaView（通过外部类引用字段 this$0）
                Object pager = getOuterInstance(timer);
                // getOuterInstance reads this$0, which a top-level fallback timer class does not
                // have; the pager is then null, and only the stop branch or pass-through can
                // apply.
                Object mediaView = pager != null ? getMediaView(pager) : null;

                // 开关 A：阻止自动播下一集 → 直接跳过 onFinish
                if (stopEnabled) {
                    return null;
                }
                // 开关 B：首页自动连播，播完后由模块执行 Runnable 进入下一个视频
                if (homeContEnabled && mediaView != null && runNextVideoRunnable(mediaView)) {
                    LogUtil.i("AutoPlayHook: onFinish 兜底 -> 已播下一个视频");
                    return null;
                }
                return chain.proceed();
            });
            LogUtil.i("AutoPlayHook: 计时器 onFinish 已 Hook");
        } catch (Throwable t) {
            LogUtil.e("AutoPlayHook: 计时器 onFinish Hook 注册失败", t);
        }
    }

    // ========== 5. pager 全方法兜底（运行时枚举全部无参方法） ==========

    /**
     * 对 AutoVideoPagerPlayLayer 全部无参实例方法 hook 兜底。
     * 逻辑：阻止开关开启 → 拦截并返回默认值；否则放行。
     * handleVideoEvent 已单独 hook，跳过。
     * 返回 hook 成功数量。
     */
    private static int hookPagerAllNoArg(XposedModule module) {
        // Only methods that hooked without throwing are counted, and the count is returned even
        // when an outer failure stops the loop early.
        int count = 0;
        try {
            StringBuilder log = new StringBuilder();
            // M() also takes no arguments and is not excluded, so it receives this interceptor in
            // addition to the one installed by hookM.
            for (Method m : sPagerClass.getDeclaredMethods()) {
                if (m.getParameterTypes().length != 0) continue;
                if (Modifier.isStatic(m.getModifiers())) continue;
                if (m.isBridge() || m.isSynthetic()) continue;
                if ("handleVideoEvent".equals(m.getName())) continue; // 已单独 hook
                log.append(m.getName()).append(":").append(m.getReturnType().getSimpleName()).append(" ");
                // 非公开方法先 setAccessible
                try { m.setAccessible(true); } catch (Throwable ignored) {}
                try {
                    module.hook(m).intercept(chain -> {
                        // 阻止自动播下一集优先：开 A 时无论 B 状态都拦截
                        boolean stopEnabled = PrefManager.isStopAutoNextEnabledLive();
                        boolean homeContEnabled = PrefManager.isHomeAutoContinueEnabledLive();
                        // The label is built on every call, so it always uses the current simple
                        // name of the pager.
                        String tag = sPagerClass.getSimpleName() + "." + m.getName() + "()";
                        if (stopEnabled) {
                            LogUtil.w("AutoPlayHook: 【阻止自动播放下一集】pager 兜底拦截 " + tag);
                            // 基本类型返回 false/0，其他返回 null
                            Class<?> rt = m.getReturnType();
                            // The replacement result depends on the declared return type: boolean
                            // gives FALSE, int, long, float and double give zero, and any other
                            // type, including void and object types such as String, gives null.
                            if (rt == boolean.class) return Boolean.FALSE;
                            if (rt == int.class) return 0;
                            if (rt == long.class) return 0L;
                            if (rt == float.class) return 0f;
                            if (rt == double.class) return 0d;
                            return null;
                        }
                        if (homeContEnabled) {
                            LogUtil.i("AutoPlayHook: 【首页自动连播】pager 放行 " + tag);
                            return chain.proceed();
                        }
                        // 两开全关：也要 proceed（不改动系统同名方法）
                        LogUtil.i("AutoPlayHook: pager 无参方法被调用(默认放行) " + tag);
                        return chain.proceed();
                    });
                    count++;
                } catch (Throwable t) {
                    LogUtil.d("AutoPlayHook: pager 兜底 hook 失败 " + m.getName(), t);
                }
            }
            // The name list is appended before each hook attempt, so it also names methods whose
            // hook failed, while count includes only the successes.
            LogUtil.i("AutoPlayHook: pager 全量无参方法已 Hook " + count + " 个: " + log.toString().trim());
            return count;
        } catch (Throwable t) {
            LogUtil.e("AutoPlayHook: hookPagerAllNoArg 失败", t);
            return count;
        }
    }

    // ========== 反射工具 ==========

    /**
     * 执行播下一个视频 Runnable
     * 优先级：
     * 1) setTag Hook 动态记录的 tag->Runnable 映射
     * 2) 硬编码 View tag 候选（播下一个视频 / 漫剧章节 / 章节）
     *
     * 注意：每步都包试+catch，单步失败不阻断整链。
     */
    private static boolean runNextVideoRunnable(Object mediaView) {
        // 1) 动态记录（setTag Hook 捕获的 tag->Runnable 映射）
        Map<Integer, WeakReference<Runnable>> map;
        // Only the lookup runs under the lock; the per-view map it returns is read after the lock
        // is released.
        synchronized (TAG_RUNNABLE_CACHE) {
            map = TAG_RUNNABLE_CACHE.get(mediaView);
        }
        if (map != null && !map.isEmpty()) {
            // 优先执行"播下一个视频"对应的 tag，找不到则取迭代到的最后一个
            WeakReference<Runnable> ref = map.get(TAG_NEXT_VIDEO_RUNNABLE);
            Runnable target = ref != null ? ref.get() : null;
            if (target == null) {
                Integer lastKey = null;
                for (Integer k : map.keySet()) lastKey = k;
                // If that last reference has already been collected, target stays null and control
                // falls through to the fixed tag candidates.
                if (lastKey != null) target = map.get(lastKey).get();
            }
            if (target != null) {
                try {
                    // The Runnable runs synchronously on the calling thread, inside whatever hook
                    // invoked this method.
                    target.run();
                    LogUtil.i("AutoPlayHook: 已通过动态记录执行播下一个视频 Runnable (tag="
                            + findKeyForRunnable(map, target) + ")");
                    return true;
                } catch (Throwable t) {
                    LogUtil.e("AutoPlayHook: 动态记录 Runnable 执行失败", t);
                }
            }
        }

        // 2) 硬编码 tag 兜底
        for (int tag : TAG_NEXT_RUNNABLE_CANDIDATES) {
            try {
                Method getTag = mediaView.getClass().getMethod("getTag", int.class);
                Object tagObj = getTag.invoke(mediaView, tag);
                if (tagObj instanceof Runnable) {
                    ((Runnable) tagObj).run();
                    LogUtil.i("AutoPlayHook: 已通过硬编码 tag " + tag + " 执行播下一个视频 Runnable");
                    return true;
                }
            } catch (Throwable t) {
                LogUtil.e("AutoPlayHook: 硬编码 tag " + tag + " 执行失败", t);
            }
        }
        LogUtil.w("AutoPlayHook: 未找到播下一个视频 Runnable（动态记录与硬编码 tag 均未命中）");
        return false;
    }

    /** 从 map 中反查 Runnable 对应的 tag（仅日志） */
    private static Integer findKeyForRunnable(Map<Integer, WeakReference<Runnable>> map, Runnable target) {
        for (Map.Entry<Integer, WeakReference<Runnable>> e : map.entrySet()) {
            if (e.getValue().get() == target) return e.getKey();
        }
        return null;
    }

    /** 清除章节自动播相关 Runnable tag（避免系统自动播相关响应） */
    private static void clearChapterRunnable(Object mediaView) {
        // Clears every tag recorded for the view, not only chapter ones, by calling the real
        // setTag with null; that call passes through the setTag hook, but a null value is not
        // re-recorded.
        Map<Integer, WeakReference<Runnable>> map;
        synchronized (TAG_RUNNABLE_CACHE) {
            map = TAG_RUNNABLE_CACHE.get(mediaView);
        }
        if (map == null || map.isEmpty()) return;
        try {
            Method setTag = mediaView.getClass().getMethod("setTag", int.class, Object.class);
            for (int tag : map.keySet()) {
                setTag.invoke(mediaView, tag, null);
            }
            // If any setTag call throws, the catch skips this clear, so the recorded entries stay
            // in the cache.
            map.clear();
            LogUtil.i("AutoPlayHook: 已清除章节自动播 Runnable");
        } catch (Throwable t) {
            LogUtil.e("AutoPlayHook: 清除章节 Runnable 失败", t);
        }
    }

    // ========== 章节标志 ==========

    private static boolean getHasNextVideoChapter(Object mediaView) {
        // Returns false both when the bundle cannot be reached and when the key is absent.
        Object bundle = getPlayEntityBundle(mediaView);
        if (!(bundle instanceof Bundle)) return false;
        return ((Bundle) bundle).getBoolean("has_next_video_chapter", false);
    }

    /**
     * 设置「是否有下一集」标志，同时写入 has_next_video_chapter + has_next_video 两个标志位。
     *
     * @return true=写入成功；false=Bundle 不可用（调用侧应据此决定是否放行系统逻辑）
     */
    private static boolean setNextChapterFlags(Object mediaView, boolean value) {
        // The bundle is changed in place, so the original handleVideoEvent sees both flags at
        // false once it proceeds.
        Object bundle = getPlayEntityBundle(mediaView);
        if (!(bundle instanceof Bundle)) return false;
        setBundleBoolean(bundle, "has_next_video_chapter", value);
        setBundleBoolean(bundle, "has_next_video", value);
        return true;
    }

    /**
     * Goes from media view to play entity to bundle using public no-arg methods; a null entity or
     * any reflective failure gives null.
     */
    private static Object getPlayEntityBundle(Object mediaView) {
        try {
            Method getPlayEntity = mediaView.getClass().getMethod("getPlayEntity");
            Object playEntity = getPlayEntity.invoke(mediaView);
            if (playEntity == null) return null;
            Method getBundle = playEntity.getClass().getMethod("getBundle");
            return getBundle.invoke(playEntity);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void setBundleBoolean(Object bundle, String key, boolean value) {
        if (!(bundle instanceof Bundle)) return;
        ((Bundle) bundle).putBoolean(key, value);
    }

    // ========== 反射工具 ==========

    private static Object getOuterInstance(Object inner) {
        try {
            // this$0 is the name javac gives the enclosing-instance field of an inner class, and
            // getDeclaredField looks only at the object's own class.
            Field f = inner.getClass().getDeclaredField("this$0");
            f.setAccessible(true);
            return f.get(inner);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the first no-arg method with that name, searching from the given class upward and
     * skipping Object; a class whose methods cannot be listed is skipped, not fatal.
     */
    private static Method findNoArgMethod(Class<?> clz, String name) {
        Class<?> cur = clz;
        while (cur != null && cur != Object.class) {
            try {
                for (Method method : cur.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterTypes().length == 0) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            } catch (Throwable ignored) {
            }
            cur = cur.getSuperclass();
        }
        return null;
    }

    /**
     * Any Number result is narrowed to int; a missing method, a failed call or a non-numeric
     * result gives -1.
     */
    private static int getEventType(Object eventObj) {
        try {
            Method m = eventObj.getClass().getMethod("getType");
            Object type = m.invoke(eventObj);
            if (type instanceof Number) return ((Number) type).intValue();
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * The names are tried in order as public methods, including inherited ones, and the first that
     * invokes without throwing wins even if it returns null, so a null from G stops the search.
     */
    private static Object getMediaView(Object pager) {
        String[] names = {"G", "Q696G999"};
        for (String name : names) {
            try {
                Method m = pager.getClass().getMethod(name);
                return m.invoke(pager);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
