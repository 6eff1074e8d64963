package lq4;

import android.view.View;

/** Fake game-card holder: onBind binds a game card's data to its item view. */
public class g {
    public final View itemView;

    public g(View itemView) {
        this.itemView = itemView;
    }

    public View getItemView() {
        return itemView;
    }

    public void onBind(Object data, int position) {}
}
