/*
 * Base RecyclerView adapter over an ArrayList it holds by reference. replaceItems swaps in the
 * caller's list and redraws every row, removeAt removes one row with an item animation, and a null
 * list counts as zero items.
 */
package com.dorlanex.myshelf.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

abstract class ArrayListAdapter<T, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {
    protected ArrayList<T> items;

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void replaceItems(ArrayList<T> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public T removeAt(int position) {
        T o = items.remove(position);
        notifyItemRemoved(position);
        return o;
    }

    public T getItem(int position) {
        return items != null ? items.get(position) : null;
    }
}
