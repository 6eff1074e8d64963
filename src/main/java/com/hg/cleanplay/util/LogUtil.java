/*
 * Sends every module message to android.util.Log under the single tag below; the i, w and e
 * overloads always pass through, and only d is gated.
 */
package com.hg.cleanplay.util;

import android.util.Log;

import com.hg.cleanplay.BuildConfig;

/**
 * 模块日志：统一 TAG 输出到 logcat，debug 级别仅在 LOG_VERBOSE 时输出。
 */
public final class LogUtil {

    private static final String TAG = "CleanPlay";

    private LogUtil() {}

    public static void d(String msg) {
        // The caller has already built msg before this check, so a false flag only skips the
        // logcat write.
        if (BuildConfig.LOG_VERBOSE) Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable t) {
        if (BuildConfig.LOG_VERBOSE) Log.d(TAG, msg, t);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
