/*
 * Locates, once per process, the target app's portrait and landscape player Activity classes, its
 * settings Activity class and the portrait player's dispatchTouchEvent(MotionEvent) method, by
 * scanning the app's dex through a DexKit bridge. init loads the native library, opens the bridge,
 * fills the static fields and leaves the bridge open, and the getters only return those fields.
 * Each lookup that fails leaves just its own field null, while a failed library load or bridge
 * creation leaves every field null, so callers must null-check each result.
 */
package com.hg.cleanplay.dexkit;

import android.app.Activity;

import com.hg.cleanplay.util.LogUtil;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.MethodData;

import java.lang.reflect.Method;

/**
 * DexKit 查找目标 App 的播放页 / 设置页 Activity 与 dispatchTouchEvent。
 * 由入口在各 Hook 之前调用 {@link #init(ClassLoader)}；桥接保持打开，供各 Hook 之后继续使用。
 * DexKit 不可用（如原生库无法加载）时所有结果为 null，调用方按类名规则回退。
 */
public final class DexKitFinder {

    /**
     * Non-null once init has opened the bridge; it also makes repeated init calls return at once.
     */
    private static DexKitBridge sBridge;
    private static Class<?> sPlayerActivityClass;
    private static Class<?> sPlayerLandActivityClass;
    private static Class<?> sSettingsActivityClass;
    /**
     * Only searched for when the portrait player class was found; otherwise it stays null.
     */
    private static Method sDispatchTouchEventMethod;

    private DexKitFinder() {}

    /**
     * Synchronized so that two concurrent first calls cannot both create a bridge.
     */
    public static synchronized void init(ClassLoader classLoader) {
        if (sBridge != null) return;
        try {
            // The native library must be loaded before DexKitBridge.create. If either step throws,
            // sBridge stays null, so a later init call tries again.
            System.loadLibrary("dexkit");
            sBridge = DexKitBridge.create(classLoader, true);
        } catch (Throwable t) {
            LogUtil.w("DexKit 不可用，使用类名匹配回退: " + t);
            return;
        }
        // Both player lookups use the same substring and differ only in the landscape flag: a
        // class named like xShortSeriesLandActivity goes to the landscape field, and
        // xShortSeriesActivity goes to the portrait one.
        sPlayerActivityClass = findActivity(classLoader, "ShortSeries", false);
        sPlayerLandActivityClass = findActivity(classLoader, "ShortSeries", true);
        sSettingsActivityClass = findActivity(classLoader, ".settings.SettingsActivity", false);
        if (sPlayerActivityClass != null) {
            try {
                // Only the first match is used; the loop with break just takes the first element
                // and leaves the field null when the result list is empty.
                for (MethodData data : sBridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                        .declaredClass(sPlayerActivityClass.getName())
                        .name("dispatchTouchEvent")
                        .paramTypes("android.view.MotionEvent")))) {
                    // Resolves the match to a reflective Method through the app's class loader.
                    sDispatchTouchEventMethod = data.getMethodInstance(classLoader);
                    break;
                }
            } catch (Throwable t) {
                LogUtil.w("DexKit 查找 dispatchTouchEvent 失败: " + t.getMessage());
            }
        }
        LogUtil.i("DexKit 播放页: " + sPlayerActivityClass + ", 横屏: " + sPlayerLandActivityClass
                + ", 设置页: " + sSettingsActivityClass);
    }

    /** 类名含 nameContains 的 Activity 子类；landscape 区分横屏（类名含 Land）与竖屏。 */
    private static Class<?> findActivity(ClassLoader classLoader, String nameContains, boolean landscape) {
        // Candidates are filtered by name first: the name must end in Activity and must contain
        // Land exactly when landscape is true. Only then is a candidate loaded and checked to
        // really extend android.app.Activity. The first one that passes both checks is returned;
        // null comes back when none passes or the search throws.
        try {
            for (ClassData data : sBridge.findClass(FindClass.create().matcher(ClassMatcher.create()
                    .className(nameContains, StringMatchType.Contains)))) {
                if (!data.getName().endsWith("Activity") || data.getName().contains("Land") != landscape) continue;
                Class<?> clazz = data.getInstance(classLoader);
                if (Activity.class.isAssignableFrom(clazz)) return clazz;
            }
        } catch (Throwable t) {
            LogUtil.w("DexKit 查找 " + nameContains + " 失败: " + t.getMessage());
        }
        return null;
    }

    /**
     * Null when init has not run or DexKit could not be loaded.
     */
    public static DexKitBridge getDexKitBridge() {
        return sBridge;
    }

    public static Class<?> getPlayerActivityClass() {
        return sPlayerActivityClass;
    }

    public static Class<?> getPlayerLandActivityClass() {
        return sPlayerLandActivityClass;
    }

    public static Class<?> getSettingsActivityClass() {
        return sSettingsActivityClass;
    }

    public static Method getDispatchTouchEventMethod() {
        return sDispatchTouchEventMethod;
    }
}
