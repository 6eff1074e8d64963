/*
 * Builds the player screen as one FrameLayout over a full-size SurfaceView. Top-level controls are
 * placed by pixel margins through the five-argument add(), and inner parts are nested with the
 * four-argument add(), which sets only size. Several public fields (redPacketPendant, fsButton,
 * adBadge, danmakuButton) point at an outer holder rather than the visible child, so callers see
 * the same wrapper layers. Taps on the comment box and the share icon only increment commentClicks
 * and shareClicks. lock stays null unless the activity is created in landscape.
 */
package target.app.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dragon.read.component.seriessdk.ui.progressbarlayer.SSSeekBarFixed;

/**
 * Fake player page (1080x2400 px at w360dp-h800dp-xxhdpi; the lock button only in landscape): the
 * video surface and the overlay controls where the player hooks look for them. Positions are in
 * px from the top-left of the screen.
 */
public class PlayerShortSeriesActivity extends Activity {
    public SurfaceView surface;
    public View danmaku, back, episodeTitle, rightColumn, redPacketPendant, info, danmakuButton,
            seekBar, thumb, episodes, fsButton, adBadge, lock;
    public int commentClicks, shareClicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate and before any content is set,
        // which the request requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        danmaku = add(root, new DanmakuLayerView(this), 0, 300, 1080, 900);

        // The horizontal row places back (120), title (240) and speed (160) side by side, using
        // 520 of its 1000 px.
        LinearLayout top = add(root, new LinearLayout(this), 0, 80, 1000, 140);
        back = add(top, new ImageView(this), 120, 120);
        episodeTitle = add(top, text("第3集"), 240, 120);
        add(top, text("1.0X"), 160, 120);

        // x 940 plus width 120 ends at 1060, inside the 1080 px width.
        LinearLayout right = add(root, new LinearLayout(this), 940, 800, 120, 420);
        right.setOrientation(LinearLayout.VERTICAL);
        rightColumn = right;
        // The 180 px box holds exactly its 100 px icon and 80 px label stacked vertically.
        LinearLayout commentBox = add(right, new LinearLayout(this), 120, 180);
        commentBox.setOrientation(LinearLayout.VERTICAL);
        add(commentBox, new ImageView(this), 120, 100);
        add(commentBox, text("评论"), 120, 80);
        commentBox.setOnClickListener(v -> commentClicks++);
        // add returns the child, so the listener goes straight on the share icon, the second row
        // of the column.
        add(right, new ImageView(this), 120, 120).setOnClickListener(v -> shareClicks++);

        // The 200 px holder keeps the 160 px pendant at its top-left, and the field points at the
        // holder.
        FrameLayout pendant = add(root, new FrameLayout(this), 860, 520, 200, 200);
        add(pendant, new RedPacketPendantView(this), 160, 160);
        redPacketPendant = pendant;

        FrameLayout fsHolder = add(root, new FrameLayout(this), 560, 1500, 320, 100);
        // Holder → row → icon (80) and label (200): 280 of the 320 px width is used.
        LinearLayout fs = add(fsHolder, new LinearLayout(this), 320, 100);
        add(fs, new ImageView(this), 80, 80);
        add(fs, text("全屏观看"), 200, 80);
        fsButton = fs;

        LinearLayout ad = add(root, new LinearLayout(this), 40, 1680, 500, 100);
        ad.setBackgroundColor(Color.DKGRAY);
        add(ad, text("看广告免费解锁"), 400, 80);
        adBadge = ad;

        info = add(root, text("霸道总裁爱上我"), 40, 1850, 600, 80);

        FrameLayout dmBtn = add(root, new FrameLayout(this), 40, 1960, 200, 90);
        LinearLayout dmInner = add(dmBtn, new LinearLayout(this), 200, 90);
        add(dmInner, text("弹"), 200, 90);
        danmakuButton = dmBtn;

        FrameLayout progress = add(root, new FrameLayout(this), 0, 2080, 1080, 60);
        seekBar = add(progress, new SSSeekBarFixed(this), 1080, 60);
        // With no margins, the thumb sits at the left end of the progress bar, over it, since both
        // are at the holder's top-left.
        thumb = add(progress, new ImageView(this), 60, 60);

        // Top 2200 plus height 110 ends at 2310 px.
        episodes = add(root, text("选集 · 全80集"), 40, 2200, 1000, 110);

        // The orientation is read once at creation, so lock exists only when the activity is
        // created in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lock = new ImageView(this);
            // END | CENTER_VERTICAL with a 60 px right margin puts the lock 60 px in from the
            // right edge, centred vertically.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100, Gravity.END | Gravity.CENTER_VERTICAL);
            lp.rightMargin = 60;
            root.addView(lock, lp);
        }
        setContentView(root);
    }

    private TextView text(String s) {
        TextView tv = new TextView(this);
        tv.setText(s);
        return tv;
    }

    /**
     * x and y become margins from the parent's top-left corner, so they are coordinates within
     * that parent.
     */
    private static <T extends View> T add(FrameLayout parent, T child, int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        parent.addView(child, lp);
        return child;
    }

    /**
     * The parent converts these plain ViewGroup params to its own type, with no margins or
     * gravity.
     */
    private static <T extends View> T add(ViewGroup parent, T child, int w, int h) {
        parent.addView(child, new ViewGroup.LayoutParams(w, h));
        return child;
    }

    /** Danmaku layer: found by the class name. */
    public static class DanmakuLayerView extends FrameLayout {
        public DanmakuLayerView(android.content.Context c) { super(c); }
    }

    /** Red-packet pendant: found by the class name. */
    public static class RedPacketPendantView extends FrameLayout {
        public RedPacketPendantView(android.content.Context c) { super(c); }
    }
}
