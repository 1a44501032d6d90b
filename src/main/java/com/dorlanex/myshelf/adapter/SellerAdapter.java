/*
 * Shows sellers as item_seller cards, each holding a name and a logo that ImageLoader loads.
 * Binding reads the seller at the position from ArrayListAdapter. A null entry blanks both views,
 * so a recycled card shows nothing of its earlier seller. The logo is loaded with the signature
 * that SellerServiceStore keeps for the seller's instanceUid when there is one, and without a
 * signature otherwise. Taps go through SellerViewHolder, which reports the seller at its current
 * adapter position.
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
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.ImageLoader;

/**
 * Seller cards: the logo and the name. A tap reports the seller. Null sellers show an empty card.
 */
public class SellerAdapter extends ArrayListAdapter<Seller, SellerAdapter.SellerViewHolder> {
    private final Context context;
    private final OnSellerSelectedListener listener;

    public SellerAdapter(Context context, OnSellerSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public SellerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SellerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_seller, parent, false));
    }

    @Override
    public void onBindViewHolder(SellerViewHolder holder, int position) {
        Seller seller = getItem(position);
        if (seller == null) {
            holder.name.setText(null);
            holder.logo.setImageDrawable(null);
            return;
        }
        holder.name.setText(seller.name);
        // The signature map is fetched again on every bind and looked up by the seller's
        // instanceUid.
        String signature = SellerServiceStore.getLogoSignatures(context).get(seller.instanceUid);
        // A seller whose home never opened has no logo signature yet.
        if (signature == null) {
            ImageLoader.loadImage(context, seller.getLogoUrl(), holder.logo);
        } else {
            ImageLoader.loadImageWithSignature(context, seller.getLogoUrl(), signature, holder.logo);
        }
    }

    public interface OnSellerSelectedListener {
        void onSellerSelected(Seller seller);
    }

    class SellerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;
        final ImageView logo;

        SellerViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.itemSellerName);
            logo = (ImageView) view.findViewById(R.id.itemSellerLogo);
            // The holder itself listens, so the position is looked up at tap time rather than at
            // bind time.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A holder with no position (its row removed or not yet laid out) or a null seller
            // reports nothing, which matches the empty card.
            if (position != RecyclerView.NO_POSITION && getItem(position) != null) {
                listener.onSellerSelected(getItem(position));
            }
        }
    }
}
