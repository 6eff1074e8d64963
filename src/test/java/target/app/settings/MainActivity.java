package target.app.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Fake home feed page of the target app (HomeCleanHook treats *MainActivity as the feed). */
public class MainActivity extends Activity {
    public TextView promo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        promo = new TextView(this);
        promo.setText("限时推广活动");
        root.addView(promo, new FrameLayout.LayoutParams(200, 40));
        setContentView(root);
    }
}
