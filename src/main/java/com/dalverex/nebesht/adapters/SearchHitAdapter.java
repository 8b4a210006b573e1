/*
 * Shows search results as ListView rows. Each row holds the matched text, cut to a window around
 * the query when long and passed to PoemDatabaseHelper.highlightSearch, plus an optional count in
 * parentheses and a description. The query and the highlight switch are set by the caller and
 * apply to every later bind.
 */
package com.dalverex.nebesht.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

public class SearchHitAdapter extends ArrayAdapter<SearchResult> {
    private String query;
    /**
     * False until setHighlightEnabled is called.
     */
    private boolean highlightEnabled;
    private final Context context;
    private final List<SearchResult> items;
    private final boolean nightMode;

    public SearchHitAdapter(Context context, int layoutResource, ArrayList<SearchResult> items) {
        super(context, layoutResource, items);

        this.context = context;
        this.items = items;
        this.nightMode = MainActivity.isNightMode(context);
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    /**
     * Keeps only the text before the first "-", so "rose-3" becomes "rose"; getView searches for
     * and highlights that trimmed value.
     */
    public void setSearchQuery(String query) {
        if (query.contains("-")) {
            this.query = query.substring(0, query.indexOf("-"));
        } else {
            this.query = query;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResultHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false);

            holder = new SearchResultHolder();
            holder.titleView = convertView.findViewById(R.id.tv_isr_Title);
            holder.countView = convertView.findViewById(R.id.tv_isr_Cnt);
            holder.descView = convertView.findViewById(R.id.tv_isr_Desc);

            convertView.setTag(holder);
        } else {
            holder = (SearchResultHolder) convertView.getTag();
        }

        Theme.applyTheme(context, holder.titleView, nightMode);
        Theme.applyTheme(context, holder.countView, nightMode);
        Theme.applyTheme(context, holder.descView, nightMode);

        SearchResult result = items.get(position);

        String line = result.getText();

        // A null text is treated as empty, so the length check and the highlighting below never
        // see null.
        if (line == null || line.isEmpty()) {
            line = "";
        }

        // Long lines are trimmed to a window around the first match of the query.
        if (line.length() > 200) {
            // Let i be the first index of the query. Text before i that is longer than 75 keeps
            // only its last 50 characters, after "…". Text from i on that is longer than 75 keeps
            // its first 50 characters, query included, then "…". A 300-character line with the
            // query at 120 becomes "…", characters 70 to 169, then "…": 102 characters in all.
            try {
                line = ((line.substring(0, line.indexOf(query)).length() > 75) ? "…" +
                        line.substring(line.indexOf(query) - 50, line.indexOf(query)) : line.substring(0, line.indexOf(query))) +
                        ((line.substring(line.indexOf(query)).length() > 75) ? line.substring(line.indexOf(query), line.indexOf(query) + 50) + "…" :
                                line.substring(line.indexOf(query)));
            } catch (Exception e) {
                // Reached when the query is not in the line: indexOf gives -1, so substring
                // throws, and the line falls back to its first 150 characters.
                line = line.substring(0, 150);
            }
        }

        Spannable titleText = PoemDatabaseHelper.highlightSearch(new SpannableString(line), query, false, highlightEnabled);

        holder.titleView.setText(titleText);

        String countText = result.getCount();

        // A null or empty count shows no badge; otherwise "12" appears as "(12)".
        holder.countView.setText(countText == null || countText.isEmpty() ? "" : "(" + countText + ")");
        holder.countView.setVisibility(countText == null || countText.isEmpty() ? View.GONE : View.VISIBLE);

        String descText = result.getDescription();

        holder.descView.setText(descText == null ? "" : descText);

        return convertView;
    }

    static class SearchResultHolder {
        TextView titleView;
        TextView countView;
        TextView descView;
    }
}
