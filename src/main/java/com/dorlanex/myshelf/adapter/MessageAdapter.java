package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.messages.MessagePreview;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.StaticListBinder;

/**
 * Message rows, bound as the seller screen binds them. When selectable, the tapped or selected
 * row stays highlighted. A tap reports the message hash.
 */
public class MessageAdapter extends ArrayListAdapter<MessagePreview, MessageAdapter.MessageViewHolder> {
    private final Context context;
    private final Seller seller;
    private final OnMessageClickListener listener;
    private boolean selectable;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public MessageAdapter(Context context, Seller seller, OnMessageClickListener listener) {
        this.context = context;
        this.seller = seller;
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Returns -1 when no message has this hash.
     */
    public int positionOfId(String hash) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).hash.equals(hash)) return i;
        }
        return -1;
    }

    public void selectPosition(int position) {
        if (selectable) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    public String getItemIdAt(int position) {
        return getItem(position).hash;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder((ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        StaticListBinder.bindMessage(holder.row, seller, getItem(position));
        holder.row.setActivated(selectable && position == selectedPosition);
    }

    public interface OnMessageClickListener {
        void onMessageClick(String messageId);
    }

    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ViewGroup row;

        MessageViewHolder(ViewGroup row) {
            super(row);
            this.row = row;
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            selectPosition(getAdapterPosition());
            listener.onMessageClick((String) row.getTag());
        }
    }
}
