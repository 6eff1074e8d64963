package com.hg.cleanplay.hook;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SettingsDialog$$ExternalSyntheticLambda23 implements View.OnClickListener {
    public final Context f$0;
    public final SharedPreferences f$1;
    public final TextView f$2;
    public final LinearLayout f$3;
    public final int f$4;
    public final int f$5;
    public final float f$6;

    public SettingsDialog$$ExternalSyntheticLambda23(Context context, SharedPreferences sharedPreferences, TextView textView, LinearLayout linearLayout, int i, int i2, float f) {
        this.f$0 = context;
        this.f$1 = sharedPreferences;
        this.f$2 = textView;
        this.f$3 = linearLayout;
        this.f$4 = i;
        this.f$5 = i2;
        this.f$6 = f;
    }

    @Override
    public final void onClick(View view) {
        SettingsDialog._lambda$addHomeLongPressEntryGroup$25(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
