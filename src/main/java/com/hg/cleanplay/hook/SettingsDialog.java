package com.hg.cleanplay.hook;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 模块设置弹窗（进行中）。 */
public class SettingsDialog {

    public static void show(Context context) {
        throw new UnsupportedOperationException("settings dialog not built yet");
    }

    public static boolean showHomeCleanDirect(Context context) {
        return false;
    }

    static void _lambda$addHomeLongPressEntryGroup$25(Context context, SharedPreferences prefs, TextView value,
            LinearLayout group, int a, int b, float density, View v) {
    }
}
