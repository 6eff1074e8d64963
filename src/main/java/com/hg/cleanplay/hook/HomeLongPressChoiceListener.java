/*
 * Click listener shared by the two home-long-press option views in the settings dialog. It carries
 * the dialog's prefs, summary label, option row, colors and density, and forwards them with the
 * clicked view to SettingsDialog.onHomeLongPressChoiceClick, which derives the saved choice from
 * that view's position in the row.
 */
package com.hg.cleanplay.hook;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HomeLongPressChoiceListener implements View.OnClickListener {
    public final Context context;
    public final SharedPreferences prefs;
    public final TextView summary;
    /**
     * Row whose children are the option views; the clicked view's index in it decides the stored
     * value.
     */
    public final LinearLayout options;
    public final int selectedColor;
    public final int normalColor;
    /**
     * Screen density used to scale the corner radius and stroke when the options are restyled.
     */
    public final float density;

    public HomeLongPressChoiceListener(Context context, SharedPreferences prefs, TextView summary, LinearLayout options, int selectedColor, int normalColor, float density) {
        this.context = context;
        this.prefs = prefs;
        this.summary = summary;
        this.options = options;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        this.density = density;
    }

    @Override
    public final void onClick(View view) {
        SettingsDialog.onHomeLongPressChoiceClick(this.context, this.prefs, this.summary, this.options, this.selectedColor, this.normalColor, this.density, view);
    }
}
