/*
 * Builds a dialog whose content is a vertical list of two plain text rows, 倍速 then 清晰度, with no
 * click handlers, so code matching the panel's texts finds exactly these two.
 */
package com.dragon.read.component.shortvideo.impl.moredialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Fake "more" panel of the target app's player: playback speed and quality rows. */
public class ShortSeriesMorePanelDialog extends Dialog {
    public ShortSeriesMorePanelDialog(Context context) {
        super(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        for (String s : new String[] {"倍速", "清晰度"}) {
            TextView tv = new TextView(context);
            tv.setText(s);
            panel.addView(tv);
        }
        setContentView(panel);
    }
}
