/*
 * Shows a seller's shops, modelled as Warehouse items, in item_shop rows. Binding goes through
 * StaticListBinder.bindWarehouse with the constructor's seller, and a tap passes the row's tag id
 * to the listener.
 */
package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.shop.Warehouse;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.StaticListBinder;

/**
 * Shop rows, bound as the seller screen binds them. A tap reports the shop id.
 */
public class ShopAdapter extends StaticRowAdapter<Warehouse> {
    private final OnShopClickListener listener;

    public ShopAdapter(Context context, OnShopClickListener listener, Seller seller) {
        super(context, seller, R.layout.item_shop);
        this.listener = listener;
    }

    @Override
    protected void bind(ViewGroup row, Warehouse item, int position) {
        StaticListBinder.bindWarehouse(context, row, item, seller);
    }

    @Override
    protected void onRowClick(int position, String id) {
        // The position is ignored; the listener gets only the id string from the row's tag.
        listener.onShopClick(id);
    }

    public interface OnShopClickListener {
        void onShopClick(String shopId);
    }
}
