/*
 * Lists poets as checkboxes for picking a subset, with each Poet's own checked flag as the state.
 * The adapter reads those flags to bind rows and to report the chosen ids, either as a list or as
 * a parenthesised text.
 */
package com.dalverex.nebesht.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.imagetext.FontCache;
import com.dalverex.nebesht.model.Poet;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

public class SelectPoetAdapter extends ArrayAdapter<Poet> {
    private final Context context;
    private final List<Poet> items;
    private final OnCheckedListener checkListener;
    private final boolean nightMode;

    public interface OnCheckedListener {
        void onCheckedChanged(int position, boolean isChecked, View view);
    }

    public SelectPoetAdapter(
            Context context,
            int layoutResource,
            ArrayList<Poet> items,
            OnCheckedListener checkListener
    ) {
        super(context, layoutResource, items);

        this.context = context;
        this.items = items;
        this.checkListener = checkListener;
        this.nightMode = MainActivity.isNightMode(context);
    }

    public ArrayList<Long> getCheckedIds() {
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (Poet poet : items) {
            if (poet.isChecked()) {
                selectedIds.add(poet.getId());
            }
        }

        return selectedIds;
    }

    /**
     * With ids 4 and 9 checked, the loop builds "4,9,"; then "(" goes in front and the trailing
     * comma is swapped for ")", giving "(4,9)". With none checked it returns "", not "()".
     */
    public String getCheckedIdsText() {
        StringBuilder sb = new StringBuilder();

        for (Poet poet : items) {
            if (poet.isChecked()) {
                sb.append(poet.getId()).append(",");
            }
        }

        if (sb.toString().length() == 0) {
            return "";
        }

        sb.insert(0, "(").deleteCharAt(sb.length() - 1).append(")");
        return sb.toString();
    }

    /**
     * notifyDataSetChanged makes the visible checkboxes rebind from the changed flags.
     */
    public void setAllChecked(boolean checked) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(checked);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    /**
     * Stable ids come from Poet.getId, so they must be unique in the list.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectPoetHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_poet, parent, false);

            holder = new SelectPoetHolder();
            holder.checkBox = convertView.findViewById(R.id.cb_isp_Poet);
            // The font is set once per inflated view, and recycled views keep it.
            holder.checkBox.setTypeface(FontCache.getFontById(context, R.font.vazir));

            convertView.setTag(holder);
        } else {
            holder = (SelectPoetHolder) convertView.getTag();
        }

        Theme.applyTheme(context, holder.checkBox, nightMode);

        Poet poet = items.get(position);

        holder.checkBox.setText(poet.getName());
        holder.checkBox.setChecked(poet.isChecked());

        // Set on every bind, so a recycled view reports its current position and poet. It passes
        // the state the click asks for but never writes the flag itself; unless the listener
        // updates the Poet, the next bind resets the box to the old value.
        holder.checkBox.setOnClickListener(v -> {
            if (checkListener != null) {
                checkListener.onCheckedChanged(position, !poet.isChecked(), v);
            }
        });

        return convertView;
    }

    static class SelectPoetHolder {
        CheckBox checkBox;
    }
}
