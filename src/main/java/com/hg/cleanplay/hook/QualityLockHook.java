/*
 * Forces the video engine to play at the resolution the user picked by intercepting its
 * resolution-setting methods and rewriting their Resolution argument. hook must run first. It
 * stores the module, loads the Resolution enum through the app's class loader and caches its
 * constants by name into sResolutions. It then installs two independent interceptors. On every
 * call, each interceptor reads the preference switch and the selected tier. It passes the original
 * arguments through when the lock is off, the target constant is missing or the argument already
 * matches, and otherwise proceeds with the locked constant.
 */
package com.hg.cleanplay.hook;

import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/**
 * 清晰度锁定 Hook。
 * <p>目标方法（按优先级尝试）：
 * <ol>
 *   <li>{@code TTVideoEngine.configResolution(Resolution)}</li>
 *   <li>{@code TTVideoEngineImpl._switchToResolution(Resolution, Map)}</li>
 * </ol>
 * <p>原理：无论播放器内部请求什么清晰度，统一重写为用户选择的目标档位。
 */
public class QualityLockHook {

    private static final String TAG = "QualityLockHook";
    private static final String CLASS_TT_VIDEO_ENGINE = "com.ss.ttvideoengine.TTVideoEngine";
    private static final String CLASS_TT_VIDEO_ENGINE_IMPL = "com.ss.ttvideoengine.TTVideoEngineImpl";
    private static final String CLASS_RESOLUTION = "com.ss.ttvideoengine.Resolution";

    /** Resolution 枚举字段名（按码率升序）。 */
    private static final String[] RESOLUTION_FIELD_NAMES = {"Standard", "High", "H_High", "SuperHigh", "ExtremelyHigh"};
    /** 与 {@link #RESOLUTION_FIELD_NAMES} 一一对应的标签。 */
    private static final String[] RESOLUTION_LABELS = {"360P", "480P", "540P", "720P", "1080P"};

    // 选择值非法时使用的默认档位索引
    private static final int DEFAULT_SELECTION = 3;

    /**
     * Set at the start of hook and used only to install the interceptors, so hooking before hook
     * runs would hit null.
     */
    private static XposedModule sModule;
    private static Class<?> sResolutionClass;
    /**
     * Slot i holds the enum constant named RESOLUTION_FIELD_NAMES[i], and i is also the stored
     * selection value. A slot stays null when the enum has no constant of that name or caching
     * failed.
     */
    private static final Object[] sResolutions = new Object[RESOLUTION_FIELD_NAMES.length];

    public static void hook(XposedModule module, ClassLoader classLoader) {
        sModule = module;
        Class<?> resolutionClass = safeLoadClass(classLoader, CLASS_RESOLUTION);
        if (resolutionClass == null) {
            // 没有 Resolution 枚举，整个 Hook 流程无法继续
            LogUtil.w("QualityLockHook: 加载清晰度枚举类失败，跳过清晰度锁定");
            // Returning here installs no hooks, and every slot of sResolutions stays null, so
            // getLockedResolution would return null.
            return;
        }
        sResolutionClass = resolutionClass;
        // The cache must be filled before the interceptors are installed, because they look up the
        // target constant only through sResolutions.
        cacheResolutionConstants(resolutionClass);

        // 两个 Hook 相互独立，各自尝试，一个失败不影响另一个。
        hookConfigResolution(classLoader, resolutionClass);
        // The two lookups search in opposite order. configResolution tries TTVideoEngine first,
        // while _switchToResolution tries TTVideoEngineImpl first.
        hookSwitchToResolution(classLoader, resolutionClass);

        LogUtil.i("QualityLockHook: 清晰度锁定 Hook 流程执行完毕");
    }

