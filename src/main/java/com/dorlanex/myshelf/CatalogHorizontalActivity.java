/*
 * Shows one page of a seller's catalog items, either for a category with sort and filter choices
 * or for a text search, by overriding loadItems and onInstanceLoaded of
 * BaseCatalogHorizontalActivity. The sort popup, the filters dialog and the search box each set a
 * field (sortOrder, filterValues or searchQuery) and then call reloadItems, which calls the
 * inherited refreshItems and refreshPager. loadItems uses searchItems when searchQuery is
 * non-empty and getItems with the category, sort and filters otherwise. It caches the first
 * category response so the filters dialog can be built from it. onNewIntent clears the cached
 * filters and choices before loading another category or query.
 */
package com.dorlanex.myshelf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.api.LoyaltyApi.ItemSort;
import com.dorlanex.myshelf.api.LoyaltyApi.SellerSession;
import com.dorlanex.myshelf.catalog.CatalogFilter;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.catalog.CatalogMapper;
import com.dorlanex.myshelf.catalog.DropdownFilter;
import com.dorlanex.myshelf.catalog.MultiChoiceFilter;
import com.dorlanex.myshelf.catalog.SliderFilter;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.dialogs.ItemFiltersDialog;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity represents the fragment of products which appear on the single page, without the
 * scroll and with the filters and search feature.
 * If the categoryID is null, applies the search feature and if the categoryID specified, it applies
 * the sort and filter feature for the item of the category, because the filter format is taking 
 * from the category response item.
 */
