/*
 * Builds an absolutely positioned home screen: after the full-size feed, every view goes into one
 * FrameLayout through add(), which turns left/top into margins, and top-bar rows are shifted down
 * by sbH. Taps on the video, the comment label and the bottom tabs are recorded in clicks, and a
 * copy of every touch dispatched to the activity goes into events. showCards fills the feed
 * through CardAdapter, whose binding and DrawnTitle's drawing call the framework methods through
 * XposedHost, so any registered interceptors run. The nested view classes are not added by
 * onCreate; callers create them.
 */
package target.app.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.libxposed.api.XposedHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fake home page of the target app on a 1080x2400 screen: a card feed (RecyclerView) under the
 * playing video, the top bar (menu, four tab labels, search) just below the status bar, a right
 * button column, the video title at the bottom and five bottom tabs.
 */
public class MainActivity extends Activity {
    public static final String[] TABS = {"首页", "剧场", "商城", "赚钱", "我的"};
    public FrameLayout root;
    public RecyclerView feed;
    public VideoView video;
    public ImageView menu, search;
    public TextView tabRec, tabDrama, tabComic, tabReal, welfare, comment, title;
    public LinearLayout rightColumn;
    /**
     * Filled in TABS order, so tabs.get(i) is the bottom tab labelled TABS[i].
     */
    public final List<View> tabs = new ArrayList<>();
    public final List<String> clicks = new ArrayList<>();
    public final List<MotionEvent> events = new ArrayList<>();
    public int sbH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is the last step of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getIdentifier returns 0 when the dimension is absent, and sbH is then 0, so the top bar
        // sits at the very top of the window.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        sbH = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        root = new FrameLayout(this);
        feed = new RecyclerView(this);
        feed.setLayoutManager(new LinearLayoutManager(this));
        // Added first, so the feed is lowest in drawing order and every later view is drawn over
        // it.
        root.addView(feed, new FrameLayout.LayoutParams(-1, -1));
        video = new VideoView(this);
        video.setOnClickListener(v -> { clicks.add("video"); video.pause(); });
        // The video starts 200 px below the status bar (for example at 263 px when sbH is 63) and
        // is 1500 px tall.
        add(video, 0, sbH + 200, 1080, 1500);
        // The 66 px icons at sbH+27 and the 60 px labels at sbH+30 share the same centre line,
        // sbH+60.
        menu = add(new ImageView(this), 30, sbH + 27, 66, 66);
        tabRec = text("推荐", 200, sbH + 30, 110, 60);
        tabDrama = text("短剧", 330, sbH + 30, 110, 60);
        tabComic = text("漫剧", 460, sbH + 30, 110, 60);
        tabReal = text("真人剧", 590, sbH + 30, 160, 60);
        search = add(new ImageView(this), 980, sbH + 27, 66, 66);
        search.setContentDescription("搜索");
        search.setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        welfare = text("领福利", 40, 1300, 200, 60);
        rightColumn = new LinearLayout(this);
        rightColumn.setOrientation(LinearLayout.VERTICAL);
        rightColumn.addView(new ImageView(this), new LinearLayout.LayoutParams(100, 100));
        comment = new TextView(this);
        comment.setText("评论");
        comment.setOnClickListener(v -> clicks.add("评论"));
        rightColumn.addView(comment, new LinearLayout.LayoutParams(100, 100));
        // The column is 420 px tall but holds only two 100 px rows, so its lower 220 px are empty.
        add(rightColumn, 950, 1000, 100, 420);
        title = text("总裁的秘密 第1集", 40, 1800, 700, 60);
        LinearLayout bottom = new LinearLayout(this);
        for (String name : TABS) {
            FrameLayout tab = new FrameLayout(this);
            // Each lambda captures its own name, so a tap records that tab's label.
            tab.setOnClickListener(v -> clicks.add(name));
            TextView label = new TextView(this);
            label.setText(name);
            label.setGravity(Gravity.CENTER);
            tab.addView(label, new FrameLayout.LayoutParams(120, 50, Gravity.CENTER));
            // Width 0 with weight 1 gives each of the five tabs 1080 / 5 = 216 px.
            bottom.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
            tabs.add(tab);
        }
        // Top 2250 plus height 150 ends at 2400, the bottom edge of the screen.
        add(bottom, 0, 2250, 1080, 150);
        setContentView(root);
    }

    /**
     * root must already be set. FrameLayout places children at the top-left, so the margins act as
     * absolute coordinates.
     */
    private <T extends View> T add(T view, int left, int top, int w, int h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = left;
        lp.topMargin = top;
        root.addView(view, lp);
        return view;
    }

    public TextView text(String s, int left, int top, int w, int h) {
        TextView tv = new TextView(this);
        tv.setText(s);
        return add(tv, left, top, w, h);
    }

    /** The feed shows these cards (360 px tall, a title each), as its adapter binds them. */
    public void showCards(String... titles) {
        // Setting a new adapter replaces the cards shown before; an empty call shows none.
        feed.setAdapter(new CardAdapter(Arrays.asList(titles)));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is copied with obtain before dispatch because the framework may reuse the
        // passed-in object once dispatch returns.
        events.add(MotionEvent.obtain(ev));
        return super.dispatchTouchEvent(ev);
    }

    /** The app's floating red-packet pendant. */
    public static class RedPacketView extends FrameLayout {
        public RedPacketView(android.content.Context context) {
            super(context);
        }
    }

    /** A top tab row that draws its own indicator under the tabs. */
    public static class SlidingTabRow extends FrameLayout {
        public int mIndicatorHeight = 6;

        public SlidingTabRow(android.content.Context context) {
            super(context);
        }
    }

    /** A card title the app draws itself, after calling super.onDraw (both through the hooks). */
    public static class DrawnTitle extends View {
        final String text;
        private boolean inSuper;

        public DrawnTitle(android.content.Context context, String text) {
            super(context);
            this.text = text;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // XposedHost.call invokes View.onDraw reflectively on this object, which dispatches
            // back to this override. The flag makes that nested call run the real super.onDraw and
            // return, so super's drawing passes through its interceptors once.
            if (inSuper) {
                super.onDraw(canvas);
                return;
            }
            try {
                inSuper = true;
                XposedHost.call(View.class.getDeclaredMethod("onDraw", Canvas.class), this, canvas);
                // The flag is cleared before the text is drawn, so the next frame takes the hooked
                // path again.
                inSuper = false;
                // The title is drawn at x 0, baseline 40 through call, so any interceptors on
                // Canvas.drawText see the text.
                XposedHost.call(Canvas.class.getMethod("drawText", String.class, float.class, float.class, Paint.class),
                        canvas, text, 0f, 40f, new Paint());
            } catch (Throwable e) {
                // onDraw cannot throw checked exceptions, so the Throwable from call is wrapped.
                throw new RuntimeException(e);
            }
        }
    }

    static class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> titles;

        CardAdapter(List<String> titles) {
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout card = new LinearLayout(parent.getContext());
            // Each card is full width and 360 px tall, and its first child is an 80 px title row.
            card.setLayoutParams(new RecyclerView.LayoutParams(-1, 360));
            card.addView(new TextView(parent.getContext()), new LinearLayout.LayoutParams(-1, 80));
            return new RecyclerView.ViewHolder(card) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // the app's setText, hooked by the module, while the card is not yet attached
            TextView title = (TextView) ((ViewGroup) holder.itemView).getChildAt(0);
            try {
                // The title is set through call, which runs any interceptors registered on
                // TextView.setText(CharSequence) before the real setText.
                XposedHost.call(TextView.class.getMethod("setText", CharSequence.class), title, titles.get(position));
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }
    }
}
