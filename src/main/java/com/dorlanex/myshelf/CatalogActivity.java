/*
 * Browses a seller's catalog as a tree of categories, with back navigation, a category drawer,
 * search, a cart badge and barcode lookup. CategoryLoadTask loads the full category list once,
 * from the ListsDataStore cache or from LoyaltyApi, into categories. For the chosen category it
 * then takes the child categories and fetches its products. On success, the adapter's previous
 * contents are pushed onto three parallel stacks, which goBack pops on Back and Up. A category
 * with no children opens CatalogHorizontalActivity instead of loading a level. A scanned barcode
 * is looked up by ProductLoadTask, and one unit of the match goes into the cart.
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlanex.myshelf.adapter.CatalogAdapter;
import com.dorlanex.myshelf.adapter.DrawerCategoryAdapter;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.CartStorage;
import com.dorlanex.myshelf.data.ListsDataStore;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.catalog.CatalogCategory;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.catalog.CatalogMapper;
import com.dorlanex.myshelf.catalog.CatalogProduct;
import com.dorlanex.myshelf.codescanner.BarcodeCaptureActivity;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.CategoryHelper;
import com.dorlanex.myshelf.utils.DrawerHelper;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.MenuBadgeUtils;
import com.dorlanex.myshelf.utils.ToastHelper;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogActivity extends AppCompatActivity {
    /**
     * The thin bar is shown while reloading over a non-empty list, and the full spinner when the
     * list is empty.
     */
    private ProgressBar horizontalProgress;
    private ProgressBar progressBar;
    private DrawerCategoryAdapter drawerAdapter;
    private CatalogAdapter catalogAdapter;
    private Seller instance;
    private ActionBar actionBar;
    /**
     * Id of the level now shown; null means the root.
     */
    private String currentCategory;
    private DrawerHelper drawerHelper;
    /**
     * Flat list of every category, loaded once and reused for all levels. It is volatile because
     * the background task writes it while listeners on the UI thread read it.
     */
    private volatile ArrayList<CatalogCategory> categories;
    /**
     * The latest task of each kind; the start methods cancel the previous one before replacing it.
     */
    private CategoryLoadTask categoryTask;
    private ProductLoadTask productTask;
    /**
     * The three stacks are pushed and popped together and always have the same depth.
     * categoryIdStack holds null for the root.
     */
    private Stack<ArrayList<CatalogCategory>> categoryStack = new Stack<>();
    private Stack<ArrayList<CatalogItem>> productStack = new Stack<>();
    private Stack<String> categoryIdStack = new Stack<>();
    /**
     * Set in onCreate and read on the background thread by CategoryLoadTask.
     */
    private volatile LoyaltyApi.SellerSession session;

    private class CatalogItemListener implements CatalogAdapter.CatalogListener {
        @Override
        public void onItemSelected(String itemUID) {
            // A null id is ignored; otherwise the item's detail screen opens for this seller.
            if (itemUID != null) {
                Intent intent = new Intent(CatalogActivity.this, CatalogItemActivity.class);
                intent.putExtra("instanceUID", instance.instanceUid);
                intent.putExtra("itemID", itemUID);
                startActivity(intent);
            }
        }

        @Override
        public void onCategorySelected(String categoryUID) {
            // A category is treated as a leaf when filterByParent finds nothing under it. A leaf
            // opens CatalogHorizontalActivity with its id as extraOption1 and its name as title,
            // while a category with children is loaded here as a new level.
            if (CategoryHelper.filterByParent(categories, categoryUID).isEmpty()) {
                Intent intent = new Intent(CatalogActivity.this, CatalogHorizontalActivity.class);
                intent.putExtra("instanceUID", instance.instanceUid);
                intent.putExtra("extraOption1", categoryUID);
                CatalogCategory category = CategoryHelper.findById(categories, categoryUID);
                if (category != null) {
                    intent.putExtra("title", category.name);
                }
                startActivity(intent);
            } else {
                startCategoryLoad(categoryUID);
            }
        }
    }

    /**
     * Loads one level: the child categories of categoryId (the root when null) and, below the
     * root, that category's products. Results wait in the task's fields until onPostExecute
     * applies them on the UI thread.
     */
    private class CategoryLoadTask extends AsyncTask<Void, Void, Boolean> {
        private String categoryId;
        private ArrayList<CatalogCategory> categoryItems;
        private ArrayList<CatalogItem> productItems;

        CategoryLoadTask(String categoryID) {
            // Kept so onResume can restart a cancelled load for the same category.
            this.categoryId = categoryID;
        }

        @Override
        protected void onPreExecute() {
            // Chooses which progress bar to show by checking whether the list already has content.
            if (catalogAdapter != null && catalogAdapter.getItemCount() > 0) {
                horizontalProgress.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Runs on the background thread and returns false, leaving the adapter alone, when the
         * category list cannot be obtained or any step throws.
         */
        protected Boolean loadCatalog(Void... params) {
            Boolean result;
            try {
                if (categories == null) {
                    JSONObject modelResponse;
                    // The cached list is used while it is fresh or when there is no network
                    if (ListsDataStore.getListAgeMillis(CatalogActivity.this, instance.instanceUid, ListsDataStore.ListKey.CATALOG_CATEGORIES) < 60000L ||
                            !LoyaltyApi.isNetworkAvailable(CatalogActivity.this)) {
                        // For example, a list saved 30 s ago (30000 < 60000 ms) is read from the
                        // cache. One saved 90 s ago is fetched again when online, and a successful
                        // reply is saved back.
                        modelResponse = ListsDataStore.getList(CatalogActivity.this, instance.instanceUid, ListsDataStore.ListKey.CATALOG_CATEGORIES);
                    } else {
                        modelResponse = LoyaltyApi.getCategories(session);
                        if (JsonUtils.isSuccess(modelResponse)) {
                            ListsDataStore.saveList(CatalogActivity.this, instance.instanceUid, ListsDataStore.ListKey.CATALOG_CATEGORIES, modelResponse, null);
                        }
                    }
                    // On failure categories stays null and nothing is cached, so the next load
                    // retries the fetch.
                    if (!JsonUtils.isSuccess(modelResponse)) {
                        return false;
                    }
                    categories = CatalogMapper.parseCategories(modelResponse);
                }
                // The root level has no products, so only the top categories are listed.
                if (categoryId == null) {
                    categoryItems = CategoryHelper.filterByParent(categories, null);
                    productItems = null;
                } else {
                    categoryItems = CategoryHelper.filterByParent(categories, categoryId);
                    JSONObject  modelResponse = LoyaltyApi.getItemsByCategory(session, categoryId);
                    productItems = CatalogMapper.parseItems(modelResponse);
                }
                result = true;
            } catch (JSONException e) {
                Log.e("CatalogActivity", "Error while parsing!", e);
                result = false;
            } catch (IOException e) {
                result = false;
            } catch (Exception e) {
                Log.e("CatalogActivity", "Critical exception!", e);
                result = false;
            }
            return result;
        }

        protected void onLoadFinished(Boolean result) {
            // Both bars are hidden whatever the outcome.
            horizontalProgress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            if (result) {
                // Save old values
                pushHistory(catalogAdapter.getCategories(), catalogAdapter.getItems(), currentCategory, categoryId);
                // currentCategory still held the level being left when it was pushed, which is why
                // it is updated only after pushHistory.
                currentCategory = categoryId;
                catalogAdapter.setCategories(categoryItems);
                catalogAdapter.setItems(productItems);
                catalogAdapter.rebuild();
                // The drawer mirrors the categories of the level now shown.
                drawerAdapter.replaceItems(categoryItems);
            } else {
                // On failure, the shown level and the history stay as they were.
                ToastHelper.show(CatalogActivity.this, R.string.uni_toast_error_connection);
            }
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            return loadCatalog(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoadFinished(result);
        }
    }

    /**
     * Looks up the barcode passed as args[0] and adds the matching product to the cart.
     */
    private class ProductLoadTask extends AsyncTask<String, Void, CatalogProduct> {
        protected CatalogProduct fetchProduct(String... args) {
            CatalogProduct product = null;
            try {
                // Any failure, including a non-success reply, leaves product null, which is
                // reported as not found.
                JSONObject modelResponse = LoyaltyApi.getItemByBarcode(UserInfoStore.getSellerSession(CatalogActivity.this, instance), args[0]);
                if (JsonUtils.isSuccess(modelResponse)) {
                    product = CatalogMapper.parseProduct(modelResponse);
                }
            } catch (Exception ignored) {}
            return product;
        }

        protected void addProductToCart(CatalogProduct product) {
            if (product != null) {
                // Adds a quantity of 1 for the product id; invalidateOptionsMenu rebuilds the menu
                // so the cart badge is bound again.
                CartStorage.addToCart(CatalogActivity.this, instance.instanceUid, product.id, 1f);
                invalidateOptionsMenu();
                ToastHelper.show(CatalogActivity.this, getString(R.string.uni_toast_added_to_cart, product.name));
            } else {
                ToastHelper.show(CatalogActivity.this, R.string.cart_toast_barcode_not_found);
            }
        }

        @Override
        protected CatalogProduct doInBackground(String[] args) {
            return fetchProduct(args);
        }

        @Override
        protected void onPostExecute(CatalogProduct product) {
            addProductToCart(product);
        }
    }

    private void cancelTask(AsyncTask task) {
        // A cancelled AsyncTask skips onPostExecute, so a superseded load never touches the
        // adapter or history. A finished task is not cancelled.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
    }

    private void updateTitle(String categoryID) {
        // Does nothing until categories is loaded. An id missing from the list falls back to the
        // catalog title.
        if ((categories != null) && (actionBar != null)) {
            if (categoryID == null) {
                actionBar.setTitle(R.string.catalog_title);
            } else {
                CatalogCategory category = CategoryHelper.findById(categories, categoryID);
                if (category != null) {
                    actionBar.setTitle(category.name);
                } else {
                    actionBar.setTitle(R.string.catalog_title);
                }
            }
        }
    }

    /**
     * Also sets the title for the level being entered. Nothing is pushed when the level being left
     * had neither categories nor products, as on the first load after onCreate, so Back from the
     * first level leaves the activity instead of showing an empty screen.
     */
    private void pushHistory(ArrayList<CatalogCategory> upperCategories, ArrayList<CatalogItem> upperProducts, String upperCategoryID, String currentCategoryID) {
        updateTitle(currentCategoryID);
        if (upperCategories != null || upperProducts != null) {
            // Skip empty data
            categoryStack.push(upperCategories);
            productStack.push(upperProducts);
            categoryIdStack.push(upperCategoryID);
        }
    }

    private void startCategoryLoad(String categoryUID) {
        // Only one category load runs at a time. Both kinds of task use the thread-pool executor,
        // so a category load and a barcode lookup can run side by side.
        cancelTask(categoryTask);
        categoryTask = new CategoryLoadTask(categoryUID);
        categoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startProductLoad(String barcode) {
        cancelTask(productTask);
        productTask = new ProductLoadTask();
        productTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, barcode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results carrying DrawerHelper's barcode request code are handled here; any other goes to
        // the default handler.
        if (requestCode == drawerHelper.getBarcodeRequestCode()) {
            // A lookup starts only for a successful scan with data present.
            if (resultCode == BarcodeCaptureActivity.RESULT_SUCCESS) {
                if (data != null) {
                    // rawValue is the decoded text of the scanned code, which is passed to the
                    // lookup.
                    Barcode barcode = data.getParcelableExtra(BarcodeCaptureActivity.BARCODE_OBJECT);
                    startProductLoad(barcode.rawValue);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back, like Home, first steps back through the history.
        if (!goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize activity
        setContentView(R.layout.activity_catalog);
        // Check intent data
        Intent intent = getIntent();
        String instanceUID = intent.getStringExtra("instanceUID");
        String defaultCategoryId = intent.getStringExtra("categoryID");

        instance = SellerServiceStore.getSeller(this, instanceUID);
        if (instance == null) {
            Log.e("CatalogActivity", "Intent has no Instance UID!");
            finish();
            return;
        }

        // Session and views must be ready before the first load, which reads the session on its
        // background thread.
        session = UserInfoStore.getSellerSession(this, instance);
        initViews();
        setupTheme();
        // The intent's categoryID may be null, which loads the root level.
        startCategoryLoad(defaultCategoryId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)  {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_catalog, menu);

        MenuBadgeUtils.bindBadge(this, menu, R.id.action_cart, R.id.itemActionCartCount, new MenuBadgeUtils.CountProvider() {
            @Override
            public int getCount() {
                // Counts the cart of this activity's seller.
                return CartStorage.getCartSize(CatalogActivity.this, instance.instanceUid);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up first pops a history level, and only at the first level does it close the
                // screen.
                if (!goBack()) {
                    finish();
                }
                break;
            case R.id.action_cart:
                Intent intent = new Intent(this, CartActivity.class);
                intent.putExtra("instanceUID", instance.instanceUid);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the category load is cancelled, and onResume starts it again. A barcode lookup
        // still completes and adds to the cart after pause.
        cancelTask(categoryTask);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts a load that onPause cancelled, for the same category id.
        if (categoryTask != null && categoryTask.isCancelled()) {
            startCategoryLoad(categoryTask.categoryId);
        }
        // Rebuilds the menu so the cart badge reflects changes made on other screens.
        invalidateOptionsMenu();
    }

    @Override
    public void startActivity(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Search intents sent from here gain the seller id, which other launches in this
            // activity add explicitly.
            intent.putExtra("instanceUID", instance.instanceUid);
        }
        super.startActivity(intent);
    }

    // Go through saved history
    private boolean goBack() {
        // Pops all three stacks together and restores the previous level's categories, products
        // and id in the adapter and the drawer; returns false with no history. For example, with
        // root, then Drinks, then Tea each loaded as levels with categories, Back from Tea
        // restores Drinks, a second Back restores the root, and a third returns false.
        if (!categoryStack.empty()) {
            currentCategory = categoryIdStack.pop();
            updateTitle(currentCategory);
            ArrayList<CatalogCategory> upperCategories = categoryStack.pop();
            ArrayList<CatalogItem> upperProducts = productStack.pop();
            catalogAdapter.setCategories(upperCategories);
            catalogAdapter.setItems(upperProducts);
            catalogAdapter.rebuild();
            drawerAdapter.replaceItems(upperCategories);
            return true;
        }
        return false;
    }

    private void initViews() {
        ViewGroup rootLayoutGroup = (ViewGroup)findViewById(R.id.activityRecyclerViewRoot);

        horizontalProgress = (ProgressBar)findViewById(R.id.progressBarHorizontal);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        rootLayoutGroup.setBackgroundColor(getResources().getColor(android.R.color.white));

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        // The adapter reports taps through CatalogItemListener, which either opens screens or
        // starts a new category load.
        catalogAdapter = new CatalogAdapter(this, new CatalogItemListener(), instance);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(catalogAdapter);

        final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.catalogDrawerLayout);
        RecyclerView drawerView = (RecyclerView)findViewById(R.id.recyclerViewDrawer);

        RecyclerView.LayoutManager drawerLayoutManager = new LinearLayoutManager(this);
        // Drawer taps act only on leaf categories, opening the same screen as the main list and
        // closing the drawer. A tap on a category with children does nothing here.
        drawerAdapter = new DrawerCategoryAdapter(this, new DrawerCategoryAdapter.CategoryClickListener() {
            @Override
            public void onCategorySelected(String categoryUID) {
                if (CategoryHelper.filterByParent(categories, categoryUID).isEmpty()) {
                    Intent intent = new Intent(CatalogActivity.this, CatalogHorizontalActivity.class);
                    intent.putExtra("instanceUID", instance.instanceUid);
                    intent.putExtra("extraOption1", categoryUID);
                    CatalogCategory category = CategoryHelper.findById(categories, categoryUID);
                    if (category != null) {
                        intent.putExtra("title", category.name);
                    }
                    startActivity(intent);

                    drawerLayout.closeDrawers();
                }
            }
        }, instance);
        drawerView.setLayoutManager(drawerLayoutManager);
        drawerView.setAdapter(drawerAdapter);

        ViewGroup drawerCircle = (ViewGroup)findViewById(R.id.drawerCircleGroup);
        // DrawerHelper also supplies the request code that onActivityResult matches for barcode
        // scans.
        drawerHelper = new DrawerHelper(this, drawerLayout, drawerCircle, instance);

        ImageView drawerImage = (ImageView)findViewById(R.id.catalogDrawerImage);
        ImageView imageProfile = (ImageView)findViewById(R.id.catalogProfileImage);
        TextView searchEdit = (TextView)findViewById(R.id.catalogSearchEdit);

        drawerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CatalogActivity.this, ProfileActivity.class);
                intent.putExtra("behaviorSave", ProfileActivity.ProfileBehavior.FINISH);
                startActivity(intent);
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int imeAction, KeyEvent keyEvent) {
                boolean result = false;
                // Only the Done action starts a search. The text goes as extraOption2 and is
                // reused as the title, and an empty query is sent as is.
                if (imeAction == EditorInfo.IME_ACTION_DONE) {
                    String query = view.getText().toString();
                    Intent intent = new Intent(CatalogActivity.this, CatalogHorizontalActivity.class);
                    intent.putExtra("instanceUID", instance.instanceUid);
                    intent.putExtra("extraOption2", query);
                    intent.putExtra("title", query);
                    startActivity(intent);
                    result = true;
                }
                return result;
            }
        });

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.catalog_title);
        }
    }

    private void setupTheme() {
        // Colours come from the seller. The progress bars must already be bound, so this runs
        // after initViews.
        LoadingIndicator.applyStatusBarTheme(this, instance);
        LoadingIndicator.tintProgressBar(horizontalProgress, instance);
        LoadingIndicator.tintProgressBar(progressBar, instance);
    }
}
