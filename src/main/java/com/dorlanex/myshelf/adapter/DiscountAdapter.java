package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.discounts.Discount;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.StaticListBinder;

/**
 * Discount rows, bound as the seller screen binds them. A tap reports the discount id.
 */
public class DiscountAdapter extends ArrayListAdapter<Discount, DiscountAdapter.DiscountViewHolder> {
    private final Context context;
    private final OnDiscountSelectedListener listener;
    private final Seller seller;

    public DiscountAdapter(Context context, OnDiscountSelectedListener listener, Seller seller) {
        this.context = context;
        this.listener = listener;
        this.seller = seller;
    }

    @Override
    public DiscountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DiscountViewHolder((ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_discount, parent, false));
    }

    @Override
    public void onBindViewHolder(DiscountViewHolder holder, int position) {
        StaticListBinder.bindDiscount(context, holder.row, getItem(position), seller);
    }

    public interface OnDiscountSelectedListener {
        void onDiscountSelected(String discountId);
    }

    class DiscountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ViewGroup row;

        DiscountViewHolder(ViewGroup row) {
            super(row);
            this.row = row;
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onDiscountSelected((String) row.getTag());
        }
    }
}
