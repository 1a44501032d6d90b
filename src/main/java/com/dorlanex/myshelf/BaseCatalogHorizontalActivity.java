/*
 * Shows a seller's catalog as a horizontally scrolling list and mirrors the items on screen into
 * three fixed detail slots with image, name, price and cart quantity controls. Subclasses supply
 * the data and switch features on through the protected hooks, and an EndlessScrollLoader requests
 * pages through PageLoaderCallback, which calls loadItems. Every scroll recomputes visibleIndices,
 * which maps each slot to an adapter position, and the slot click listeners read that mapping to
 * find their item. onCreate must resolve the seller before loading quantities, building views and
 * theming, because every later step reads instance and those views. Cart changes go through
 * CartStorage, keyed by the seller's instanceUid, and the menu badge is refreshed through
 * invalidateOptionsMenu.
 */
package com.dorlanex.myshelf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlanex.myshelf.adapter.DrawerCategoryAdapter;
import com.dorlanex.myshelf.adapter.HorizontalItemAdapter;
import com.dorlanex.myshelf.adapter.ItemListAdapter;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.catalog.CatalogCategory;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.catalog.CatalogMapper;
import com.dorlanex.myshelf.catalog.CatalogProduct;
import com.dorlanex.myshelf.codescanner.BarcodeCaptureActivity;
import com.dorlanex.myshelf.data.CartStorage;
import com.dorlanex.myshelf.data.ListsDataStore;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.CategoryHelper;
import com.dorlanex.myshelf.utils.DrawerHelper;
import com.dorlanex.myshelf.utils.EndlessScrollLoader;
import com.dorlanex.myshelf.utils.ImageLoader;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.MenuBadgeUtils;
import com.dorlanex.myshelf.utils.PriceFormatter;
import com.dorlanex.myshelf.utils.ToastHelper;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BaseCatalogHorizontalActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "BaseCatalogHorAct";
    /**
     * Number of detail slots. initViews reads this many children from each of the images, details
     * and quantity groups, and computeIndices is asked for this many adapter positions, so each of
     * those layout groups must hold at least three children.
     */
    private static final int VISIBLE_ITEMS = 3;

    private ProgressBar progressBar;
    private ProgressBar horizontalProgress;
    private ViewGroup emptyGroup;
    private ViewGroup fullShelfGroup;
    private ImageView emptyImage;
    protected RecyclerView recyclerView;
    /**
     * Built in initViews as an ItemListAdapter; refreshAdapter only scrolls when the adapter has
     * that runtime type.
     */
    private HorizontalItemAdapter<CatalogItem> adapter;
    private Button checkoutButton;
    private LinearLayoutManager layoutManager;
    /**
     * Adapter positions shown in the detail slots, where entry i belongs to slot i. It stays null
     * until the first refreshDetails gets a visible range, and getItemAt copes with that by
     * catching the exception.
     */
    private List<Integer> visibleIndices;
    private DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Seller resolved from the intent's instanceUID in onCreate; every cart, list and API call in
     * this screen is keyed by it or its instanceUid.
     */
    private Seller instance;
    /**
     * Cart quantity per item id, read by loadQuantities. onCreate loads it only when hasQuantity
     * is true.
     */
    private Map<String, Float> quantities;
    /**
     * One holder per slot, added in initViews in child order, so itemHolders.get(i) matches entry
     * i of visibleIndices.
     */
    private final ArrayList<ItemViewHolder> itemHolders = new ArrayList<ItemViewHolder>();
    /**
     * Title from the intent; the action bar uses it only when getDefaultTitle returns null.
     */
    private String title;
    private DrawerHelper drawerHelper;

    /**
     * Root-level categories shown in the drawer, while allCategories keeps the full parsed list
     * for subcategory and name lookups. Both stay null when the stored category list is not a
     * success response.
     */
    private ArrayList<CatalogCategory> categories;
    private ArrayList<CatalogCategory> allCategories;
    private EndlessScrollLoader<CatalogItem> pagedLoader;
    /**
     * The lookup most recently started; startBarcodeLookup cancels it before starting another.
     */
    private BarcodeLookupTask barcodeTask;

    /**
     * Called from onCreate before any view exists, with the intent's extraOption1 and
     * extraOption2, either of which may be null; the drawer's category screens receive the
     * category id as the first option.
     */
    protected void onInstanceLoaded(Seller instance, String... options) {
    }

    /**
     * Subclasses return the page of count items starting at offset; this is called by
     * PageLoaderCallback.fetchPage.
     */
    protected ArrayList<CatalogItem> loadItems(int count, int offset) {
        return null;
    }

    /**
     * A non-null result replaces the intent title in the action bar.
     */
    protected String getDefaultTitle() {
        return null;
    }

    /**
     * Runs from onLoadStart after the progress bar has been chosen. Its partner onDataLoaded runs
     * only after a successful page load, just before the slots are scrolled and rebound.
     */
    protected void onDataLoading() {
    }

    protected void onDataLoaded() {
    }

    /**
     * Clears the list and resets the pager so loading starts from the beginning. With withDelay
     * true the empty view is shown in the meantime, which also hides the shelf and checkout
     * button; the barcode lookup passes false and calls refreshPager straight after.
     */
    protected void refreshItems(boolean withDelay) {
        adapter.replaceItems(null);
        pagedLoader.reset();

        if (withDelay) {
            setEmptyVisible(true);
        }
    }

    /**
     * Asks the loader to load again; the barcode result uses it after refreshItems so the cart
     * list is refilled at once.
     */
    public void refreshPager() {
        pagedLoader.reload();
    }

    /**
     * Returning null, here or from createEditorListener, leaves the search field without that
     * listener; the search row itself is only visible when hasSearch is true.
     */
    protected TextWatcher createTextWatcher() {
        return null;
    }

    protected TextView.OnEditorActionListener createEditorListener() {
        return null;
    }

    protected boolean hasSearch() {
        return false;
    }

    /**
     * Read in onCreate to load cart quantities, in initViews to show the quantity row, and in
     * bindItem and the barcode result before touching quantities.
     */
    protected boolean hasQuantity() {
        return false;
    }

    /**
     * When false, taps on an item do nothing, because addToCart checks this before writing to the
     * cart.
     */
    protected boolean canAddToCart() {
        return false;
    }

    /**
     * Passed to the ItemListAdapter constructor in initViews.
     */
    protected boolean hasRemoveButton() {
        return false;
    }

    /**
     * Consulted each time the empty view is hidden; initViews starts the checkout button hidden,
     * and this is the only place in the class that shows it.
     */
    protected boolean showCheckoutButton() {
        return false;
    }

    /**
     * Picks size adapter positions for the slots out of the visible range first..last. gap counts
     * the positions strictly between the two ends, so gap + 2 is the number of visible items.
     */
    private List<Integer> computeIndices(int first, int last, int size) {
        ArrayList<Integer> result = new ArrayList<Integer>();

        int gap = last - first - 1;
        // Two visible items, or a requested size of two, give just the two ends, e.g. first=5,
        // last=6 gives [5, 6]; showDetails then binds slots 0 and 1 and leaves slot 2 as it was.
        if (size == 2 || (gap == 0 && size >= 2)) {
            result.add(first);
            result.add(last);
        } else if (gap + 2 == size) {
            for (int i = first; i <= last; i++) {
                result.add(i);
            }
        } else {
            // Otherwise a window of size positions is centred in the visible range, e.g. first=0,
            // last=4: gap becomes 5, the start is (5 - 3) / 2 + 0 = 1, and the result is [1, 2,
            // 3].
            gap += 2;
            int startingIndex = (gap - size) / 2;
            startingIndex += first;

            for (int i = 0; i < size; i++) {
                result.add(startingIndex + i);
            }
        }

        return result;
    }

    /**
     * Called on every scroll, after each removal and after a successful load. It returns early
     * while the layout has no visible item, so the slots keep their previous contents.
     */
    private void refreshDetails() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return;
        }

        visibleIndices = computeIndices(first, last, VISIBLE_ITEMS);
        // Any exception from binding is logged and dropped, so the scroll listener and click
        // handlers that call this keep running.
        try {
            showDetails(visibleIndices);
        } catch (Exception e) {
            Log.e("CatalogHorActivity", "Error while show details", e);
        }
    }

    /**
     * Showing the empty view hides the shelf and the checkout button. Hiding it does not show the
     * shelf again, so a caller that wants the shelf calls setFullShelfVisible(true) first, as
     * onLoadFinished does.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            setFullShelfVisible(false);
            emptyGroup.setVisibility(View.VISIBLE);
            checkoutButton.setVisibility(View.GONE);
        } else {
            emptyGroup.setVisibility(View.GONE);
            if (showCheckoutButton()) {
                checkoutButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setFullShelfVisible(boolean visible) {
        fullShelfGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCheckoutVisible(boolean visible) {
        checkoutButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds each index to the slot at the same position; a lone index goes to slot 1, the middle
     * one.
     */
    private void showDetails(List<Integer> indices) {
        if (adapter.getItemCount() == 0) {
            // nothing to show
            return;
        }

        if (indices.size() == 1) {
            bindItem(1, adapter.getItem(indices.get(0)));
        } else {
            for (int i = 0; i < indices.size(); i++) {
                bindItem(i, adapter.getItem(indices.get(i)));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_horizontal_with_drawer);

        // The starting intent carries instanceUID and, optionally, extraOption1, extraOption2 and
        // title; the drawer in initViews builds exactly such an intent.
        Intent intent = getIntent();
        String instanceUid = intent.getStringExtra("instanceUID");
        String option1 = intent.getStringExtra("extraOption1");
        String option2 = intent.getStringExtra("extraOption2");
        title = intent.getStringExtra("title");

        // Without a known seller the screen finishes at once and skips all view setup.
        instance = SellerServiceStore.getSeller(this, instanceUid);
        if (instance == null) {
            Log.e("CatalogHorActivity", "Intent has no Instance UID!");
            finish();
        } else {
            // The hook runs before initViews, so state it sets is already in place when initViews
            // calls the other hooks.
            onInstanceLoaded(instance, option1, option2);
            if (hasQuantity()) {
                loadQuantities();
            }
            // applyTheme must follow initViews because it styles views that initViews looks up.
            initViews();
            applyTheme();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_catalog_horizontal, menu);

        // The badge count comes from CartStorage.getCartSize for this seller; onResume, addToCart
        // and the barcode result call invalidateOptionsMenu so the menu, and with it this binding,
        // is built again.
        MenuBadgeUtils.bindBadge(this, menu, R.id.action_cart, R.id.itemActionCartCount,
                new MenuBadgeUtils.CountProvider() {
                    @Override
                    public int getCount() {
                        return CartStorage.getCartSize(BaseCatalogHorizontalActivity.this,
                                instance.instanceUid);
                    }
                });

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle sees the item first; when it consumes it, neither the cart case nor
        // the home case runs.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_cart:
                // handled, show cart screen
                Intent cartIntent = new Intent(this, CartActivity.class);
                cartIntent.putExtra("instanceUID", instance.instanceUid);
                startActivity(cartIntent);
                handled = true;
                break;
            case android.R.id.home:
                // the same as back
                finish();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code comes from drawerHelper, which starts the scanner. Only a successful
        // scan that returns data starts a lookup of the raw barcode value; any other result for
        // this code is ignored.
        if (requestCode == drawerHelper.getBarcodeRequestCode()) {
            if (resultCode == BarcodeCaptureActivity.RESULT_SUCCESS && data != null) {
                Barcode barcode = data.getParcelableExtra(BarcodeCaptureActivity.BARCODE_OBJECT);
                startBarcodeLookup(barcode.rawValue);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the menu recounts the cart badge, which may have changed on another screen
        // such as CartActivity.
        invalidateOptionsMenu();
        // The loader is attached only while the screen is in the foreground and is detached again
        // in onPause.
        pagedLoader.attach();
    }

    @Override
    public void onPause() {
        super.onPause();
        pagedLoader.detach();
    }

    /**
     * The filter and sort images register this activity as their click listener in initViews; this
     * body does nothing, so any reaction has to come from a subclass override.
     */
    @Override
    public void onClick(View view) {
    }

    private void initViews() {
        ViewGroup rootGroup = (ViewGroup) findViewById(R.id.activityRecyclerViewRoot);
        emptyGroup = (ViewGroup) findViewById(R.id.recyclerViewEmptyGroup);
        emptyImage = (ImageView) findViewById(R.id.recyclerViewEmptyImage);
        horizontalProgress = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        ViewGroup catalogHorSearchGroup = (ViewGroup) findViewById(R.id.catalogHorSearchGroup);
        ImageView catalogHorFilterImage = (ImageView) findViewById(R.id.catalogHorFilterImage);
        ImageView catalogHorSortImage = (ImageView) findViewById(R.id.catalogHorSortImage);
        EditText catalogHorSearchEdit = (EditText) findViewById(R.id.catalogHorSearchEdit);

        catalogHorFilterImage.setOnClickListener(this);
        catalogHorSortImage.setOnClickListener(this);

        // The search row exists for every subclass and is hidden unless hasSearch returns true.
        catalogHorSearchGroup.setVisibility(hasSearch() ? View.VISIBLE : View.GONE);
        TextWatcher textWatcher = createTextWatcher();
        if (textWatcher != null) {
            catalogHorSearchEdit.addTextChangedListener(textWatcher);
        }
        TextView.OnEditorActionListener editorActionListener = createEditorListener();
        if (editorActionListener != null) {
            catalogHorSearchEdit.setOnEditorActionListener(editorActionListener);
        }

        rootGroup.setBackgroundColor(getResources().getColor(android.R.color.white));

        // Horizontal, not reversed; refreshDetails asks this manager for the first and last
        // visible positions.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        adapter = new ItemListAdapter(this, new ItemActionListener(), hasRemoveButton(), instance);
        recyclerView.setLayoutManager(layoutManager);
        // Every scroll recomputes which items the three slots show.
        recyclerView.addOnScrollListener(new ScrollListener());
        recyclerView.setAdapter(adapter);

        // init drawer
        RecyclerView drawerRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewDrawer);
        LinearLayoutManager drawerLayoutManager = new LinearLayoutManager(this);
        DrawerCategoryAdapter drawerAdapter = new DrawerCategoryAdapter(this, new DrawerCategoryAdapter.CategoryClickListener() {
            @Override
            public void onCategorySelected(String categoryId) {
                // Only categories without subcategories (looked up in allCategories, since
                // categories holds the root level only) open a new screen. The id travels as
                // extraOption1 and reaches the new screen's onInstanceLoaded as its first option.
                if (CategoryHelper.filterByParent(allCategories, categoryId).isEmpty()) {
                    Intent intent = new Intent(BaseCatalogHorizontalActivity.this, CatalogHorizontalActivity.class);
                    intent.putExtra("instanceUID", instance.instanceUid);
                    intent.putExtra("extraOption1", categoryId);
                    CatalogCategory category = CategoryHelper.findById(allCategories, categoryId);
                    if (category != null) {
                        intent.putExtra("title", category.name);
                    }
                    startActivity(intent);
                    drawerLayout.closeDrawers();
                }
            }
        }, instance);

        // Only a response that JsonUtils.isSuccess accepts fills the drawer; otherwise the drawer
        // adapter gets no items and both category fields stay null.
        JSONObject categoryList = ListsDataStore.getList(this, instance.instanceUid, ListsDataStore.ListKey.CATALOG_CATEGORIES);
        if (JsonUtils.isSuccess(categoryList)) {
            allCategories = CatalogMapper.parseCategories(categoryList);
            categories = CategoryHelper.filterByParent(allCategories, null);
            drawerAdapter.replaceItems(categories);
        }

        drawerRecyclerView.setLayoutManager(drawerLayoutManager);
        drawerRecyclerView.setAdapter(drawerAdapter);

        fullShelfGroup = (ViewGroup) findViewById(R.id.catalogHorShelfFullGroup);
        ViewGroup catalogHorImagesGroup = (ViewGroup) findViewById(R.id.catalogHorImagesGroup);
        ViewGroup catalogHorDetailsGroup = (ViewGroup) findViewById(R.id.catalogHorDetailsGroup);
        ViewGroup catalogHorQuantityGroup = (ViewGroup) findViewById(R.id.catalogHorQuantityGroup);
        catalogHorQuantityGroup.setVisibility(hasQuantity() ? View.VISIBLE : View.GONE);

        // Slot i wires the i-th child of the images, details and quantity groups to listeners that
        // hold i, so a tap looks up its item through visibleIndices when it happens rather than
        // when the slot was bound.
        for (int i = 0; i < VISIBLE_ITEMS; i++) {
            ItemClickListener itemClickListener = new ItemClickListener(i);
            QuantityClickListener quantityClickListener = new QuantityClickListener(i);

            ItemViewHolder holder = new ItemViewHolder();
            holder.image = (ImageView) catalogHorImagesGroup.getChildAt(i);
            holder.image.setOnClickListener(itemClickListener);
            holder.image.setOnLongClickListener(itemClickListener);

            ViewGroup detail = (ViewGroup) catalogHorDetailsGroup.getChildAt(i);
            detail.setOnClickListener(itemClickListener);
            detail.setOnLongClickListener(itemClickListener);

            holder.name = (TextView) detail.findViewById(R.id.itemCatalogHorizontalName);
            holder.price = (TextView) detail.findViewById(R.id.itemCatalogHorizontalPrice);

            ViewGroup quantity = (ViewGroup) catalogHorQuantityGroup.getChildAt(i);
            holder.minus = (ImageView) quantity.findViewById(R.id.itemCatalogHorizontalMinus);
            holder.plus = (ImageView) quantity.findViewById(R.id.itemCatalogHorizontalPlus);
            holder.quantity = (TextView) quantity.findViewById(R.id.itemCatalogHorizontalQuantity);

            holder.minus.setOnClickListener(quantityClickListener);
            holder.plus.setOnClickListener(quantityClickListener);

            itemHolders.add(holder);
        }

        checkoutButton = (Button) findViewById(R.id.catalogHorCheckoutButton);
        // will be shown only when its needed
        setCheckoutVisible(false);

        // The drawer toggle, drawerHelper and the action bar title are set up only when the theme
        // provides an action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Find our drawer view
            drawerLayout = (DrawerLayout) findViewById(R.id.catalogDrawerLayout);
            drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }
            };

            ViewGroup drawerCircle = (ViewGroup) findViewById(R.id.drawerCircleGroup);
            drawerHelper = new DrawerHelper(this, drawerLayout, drawerCircle, instance);

            // Set the drawer toggle as the DrawerListener
            drawerLayout.addDrawerListener(drawerToggle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            String defTitle = getDefaultTitle();

            actionBar.setTitle(defTitle != null ? defTitle : title);
        }

        // The shelf stays hidden until the first load finishes.
        setFullShelfVisible(false);
        // Created last, once the adapter, layout manager and slot holders exist, since its
        // callbacks use all of them.
        pagedLoader = new EndlessScrollLoader<CatalogItem>(layoutManager, recyclerView, adapter,
                new PageLoaderCallback());
    }

    private void applyTheme() {
        LoadingIndicator.applyStatusBarTheme(this, instance);
        LoadingIndicator.tintProgressBar(horizontalProgress, instance);
        LoadingIndicator.tintProgressBar(progressBar, instance);
        LoadingIndicator.styleButtonBackground(checkoutButton, instance);
        emptyImage.setColorFilter(instance.getColor(Seller.ColorType.PRIMARY));
    }

    private boolean isEmptyVisible() {
        return emptyGroup.getVisibility() == View.VISIBLE;
    }

    /**
     * Indices at or beyond VISIBLE_ITEMS are ignored. A null or empty item clears the slot and
     * hides its plus and minus buttons, so quantity changes are only offered on a real item.
     */
    private void bindItem(int index, CatalogItem item) {
        if (index < VISIBLE_ITEMS) {
            ItemViewHolder holder = itemHolders.get(index);

            if (item == null || item.isEmpty()) {
                holder.setSelected(false);
                holder.clear();
            } else {
                holder.setSelected(true);

                ImageLoader.loadImage(this, item.image, holder.image);
                holder.name.setText(item.name);
                holder.price.setText(item.price);
                // quantities holds what CartStorage.getCart returns, a quantity per item id. The
                // quantity text is only set when the cart has an entry for this id, and
                // cleared otherwise.
                if (quantities != null && hasQuantity()) {
                    Float qty = quantities.get(item.id);
                    if (qty != null) {
                        holder.quantity.setText(PriceFormatter.formatNumber(qty));
                    } else {
                        holder.quantity.setText(null);
                    }
                }
            }
        }
    }

    private void loadQuantities() {
        quantities = CartStorage.getCart(this, instance.instanceUid);
    }

    /**
     * Turns a slot position into an adapter item through visibleIndices. Any failure, such as
     * visibleIndices still null or a slot past the end of the list, is logged and yields null, and
     * every caller checks for null.
     */
    private CatalogItem getItemAt(int position) {
        CatalogItem item = null;
        try {
            int adapterIndex = visibleIndices.get(position);
            item = adapter.getItem(adapterIndex);
        } catch (Exception e) {
            Log.e(TAG, "Exception while detection item by details index", e);
        }

        return item;
    }

    /**
     * Cancels with interruption allowed; a null task, as before the first lookup, is skipped.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Shows a centred popup for the item, first with its name in both the title and the text, then
     * replaces the text with the product description once the background fetch by item id returns.
     */
    private void showItemPopup(View anchor, CatalogItem item) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        RelativeLayout containerView = (RelativeLayout) layoutInflater.inflate(
                R.layout.catalog_popup_item, null);
        ImageView image = (ImageView) containerView.findViewById(R.id.catalogItemIcon);
        TextView title = (TextView) containerView.findViewById(R.id.catalogItemName);
        final TextView text = (TextView) containerView.findViewById(R.id.catalogItemText);

        ImageLoader.loadImage(this, item.image, image);
        title.setText(item.name);
        text.setText(item.name);

        final PopupWindow popup = new PopupWindow(this);
        popup.setContentView(containerView);
        // Focusable so the popup takes input; tapping anywhere on its content dismisses it.
        popup.setFocusable(true);

        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        // show on screen center
        popup.showAtLocation(containerView, Gravity.CENTER, 0, 0);

        // Runs on AsyncTask's default executor. An exception or a non-success response gives null,
        // and the text then keeps the item name.
        new AsyncTask<String, Void, CatalogProduct>() {
            @Override
            protected CatalogProduct doInBackground(String... strings) {
                try {
                    JSONObject jsonObject = LoyaltyApi.getItem(UserInfoStore
                            .getSellerSession(BaseCatalogHorizontalActivity.this, instance), strings[0]);
                    if (JsonUtils.isSuccess(jsonObject)) {
                        return CatalogMapper.parseProduct(jsonObject);
                    }
                } catch (Exception e) {
                    // ignore
                }
                return null;
            }

            @Override
            protected void onPostExecute(CatalogProduct catalogProduct) {
                onProductLoaded(catalogProduct);
            }

            private void onProductLoaded(CatalogProduct product) {
                if (product != null) {
                    text.setText(product.description);
                }
            }
        }.execute(item.id);
    }

    /**
     * Adds one unit of the item when the subclass allows it, then rebuilds the menu so the badge
     * recounts and shows a toast naming the item.
     */
    private void addToCart(CatalogItem item) {
        if (canAddToCart()) {
            CartStorage
                    .addToCart(BaseCatalogHorizontalActivity.this, instance.instanceUid, item.id,
                            1.0f);
            this.invalidateOptionsMenu();
            ToastHelper.show(BaseCatalogHorizontalActivity.this,
                    getString(R.string.uni_toast_added_to_cart, item.name));
        }
    }

    /**
     * Only the latest scan counts, because the previous lookup is cancelled first. The thread pool
     * executor lets the lookup run alongside other AsyncTasks instead of queueing behind them.
     */
    private void startBarcodeLookup(String barcode) {
        cancelTask(barcodeTask);
        barcodeTask = new BarcodeLookupTask();
        barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, barcode);
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            refreshDetails();
        }
    }

    /**
     * Views of one detail slot spread over the three group rows: the image, then name and price
     * from the details row, then minus, plus and quantity from the quantity row.
     */
    private class ItemViewHolder {
        private ImageView image;
        private TextView name;
        private TextView price;
        private TextView quantity;
        private ImageView minus;
        private ImageView plus;

        /**
         * Empties the image and every text so a slot with no item shows nothing left over from its
         * previous item.
         */
        private void clear() {
            ImageLoader.clearImage(image);
            name.setText(null);
            price.setText(null);
            quantity.setText(null);
        }

        private void setSelected(boolean selected) {
            minus.setVisibility(selected ? View.VISIBLE : View.GONE);
            plus.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shared by a slot's image and details views: a tap adds the slot's current item to the cart
     * and a long press opens its popup. onLongClick returns true even when there is no item, so
     * the long press is always consumed.
     */
    private class ItemClickListener implements View.OnClickListener, View.OnLongClickListener {

        private int position;

        ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            CatalogItem item = getItemAt(position);
            if (item != null && !item.isEmpty()) {
                addToCart(item);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            CatalogItem item = getItemAt(position);
            if (item != null && !item.isEmpty()) {
                showItemPopup(view, item);
            }
            return true;
        }
    }

    /**
     * Serves both the minus and plus buttons of one slot and tells them apart by view id; any
     * other id returns without changing the cart.
     */
    private class QuantityClickListener implements View.OnClickListener {

        private int position;

        QuantityClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            CatalogItem item = getItemAt(position);
            if (item != null) {
                boolean updated;
                switch (view.getId()) {
                    case R.id.itemCatalogHorizontalMinus:
                        // Minus goes through the same CartStorage.addToCart call as plus, with an
                        // amount of -1.
                        updated = CartStorage
                                .addToCart(BaseCatalogHorizontalActivity.this, instance.instanceUid,
                                        item.id, -1.0f);
                        break;
                    case R.id.itemCatalogHorizontalPlus:
                        updated = CartStorage
                                .addToCart(BaseCatalogHorizontalActivity.this, instance.instanceUid,
                                        item.id, 1.0f);
                        break;
                    default:
                        return;
                }

                // Quantities are reloaded before the slots are rebound, so bindItem shows the new
                // count.
                loadQuantities();
                // A false result from addToCart removes the slot's item from the adapter, after
                // which the slots are rebound and the empty view appears if nothing remains.
                if (updated) {
                    refreshDetails();
                } else {
                    // remove from adapter
                    adapter.removeAt(visibleIndices.get(position));
                    refreshDetails();
                    setEmptyVisible(adapter.getItemCount() == 0);
                }
            }
        }
    }

    /**
     * Receives events from the list adapter itself and mirrors the slot listeners: a click adds to
     * the cart, a long click opens the popup, and a remove deletes the item from both the cart and
     * the list.
     */
    private class ItemActionListener implements HorizontalItemAdapter.ItemListener<CatalogItem> {

        @Override
        public void onItemLongClick(View anchorView, CatalogItem item) {
            if (item != null && !item.isEmpty()) {
                showItemPopup(anchorView, item);
            }
        }

        @Override
        public void onItemClick(CatalogItem item) {
            if (item != null && !item.isEmpty()) {
                addToCart(item);
            }
        }

        @Override
        public void onItemRemove(CatalogItem item, int index) {
            if (!item.isEmpty()) {
                CartStorage.removeCartItem(BaseCatalogHorizontalActivity.this, instance.instanceUid,
                        item.id);
                adapter.removeAt(index);
                refreshDetails();
                setEmptyVisible(adapter.getItemCount() == 0);
            }
        }
    }

    /**
     * failed is set only when the request throws, which lets onLookupResult tell a connection
     * error apart from a lookup that found no product.
     */
    private class BarcodeLookupTask extends AsyncTask<String, Void, CatalogProduct> {

        private boolean failed;

        @Override
        protected CatalogProduct doInBackground(String... strings) {
            try {
                JSONObject jsonObject = LoyaltyApi.getItemByBarcode(UserInfoStore
                        .getSellerSession(BaseCatalogHorizontalActivity.this, instance), strings[0]);
                if (JsonUtils.isSuccess(jsonObject)) {
                    return CatalogMapper.parseProduct(jsonObject);
                }
            } catch (Exception e) {
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(CatalogProduct catalogProduct) {
            onLookupResult(catalogProduct);
        }

        /**
         * A found product goes into the cart with a quantity of one. On the cart screen the list
         * is cleared and reloaded so the new item appears, while the catalog screen only rebuilds
         * its menu badge.
         */
        private void onLookupResult(CatalogProduct product) {
            if (product != null) {
                CartStorage.addToCart(BaseCatalogHorizontalActivity.this, instance.instanceUid,
                        product.id, 1.0f);

                if (hasQuantity()) {
                    loadQuantities();
                }

                if (BaseCatalogHorizontalActivity.this instanceof CartActivity) {
                    refreshItems(false);
                    refreshPager();
                }

                if (BaseCatalogHorizontalActivity.this instanceof CatalogHorizontalActivity) {
                    BaseCatalogHorizontalActivity.this.invalidateOptionsMenu();
                }

            } else if (failed) {
                ToastHelper.show(BaseCatalogHorizontalActivity.this,
                        R.string.uni_toast_error_connection);
            } else {
                ToastHelper
                        .show(BaseCatalogHorizontalActivity.this, R.string.cart_toast_barcode_not_found);
            }
        }
    }

    /**
     * Connects the loader to this screen: fetchPage delegates to the loadItems hook, and the start
     * and finish callbacks drive the progress bars, the shelf and the empty view.
     */
    private class PageLoaderCallback implements EndlessScrollLoader.Callback<CatalogItem> {

        @Override
        public ArrayList<CatalogItem> fetchPage(int count, int offset) {
            return loadItems(count, offset);
        }

        @Override
        public void onLoadStart() {
            // && binds tighter than ||, so the thin horizontal bar is used when items are already
            // listed or the empty view is up, and the full progress bar only for a first load onto
            // a blank screen.
            if (adapter != null && adapter.getItemCount() > 0 || isEmptyVisible()) {
                horizontalProgress.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }

            onDataLoading();
        }

        @Override
        public void onLoadFinished(boolean success) {
            // Both bars are hidden whatever the outcome.
            horizontalProgress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            // show the shelf
            setFullShelfVisible(true);

            if (!success) {
                ToastHelper.show(BaseCatalogHorizontalActivity.this,
                        R.string.uni_toast_error_connection);
            } else {
                onDataLoaded();
                refreshAdapter();
            }

            // This runs after the shelf was made visible, so an empty result hides it again; a
            // failed load with items already listed keeps them on screen.
            setEmptyVisible(adapter.getItemCount() == 0);
        }

        /**
         * Scrolls to the position returned by getPaddingCount and rebinds the slots for the new
         * visible range.
         */
        private void refreshAdapter() {
            if (adapter instanceof ItemListAdapter) {
                int paddingCount = ((ItemListAdapter) adapter).getPaddingCount();
                layoutManager.scrollToPosition(paddingCount);
                refreshDetails();
            }
        }
    }
}
