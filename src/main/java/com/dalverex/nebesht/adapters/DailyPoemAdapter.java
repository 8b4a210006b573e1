/*
 * Fills a ListView with daily-poem Entry rows that show a date, the path as a title, a first line
 * and an optional second line. getView reuses a recycled row when one is given and keeps its four
 * TextViews in a DailyPoemHolder stored as the view tag. On every call it reapplies the theme and
 * writes the entry's fields. Item ids come from each Entry's own id and are declared stable, so
 * the list can follow rows across data changes.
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
import com.dalverex.nebesht.model.Entry;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

public class DailyPoemAdapter extends ArrayAdapter<Entry> {
    private final Context context;
    private final List<Entry> items;
    /**
     * Captured once in the constructor and used for every row this adapter binds.
     */
    private final boolean nightMode;

    public DailyPoemAdapter(Context context, int textViewResourceId, ArrayList<Entry> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.nightMode = MainActivity.isNightMode(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of calling size on null.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids hold only while each Entry's id is unique and does not change for the same
        // entry.
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Returns the Entry's id, not its position, in line with hasStableIds.
        return items.get(position).getId();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        DailyPoemHolder holder;

        // View lookup cache
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.item_daily_poem, parent, false);

            holder = new DailyPoemHolder();
            holder.dateView = convertView.findViewById(R.id.tv_idp_Date);
            holder.titleView = convertView.findViewById(R.id.tv_idp_Title);
            holder.line1View = convertView.findViewById(R.id.tv_idp_Line1);
            holder.line2View = convertView.findViewById(R.id.tv_idp_Line2);

            // The holder goes in the tag so the else branch can get the views back from a recycled
            // row without searching again.
            convertView.setTag(holder);
        }
        else
            holder = (DailyPoemHolder) convertView.getTag();

        // The theme is applied again on every call, including to recycled rows.
        Theme.applyTheme(context, holder.dateView, nightMode);
        Theme.applyTheme(context, holder.titleView, nightMode);
        Theme.applyTheme(context, holder.line1View, nightMode);
        Theme.applyTheme(context, holder.line2View, nightMode);

        // Update the views
        Entry currentItem = items.get(position);

        // The poet path goes in the title view.
        holder.dateView.setText(currentItem.getDate());
        holder.titleView.setText(currentItem.getPath());
        holder.line1View.setText(currentItem.getLine1());

        // The second line is optional. A null or empty value hides the view entirely
        // (GONE), so it takes no space.
        String line2 = currentItem.getLine2();
        // Visibility is set on every bind, not only when hiding, because a recycled row may still
        // be GONE from an earlier entry with no second line.
        holder.line2View.setText(line2);

        // Show/Hide "line2" view
        holder.line2View.setVisibility(line2 == null || line2.isEmpty() ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Holds the four views of one row so they are looked up only when the row is first inflated.
     */
    static class DailyPoemHolder {
        TextView dateView;
        TextView titleView;
        TextView line1View;
        TextView line2View;
    }
}
