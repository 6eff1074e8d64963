/*
 * Makes a ViewPager2 the whole content view and keeps it in feed, which is null until onCreate has
 * run.
 */
package target.app.autoplay;

import android.app.Activity;
import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

/** Fake home feed: a vertical pager of videos. */
public class FeedActivity extends Activity {
    public ViewPager2 feed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feed = new ViewPager2(this);
        setContentView(feed);
    }
}
