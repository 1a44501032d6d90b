/*
 * Base class for adapters whose rows StaticListBinder fills. It inflates the subclass's layout
 * resource for each row, hands every row and its item to bind, and turns row clicks into
 * onRowClick calls. The context and seller are kept so that subclasses can pass them to the
 * binder.
 */
package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlanex.myshelf.sellers.Seller;

/**
 * Rows bound the way the seller screen binds its static lists (StaticListBinder), which leaves the
 * item id in each row's tag. A tap reports the position and that id.
 */
abstract class StaticRowAdapter<T> extends ArrayListAdapter<T, StaticRowAdapter.RowHolder> {
    protected final Context context;
    protected final Seller seller;
    private final int layoutRes;

    StaticRowAdapter(Context context, Seller seller, int layoutRes) {
        this.context = context;
        this.seller = seller;
        this.layoutRes = layoutRes;
    }

    protected abstract void bind(ViewGroup row, T item, int position);

    protected abstract void onRowClick(int position, String id);

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated root is cast to ViewGroup, so every layout given must have a ViewGroup root
        // or this throws ClassCastException.
        return new RowHolder((ViewGroup) LayoutInflater.from(context).inflate(layoutRes, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The position is passed along so subclasses can mark per-position state, such as a
        // selected row.
        bind(holder.row, getItem(position), position);
    }

    static class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ViewGroup row;
        /**
         * The holder is static and holds its adapter explicitly, so one holder class serves every
         * subclass.
         */
        private final StaticRowAdapter<?> adapter;

        RowHolder(ViewGroup row, StaticRowAdapter<?> adapter) {
            super(row);
            this.row = row;
            this.adapter = adapter;
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The id is read from the tag at click time, so it is whatever the last bind left
            // there. getAdapterPosition is passed unchanged and can be NO_POSITION (-1) for a row
            // that is being removed.
            adapter.onRowClick(getAdapterPosition(), (String) row.getTag());
        }
    }
}
