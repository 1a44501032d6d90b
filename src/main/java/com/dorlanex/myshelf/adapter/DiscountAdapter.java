/*
 * Shows a seller's discounts in item_discount rows. StaticRowAdapter inflates each row and calls
 * bind, which hands it to StaticListBinder.bindDiscount together with the seller given at
 * construction.
 */
package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.discounts.Discount;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.StaticListBinder;

/**
 * Discount rows, bound as the seller screen binds them. A tap reports the discount id.
 */
public class DiscountAdapter extends StaticRowAdapter<Discount> {
    /**
     * Receives the id of each tapped discount; it is set once and never replaced.
     */
    private final OnDiscountSelectedListener listener;

    public DiscountAdapter(Context context, OnDiscountSelectedListener listener, Seller seller) {
        super(context, seller, R.layout.item_discount);
        this.listener = listener;
    }

    @Override
    protected void bind(ViewGroup row, Discount item, int position) {
        StaticListBinder.bindDiscount(context, row, item, seller);
    }

    @Override
    protected void onRowClick(int position, String id) {
        // Only the id read from the row's tag reaches the listener; the position is dropped.
        listener.onDiscountSelected(id);
    }

    public interface OnDiscountSelectedListener {
        void onDiscountSelected(String discountId);
    }
}
