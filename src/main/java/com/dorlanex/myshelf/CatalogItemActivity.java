package com.dorlanex.myshelf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.catalog.CatalogMapper;
import com.dorlanex.myshelf.catalog.CatalogProduct;
import com.dorlanex.myshelf.data.CartStorage;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.dialogs.QuantityDialog;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.ImageLoader;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.MenuBadgeUtils;
import com.dorlanex.myshelf.utils.CurrencyLabels;
import com.dorlanex.myshelf.utils.StaticListBinder;
import com.dorlanex.myshelf.utils.ToastHelper;

import org.json.JSONObject;

/**
 * Activity to show full information about the particular catalog item. The id of a catalog item
 * as well as the id of a current seller are received in the Intent of the activity.
 */
public class CatalogItemActivity extends AppCompatActivity
        implements View.OnClickListener, QuantityDialog.QuantityListener {

    private Seller instance;
    /**
     * Only the latest fetch is kept, so loadItem and onPause can cancel it.
     */
    private FullItemTask fetchTask;
    private String itemId;

    private ViewGroup priceGroup, shopsLayout;
    private ScrollView contentScroll;
    private ProgressBar progressBar;
    private ImageView itemIcon;
    private TextView nameText, descriptionText, shopsLabel, priceText;
    private Button cartButton;

    /**
     * Cancels the previous task in case if it is still running.
     *
     * @param task A task to cancel.
     */
    private void cancelTask(AsyncTask task) {
        // cancel(true) may interrupt the running request, and a cancelled task never reaches
        // onPostExecute. A finished task is not cancelled.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * Binds the data of the item to the View:
     * - icon
     * - name
     * - description
     * - price
     * and shows the list of Warehouses in which the item is available.
     *
     * @param item An item to bind.
     */
    private void bindItem(CatalogProduct item) {
        // Binding the icon
        ImageLoader.loadImage(this, item.image, itemIcon);
        // Binding the name
        nameText.setText(item.name);
        // Binding the description
        descriptionText.setText(item.description);
        // Binding the price
        if (item.price == null) {
            setPriceVisible(false);
        } else {
            setPriceVisible(true);
            // Price and currency are joined by a space. A price of 12.5 gives "12.5 " followed by
            // the formatted currency text.
            priceText.setText((item.price.toString() + ' ' + CurrencyLabels.getCurrencyLabelOf(this, instance.getModules())));
        }
        // Showing the shops in which you can buy this item
        if (item.warehouses != null) {
            int count = item.warehouses.size();
            setShopsLabelVisible(count != 0);
            StaticListBinder.bindItems(this, shopsLayout, R.layout.item_shop_catalog, item.warehouses,
                    count, new ShopClickListener(), instance);
        }
    }

    /**
     * Changes the visibility of the Price field on the View.
     *
     * @param visible A visibility flag of the price.
     */
    private void setPriceVisible(boolean visible) {
        if (visible) {
            priceGroup.setVisibility(View.VISIBLE);
        } else {
            priceGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the visibility of the list of shops label.
     *
     * @param visible A visibility flag of the list of shops field.
     */
    private void setShopsLabelVisible(boolean visible) {
        shopsLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        contentScroll = (ScrollView) findViewById(R.id.scrollView);
        itemIcon = (ImageView) findViewById(R.id.catalogItemIcon);
        nameText = (TextView) findViewById(R.id.catalogItemName);
        descriptionText = (TextView) findViewById(R.id.catalogItemText);
        priceGroup = (ViewGroup) findViewById(R.id.catalogItemPriceGroup);
        priceText = (TextView) findViewById(R.id.catalogItemPriceValue);
        shopsLabel = (TextView) findViewById(R.id.catalogItemLabelShops);
        shopsLayout = (ViewGroup) findViewById(R.id.catalogItemLayoutShops);
        cartButton = (Button) findViewById(R.id.catalogItemButtonToCart);
        cartButton.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void applyStyles() {
        LoadingIndicator.applyStatusBarTheme(this, instance);
        LoadingIndicator.tintProgressBar(progressBar, instance);
        LoadingIndicator.styleButtonBackground(cartButton, instance);
    }

    private void loadItem() {
        // Cancelling first keeps a slower earlier request from binding over the newer one.
        cancelTask(fetchTask);
        fetchTask = new FullItemTask();
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onQuantityConfirmed() {
        // Rebuilding the menu re-runs onCreateOptionsMenu, which reads the cart size again for the
        // badge.
        invalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.catalogItemButtonToCart:
                QuantityDialog.newInstance(instance.instanceUid, itemId, false)
                        .show(getSupportFragmentManager(), "qntSelectDialog");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_catalog_item);

        // Getting the data from the Intent
        Intent intent = getIntent();
        String instanceId = intent.getStringExtra("instanceUID");
        itemId = intent.getStringExtra("itemID");

        instance = SellerServiceStore.getSeller(this, instanceId);
        // When the seller or item id is missing, the screen closes and no fetch starts.
        if (instance == null || itemId == null) {
            Log.e("CatalogItemActivity", "Intent has no necessary fields!");
            finish();
        } else {
            bindViews();
            applyStyles();
            // Initiating the background task for obtaining the full information of the item
            loadItem();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_catalog_item, menu);
        MenuBadgeUtils.bindBadge(this, menu, R.id.action_cart, R.id.itemActionCartCount,
                new MenuBadgeUtils.CountProvider() {
            @Override
            public int getCount() {
                // Read each time the menu is rebuilt, so the badge shows the stored cart at that
                // moment.
                return CartStorage.getCartSize(CatalogItemActivity.this,
                                               instance.instanceUid);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_cart:
                Intent cartIntent = new Intent(this, CartActivity.class);
                cartIntent.putExtra("instanceUID", instance.instanceUid);
                startActivity(cartIntent);
                break;
            // Up navigation just finishes this activity.
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here means onPostExecute does not run for this fetch, so onResume starts a
        // new one.
        cancelTask(fetchTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fetchTask != null && fetchTask.isCancelled()) {
            loadItem();
        }
        // Refreshes the cart badge on return, for example from CartActivity.
        invalidateOptionsMenu();
    }

    private class FullItemTask extends AsyncTask<Void, Void, Boolean> {

        private CatalogProduct fullItem;

        @Override
        protected void onPreExecute() {
            // Content stays hidden until a result is bound, so a failed load leaves only the
            // toast.
            progressBar.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // There are three outcomes: null when any exception was thrown, false when the
            // response is not a success, and true once the product is parsed.
            Boolean ret = null;
            try {
                JSONObject object = LoyaltyApi.getItem(
                        UserInfoStore.getSellerSession(CatalogItemActivity.this, instance), itemId);
                if (JsonUtils.isSuccess(object)) {
                    fullItem = CatalogMapper.parseProduct(object);
                    ret = true;
                } else {
                    ret = false;
                }
            } catch (Exception ignored) {
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressBar.setVisibility(View.GONE);
            if (success == null) {
                // If the null is returned, it is an error on an internet connection
                ToastHelper.showToast(CatalogItemActivity.this, R.string.uni_toast_error_connection);
            } else if (success) {
                // A successful response that parses to no product is only logged, and the content
                // stays hidden.
                if (fullItem == null) {
                    Log.e("CatalogItemActivity", "Critical error. The Full Item is not obtained");
                } else {
                    contentScroll.setVisibility(View.VISIBLE);
                    bindItem(fullItem);
                }
            } else {
                // If false is returned, the authorization has failed
                ToastHelper.showToast(CatalogItemActivity.this, R.string.uni_toast_error_authorization);
            }
        }
    }

    private class ShopClickListener implements StaticListBinder.OnRowClickListener {

        @Override
        public void onSelect(String id) {
            Intent intent = new Intent(CatalogItemActivity.this, ShopActivity.class);
            // ShopActivity receives the seller under "sellerInstanceUID", not "instanceUID".
            intent.putExtra("shopID", id);
            intent.putExtra("sellerInstanceUID", instance.instanceUid);
            startActivity(intent);
        }
    }
}
