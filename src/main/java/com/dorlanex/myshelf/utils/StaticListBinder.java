/*
 * Fills a plain ViewGroup with rows for the first n items, without an adapter. bindItems inflates
 * one row per item and picks the binder by the item's runtime type. It puts a divider view between
 * rows and, when a listener is given, makes a tap report the item's id string. Each binder fills
 * icon and text views from the model. It tints default icons with the seller's secondary color
 * unless the item has its own color, and tags the row with the same id that the click reports.
 */
package com.dorlanex.myshelf.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.catalog.CatalogMapper;
import com.dorlanex.myshelf.check.CheckPosition;
import com.dorlanex.myshelf.check.CheckPositionMapper;
import com.dorlanex.myshelf.discounts.Discount;
import com.dorlanex.myshelf.messages.MessagePreview;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.shop.ShopSettings;
import com.dorlanex.myshelf.shop.Warehouse;

import java.util.ArrayList;

public class StaticListBinder {

    public static void bindItems(Activity activity, ViewGroup list, int layoutRes, ArrayList<?> items, int n, OnRowClickListener listener, Seller seller) {
        // Clears earlier rows, so calling this again rebuilds the list instead of appending to it.
        list.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        // n must not exceed items.size(), or items.get throws IndexOutOfBoundsException; a smaller
        // n shows only the first n items.
        for (int i = 0; i < n; i++) {
            // Inflating with the parent but attachToRoot false gives the row the list's layout
            // params and leaves the adding to addView below.
            ViewGroup row = (ViewGroup) inflater.inflate(layoutRes, list, false);

            Object t = items.get(i);
            // Types are tried in this order. An item that matches none is logged and skipped by
            // continue, which adds neither a row nor a divider.
            if (t instanceof MessagePreview) {
                bindMessage(row, seller, (MessagePreview) t);
                if (listener != null) {
                    row.setOnClickListener(new ClickListener(listener, ((MessagePreview) t).hash));
                }
            } else if (t instanceof CheckPosition) {
                bindCheckPosition(activity, row, (CheckPosition) t, seller);
                if (listener != null) {
                    row.setOnClickListener(new ClickListener(listener, ((CheckPosition) t).itemId));
                }
            } else if (t instanceof Discount) {
                bindDiscount(activity, row, (Discount) t, seller);
                if (listener != null) {
                    row.setOnClickListener(new ClickListener(listener, ((Discount) t).discountId));
                }
            } else if (t instanceof Warehouse) {
                bindWarehouse(activity, row, (Warehouse) t, seller);
                if (listener != null) {
                    row.setOnClickListener(new ClickListener(listener, ((Warehouse) t).id));
                }
            } else if (t instanceof ShopSettings) {
                bindShopCatalog(activity, row, (ShopSettings) t, seller);
                if (listener != null) {
                    row.setOnClickListener(new ClickListener(listener, ((ShopSettings) t).id));
                }
            } else {
                Log.e("StaticList", "Static list binding error! This type has no binding");
                continue;
            }

            list.addView(row);
            // The divider depends only on the index: n = 3 gives row, divider, row, divider, row.
            if (i != n - 1) {
                list.addView(inflater.inflate(R.layout.item_static_list_divider, list, false));
            }
        }
    }

    /**
     * Holds the id captured at bind time, so the callback gets the value the item had when the row
     * was built.
     */
    private static class ClickListener implements View.OnClickListener {
        private OnRowClickListener listener;
        private String value;

        ClickListener(OnRowClickListener listener, String value) {
            this.value = value;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onSelect(value);
        }
    }

    public interface OnRowClickListener {
        void onSelect(String value);
    }

    public static void bindCheckPosition(Context context, ViewGroup row, CheckPosition position, Seller seller) {
        ImageView icon = (ImageView) row.findViewById(R.id.itemCheckPositionIcon);
        TextView name = (TextView) row.findViewById(R.id.itemCheckPositionName);
        TextView amount = (TextView) row.findViewById(R.id.itemCheckPositionAmount);
        TextView discount = (TextView) row.findViewById(R.id.itemCheckPositionDiscount);
        TextView quantity = (TextView) row.findViewById(R.id.itemCheckPositionQuantity);

        // Without an image URL, a built-in icon tinted with the seller color is shown. A loaded
        // image clears the filter, otherwise a tint left from an earlier bind of the same row
        // would color the picture.
        if (position.image == null) {
            icon.setImageResource(R.drawable.ic_shop_white_36dp);
            icon.setColorFilter(seller.getColor(Seller.ColorType.SECONDARY));
        } else {
            ImageLoader.loadImage(context, position.image, icon);
            icon.clearColorFilter();
        }

        name.setText(position.itemName);
        amount.setText(position.amount);
        quantity.setText(context.getString(R.string.item_check_position_quantity, position.quantity));

        // The discount line is shown only when CheckPositionMapper judges the discount positive.
        // Otherwise it is hidden with GONE, so it takes no space.
        if (CheckPositionMapper.isPositiveDiscount(position.discount)) {
            discount.setVisibility(View.VISIBLE);
            discount.setText(context.getString(R.string.item_check_position_discount, position.discount));
        } else {
            discount.setVisibility(View.GONE);
        }

        row.setTag(position.itemId);
    }

