/*
 * Lists IdName poets in a ListView, one name per row, and reports taps on the name. Rows are
 * reused through a PoetViewHolder kept in the view tag. Each bind sets a new click listener on the
 * name view that captures that call's position and item, so a recycled row reports the poet it now
 * shows.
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
import com.dalverex.nebesht.model.IdName;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

public class PoetAdapter extends ArrayAdapter<IdName> {
    private final Context context;
    private final List<IdName> items;
    /**
     * May be null, and taps then do nothing.
     */
    private final PoetClickListener clickListener;
    private final boolean nightMode;

    public PoetAdapter(Context context, int textViewResourceId, ArrayList<IdName> items, PoetClickListener clickListener) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
        this.nightMode = MainActivity.isNightMode(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // The poet's id becomes the row id, in line with hasStableIds.
        return items.get(position).getId();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        PoetViewHolder holder;

        // View lookup cache
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.item_bio_poet, parent, false);

            holder = new PoetViewHolder();
            holder.nameView = convertView.findViewById(R.id.tv_ibp_Poet);
            convertView.setTag(holder);
        }
        else
            holder = (PoetViewHolder) convertView.getTag();

        Theme.applyTheme(context, holder.nameView, nightMode);

        // Update the views
        final IdName currentItem = items.get(position);
        holder.nameView.setText(currentItem.getName());

        // Set click listener
        holder.nameView.setOnClickListener(view -> {
            if (clickListener != null)
                clickListener.onPoetClick(position, currentItem.getId(), view);
        });

        return convertView;
    }

    static class PoetViewHolder {
        TextView nameView;
    }

    /**
     * Receives the list position, the poet id from IdName, and the view that was tapped.
     */
    public interface PoetClickListener {
        void onPoetClick(int position, long id, View view);
    }
}
