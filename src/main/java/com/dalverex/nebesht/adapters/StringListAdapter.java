/*
 * Shows strings in a ListView and filters them by a case-insensitive substring. The filter copies
 * the current list the first time it runs and always matches against that copy. publishResults
 * then puts the matches in items, which getItem, getCount and getView all read. An empty query
 * brings back the full copy. Rows are inflated from the layout id passed to the constructor, and
 * that layout must contain tv_isl_Caption.
 */
package com.dalverex.nebesht.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter with a substring filter; items holds the visible list and originalItems a snapshot of
 * the full list.
 */
public class StringListAdapter extends ArrayAdapter<String> {
    /**
     * A single filter instance per adapter, returned by getFilter, so repeated filter calls share
     * the same snapshot.
     */
    private final ListFilter filter = new ListFilter();
    private final Context context;
    private List<String> items;
    /**
     * Null until the first filter run; it is assigned only while null, so later changes to the
     * list do not reach the filter.
     */
    private List<String> originalItems;
    private final int layoutResId;
    private final boolean nightMode;

    public StringListAdapter(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        // The id passed as textViewResourceId is used here as the row layout.
        this.layoutResId = textViewResourceId;
        this.nightMode = MainActivity.isNightMode(context);
    }

    @Override
    public String getItem(int position) {
        // Reads the filtered list, so positions match what the filter last published.
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

        // Looked up on every bind because no holder is cached.
        TextView caption = view.findViewById(R.id.tv_isl_Caption);
        Theme.applyTheme(context, caption, nightMode);
        caption.setText(getItem(position));

        return view;
    }

    class ListFilter extends Filter {
        private final Object lock = new Object();

        @NonNull
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken on the first run, before any result replaces items, so it
            // holds the full list.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    results.values = originalItems;
                    results.count = originalItems.size();
                }
            }
            else {
                // Both sides are lowercased and compared with contains, so the query "Ab" matches
                // "Cab" because "ab" occurs in "cab".
                String prefixString = prefix.toString().toLowerCase();

                List<String> matches = new ArrayList<>();

                for (String item : originalItems) {
                    if (item.toLowerCase().contains(prefixString))
                        matches.add(item);
                }

                results.values = matches;
                results.count = matches.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers results here on the UI thread after performFiltering, so items is
            // swapped only on that thread.
            if (results.values != null)
                items = (ArrayList<String>) results.values;
            else
                items = null;

            // With zero matches the list is invalidated instead of just changed.
            if (results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    }
}
