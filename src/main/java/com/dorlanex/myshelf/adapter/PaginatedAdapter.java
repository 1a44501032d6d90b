/*
 * Keeps paddingCount placeholder entries at both ends of the item list. replaceItems builds a new
 * list of padding, then the new items, then padding. setItems strips the trailing padding, appends
 * the new items and adds fresh padding. For example, with paddingCount 2, replacing with A and B
 * gives [p, p, A, B, p, p], and appending C gives [p, p, A, B, C, p, p].
 */
package com.dorlanex.myshelf.adapter;

import android.content.Context;

import com.dorlanex.myshelf.sellers.Seller;

import java.util.ArrayList;
import java.util.List;

public abstract class PaginatedAdapter<T> extends HorizontalItemAdapter<T> {
    // Number of placeholder items kept at each end of the list
    int paddingCount = 2;

    PaginatedAdapter(Context context, ItemListener<T> listener, Seller seller) {
        super(context, listener, seller);
    }

    /**
     * Drops the last paddingCount entries, so it relies on the list ending with padding.
     */
    private void removePadding() {
        if (items != null && !items.isEmpty()) {
            int itemSize = items.size();

            for (int i = 1; i <= paddingCount; ++i) {
                items.remove(itemSize - i);
            }
        }
    }

    @Override
    public void replaceItems(ArrayList newItems) {
        if(newItems == null) {
            items = null;
        } else {
            items = new ArrayList<>();
            items.addAll(createPadding());
            items.addAll(newItems);
            items.addAll(createPadding());
        }

        notifyDataSetChanged();
    }

    @Override
    public void setItems(ArrayList<T> newItems) {
        if (newItems != null) {
            // An empty or missing list has no padding to strip, so it goes through replaceItems,
            // which adds padding at both ends and redraws.
            if (items != null && !items.isEmpty()) {
                removePadding();
                items.addAll(newItems);
                items.addAll(createPadding());
            } else {
                replaceItems(newItems);
            }
        }
    }

    protected abstract List<T> createPadding();

    public int getPaddingCount() {
        return paddingCount;
    }

    @Override
    public T removeAt(int position) {
        T o = items.remove(position);
        // Once only padding would remain, the list is cleared. For example, with paddingCount 2,
        // removing one of 5 entries leaves 4, which is at most 4, so the strip empties.
        if (getItemCount() <= paddingCount * 2) {
            items.clear();
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }

        return o;
    }
}
