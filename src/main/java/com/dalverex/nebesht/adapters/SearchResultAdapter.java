/*
 * Binds Track search results to a ListView, inflating a three-line row once and reusing it through
 * a SearchResultHolder kept in its tag. The adapter overrides neither getCount nor getItemId, so
 * ArrayAdapter answers both from the list given to the constructor, and ids are positions.
 */
package com.dalverex.nebesht.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.model.Track;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter that shows a Track as its two lines and its path on three lines.
 */
public class SearchResultAdapter extends ArrayAdapter<Track> {
    private final Context context;
    private final List<Track> items;
    /**
     * Captured once in the constructor for all rows.
     */
    private final boolean nightMode;

    public SearchResultAdapter(Context context, int textViewResourceId, ArrayList<Track> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.nightMode = MainActivity.isNightMode(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResultHolder holder;

        // View lookup cache
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // The item_alphabet_result layout must contain the three view ids looked up below.
            convertView = layoutInflater.inflate(R.layout.item_alphabet_result, parent, false);

            holder = new SearchResultHolder();
            holder.titleView = convertView.findViewById(R.id.tv_iar_Line1);
            holder.subtitleView = convertView.findViewById(R.id.tv_iar_Line2);
            holder.descriptionView = convertView.findViewById(R.id.tv_iar_Desc);

            // Kept as the tag so recycled rows skip the view lookups.
            convertView.setTag(holder);
        }
        else
            holder = (SearchResultHolder) convertView.getTag();

        // The theme is applied again on every bind, recycled rows included.
        Theme.applyTheme(context, holder.titleView, nightMode);
        Theme.applyTheme(context, holder.subtitleView, nightMode);
        Theme.applyTheme(context, holder.descriptionView, nightMode);

        // Update the views
        Track currentItem = items.get(position);

        holder.titleView.setText(currentItem.getLine1());
        // An empty second line is not hidden; the view keeps whatever visibility the layout gives
        // it.
        holder.subtitleView.setText(currentItem.getLine2());
        // The third line shows the poem's path.
        holder.descriptionView.setText(currentItem.getPath());

        return convertView;
    }

    /**
     * Caches the three text views of one result row.
     */
    static class SearchResultHolder {
        TextView titleView;
        TextView subtitleView;
        TextView descriptionView;
    }
}