    /**
     * 把 Resolution 的常量按 {@link #RESOLUTION_FIELD_NAMES} 的顺序缓存起来。
     * 取不到的常量不视为致命错误，对应位置保持为 null。
     */
    private static void cacheResolutionConstants(Class<?> resolutionClass) {
        Object[] constants;
        try {
            // getEnumConstants returns null when the class is not an enum, which the next check
            // treats the same as a thrown failure.
            constants = resolutionClass.getEnumConstants();
        } catch (Throwable t) {
            LogUtil.w("QualityLockHook: 获取 Resolution 枚举常量失败: " + t.getMessage());
            constants = null;
        }
        if (constants == null) {
            LogUtil.w("QualityLockHook: " + resolutionClass.getName() + " 不是枚举类型，无法缓存清晰度常量");
            return;
        }
        // 按枚举常量名匹配
        for (Object c : constants) {
            String name;
            try {
                // A constant that cannot be cast to Enum is skipped rather than aborting the whole
                // cache.
                name = ((Enum<?>) c).name();
            } catch (Throwable ignored) {
                continue;
            }
            for (int i = 0; i < RESOLUTION_FIELD_NAMES.length; i++) {
                if (RESOLUTION_FIELD_NAMES[i].equals(name)) {
                    sResolutions[i] = c;
                    // Enum names are unique, so each constant fills at most one slot, and the
                    // break stops the name search early.
                    break;
                }
            }
        }
        // 汇总一行日志，便于确认枚举常量是否齐全
        StringBuilder sb = new StringBuilder("QualityLockHook: 已缓存清晰度枚举 -> ");
        // Produces one entry per tier. For example, an enum lacking H_High logs "540P(H_High)=缺失"
        // in the third position.
        for (int i = 0; i < sResolutions.length; i++) {
            sb.append(RESOLUTION_LABELS[i]).append("(").append(RESOLUTION_FIELD_NAMES[i]).append(")=")
                    .append(sResolutions[i] != null ? "OK" : "缺失");
            if (i < sResolutions.length - 1) sb.append(", ");
        }
        LogUtil.i(sb.toString());
    }

    /**
     * Hook {@code TTVideoEngine.configResolution(Resolution)} 或
     * {@code TTVideoEngineImpl.configResolution(Resolution)}
     */
    private static void hookConfigResolution(ClassLoader classLoader, Class<?> resolutionClass) {
        Method configResolutionMethod = null;
        String targetClassName = null;

        // 优先尝试主接口
        Class<?> engineClass = safeLoadClass(classLoader, CLASS_TT_VIDEO_ENGINE);
        if (engineClass != null) {
            // The search climbs superclasses, so a matching method declared on a parent of the
            // engine class is also found.
            configResolutionMethod = findResolutionMethod(engineClass, "configResolution", 1, resolutionClass);
            if (configResolutionMethod != null) {
                targetClassName = engineClass.getName();
            }
        }

        // 尝试 Impl 实现类
        if (configResolutionMethod == null) {
            Class<?> engineImplClass = safeLoadClass(classLoader, CLASS_TT_VIDEO_ENGINE_IMPL);
            if (engineImplClass != null) {
                configResolutionMethod = findResolutionMethod(engineImplClass, "configResolution", 1, resolutionClass);
                if (configResolutionMethod != null) {
                    targetClassName = engineImplClass.getName();
                }
            }
        }

        if (configResolutionMethod == null) {
            LogUtil.w("QualityLockHook: 未找到 configResolution(Resolution) 方法");
            return;
        }

        try {
            sModule.hook(configResolutionMethod).intercept(chain -> {
                // The switch is read on each call rather than once at hook time, so toggling the
                // preference takes effect without reinstalling the hook.
                if (!isLockActive()) return chain.proceed();
                Object lockedRes = getLockedResolution();
                if (lockedRes == null) return chain.proceed();
                // 原参数已经是目标值时直接放行
                Object origRes = chain.getArg(0);
                // Identity comparison is enough because enum constants are singletons, and
                // skipping here avoids a pointless log line and argument rewrite.
                if (origRes == lockedRes) return chain.proceed();
                LogUtil.i("[QualityLock] configResolution: " + resolutionLabel(origRes)
                        + " -> " + resolutionLabel(lockedRes));
                // Proceeds with a one-element array because the matched method takes exactly one
                // parameter.
                return chain.proceed(new Object[]{lockedRes});
            });
            LogUtil.i("QualityLockHook: configResolution(Resolution) Hook 已应用 [" + targetClassName + "]");
        } catch (Throwable t) {
            LogUtil.e("QualityLockHook: configResolution Hook 应用失败", t);
        }
    }

