/*
 * Lists message previews in item_message rows through StaticListBinder.bindMessage. Once
 * setSelectable(true) has been called, it also keeps one selected position, which bind marks with
 * the row's activated state. A tap first selects its row, redrawing every row, and then passes the
 * hash from the row's tag to the listener. positionOfId and getItemIdAt map between hashes and
 * positions, so a caller can restore a selection with selectPosition.
 */
package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.messages.MessagePreview;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.StaticListBinder;

/**
 * Message rows, bound as the seller screen binds them. When selectable, the tapped or selected
 * row stays highlighted. A tap reports the message hash.
 */
public class MessageAdapter extends StaticRowAdapter<MessagePreview> {
    private final OnMessageClickListener listener;
    private boolean selectable;
    /**
     * NO_POSITION (-1) matches no row, so no row is activated until one is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public MessageAdapter(Context context, Seller seller, OnMessageClickListener listener) {
        super(context, seller, R.layout.item_message);
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Returns -1 when no message has this hash.
     */
    public int positionOfId(String hash) {
        // Scans the whole list and returns the first preview whose hash equals the argument; a
        // null argument never matches, because equals is called on the item's hash.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).hash.equals(hash)) return i;
        }
        return -1;
    }

    public void selectPosition(int position) {
        if (selectable) {
            // With selectable off, the call does nothing and the stored position keeps its old
            // value.
            selectedPosition = position;
            // The whole list is redrawn because both the old and the new selected row must change
            // their activated state.
            notifyDataSetChanged();
        }
    }

    public String getItemIdAt(int position) {
        return getItem(position).hash;
    }

    @Override
    protected void bind(ViewGroup row, MessagePreview item, int position) {
        StaticListBinder.bindMessage(row, seller, item);
        // Set on every bind, to true or false, because a recycled row may still carry the
        // activated state from another position.
        row.setActivated(selectable && position == selectedPosition);
    }

    @Override
    protected void onRowClick(int position, String id) {
        // The highlight is recorded before the listener hears of the tap.
        selectPosition(position);
        listener.onMessageClick(id);
    }

    public interface OnMessageClickListener {
        void onMessageClick(String messageId);
    }
}
