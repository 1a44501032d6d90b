/*
 * Shows the shopping cart by filling in the hooks of BaseCatalogHorizontalActivity.
 * onInstanceLoaded stores the seller, and onDataLoading reads the cart from CartStorage as item id
 * to quantity. loadItems then fetches details for all those ids in one LoyaltyApi request and
 * converts them into CatalogItems. The code relies on that order: onDataLoading needs the seller,
 * and loadItems needs both the seller and the quantities. Quantity, remove and checkout controls
 * are switched on. The clear-cart menu item opens ClearCartDialog, whose confirmation empties the
 * stored cart and reloads the list.
 */
package com.dorlanex.myshelf;

import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.CartStorage;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.dialogs.ClearCartDialog;
import com.dorlanex.myshelf.dialogs.DialogConfirmListener;
import com.dorlanex.myshelf.cart.CartItem;
import com.dorlanex.myshelf.cart.CartMapper;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CartActivity extends BaseCatalogHorizontalActivity implements DialogConfirmListener {
    /**
     * Cart contents keyed by item id. The keys choose which items are requested, and the whole map
     * is handed to CartMapper along with the server reply.
     */
    private Map<String, Float> quantities;
    private Seller instance;

    /**
     * Copies the id, name, price and image of each cart entry into a new CatalogItem, keeping
     * their order. Null input gives null, and an empty list gives an empty list.
     */
    private ArrayList<CatalogItem> toCatalogItems(List<CartItem> cartItems) {
        ArrayList<CatalogItem> catalogItems = cartItems == null ? null : new ArrayList<CatalogItem>();
        if (cartItems != null) {
            for (CartItem cartItem : cartItems) {
                CatalogItem catalogItem = new CatalogItem();
                catalogItem.id = cartItem.id;
                catalogItem.name = cartItem.name;
                catalogItem.price = cartItem.price;
                catalogItem.image = cartItem.image;
                catalogItems.add(catalogItem);
            }
        }
        return catalogItems;
    }

    @Override
    protected ArrayList<CatalogItem> loadItems(int count, int offset) {
        try {
            ArrayList<CatalogItem> items;
            // quantities must already have been filled by onDataLoading.
            if (offset == 0 && !quantities.isEmpty()) {
                LoyaltyApi.SellerSession session = UserInfoStore.getSellerSession(this, instance);
                // For example, a cart {"a"=2.0, "b"=1.0} sends the ids a and b in a single
                // request.
                String[] itemIds = quantities.keySet().toArray(new String[0]);
                JSONObject jsonItems = LoyaltyApi.getSeveralItems(session, itemIds);
                if (JsonUtils.isSuccess(jsonItems)) {
                    List<CartItem> cartItems = CartMapper.parseCartItems(jsonItems, quantities);
                    items = toCatalogItems(cartItems);
                } else {
                    items = null;
                }
            } else {
                items = new ArrayList<>();
            }
            return items;
        } catch (Exception e) {
            Log.e("CartActivity", "Exception in getData!", e);
        }
        return null;
    }

    @Override
    protected void onInstanceLoaded(Seller instance, String... args) {
        // Stored for onDataLoading, loadItems and onConfirm, which all use its instanceUid or
        // session.
        this.instance = instance;
    }

    @Override
    protected boolean hasQuantity() {
        return true;
    }

    @Override
    protected boolean hasRemoveButton() {
        return true;
    }

    @Override
    protected boolean showCheckoutButton() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)  {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_cart, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The base class gets the first chance at every item, and only items it does not consume
        // are matched here.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.action_clear_cart:
                    ClearCartDialog.newInstance().show(getSupportFragmentManager(), "clearCartDialog");
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.cart_title);
    }

    @Override
    protected void onDataLoading() {
        // Re-read on each load, so changes made on other screens show up when the list is
        // refreshed.
        quantities = CartStorage.getCart(this, instance.instanceUid);
    }

    @Override
    public void onConfirm() {
        CartStorage.clearCart(this, instance.instanceUid);
        refreshItems(true);
    }
}
