/*
 * Builds one FrameLayout with a full-size video surface and two text labels drawn over it: an
 * episode label at the top-left and an episode-picker label further down. The three views stay in
 * public fields so callers can find them after onCreate.
 */
package target.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Fake player page of the target app: a video surface and overlay controls. */
public class ShortSeriesActivity extends Activity {
    public SurfaceView surface;
    public TextView title;
    public TextView episodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        title = new TextView(this);
        title.setText("第1集");
        root.addView(title, new FrameLayout.LayoutParams(300, 60));
        episodes = new TextView(this);
        episodes.setText("选集");
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(300, 80);
        // FrameLayout puts children at the top-left by default, so this 1500 px top margin is what
        // moves the picker label below the episode label.
        lp.topMargin = 1500;
        root.addView(episodes, lp);
        setContentView(root);
    }
}
