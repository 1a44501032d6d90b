/*
 * Shows catalog categories followed by catalog items in one RecyclerView list. Callers set
 * categories and items, then call rebuild, which flattens both into entries; setCategories and
 * setItems alone change nothing on screen. getItemViewType maps each entry to view type 0 for a
 * category or 1 for an item. createHolder inflates the matching layout, and bindHolder fills it
 * according to the holder's class. Row taps go through CatalogViewHolder, which reports the
 * entry's item or category id to the listener.
 */
package com.dorlanex.myshelf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.catalog.CatalogCategory;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.ImageLoader;

import java.util.ArrayList;

public class CatalogAdapter extends RecyclerView.Adapter {
    private Context context;
    private Seller seller;
    private CatalogAdapter.CatalogListener listener;
    private ArrayList<CatalogCategory> categories;
    private ArrayList<CatalogItem> items;
    /**
     * The flat list the RecyclerView reads, filled only by rebuild with categories first, then
     * items. For example, 2 categories and 3 items give categories at positions 0–1 and items at
     * 2–4.
     */
    private ArrayList<CatalogEntry> entries = new ArrayList();

    public CatalogAdapter(Context context, CatalogAdapter.CatalogListener listener, Seller seller) {
        this.context = context;
        this.listener = listener;
        this.seller = seller;
    }

    @Override
    public int getItemCount() {
        return this.entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Both ItemType constants have a case; the default branch logs and falls back to the item
        // layout.
        ItemType type = this.entries.get(position).type;
        int typeId;
        switch (type) {
            case CATEGORY:
                typeId = 0;
                break;
            case ITEM:
                typeId = 1;
                break;
            default:
                Log.e("CatalogAdapter", "ItemCategory has no ViewHolder with the same type!");
                typeId = 1;
        }

        return typeId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder returns a CatalogViewHolder subclass for view types
        // 0 and 1.
        this.bindHolder((CatalogViewHolder) holder, position);
    }

    public void bindHolder(CatalogAdapter.CatalogViewHolder holder, int position) {
        if (this.entries != null) {

            CatalogEntry entry = this.entries.get(position);
            // The holder's class picks the branch, and it matches the entry type because both come
            // from getItemViewType for the same position.
            if (holder instanceof CatalogAdapter.CategoryViewHolder) {
                holder.nameView.setText(entry.category.name);
                // A category without an image shows the icon tinted with the seller's secondary
                // color; one with an image hides the icon and loads the image. Both visibilities
                // are set every time because holders are recycled between rows.
                if (entry.category.image == null) {

                    holder.icon.setVisibility(View.VISIBLE);
                    ((CategoryViewHolder)holder).imageView.setVisibility(View.GONE);
                    holder.icon.setColorFilter(this.seller.getColor(Seller.ColorType.SECONDARY));
                } else {
                    holder.icon.setVisibility(View.GONE);
                    ((CategoryViewHolder)holder).imageView.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(this.context, entry.category.image, ((CategoryViewHolder)holder).imageView);
                }
            } else {
                holder.nameView.setText(entry.item.name);

                // Item rows use icon for the item's image and amountView for its price text.
                ImageLoader.loadImage(this.context, entry.item.image, holder.icon);
                ((CatalogItemViewHolder)holder).amountView.setText(entry.item.price);
            }

        }
    }

    /**
     * setCategories and setItems only store the list; rebuild must run before the change shows.
     */
    public void setCategories(ArrayList<CatalogCategory> categories) {
        this.categories = categories;
    }

    public void setItems(ArrayList<CatalogItem> items) {
        this.items = items;
    }

    public CatalogAdapter.CatalogViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        CatalogViewHolder holder;
        ViewGroup view;
        switch (viewType) {
            case 0:
                view = (ViewGroup) layoutInflater.inflate(R.layout.item_catalog_category, parent, false);
                holder = new CatalogAdapter.CategoryViewHolder(view);
                break;
            case 1:
                view = (ViewGroup) layoutInflater.inflate(R.layout.item_catalog_item, parent, false);
                holder = new CatalogAdapter.CatalogItemViewHolder(view);
                break;
            default:
                Log.e("CatalogAdapter", "ItemCategory has no ViewHolder with the same type!");
                // An unknown view type yields a null holder. getItemViewType(int) only returns 0 or 1.
                holder = null;
        }

        return holder;
    }

    /**
     * Clears and refills entries, then redraws all rows. A null categories or items list adds no
     * entries.
     */
    public void rebuild() {
        this.entries.clear();
        if (this.categories != null) {
            for (CatalogCategory category : this.categories) {
                CatalogAdapter.CatalogEntry entry = new CatalogAdapter.CatalogEntry(ItemType.CATEGORY);
                entry.category = category;
                this.entries.add(entry);
            }
        }

        if (this.items != null) {
            for (CatalogItem item : this.items) {
                CatalogAdapter.CatalogEntry entry = new CatalogAdapter.CatalogEntry(ItemType.ITEM);
                entry.item = item;
                this.entries.add(entry);
            }
        }

        notifyDataSetChanged();
    }

    public ArrayList<CatalogCategory> getCategories() {
        return this.categories;
    }

    public ArrayList<CatalogItem> getItems() {
        return this.items;
    }

    private class CatalogItemViewHolder extends CatalogAdapter.CatalogViewHolder {
        public TextView amountView;

        public CatalogItemViewHolder(ViewGroup view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.itemCatalogItemIcon);
            this.nameView = (TextView) view.findViewById(R.id.itemCatalogItemName);
            this.amountView = (TextView) view.findViewById(R.id.itemCatalogItemAmount);
        }
    }

    /**
     * Category rows carry two image views: icon for the tinted fallback and imageView for the
     * category's own image.
     */
    private class CategoryViewHolder extends CatalogAdapter.CatalogViewHolder {
        private ImageView imageView;

        public CategoryViewHolder(ViewGroup view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.itemCatalogCategoryIcon);
            this.imageView = (ImageView) view.findViewById(R.id.itemCatalogCategoryImage);
            this.nameView = (TextView) view.findViewById(R.id.itemCatalogCategoryName);
        }
    }

    /**
     * The whole row is the click target, and the handler resolves the entry from the current
     * adapter position.
     */
    public class CatalogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView icon;
        public TextView nameView;

        public CatalogViewHolder(ViewGroup view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (CatalogAdapter.this.listener != null) {
                // The position from getAdapterPosition() indexes entries. Items report item.id and categories
                // report category.id.
                int position = this.getAdapterPosition();
                // The position from getAdapterPosition() indexes entries. Items report item.id and
                // categories report category.id.
                CatalogAdapter.CatalogEntry entry = CatalogAdapter.this.entries.get(position);
                if (entry.type == ItemType.ITEM) {
                    CatalogAdapter.this.listener.onItemSelected(entry.item.id);
                } else if (entry.type == ItemType.CATEGORY) {
                    CatalogAdapter.this.listener.onCategorySelected(entry.category.id);
                }
            }

        }
    }

    public interface CatalogListener {
        void onItemSelected(String itemId);

        void onCategorySelected(String categoryId);
    }

    public enum ItemType {
        CATEGORY,
        ITEM;
    }

    /**
     * One row of the list: type says which of category or item is set, and the other stays null.
     */
    public class CatalogEntry {
        public ItemType type;
        public CatalogCategory category;
        public CatalogItem item;

        public CatalogEntry(ItemType type) {
            this.type = type;
        }
    }
}
