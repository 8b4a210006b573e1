/*
 * Backs a reorderable, swipe-to-delete RecyclerView of poets held in one mutable ImageInfo list
 * that the adapter edits in place. Binding fills the name, the titles and the star and note
 * badges, and tints rows whose name contains the current query. Swipe and drag callbacks from
 * SwipeCallback change the list first, then notify the RecyclerView, then report the change with
 * row ids to the caller's listeners. setPoets replaces the whole list through a DiffUtil pass, and
 * every row id comes from ImageInfo.getId under declared stable ids.
 */
package com.dalverex.nebesht.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.model.ImageInfo;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.adapters.SwipeCallback.SwipeListener;
import com.dalverex.nebesht.adapters.SwipeCallback.SwipeStateCallbacks;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PoetListAdapter extends RecyclerView.Adapter<PoetListAdapter.PoetViewHolder> implements SwipeListener {
    private final Context context;
    /**
     * This is the caller's own list object, held by reference, so every removal, swap and
     * replacement below shows up in the caller's list too.
     */
    private final List<ImageInfo> poets;
    private final OnItemClickListener itemClickListener;
    private final OnStarClickListener starClickListener;
    private final OnNoteClickListener noteClickListener;
    private final OnItemMoveListener moveListener;
    private final OnItemRemoveListener removeListener;
    private final OnDragStartListener dragStartListener;
    private final OnItemClearListener itemClearListener;

    /**
     * Starts empty; setQuery only stores the new value, so rows already on screen keep their old
     * tint until they are rebound.
     */
    private String query;
    /**
     * Read once at construction; each view holder uses it when it themes its text views.
     */
    private final boolean nightMode;

    public interface OnItemClickListener {
        void onItemClick(View view, long poetId, int position);
    }

    public interface OnStarClickListener {
        void onStarClick(View view, long poetId, int position);
    }

    public interface OnNoteClickListener {
        void onNoteClick(View view, long poetId, int position);
    }

    public interface OnItemMoveListener {
        void onItemMoved(int fromPosition, long fromId, int toPosition, long toId);
    }

    public interface OnItemRemoveListener {
        void onItemRemoved(int position, long poetId);
    }

    public interface OnDragStartListener {
        void onDragStart(RecyclerView.ViewHolder viewHolder);
    }

    public interface OnItemClearListener {
        void onItemCleared(View itemView);
    }

    public PoetListAdapter(
            Context context,
            ArrayList<ImageInfo> poets,
            OnItemClickListener itemClickListener,
            OnStarClickListener starClickListener,
            OnNoteClickListener noteClickListener,
            OnItemMoveListener moveListener,
            OnItemRemoveListener removeListener,
            OnDragStartListener dragStartListener,
            OnItemClearListener itemClearListener
    ) {
        this.context = context;
        this.poets = poets;
        this.itemClickListener = itemClickListener;
        this.starClickListener = starClickListener;
        this.noteClickListener = noteClickListener;
        this.moveListener = moveListener;
        this.removeListener = removeListener;
        this.dragStartListener = dragStartListener;
        this.itemClearListener = itemClearListener;
        this.query = "";
        this.nightMode = MainActivity.isNightMode(context);
        // Lets RecyclerView track rows by getItemId across moves and DiffUtil updates, which holds
        // only while ids are unique in the list.
        setHasStableIds(true);
    }

    /**
     * Returns the first position whose name contains the query, ignoring case, or -1 when the
     * query is blank or nothing matches; for example, names [Hafez, Saadi] with query "sa" give 1.
     */
    public int findMatchIndex() {
        if (!query.trim().isEmpty()) {
            for (int i = 0; i < poets.size(); i++) {
                if (poets.get(i).getName().toUpperCase().contains(query.toUpperCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String getPoetName(int position) {
        return poets.get(position).getName();
    }


    /**
     * Builds one "WHEN id THEN rank" line per row in list order, with ranks starting at 1. Ids [7,
     * 3] give "WHEN 7 THEN 1\nWHEN 3 THEN 2\n", and an empty list gives "". The text has the form
     * of the branches of an SQL CASE expression.
     */
    public String buildOrderCase() {
        int index = 0;
        StringBuilder sb = new StringBuilder();

        while (index < poets.size()) {
            // ++index both advances the loop and supplies the rank in one step, so each rank is
            // the row's position plus one.
            sb.append("WHEN ").append(poets.get(index).getId()).append(" THEN ").append(++index).append("\n");
        }

        return sb.toString().length() == 0 ? "" : sb.toString();
    }

    /**
     * Returns the poet id, not getId, so this value differs from getItemId for the same row.
     */
    public long getPoetIdAt(int position) {
        return poets.get(position).getPoetId();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(PoetViewHolder holder, int position) {
        ImageInfo poetInfo = poets.get(position);
        String poetName = poetInfo.getName();

        holder.nameView.setText(poetName);

        String titlesText = poetInfo.getTitleNames();
        holder.titlesView.setText(titlesText);
        // A null or empty titles text hides the view, so the row collapses to the name line.
        holder.titlesView.setVisibility(titlesText != null && !titlesText.isEmpty() ? View.VISIBLE : View.GONE);

        // A count of zero hides its badge.
        holder.starCountView.setText(AppUtils.toPersianDigits(String.valueOf(poetInfo.getStarCount())));
        holder.starCountView.setVisibility(poetInfo.getStarCount() > 0 ? View.VISIBLE : View.GONE);

        holder.noteCountView.setText(AppUtils.toPersianDigits(String.valueOf(poetInfo.getNoteCount())));
        holder.noteCountView.setVisibility(poetInfo.getNoteCount() > 0 ? View.VISIBLE : View.GONE);

        // The listener is replaced on each bind, so it always refers to this holder. Starting the
        // drag on the handle's touch-down lets a drag begin without waiting for any later event,
        // and returning false leaves the touch unconsumed.
        holder.handleView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (dragStartListener != null) {
                    dragStartListener.onDragStart(holder);
                }
            }
            return false;
        });

        // This match rule must agree with PoetViewHolder.onCleared, which reapplies the same tint
        // after a gesture; an empty query tints nothing.
        if (!query.isEmpty() && poetName.toUpperCase().contains(query.toUpperCase())) {
            holder.itemLayout.setBackgroundResource(R.drawable.bg_rv_item_row);
        } else {
            holder.itemLayout.setBackgroundResource(R.drawable.bg_lv_item);
        }
    }

    @Override
    public PoetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_poet, parent, false);
        // Listeners are handed to the holder once, here, instead of being set again on each bind.
        return new PoetViewHolder(context, view, itemClickListener, starClickListener, noteClickListener, itemClearListener);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * The diff is computed before the list changes because PoetDiffCallback reads this same list
     * object as its old list; refilling it first would leave nothing to compare. Updates are
     * dispatched only after the contents are replaced, so rebinding sees the new data.
     */
    public void setPoets(List<ImageInfo> newPoets) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new PoetDiffCallback(poets, newPoets));

        poets.clear();
        poets.addAll(newPoets);

        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public void onSwipe(int position) {
        // The id is read before removal because the row is gone afterwards; the listener gets the
        // old position and that id.
        long poetId = poets.get(position).getId();
        poets.remove(position);

        notifyItemRemoved(position);

        if (removeListener != null) {
            removeListener.onItemRemoved(position, poetId);
        }
    }

    @Override
    public boolean onMove(int firstPosition, int secondPosition) {
        // Swaps the two rows instead of moving one and shifting the rest; when the positions are
        // one apart, the two give the same order.
        Collections.swap(poets, firstPosition, secondPosition);
        notifyItemMoved(firstPosition, secondPosition);

        // Ids are read after the swap, so firstId belongs to the row now at firstPosition. With
        // [A, B] and a move from 0 to 1, the list becomes [B, A] and the listener receives (0, B's
        // id, 1, A's id).
        if (moveListener != null) {
            long firstId = poets.get(firstPosition).getId();
            long secondId = poets.get(secondPosition).getId();
            moveListener.onItemMoved(firstPosition, firstId, secondPosition, secondId);
        }

        return true;
    }

    @Override
    public int getItemCount() {
        return poets.size();
    }

    @Override
    public long getItemId(int position) {
        return poets.get(position).getId();
    }

    /**
     * Holds one row's views and forwards clicks with the row's stable id and current position; it
     * also receives the start and end of gestures from SwipeCallback.
     */
    public class PoetViewHolder extends RecyclerView.ViewHolder implements SwipeStateCallbacks {
        final RelativeLayout itemLayout;
        final TextView nameView;
        final TextView titlesView;
        final ImageView handleView;
        final TextView starCountView;
        final TextView noteCountView;
        final OnItemClickListener clickListener;
        final OnStarClickListener starListener;
        final OnNoteClickListener noteListener;
        final OnItemClearListener clearListener;

        PoetViewHolder(Context context, View view, OnItemClickListener clickListener, OnStarClickListener starListener, OnNoteClickListener noteListener, OnItemClearListener clearListener) {
            super(view);

            this.clickListener = clickListener;
            this.starListener = starListener;
            this.noteListener = noteListener;
            this.clearListener = clearListener;

            itemLayout = view.findViewById(R.id.item_Poet);
            nameView = view.findViewById(R.id.tv_ip_Name);
            titlesView = view.findViewById(R.id.tv_ip_Titles);
            handleView = view.findViewById(R.id.iv_ip_Handle);
            starCountView = view.findViewById(R.id.tv_ip_StarCount);
            noteCountView = view.findViewById(R.id.tv_ip_NoteCount);

            // Theming happens once per holder because nightMode is fixed for the adapter's life;
            // rebinding does not reapply it.
            Theme.applyTheme(PoetListAdapter.this.context, nameView, PoetListAdapter.this.nightMode);
            Theme.applyTheme(PoetListAdapter.this.context, titlesView, PoetListAdapter.this.nightMode);
            Theme.applyTheme(PoetListAdapter.this.context, starCountView, PoetListAdapter.this.nightMode);
            Theme.applyTheme(PoetListAdapter.this.context, noteCountView, PoetListAdapter.this.nightMode);

            // getItemId here is the holder's stable id, the getId of the bound ImageInfo.
            // getBindingAdapterPosition is read at click time, so it reflects moves made since
            // binding, and it is RecyclerView.NO_POSITION (-1) for a removed row; the listener is
            // still called in that case.
            view.setOnClickListener(v -> {
                if (this.clickListener != null) {
                    int pos = getBindingAdapterPosition();
                    this.clickListener.onItemClick(v, getItemId(), pos);
                }
            });

            starCountView.setOnClickListener(v -> {
                if (this.starListener != null) {
                    int pos = getBindingAdapterPosition();
                    this.starListener.onStarClick(v, getItemId(), pos);
                }
            });

            noteCountView.setOnClickListener(v -> {
                if (this.noteListener != null) {
                    int pos = getBindingAdapterPosition();
                    this.noteListener.onNoteClick(v, getItemId(), pos);
                }
            });
        }

        /**
         * While a row is being swiped or dragged it gets the plain background, and onCleared puts
         * back the row background that onBindViewHolder gives it, then reports the gesture's end.
         */
        @Override
        public void onSelected() {
            itemView.setBackgroundResource(R.drawable.bg_lv_item);
        }

        @Override
        public void onCleared() {
            // The holder keeps no reference to its ImageInfo, so the name is read back from the
            // bound text view to redo the query match.
            String poetName = nameView.getText().toString();
            itemView.setBackgroundResource(!query.isEmpty() && poetName.toUpperCase().contains(query.toUpperCase())
                    ? R.drawable.bg_rv_item_row : R.drawable.bg_lv_item);
            if (clearListener != null) {
                clearListener.onItemCleared(itemView);
            }
        }
    }
}
