/*
 * Runs the module end to end and prints what it did. It resets the host, loads the module for
 * TestHost.TARGET_PACKAGE and lists each hooked method with its interceptor count. It then builds
 * a ShortSeriesActivity and drives onResume and two taps through TestHost. After each step it
 * prints how many overlay views are still visible, so the output shows clean mode turning on and
 * then off.
 */
package com.hg.cleanplay;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Executable;
import java.util.Map;
import java.util.TreeMap;

import io.github.libxposed.api.XposedHost;
import target.app.ShortSeriesActivity;

/**
 * The start (README): plays the host's part under Robolectric. It loads the entry named in
 * java_init.list for the target package, opens a fake player page of the target app, passes its
 * onResume and a tap through the installed interceptors, and prints what the module did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.hg.cleanplay")
public class StartExample {

    @Test
    public void start() throws Throwable {
        XposedHost.reset();
        XposedHost.loadModule(getClass().getClassLoader(), TestHost.TARGET_PACKAGE, getClass().getClassLoader());

        // The TreeMap sorts keys as "class.method", so the listing prints in a stable order;
        // overloads share a key, and the last count put for that name wins.
        Map<String, Integer> hooks = new TreeMap<>();
        for (Executable m : XposedHost.hookedMethods()) {
            hooks.put(m.getDeclaringClass().getName() + "." + m.getName(), XposedHost.interceptorCount(m));
        }
        System.out.println("Hooks installed for " + TestHost.TARGET_PACKAGE + ": " + hooks.size() + " methods");
        hooks.forEach((name, count) -> System.out.println("  " + name + "  x" + count));

        ShortSeriesActivity activity = Robolectric.buildActivity(ShortSeriesActivity.class).setup().get();
        TestHost.resume(activity);
        // Lets delayed work posted during the intercepted onResume run before the overlays are
        // counted.
        TestHost.idle(1000);
        System.out.println("Player page resumed: visible overlay views = " + visibleOverlays(activity));
        TestHost.tap(activity, 500, 900);
        TestHost.idle(400);
        System.out.println("After a tap (clean mode on): visible overlay views = " + visibleOverlays(activity)
                + ", video surface " + (activity.surface.isShown() ? "still shown" : "hidden"));
        // Same spot as the first tap, so the module toggles the page back; the printout expects
        // clean mode off here.
        TestHost.tap(activity, 500, 900);
        TestHost.idle(400);
        System.out.println("After a second tap (clean mode off): visible overlay views = " + visibleOverlays(activity));
    }

    /**
     * Counts the surface's siblings in its parent that are VISIBLE with alpha above 0, so a view
     * faded to alpha 0 counts as hidden; deeper descendants are not counted.
     */
    private static int visibleOverlays(ShortSeriesActivity activity) {
        ViewGroup root = (ViewGroup) activity.surface.getParent();
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child != activity.surface && child.getVisibility() == View.VISIBLE && child.getAlpha() > 0f) n++;
        }
        return n;
    }
}
