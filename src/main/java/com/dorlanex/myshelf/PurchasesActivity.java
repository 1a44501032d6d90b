/*
 * Feeds the base class's horizontal catalog list with the items from the seller's receipts. Only
 * the first page (offset 0) loads anything: either a stored copy of the receipt list or a fresh
 * server request. Every receipt position becomes one catalog item. The seller comes from the base
 * class through onInstanceLoaded, and both loading and the cart badge read its instanceUid.
 */
package com.dorlanex.myshelf;

import android.view.Menu;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.CartStorage;
import com.dorlanex.myshelf.data.ListsDataStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.check.Check;
import com.dorlanex.myshelf.check.CheckMapper;
import com.dorlanex.myshelf.check.CheckPosition;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.MenuBadgeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PurchasesActivity extends BaseCatalogHorizontalActivity {

    /**
     * Set in onInstanceLoaded; loadItems and the badge's count provider need it to be set before
     * they run.
     */
    private Seller instance;

    /**
     * Flattens receipts in their order, one item per position: two receipts with 3 and 2 positions
     * give 5 items, and repeated purchases of the same product stay as separate entries. A null
     * list gives null, and an empty list gives an empty list.
     */
    private ArrayList<CatalogItem> toCatalogItems(List<Check> checks) {
        ArrayList<CatalogItem> items = null;

        if (checks != null) {
            items = new ArrayList<>();

            for (Check check : checks) {
                for (CheckPosition position : check.getPositions()) {
                    CatalogItem item = new CatalogItem();
                    item.id = position.itemId;
                    item.name = position.itemName;
                    item.price = position.price;
                    item.image = position.image;
                    items.add(item);
                }
            }
        }

        return items;
    }

    @Override
    protected ArrayList<CatalogItem> loadItems(int count, int offset) {
        ArrayList<CatalogItem> items = null;
        try {
            // Any offset other than 0 returns an empty list, so the whole purchase list comes from
            // the first request.
            if (offset == 0) {
                boolean shouldLoadFromStorage = false;
                long listAge = ListsDataStore.getListAgeMillis(this, instance.instanceUid, ListsDataStore.ListKey.PURCHASES);
                // The stored list is reused when it is less than 60 s old (60 * 1000 ms) or when
                // there is no network. Even then it is used only if its stored options
                // "count;offset" match this request, for example "10;0" for count 10 and
                // offset 0.
                if (listAge < 60 * 1000 || !LoyaltyApi.isNetworkAvailable(this)) {
                    String[] options = ListsDataStore.getListOptions(this, instance.instanceUid, ListsDataStore.ListKey.PURCHASES).split(";");
                    String countStr = String.valueOf(count);
                    String offsetStr = String.valueOf(offset);
                    // Options without exactly one ";" never match, so the server is asked instead.
                    if (options.length == 2) {
                        if (options[0].equals(countStr) && options[1].equals(offsetStr)) {
                            shouldLoadFromStorage = true;
                        }
                    }
                }

                JSONObject response;
                if (shouldLoadFromStorage) {
                    response = ListsDataStore.getList(this, instance.instanceUid, ListsDataStore.ListKey.PURCHASES);
                } else {
                    LoyaltyApi.SellerSession session = UserInfoStore.getSellerSession(this, instance);
                    response = LoyaltyApi.getReceiptList(session, count, offset);
                }

                // A non-success response, whether stored or fresh, leaves items null.
                if (JsonUtils.isSuccess(response)) {
                    List<Check> checks = CheckMapper.parseChecks(response);
                    items = toCatalogItems(checks);
                }
            } else {
                items = new ArrayList<>();
            }
        } catch (Exception e) {
            // No items on failure
        }

        // Null means the first page failed (exception or non-success response); an empty list
        // means a later page.
        return items;
    }

    @Override
    protected void onInstanceLoaded(Seller instance, String... extra) {
        this.instance = instance;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_purchases, menu);

        MenuBadgeUtils.bindBadge(this, menu, R.id.action_cart, R.id.itemActionCartCount,
                new MenuBadgeUtils.CountProvider() {
                    @Override
                    public int getCount() {
                        // The cart size is read again each time the badge asks for it, so it
                        // follows changes made elsewhere.
                        return CartStorage.getCartSize(PurchasesActivity.this, instance.instanceUid);
                    }
                });

        return true;
    }

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.purchases_title);
    }

    @Override
    protected void onDataLoaded() {
        // Integer.MAX_VALUE / 2 is 1073741823; the row actually shown depends on the item count
        // reported by the base class's adapter.
        recyclerView.getLayoutManager().scrollToPosition(Integer.MAX_VALUE / 2);
    }

}
