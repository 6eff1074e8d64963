package target.app.entries.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fake settings page of the target app: a list view whose adapter keeps its rows in dataList, or
 * with the extra "rows" set, shows them only read-only ("readOnly") or keeps them in a helper ("helper").
 */
public class SettingsActivity extends Activity {
    public Adapter adapter;

    public static class Item {
        public String title;
    }

    public static class TextItem extends Item {
        TextItem(String title) {
            this.title = title;
        }
    }

    /** Stands for the app's RecyclerView (androidx's own needs the app's generated R classes). */
    public static class SettingsRecyclerView extends FrameLayout {
        private final Adapter adapter;

        SettingsRecyclerView(Context context, Adapter adapter) {
            super(context);
            this.adapter = adapter;
        }

        public Adapter getAdapter() {
            return adapter;
        }
    }

    public static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final List<Item> dataList = new ArrayList<>(List.of(new TextItem("账号与安全"), new TextItem("清理缓存")));
        /** Title of the last row the app's own click listener saw. */
        public String clicked;

        List<Item> rows() {
            return dataList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Item item = rows().get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(v -> clicked = item.title);
        }

        @Override
        public int getItemCount() {
            return rows().size();
        }
    }

    public static class ReadOnlyAdapter extends Adapter {
        public List<Item> getItems() {
            return Collections.unmodifiableList(dataList);
        }
    }

    public static class Rows {
        final List<Item> items = new ArrayList<>(List.of(new TextItem("账号与安全"), new TextItem("清理缓存")));
    }

    public static class HelperAdapter extends Adapter {
        public final Rows helper = new Rows();

        { dataList.clear(); }

        @Override
        List<Item> rows() {
            return helper.items;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String rows = getIntent().getStringExtra("rows");
        adapter = "readOnly".equals(rows) ? new ReadOnlyAdapter() : "helper".equals(rows) ? new HelperAdapter() : new Adapter();
        setContentView(new SettingsRecyclerView(this, adapter));
    }
}
