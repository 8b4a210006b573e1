/*
 * Shows a list of strings in a RecyclerView and keeps track of one selected row. Each holder
 * applies the theme once when it is created and handles its own clicks. A click redraws the old
 * and the new selected rows through notifyItemChanged, so onBindViewHolder can choose the border
 * background from selectedPosition alone. The optional listener is then told which position was
 * clicked. setSelectable(false) makes clicks do nothing and leaves the current selection as it is.
 */
package com.dalverex.nebesht.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.ui.Theme;

import java.util.List;

public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.AlphabetViewHolder> {
    private final Context context;
    private final List<String> items;
    /**
     * -1 stands for no selection, because no bound position can equal it in onBindViewHolder.
     */
    private int selectedPosition = -1;
    private boolean selectable = true;
    private final ItemClickListener listener;
    /**
     * Read once in the constructor, so a later change of night mode does not affect rows this
     * adapter binds.
     */
    private final boolean nightMode;

    public AlphabetAdapter(Context context, List<String> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.nightMode = MainActivity.isNightMode(context);
    }

    @NonNull
    @Override
    public AlphabetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_alphabet, parent, false);

        return new AlphabetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AlphabetViewHolder holder, final int position) {
        String currentItem = items.get(position);

        holder.textView.setText(currentItem);
        // Both the selected flag and the background follow selectedPosition, so a recycled view
        // that is rebound to another row drops the highlight.
        holder.itemView.setSelected(selectedPosition == position);

        if (selectedPosition == position)
            holder.container.setBackgroundResource(R.drawable.bg_border_bottom);
        else
            holder.container.setBackgroundResource(R.drawable.bg_lv_item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class AlphabetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final LinearLayout container;
        final TextView textView;

        AlphabetViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_Alphabet);
            textView = itemView.findViewById(R.id.tv_ia_Alphabet);

            // The theme is applied once for each holder, not on every bind.
            Theme.applyTheme(context, textView, nightMode);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (!selectable) return;

            // Do not listen to DELETED Events
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            // The old row is refreshed first so it redraws without the border, and then the new
            // row so it redraws with it; moving from row 2 to row 5 rebinds both rows.
            AlphabetAdapter.this.notifyItemChanged(selectedPosition);
            selectedPosition = getLayoutPosition();

            AlphabetAdapter.this.notifyItemChanged(selectedPosition);

            // The listener is optional; when it is null the highlight still moves.
            if (listener != null)
                listener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
