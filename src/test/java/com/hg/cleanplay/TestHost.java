package com.hg.cleanplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.hg.cleanplay.util.PrefManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import io.github.libxposed.api.XposedHost;

/**
 * Test helper playing the host and the target app: loads the module through the stand-in host
 * from java_init.list, and calls hooked framework methods through their interceptors.
 * Surefire gives each test class a fresh JVM, so the hooks' static state starts clean per class.
 */
public final class TestHost {

    public static final String TARGET_PACKAGE = "target.app";

    private TestHost() {}

    /** Forgets earlier hooks and settings, then loads the module as the framework would. */
    public static void startModule() throws Exception {
        XposedHost.reset();
        Field prefs = PrefManager.class.getDeclaredField("sPrefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        XposedHost.loadModule(TestHost.class.getClassLoader(), TARGET_PACKAGE, TestHost.class.getClassLoader());
    }

    /** The module's settings in the target app's process (initialises PrefManager). */
    public static SharedPreferences prefs() {
        PrefManager.initWithContext(RuntimeEnvironment.getApplication());
        return PrefManager.getPrefs();
    }

    /** Stores settings as the settings dialog would: key, value, key, value ... */
    public static void set(Object... keysAndValues) {
        SharedPreferences.Editor e = prefs().edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object v = keysAndValues[i + 1];
            if (v instanceof Boolean) e.putBoolean(key, (Boolean) v);
            else if (v instanceof Integer) e.putInt(key, (Integer) v);
            else if (v instanceof Long) e.putLong(key, (Long) v);
            else e.putString(key, (String) v);
        }
        e.commit();
    }

    public static Method method(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException {
        return owner.getDeclaredMethod(name, params);
    }

    /** The target app's Activity.onResume, through the module's interceptors. */
    public static void resume(Activity activity) throws Throwable {
        XposedHost.call(method(Activity.class, "onResume"), activity);
    }

    /** One touch event through the hooked Activity.dispatchTouchEvent. */
    public static Object touch(Activity activity, int action, float x, float y) throws Throwable {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        return XposedHost.call(method(Activity.class, "dispatchTouchEvent", MotionEvent.class), activity, event);
    }

    /** A tap: DOWN, 50 ms, UP. */
    public static void tap(Activity activity, float x, float y) throws Throwable {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
