package com.hg.cleanplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import io.github.libxposed.api.XposedHost;
import io.github.libxposed.api.XposedModule;
import target.app.ShortSeriesActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void entryFromJavaInitListHooksAndCleansThePlayerOnATap() throws Throwable {
        XposedHost.reset();
        List<XposedModule> modules = XposedHost.loadModule(getClass().getClassLoader(), "target.app", getClass().getClassLoader());
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof CleanPlayModule);

        Method onResume = Activity.class.getDeclaredMethod("onResume");
        Method dispatch = Activity.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
        assertTrue(XposedHost.interceptorCount(onResume) > 0);
        assertTrue(XposedHost.interceptorCount(dispatch) > 0);
        assertTrue(XposedHost.interceptorCount(Dialog.class.getDeclaredMethod("show")) > 0);

        ShortSeriesActivity activity = Robolectric.buildActivity(ShortSeriesActivity.class).setup().get();
        XposedHost.call(onResume, activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        long t = SystemClock.uptimeMillis();
        XposedHost.call(dispatch, activity, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        XposedHost.call(dispatch, activity, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 500, 900, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals(View.VISIBLE, activity.surface.getVisibility());
        assertTrue(activity.episodes.getVisibility() != View.VISIBLE || activity.episodes.getAlpha() < 1f);
    }
}
