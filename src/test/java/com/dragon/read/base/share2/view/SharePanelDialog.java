/*
 * Builds a dialog whose vertical content holds a header text, a horizontal row of two item layouts
 * each wrapping one label, and a closing text; the row is published as items so code can reach the
 * share entries without walking the whole tree.
 */
package com.dragon.read.base.share2.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Fake share panel of the target app: "分享至", a row of share items (微信, 微博), "取消". */
public class SharePanelDialog extends Dialog {
    public final LinearLayout items;

    public SharePanelDialog(Context context) {
        super(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        text(panel, "分享至");
        items = new LinearLayout(context);
        for (String name : new String[] {"微信", "微博"}) {
            LinearLayout item = new LinearLayout(context);
            text(item, name);
            items.addView(item, new LinearLayout.LayoutParams(60, 60));
        }
        panel.addView(items);
        text(panel, "取消");
        setContentView(panel);
    }

    private static void text(LinearLayout parent, String s) {
        TextView tv = new TextView(parent.getContext());
        tv.setText(s);
        parent.addView(tv);
    }
}
