/*
 * Binds catalog items into horizontal strip rows. createPadding supplies placeholder CatalogItem
 * entries for both ends of the list. Each row loads the item's image and shows its price. The
 * remove button follows showRemove, but items for which isEmpty() is true hide both the price and
 * the remove button.
 */
package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends PaginatedAdapter<CatalogItem> {
    private final boolean showRemove;
    public ItemListAdapter(Context context, ItemListener<CatalogItem> listener, boolean showRemove, Seller seller) {
        super(context, listener, seller);
        this.showRemove = showRemove;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HorizontalItemAdapter.ItemViewHolder) holder, position);
    }

    public void bindHolder(HorizontalItemAdapter.ItemViewHolder holder, int position) {
        if (items != null) {
            // The remove button's visibility is set before the empty check so the empty branch can
            // hide it again on a recycled holder.
            if (this.showRemove) {
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                holder.removeButton.setVisibility(View.GONE);
            }

            // The position goes through toItemIndex, so any mapping a subclass adds also applies
            // to binding.
            CatalogItem item = items.get(this.toItemIndex(position));

            ImageLoader.loadImage(this.context, item.image, holder.icon);
            if (item.isEmpty()) {
                holder.amountView.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.GONE);
            } else {
                holder.amountView.setText(item.price);

                holder.amountView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds paddingCount new CatalogItem objects on every call, so the two ends never share
     * instances; with paddingCount 2 it returns two.
     */
    @Override
    protected List<CatalogItem> createPadding() {
        List<CatalogItem> items = new ArrayList();

        for (int i = 0; i < paddingCount; ++i) {
            items.add(new CatalogItem());
        }

        return items;
    }
}
