/*
 * Compares an old and a new list of ImageInfo rows for DiffUtil, so a RecyclerView adapter can
 * animate only the rows that changed; it keeps the two list references it is given and reads them
 * by position.
 */
package com.dalverex.nebesht.adapters;

import androidx.recyclerview.widget.DiffUtil;

import com.dalverex.nebesht.model.ImageInfo;

import java.util.List;

class PoetDiffCallback extends DiffUtil.Callback {
    private final List<ImageInfo> oldList;
    private final List<ImageInfo> newList;

    PoetDiffCallback(List<ImageInfo> oldList, List<ImageInfo> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Row identity is the getId value, the same value the adapter uses as its stable id, so
        // two rows with equal ids count as one row that moved or changed.
        return oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
