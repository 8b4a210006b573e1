/*
 * Lists poets as checkboxes that mark each one shown or hidden, with each Poet's checked flag as
 * the state. A checked row gets the primary text colour on its label and left drawable, an
 * unchecked row the secondary colour. getUncheckedIds turns the unchecked rows into a
 * comma-separated id list.
 */
package com.dalverex.nebesht.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.imagetext.FontCache;
import com.dalverex.nebesht.model.Poet;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

public class VisibleAdapter extends ArrayAdapter<Poet> {
    private final Context context;
    /**
     * The row layout comes from the caller and must contain a CheckBox with id cb_ipv_Visible.
     */
    private final int itemLayoutRes;
    private final List<Poet> items;
    private final OnVisibilityListener visibilityListener;
    private final boolean nightMode;
    /**
     * Both colours are resolved once, at construction.
     */
    private final int activeColor;
    private final int inactiveColor;

    public interface OnVisibilityListener {
        void onVisibilityChanged(int position, boolean visible, View view);
    }

    public VisibleAdapter(
            Context context,
            int itemLayoutRes,
            ArrayList<Poet> items,
            OnVisibilityListener visibilityListener
    ) {
        super(context, itemLayoutRes, items);

        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
        this.items = items;
        this.visibilityListener = visibilityListener;
        this.nightMode = MainActivity.isNightMode(context);
        this.activeColor = ContextCompat.getColor(context, R.color.textPrimary);
        this.inactiveColor = ContextCompat.getColor(context, R.color.textSecondary);
    }

    /**
     * Unchecked ids 2 and 5 give "2,5": the trailing comma is removed and no brackets are added.
     * With every poet checked it returns "".
     */
    public String getUncheckedIds() {
        StringBuilder uncheckedIds = new StringBuilder();

        for (Poet poet : items) {
            if (!poet.isChecked()) {
                uncheckedIds.append(poet.getId()).append(",");
            }
        }

        if (uncheckedIds.toString().length() == 0) {
            return "";
        }

        uncheckedIds.deleteCharAt(uncheckedIds.length() - 1);

        return uncheckedIds.toString();
    }

    /**
     * Rebinding through notifyDataSetChanged also updates each row's colour.
     */
    public void setAllVisible(boolean visible) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(visible);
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

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VisibleHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);

            holder = new VisibleHolder();
            holder.checkBox = convertView.findViewById(R.id.cb_ipv_Visible);
            holder.checkBox.setTypeface(FontCache.getFontById(context, R.font.vazir));

            convertView.setTag(holder);
        } else {
            holder = (VisibleHolder) convertView.getTag();
        }

        Poet poet = items.get(position);

        int color = poet.isChecked() ? activeColor : inactiveColor;

        holder.checkBox.setTextColor(color);
        // Index 0 of getCompoundDrawables is the left drawable; SRC_IN paints it in the chosen
        // colour while keeping its shape.
        holder.checkBox.getCompoundDrawables()[0].setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN));

        // applyTheme runs after the colour is set, so anything it sets on the same checkbox takes
        // precedence.
        Theme.applyTheme(context, holder.checkBox, nightMode);

        holder.checkBox.setText(poet.getName());
        holder.checkBox.setChecked(poet.isChecked());

        // As with the colour, the checked flag is only read here. The listener gets the requested
        // new state, and unless it updates the Poet, the next bind restores the old state and
        // colour.
        holder.checkBox.setOnClickListener(v -> {
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(position, !poet.isChecked(), v);
            }
        });

        return convertView;
    }

    static class VisibleHolder {
        CheckBox checkBox;
    }
}
