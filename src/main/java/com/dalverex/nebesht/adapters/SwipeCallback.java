package com.dalverex.nebesht.adapters;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback supporting vertical drag, with swipe directions set to 0.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {
    public interface SwipeListener {
        boolean onMove(int srcItem, int targetItem);
        void onSwipe(int item);
    }

    public interface SwipeStateCallbacks {
        void onSelected();
        void onCleared();
    }

    private final SwipeListener callback;

    public SwipeCallback(SwipeListener callback) {
        this.callback = callback;
    }

    /**
     * For a non-idle state, onSelected is sent to a holder that implements SwipeStateCallbacks
     * before the superclass runs.
     */
    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof SwipeStateCallbacks) {
                SwipeStateCallbacks userCallback = (SwipeStateCallbacks) viewHolder;
                userCallback.onSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDirection) {
        callback.onSwipe(viewHolder.getBindingAdapterPosition());
    }

    /**
     * Resets alpha to 1 because swipe drawing fades the row, and a recycled row would otherwise
     * stay faded; then onCleared is sent to the holder, as the gesture has ended.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof SwipeStateCallbacks) {
            SwipeStateCallbacks userCallback = (SwipeStateCallbacks) viewHolder;
            userCallback.onCleared();
        }
    }

    /**
     * Both return false, so gestures are not started automatically and must be started from code.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Drag directions
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

        // Swipe directions
        final int swipeFlags = 0;

        // UP|DOWN drag with no swipe flags; onSwiped() is reached only if swipe flags are added here.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Change things only if action is swipe
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades in proportion to distance: a 300px-wide row moved 150px gets alpha 0.5, and at
            // full width it reaches 0.
            final float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();

            // Fade out the view as it is swiped out of the parent's bounds
            viewHolder.itemView.setAlpha(alpha);

            viewHolder.itemView.setTranslationX(dX);
        }
        else
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder srcHolder, @NonNull RecyclerView.ViewHolder targetHolder) {
        // Moves are refused between rows of different view types.
        if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
            return false;
        }

        // The listener's boolean result is ignored; the move is always reported as accepted.
        callback.onMove(srcHolder.getBindingAdapterPosition(), targetHolder.getBindingAdapterPosition());
        return true;
    }
}