    /**
     * Hook {@code TTVideoEngineImpl._switchToResolution(Resolution, Map)}
     */
    private static void hookSwitchToResolution(ClassLoader classLoader, Class<?> resolutionClass) {
        Method switchMethod = null;
        String targetClassName = null;

        Class<?> engineImplClass = safeLoadClass(classLoader, CLASS_TT_VIDEO_ENGINE_IMPL);
        if (engineImplClass != null) {
            // Only the first of the two parameters is required to be Resolution, and the second is
            // passed through untouched below.
            switchMethod = findResolutionMethod(engineImplClass, "_switchToResolution", 2, resolutionClass);
            if (switchMethod != null) {
                targetClassName = engineImplClass.getName();
            }
        }

        // 再尝试主接口
        if (switchMethod == null) {
            Class<?> engineClass = safeLoadClass(classLoader, CLASS_TT_VIDEO_ENGINE);
            if (engineClass != null) {
                switchMethod = findResolutionMethod(engineClass, "_switchToResolution", 2, resolutionClass);
                if (switchMethod != null) {
                    targetClassName = engineClass.getName();
                }
            }
        }

        if (switchMethod == null) {
            LogUtil.w("QualityLockHook: 未找到 _switchToResolution(Resolution, Map) 方法");
            return;
        }

        try {
            sModule.hook(switchMethod).intercept(chain -> {
                if (!isLockActive()) return chain.proceed();
                Object lockedRes = getLockedResolution();
                if (lockedRes == null) return chain.proceed();
                Object origRes = chain.getArg(0);
                if (origRes == lockedRes) return chain.proceed();
                // Keeps the original second argument so only the resolution changes.
                Object[] newArgs = new Object[]{lockedRes, chain.getArg(1)};
                LogUtil.i("[QualityLock] _switchToResolution: " + resolutionLabel(origRes)
                        + " -> " + resolutionLabel(lockedRes));
                return chain.proceed(newArgs);
            });
            LogUtil.i("QualityLockHook: _switchToResolution(Resolution, Map) Hook 已应用 [" + targetClassName + "]");
        } catch (Throwable t) {
            LogUtil.e("QualityLockHook: _switchToResolution Hook 应用失败", t);
        }
    }

    /**
     * 读取用户选择的清晰度档位并返回对应的 {@code Resolution} 枚举常量。
     * 非法索引回退到 {@link #DEFAULT_SELECTION}；读取失败或对应常量缺失时返回
     * {@code null}，由调用方跳过替换。
     */
    public static Object getLockedResolution() {
        int selection;
        try {
            // Any failure reading the preference disables the rewrite for this call instead of
            // guessing a tier.
            selection = PrefManager.getQualityLockSelection();
        } catch (Throwable t) {
            LogUtil.w("QualityLockHook: 读取清晰度锁定选择失败: " + t.getMessage());
            return null;
        }
        // An out-of-range value falls back to index 3. For example, a selection of 7 or -1 with
        // five tiers becomes 3, which is SuperHigh, labelled 720P.
        if (selection < 0 || selection >= sResolutions.length) {
            selection = DEFAULT_SELECTION;
        }
        // Can still be null if that tier's constant was missing from the enum, and the callers
        // then proceed unchanged.
        return sResolutions[selection];
    }

    /**
     * 仅当 PrefManager 已初始化且锁定开关打开时返回 {@code true}；
     * 读取出错时返回 {@code false}，即不改写入参。
     */
    private static boolean isLockActive() {
        try {
            // Short-circuit evaluation means the enabled flag is never read before PrefManager
            // reports itself initialized.
            return PrefManager.isInitialized() && PrefManager.isQualityLockEnabled();
        } catch (Throwable t) {
            LogUtil.w("QualityLockHook: 读取清晰度锁定开关失败: " + t.getMessage());
            return false;
        }
    }

    /**
     * 把 {@code Resolution} 枚举常量翻译成档位标签，便于在日志里看到发生了什么替换。
     * {@code value} 为 null 时返回 "null"，不属于缓存集合时退化为 {@code String.valueOf(value)}。
     */
    private static String resolutionLabel(Object value) {
        if (value == null) return "null";
        for (int i = 0; i < sResolutions.length; i++) {
            // Matches by identity against the cached constants, so a Resolution value outside the
            // five named tiers falls through to its toString form.
            if (sResolutions[i] == value) return RESOLUTION_LABELS[i];
        }
        return String.valueOf(value);
    }

    // region Reflection helpers

    private static Class<?> safeLoadClass(ClassLoader classLoader, String name) {
        try {
            // Any failure, including a missing class, yields null so callers can try the other
            // engine class.
            return classLoader.loadClass(name);
        } catch (Throwable t) {
            LogUtil.d("QualityLockHook: 类加载失败 " + name + ": " + t.getMessage());
            return null;
        }
    }

    private static Method findResolutionMethod(Class<?> cls, String name,
                                                int paramCount, Class<?> resolutionClass) {
        Class<?> clazz = cls;
        // Walks up the hierarchy and stops before Object. getDeclaredMethods includes private
        // methods but not inherited ones, so each level is scanned separately.
        while (clazz != null && clazz != Object.class) {
            for (Method m : clazz.getDeclaredMethods()) {
                if (!m.getName().equals(name)) continue;
                Class<?>[] paramTypes = m.getParameterTypes();
                if (paramTypes.length != paramCount) continue;
                // The parameter type must equal the Resolution class exactly, and a subtype or
                // supertype parameter does not match.
                if (!resolutionClass.equals(paramTypes[0])) continue;
                // Makes non-public methods hookable. The first match wins, and getDeclaredMethods
                // guarantees no particular order if several overloads qualify.
                m.setAccessible(true);
                return m;
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    // endregion
}
