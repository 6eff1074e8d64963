/*
 * Checks that loading through the host yields one module, a CleanPlayModule, and that onResume,
 * dispatchTouchEvent and Dialog.show each carry at least one interceptor. It then checks that a
 * single tap on a resumed player page leaves the video surface VISIBLE while the episodes view
 * goes hidden or faded.
 */
package com.hg.cleanplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import io.github.libxposed.api.XposedHost;
import io.github.libxposed.api.XposedModule;
import target.app.ShortSeriesActivity;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.hg.cleanplay")
public class StartTest {

    @Test
    public void entryFromJavaInitListHooksAndCleansThePlayerOnATap() throws Throwable {
        XposedHost.reset();
        List<XposedModule> modules = XposedHost.loadModule(getClass().getClassLoader(), TestHost.TARGET_PACKAGE, getClass().getClassLoader());
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof CleanPlayModule);
        assertTrue(XposedHost.interceptorCount(TestHost.method(Activity.class, "onResume")) > 0);
        assertTrue(XposedHost.interceptorCount(TestHost.method(Activity.class, "dispatchTouchEvent", MotionEvent.class)) > 0);
        assertTrue(XposedHost.interceptorCount(TestHost.method(Dialog.class, "show")) > 0);

        ShortSeriesActivity activity = Robolectric.buildActivity(ShortSeriesActivity.class).setup().get();
        TestHost.resume(activity);
        // The page must settle after the intercepted resume before the tap, or the tap may land
        // before the module's delayed setup.
        TestHost.idle(1000);
        TestHost.tap(activity, 500, 900);
        TestHost.idle(400);

        assertEquals(View.VISIBLE, activity.surface.getVisibility());
        // Either hiding style passes: episodes not VISIBLE, or VISIBLE with alpha below 1.
        assertTrue(activity.episodes.getVisibility() != View.VISIBLE || activity.episodes.getAlpha() < 1f);
    }
}
