/*
 * Base adapter for horizontal item strips, in which each row has an icon, a price text and a
 * remove button. Its holder binds those views from item_catalog_item_horizontal. It passes remove
 * taps, row taps and long presses to the ItemListener along with the item at the row's current
 * position. Subclasses supply onBindViewHolder and may override toItemIndex to map row positions
 * to list indexes. replaceItems swaps the list and redraws, while setItems appends without
 * notifying the RecyclerView.
 */
package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.sellers.Seller;

import java.util.ArrayList;

public abstract class HorizontalItemAdapter<T> extends ArrayListAdapter<T, RecyclerView.ViewHolder> implements ItemListView<T> {
    protected Context context;
    protected Seller seller;
    protected ItemListener<T> listener;

    HorizontalItemAdapter(Context context, ItemListener<T> listener, Seller seller) {
        this.context = context;
        this.listener = listener;
        this.seller = seller;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void replaceItems(ArrayList<T> list) {
        super.replaceItems(list);
    }

    /**
     * Appends into the current list, which is the caller's own list when it came from replaceItems
     * or an earlier setItems. A null argument does nothing. No notify call is made, so the caller
     * must trigger the redraw.
     */
    @Override
    public void setItems(ArrayList<T> newItems) {
        if (newItems != null) {
            if (items == null) {
                items = newItems;
            } else {
                items.addAll(newItems);
            }
        }
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog_item_horizontal, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public T removeAt(int position) {
        return super.removeAt(position);
    }

    /**
     * Identity mapping here, so a row position equals its list index.
     */
    protected int toItemIndex(int position) {
        return position;
    }

    @Override
    public T getItem(int position) {
        return super.getItem(position);
    }

    public interface ItemListener<T> {
        void onItemLongClick(View view, T item);

        void onItemClick(T item);

        void onItemRemove(T item, int position);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        TextView amountView;
        ImageView removeButton;

        ItemViewHolder(ViewGroup view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.itemCatalogItemIcon);
            removeButton = (ImageView) view.findViewById(R.id.itemCatalogItemRemove);
            amountView = (TextView) view.findViewById(R.id.itemCatalogItemAmount);
            removeButton.setOnClickListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        private T getCurrentItem() {
            // The position from getAdapterPosition() goes through toItemIndex, so a subclass mapping also applies
            // to clicks.
            return HorizontalItemAdapter.this.items.get(toItemIndex(getAdapterPosition()));
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The remove button's id selects onItemRemove and receives the mapped list index.
                // Any other view, meaning the row itself, gives onItemClick.
                switch (v.getId()) {
                    case R.id.itemCatalogItemRemove:
                        listener.onItemRemove(getCurrentItem(), toItemIndex(getAdapterPosition()));
                        break;
                    default:
                        listener.onItemClick(getCurrentItem());
                }
            }

        }

        @Override
        public boolean onLongClick(View v) {
            boolean callListener = false;
            if (listener != null) {
                callListener = true;
                listener.onItemLongClick(v, getCurrentItem());
            }

            // The long press is consumed only when a listener exists.
            return callListener;
        }
    }
}
