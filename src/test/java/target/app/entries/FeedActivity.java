/*
 * Lays out a series title near the top and a bottom bar of two equal tabs in one FrameLayout. Both
 * tabs count their long presses in the shared hostLongPresses field, so callers can tell whether a
 * long press reached a tab's own listener.
 */
package target.app.entries;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Fake feed page of the target app: the current series title and a bottom tab bar (首页, 我的). */
public class FeedActivity extends Activity {
    public TextView title;
    public LinearLayout homeTab;
    public LinearLayout mineTab;
    public int hostLongPresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        title = new TextView(this);
        title.setText("《霸道总裁爱上我》");
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(200, 30);
        lp.topMargin = 300;
        root.addView(title, lp);
        LinearLayout bar = new LinearLayout(this);
        homeTab = tab(bar, "首页");
        mineTab = tab(bar, "我的");
        // -1 is MATCH_PARENT, so the 40 px bar spans the width less its two side margins, at the
        // bottom of the root.
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(-1, 40, Gravity.BOTTOM);
        barLp.leftMargin = barLp.rightMargin = 50; // the bottom corners stay free of tabs
        root.addView(bar, barLp);
        setContentView(root);
    }

    private LinearLayout tab(LinearLayout bar, String label) {
        LinearLayout tab = new LinearLayout(this);
        tab.setClickable(true);
        // The count is incremented first and then compared, so the listener returns true and
        // consumes the long press while the count stays positive.
        tab.setOnLongClickListener(v -> ++hostLongPresses > 0);
        TextView text = new TextView(this);
        text.setText(label);
        tab.addView(text);
        // Width 0 with weight 1 makes the tabs share the bar equally, half each for the two tabs.
        bar.addView(tab, new LinearLayout.LayoutParams(0, -1, 1f));
        return tab;
    }
}
