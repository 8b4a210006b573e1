/*
 * Shows TitleEntry items as ListView rows of a title and a count, reusing each row's views through
 * a holder kept in the view's tag.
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
import com.dalverex.nebesht.model.TitleEntry;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

public class TitleAdapter extends ArrayAdapter<TitleEntry> {
    private final Context context;
    private final List<TitleEntry> items;
    /**
     * Read once from MainActivity.isNightMode at construction, then applied to both text views on
     * every bind.
     */
    private final boolean nightMode;

    public TitleAdapter(Context context, int layoutResource, ArrayList<TitleEntry> items) {
        super(context, layoutResource, items);

        this.context = context;
        this.items = items;
        this.nightMode = MainActivity.isNightMode(context);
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
    public boolean hasStableIds() {
        // Ids come from TitleEntry.getId, so they must be unique in the list for stable ids to
        // hold.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleHolder holder;

        // Views are looked up only when a row is first inflated; recycled rows take the same
        // holder back from the view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_title, parent, false);

            holder = new TitleHolder();
            holder.titleView = convertView.findViewById(R.id.tv_it_Title);
            holder.countView = convertView.findViewById(R.id.tv_it_Count);

            convertView.setTag(holder);
        } else {
            holder = (TitleHolder) convertView.getTag();
        }

        Theme.applyTheme(context, holder.titleView, nightMode);
        Theme.applyTheme(context, holder.countView, nightMode);

        TitleEntry titleItem = items.get(position);

        holder.titleView.setText(titleItem.getTitle());
        // Both fields are set on every bind, so a recycled row never shows the previous entry.
        holder.countView.setText(titleItem.getCount());

        return convertView;
    }

    static class TitleHolder {
        TextView titleView;
        TextView countView;
    }
}
