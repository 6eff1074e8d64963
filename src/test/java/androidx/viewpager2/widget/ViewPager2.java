package androidx.viewpager2.widget;

import android.content.Context;
import android.widget.FrameLayout;

/** Fake of the pager the target app's feed uses: only the members the module calls. */
public class ViewPager2 extends FrameLayout {
    public int currentItem;
    private final Adapter adapter = new Adapter();

    public ViewPager2(Context context) {
        super(context);
    }

    public int getOrientation() {
        return 1;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        currentItem = item;
    }

    public static class Adapter {
        public int getItemCount() {
            return 5;
        }
    }
}
