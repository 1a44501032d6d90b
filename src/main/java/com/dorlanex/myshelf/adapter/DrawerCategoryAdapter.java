/*
 * Backs a drawer list of catalog categories and shows each category's name from the list given to
 * replaceItems. It extends the raw ArrayListAdapter, so items is untyped and every use casts to
 * CatalogCategory; a list holding anything else fails with ClassCastException at bind or click
 * time. Row taps report the category's id to the CategoryClickListener given at construction.
 */
package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.catalog.CatalogCategory;
import com.dorlanex.myshelf.sellers.Seller;

import java.util.ArrayList;

public class DrawerCategoryAdapter extends ArrayListAdapter {
    private Context context;
    private CategoryClickListener listener;
    private Seller seller;

    public DrawerCategoryAdapter(Context context, CategoryClickListener listener, Seller seller) {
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
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder returns a DrawerCategoryViewHolder for every view
        // type.
        this.bindHolder((DrawerCategoryAdapter.DrawerCategoryViewHolder) holder, position);
    }

    public void bindHolder(DrawerCategoryAdapter.DrawerCategoryViewHolder holder, int position) {
        // Skipped when no list is set; getItemCount() then returns 0, so no rows are requested.
        if (this.items != null) {
            CatalogCategory category = (CatalogCategory) this.items.get(position);
            holder.nameView.setText(category.name);
        }

    }

    @Override
    public void replaceItems(ArrayList list) {
        super.replaceItems(list);
    }

    /**
     * viewType is ignored; all rows use the same layout.
     */
    public DrawerCategoryAdapter.DrawerCategoryViewHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog_drawer_category, parent, false);
        return new DrawerCategoryAdapter.DrawerCategoryViewHolder(view);
    }

    public interface CategoryClickListener {
        void onCategorySelected(String categoryId);
    }

    public class DrawerCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;

        public DrawerCategoryViewHolder(ViewGroup view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.itemCatalogCategoryName);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (DrawerCategoryAdapter.this.listener != null) {
                // The adapter position indexes items directly, with no offset.
                CatalogCategory category = (CatalogCategory) DrawerCategoryAdapter.this.items.get(this.getAdapterPosition());
                DrawerCategoryAdapter.this.listener.onCategorySelected(category.id);
            }

        }
    }
}