public class CatalogHorizontalActivity extends BaseCatalogHorizontalActivity
        implements PopupMenu.OnMenuItemClickListener, ItemFiltersDialog.FiltersListener {

    /**
     * Set in onInstanceLoaded; its session is used for every request and its instanceUid goes to
     * the filters dialog and to new intents.
     */
    private Seller instance;
    /**
     * Written by loadItems on a background thread and read on the UI thread by showFiltersDialog.
     * It is set from the first response of each opened category (onNewIntent clears it), and
     * later sorted or filtered loads do not replace it.
     */
    private volatile String cachedFilterJson;
    /**
     * A null categoryId means no category; searchQuery comes from the intent extras or the search
     * box and is cleared by onDataLoaded.
     */
    private String categoryId, searchQuery;
    /**
     * Maps a filter id to its chosen value as JSON; null until the user confirms filters, and null
     * again after onNewIntent.
     */
    private Map<String, JSONObject> filterValues;
    /**
     * Null until a sort menu item is chosen; it is passed to getItems as it is.
     */
    private ItemSort sortOrder;
    /**
     * Parsed from the same first category response as cachedFilterJson; the dialog opens only when
     * this list has entries.
     */
    private List<CatalogFilter> filters;

    /**
     * Shows the popup Sort Menu of the catalog
     *
     * @param view the view of the sort button which opens the menu
     */
    private void showSortPopup(View view) {
        PopupMenu sortPopupMenu = new PopupMenu(this, view);
        sortPopupMenu.setOnMenuItemClickListener(this);
        sortPopupMenu.inflate(R.menu.menu_popup_sort);
        sortPopupMenu.show();
    }

    private void search(String query) {
        searchQuery = query;
        reloadItems();
    }

    private void showFiltersDialog() {
        // The search branch of loadItems never fills the cache, so a search-only screen always
        // gets the empty-filters toast here.
        if (cachedFilterJson != null && filters != null && !filters.isEmpty()) {
            ItemFiltersDialog dialog = ItemFiltersDialog.newInstance(
                    instance.instanceUid,
                    cachedFilterJson);
            dialog.show(getSupportFragmentManager(), "itemFiltersDialog");
        } else {
            ToastHelper.showToast(this, R.string.catalog_toast_filter_empty);
        }
    }

    private void reloadItems() {
        refreshItems(false);
        refreshPager();
    }

    @Override
    protected ArrayList<CatalogItem> loadItems(int count, int offset) {
        // Stays null when an exception is caught, so a failed request returns null instead of an
        // empty list.
        ArrayList<CatalogItem> result = null;
        // && binds tighter than ||, so only offset 0 with a category or a query set reaches the
        // server. A call with offset 20 returns an empty list.
        if (offset != 0 || searchQuery == null && categoryId == null) {
            result = new ArrayList<>();
        } else try {
            SellerSession session = UserInfoStore.getSellerSession(CatalogHorizontalActivity.this, instance);
            JSONObject catalog;
            // An empty string, as from a cleared search box, is not a query: it falls through to
            // getItems with the current categoryId, which may then be null.
            if (searchQuery != null && !searchQuery.isEmpty()) {
                catalog = LoyaltyApi.searchItems(session, searchQuery);
            } else {
                catalog = LoyaltyApi.getItems(session, categoryId, sortOrder, filterValues);
                // If getItems throws, the cache stays null and the next offset-0 load tries to
                // fill it again.
                if (cachedFilterJson == null) {
                    cachedFilterJson = catalog.toString();
                    filters = CatalogMapper.parseFilters(catalog);
                }
            }
            // Both branches parse their items from the response in the same way.
            result = CatalogMapper.parseItems(catalog);
        } catch (JSONException e) {
            Log.e("CatalogHorActivity", "Error while parsing!", e);
        } catch (Exception e) {
            Log.e("CatalogHorActivity", "Critical exception!", e);
        }
        return result;
    }

    @Override
    protected void onInstanceLoaded(Seller instance, String... extras) {
        this.instance = instance;
        // Extras are used only when exactly two are given, the category id first and the query
        // second; any other count leaves both fields unchanged.
        if (extras.length == 2) {
            categoryId = extras[0];
            searchQuery = extras[1];
        }
    }

    @Override
    public void onFiltersSelected(List<CatalogFilter> filters) {
        // A new map replaces all earlier choices, so only filters in this list are sent with the
        // next request.
        this.filterValues = new HashMap<>();
        // Each supported filter becomes one JSON object keyed by its id: a slider gives
        // value_start and value_end, a multi-choice gives a value array of its selected values,
        // and a dropdown gives its defaultValue as value.
        for (CatalogFilter f : filters) {
            try {
                JSONObject json = new JSONObject();
                if (f instanceof SliderFilter) {
                    json.put("value_start", ((SliderFilter) f).valueStart);
                    json.put("value_end", ((SliderFilter) f).valueEnd);
                } else if (f instanceof MultiChoiceFilter) {
                    json.put("value", new JSONArray(((MultiChoiceFilter) f).selectedValues));
                } else if (f instanceof DropdownFilter) {
                    json.put("value", ((DropdownFilter) f).defaultValue);
                } else {
                    Log.e("CatalogHorActivity", "Filter returned from the dialog are not supported!");
                    // An unsupported type gets no entry in filterValues.
                    continue;
                }
                filterValues.put(f.id, json);
            } catch (Exception e) {
                // A failure is logged and leaves only this filter out; the loop goes on with the
                // rest.
                Log.e("CatalogHorActivity", "Exception while handling filter choices!", e);
            }
        }
        // Reloads even when every filter was skipped, in which case an empty map is sent.
        reloadItems();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        // Sorting applies only to a category; on a search-only screen each item returns false and
        // nothing reloads.
        if (categoryId != null) {
            switch (item.getItemId()) {
                case R.id.action_sort_name:
                    sortOrder = ItemSort.NAME;
                    reloadItems();
                    result = true;
                    break;
                case R.id.action_sort_price_desc:
                    sortOrder = ItemSort.PRICE_DESC;
                    reloadItems();
                    result = true;
                    break;
                case R.id.action_sort_price_asc:
                    sortOrder = ItemSort.PRICE_ASC;
                    reloadItems();
                    result = true;
                    break;
            }
        }
        return result;
    }

    @Override
    protected boolean hasSearch() {
        return true;
    }

    @Override
    protected boolean canAddToCart() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs for every view before the two ids below are checked.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.catalogHorSortImage:
                showSortPopup(view);
                break;
            case R.id.catalogHorFilterImage:
                showFiltersDialog();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getStringExtra("instanceUID") == null) {
            // Keeps the current seller on the new intent when it carries no seller id of its own.
            intent.putExtra("instanceUID", instance.instanceUid);
        }
        setIntent(intent);
        // Another category brings its own filters and choices.
        cachedFilterJson = null;
        filterValues = null;
        String categoryExtra = intent.getStringExtra("extraOption1");
        String searchExtra = intent.getStringExtra("extraOption2");
        // Always passes two extras, so categoryId and searchQuery are both overwritten, possibly
        // with null, before reloadItems reloads with them.
        onInstanceLoaded(instance, categoryExtra, searchExtra);
        reloadItems();
        String defTitle = intent.getStringExtra("title");
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            String title = getDefaultTitle();
            supportActionBar.setTitle(title != null ? title : defTitle);
        }
    }

    @Override
    protected void onDataLoaded() {
        // Because the query is cleared after each load, a later sort or filter reload asks for the
        // category rather than repeating the search.
        searchQuery = null;
    }

    @Override
    protected TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the field, searches again with the whole current
                // text.
                search(s.toString());
            }
        };
    }

    @Override
    protected TextView.OnEditorActionListener createEditorListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the Done action searches; any other action returns false, so the event is
                // not consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    search(textView.getText().toString());
                    result = true;
                }
                return result;
            }
        };
    }
}
