package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.e.shop.Warehouse;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.StaticListBinder;

/**
 * Shop rows, bound as the seller screen binds them. A tap reports the shop id.
 */
public class ShopAdapter extends ArrayListAdapter<Warehouse, ShopAdapter.ShopViewHolder> {
    private final Context context;
    private final OnShopClickListener listener;
    private final Seller seller;

    public ShopAdapter(Context context, OnShopClickListener listener, Seller seller) {
        this.context = context;
        this.listener = listener;
        this.seller = seller;
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShopViewHolder((ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_shop, parent, false));
    }

    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position) {
        StaticListBinder.bindWarehouse(context, holder.row, getItem(position), seller);
    }

    public interface OnShopClickListener {
        void onShopClick(String shopId);
    }

    class ShopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ViewGroup row;

        ShopViewHolder(ViewGroup row) {
            super(row);
            this.row = row;
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onShopClick((String) row.getTag());
        }
    }
}
