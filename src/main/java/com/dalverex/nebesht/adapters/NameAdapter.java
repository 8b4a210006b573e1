/*
 * Binds NameItem rows in a ListView, showing each name and, when there is one, its start text.
 * Rows are reused through a NameHolder kept in the view tag, and the theme is applied again on
 * each bind. Stable ids come from each item's id.
 */
package com.dalverex.nebesht.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.model.NameItem;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

public class NameAdapter extends ArrayAdapter<NameItem> {
    private final Context context;
    private final List<NameItem> items;
    private final boolean nightMode;

    public NameAdapter(Context context, int textViewResourceId, ArrayList<NameItem> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.nightMode = MainActivity.isNightMode(context);
    }

    @Override
    public int getCount() {
        // Reads the size from the list this adapter keeps, the same list getView indexes into.
        return items.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the NameItem, so hasStableIds above depends on them staying unique for
        // each item.
        return items.get(position).getId();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        NameHolder holder;

        // View lookup cache
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.item_name, parent, false);

            holder = new NameHolder();
            holder.nameView = convertView.findViewById(R.id.tv_in_Name);
            holder.startView = convertView.findViewById(R.id.tv_in_Start);

            // Stored as the tag so the else branch can recover both views from a recycled row.
            convertView.setTag(holder);
        }
        else
            holder = (NameHolder) convertView.getTag();

        Theme.applyTheme(context, holder.nameView, nightMode);
        Theme.applyTheme(context, holder.startView, nightMode);

        // Update the views
        NameItem currentItem = items.get(position);

        holder.nameView.setText(currentItem.getName());
        // The check below treats null and empty the same way and hides the view; an empty start
        // leaves only the name showing.
        holder.startView.setText(currentItem.getStart());

        // Show/Hide "start" view
        holder.startView.setVisibility(
                currentItem.getStart() == null || currentItem.getStart().isEmpty() ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Caches the name and start views of one inflated row.
     */
    static class NameHolder {
        TextView nameView;
        TextView startView;
    }
}