    public static void bindDiscount(Context context, ViewGroup row, Discount discount, Seller seller) {
        ImageView icon = (ImageView) row.findViewById(R.id.itemDiscountIcon);
        TextView first = (TextView) row.findViewById(R.id.itemDiscountFirst);
        TextView second = (TextView) row.findViewById(R.id.itemDiscountSecond);

        if (discount.icon == null) {
            icon.setImageResource(R.drawable.ic_whatshot_white_36dp);
            // The item's own icon color wins over the seller color, and ColorParser turns an
            // unparseable one into white.
            if (discount.iconColor == null) {
                icon.setColorFilter(seller.getColor(Seller.ColorType.SECONDARY));
            } else {
                icon.setColorFilter(ColorParser.parseColor(discount.iconColor));
            }
        } else {
            ImageLoader.loadImage(context, discount.icon, icon);
            icon.clearColorFilter();
        }

        first.setText(discount.title);
        second.setText(discount.getPeriodText(context));

        row.setTag(discount.discountId);
    }

    public static void bindWarehouse(Context context, ViewGroup row, Warehouse warehouse, Seller seller) {
        ImageView icon = (ImageView) row.findViewById(R.id.itemShopIcon);
        TextView first = (TextView) row.findViewById(R.id.itemShopFirst);
        TextView second = (TextView) row.findViewById(R.id.itemShopSecond);

        if (warehouse.icon == null) {
            icon.setImageResource(R.drawable.ic_place_white_36dp);
            // Same color rule as for discounts: the warehouse's own color, else the seller's
            // secondary color.
            if (warehouse.iconColor == null) {
                icon.setColorFilter(seller.getColor(Seller.ColorType.SECONDARY));
            } else {
                icon.setColorFilter(ColorParser.parseColor(warehouse.iconColor));
            }
        } else {
            ImageLoader.loadImage(context, warehouse.icon, icon);
            icon.clearColorFilter();
        }

        first.setText(warehouse.name);
        second.setText(warehouse.address);

        row.setTag(warehouse.id);
    }

    public static void bindShopCatalog(Context context, ViewGroup row, ShopSettings catalog, Seller seller) {
        ImageView icon = (ImageView) row.findViewById(R.id.itemShopCatalogIcon);
        TextView name = (TextView) row.findViewById(R.id.itemShopCatalogName);
        TextView price = (TextView) row.findViewById(R.id.itemShopCatalogPrice);
        TextView quantity = (TextView) row.findViewById(R.id.itemShopCatalogQuantity);

        if (catalog.imageUrl == null) {
            icon.setImageResource(R.drawable.ic_place_white_36dp);
            // A catalog entry without an image falls back to the place icon, tinted with its own
            // color or else the seller's.
            if (catalog.color == null) {
                icon.setColorFilter(seller.getColor(Seller.ColorType.SECONDARY));
            } else {
                icon.setColorFilter(ColorParser.parseColor(catalog.color));
            }
        } else {
            ImageLoader.loadImage(context, catalog.imageUrl, icon);
            icon.clearColorFilter();
        }

        // When in stock, the quantity text is shown in dark blue-grey; otherwise the absent label
        // replaces it, in red.
        if (CatalogMapper.isPositiveQuantity(catalog.quantity)) {
            quantity.setText(catalog.quantity);
            quantity.setTextColor(context.getResources().getColor(R.color.md_blue_grey_900));
        } else {
            quantity.setText(R.string.item_shop_catalog_text_absent);
            quantity.setTextColor(context.getResources().getColor(R.color.md_red_600));
        }

        name.setText(catalog.name);
        // The price string is joined with a space to the currency label chosen from the seller's
        // modules, so "120" and "USD" give "120 USD".
        price.setText(catalog.price + " " + CurrencyLabels.getCurrencyLabelOf(context, seller.getModules()));

        row.setTag(catalog.id);
    }

    public static void bindMessage(ViewGroup row, Seller seller, MessagePreview message) {
        TextView title = (TextView) row.findViewById(R.id.itemMessageTitle);
        ImageView newIcon = (ImageView) row.findViewById(R.id.itemMessageIconNew);

        title.setText(message.subject);

        // The new-message marker appears, tinted with the seller color, only for unread messages.
        if (!message.read) {
            newIcon.setColorFilter(seller.getColor(Seller.ColorType.SECONDARY));
            newIcon.setVisibility(View.VISIBLE);
        } else {
            newIcon.setVisibility(View.GONE);
        }

        // The row is tagged with the hash, the same value bindItems reports on click.
        row.setTag(message.hash);
    }
}
