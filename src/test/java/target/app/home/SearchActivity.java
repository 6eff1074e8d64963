/*
 * Stacks a search bar over a result list. Tapping the 搜索 label filters CATALOG by the input text
 * and installs a new adapter on results. Tapping a result row appends its name to played, which
 * callers read to see which series was chosen.
 */
package target.app.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Fake search page: input field, 「搜索」 button, result list; a result tap plays that series. */
public class SearchActivity extends Activity {
    public static final String[] CATALOG = {"重生之我是首富", "闪婚后被大佬宠上天", "重生之千金归来"};
    public EditText input;
    public RecyclerView results;
    public final List<String> played = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which comes last in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        input = new EditText(this);
        // Width 0 with weight 1 lets the input take whatever the 200 px 搜索 label leaves.
        bar.addView(input, new LinearLayout.LayoutParams(0, 120, 1));
        TextView submit = new TextView(this);
        submit.setText("搜索");
        submit.setOnClickListener(v -> showResults(input.getText().toString()));
        bar.addView(submit, new LinearLayout.LayoutParams(200, 120));
        root.addView(bar, new LinearLayout.LayoutParams(-1, 120));
        results = new RecyclerView(this);
        results.setLayoutManager(new LinearLayoutManager(this));
        root.addView(results, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    private void showResults(String keyword) {
        List<String> hits = new ArrayList<>();
        // Matching is a plain substring test: "重生" matches the first and third entries, and an
        // empty keyword matches all three.
        for (String name : CATALOG) if (name.contains(keyword)) hits.add(name);
        // A new adapter is built on each search over that search's hits, so a later search
        // replaces the earlier list.
        results.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView item = new TextView(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(-1, 200));
                return new RecyclerView.ViewHolder(item) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                TextView item = (TextView) holder.itemView;
                item.setText(hits.get(position));
                // The listener looks up the name by the position it was bound at, so a tap adds
                // exactly the row's shown text.
                item.setOnClickListener(v -> played.add(hits.get(position)));
            }

            @Override
            public int getItemCount() {
                return hits.size();
            }
        });
    }
}
