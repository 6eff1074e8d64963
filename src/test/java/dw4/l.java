package dw4;

import android.view.View;

/** Fake feed-card holder: E4 binds a card's data to its item view. */
public class l {
    public final View itemView;

    public l(View itemView) {
        this.itemView = itemView;
    }

    public View getItemView() {
        return itemView;
    }

    public void E4(Object data) {}

    /** A card's data, as the app's public fields. */
    public static class Card {
        public final String title;

        public Card(String title) {
            this.title = title;
        }
    }
}
