/*
 * Lists a seller's shops and opens either one shop's details or a map of all shops. onCreate
 * resolves the seller from the "instanceUID" extra, sets up the list and starts LoadShopsTask,
 * which takes the shop list from the network or from ListsDataStore and passes it to ShopAdapter.
 * onPause cancels the load and onResume restarts a cancelled one. A tap on a row goes through
 * ShopClickHandler, which launches ShopActivity with the extras that activity reads.
 */
package com.dorlanex.myshelf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dorlanex.myshelf.adapter.ShopAdapter;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.ListsDataStore;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.shop.ShopMapper;
import com.dorlanex.myshelf.shop.Warehouse;
import com.dorlanex.myshelf.utils.ItemDecorationDivider;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShopsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The thin bar is shown while refreshing a list that already has rows; the round bar is shown
     * when the list is empty.
     */
    private ProgressBar horizontalProgressBar;
    private ProgressBar progressBar;

    private Seller sellerInstance;

    private ShopAdapter shopsAdapter;

    private Button mapButton;

    private LoadShopsTask loadTask;

    private void cancelTask(AsyncTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    private void initViews() {
        horizontalProgressBar = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The click handler is given to the adapter, which forwards a shop ID when a row is
        // tapped.
        shopsAdapter = new ShopAdapter(this, new ShopClickHandler(), sellerInstance);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemDecorationDivider(this));
        recyclerView.setAdapter(shopsAdapter);

        mapButton = (Button) findViewById(R.id.buttonMap);
        mapButton.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void applyTheme() {
        LoadingIndicator.applyStatusBarTheme(this, sellerInstance);
        LoadingIndicator.styleButtonBackground(mapButton, sellerInstance);
        LoadingIndicator.tintProgressBar(horizontalProgressBar, sellerInstance);
        LoadingIndicator.tintProgressBar(progressBar, sellerInstance);
    }

    private void startLoadShops() {
        cancelTask(loadTask);
        loadTask = new LoadShopsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        // Only the map button is handled; other views that use this listener are ignored.
        switch (view.getId()) {
            case R.id.buttonMap:
                Intent intent = new Intent(this, MapShopsActivity.class);
                intent.putExtra("instanceUID", sellerInstance.instanceUid);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shops);

        Intent intent = getIntent();
        String instanceUID = intent.getStringExtra("instanceUID");
        sellerInstance = SellerServiceStore.getSeller(this, instanceUID);

        // Without a resolvable seller nothing is initialised and loadTask stays null, so onPause
        // and onResume do nothing.
        if (sellerInstance == null) {
            Log.e("ShopsActivity", "Intent has no Instance UID!");
        } else {
            initViews();
            applyTheme();
            startLoadShops();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onPause() {
        // Cancelling before super.onPause stops a pending result from updating views of a screen
        // that is leaving the foreground.
        cancelTask(loadTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled by onPause starts again.
        if (loadTask != null && loadTask.isCancelled()) {
            startLoadShops();
        }
    }

    private class ShopClickHandler implements ShopAdapter.OnShopClickListener {
        @Override
        public void onShopClick(String shopId) {
            // The network is checked first because ShopActivity always loads the shop from the
            // server; offline, the user gets a toast instead of a screen that fails to load.
            if (!LoyaltyApi.isNetworkAvailable(ShopsActivity.this)) {
                ToastHelper.showToast(ShopsActivity.this, R.string.uni_toast_error_disabled_offline);
            } else {
                Intent intent = new Intent(ShopsActivity.this, ShopActivity.class);
                // ShopActivity expects "shopID" and "sellerInstanceUID", not the "instanceUID" key
                // this screen reads.
                intent.putExtra("shopID", shopId);
                intent.putExtra("sellerInstanceUID", sellerInstance.instanceUid);
                startActivity(intent);
            }
        }
    }

    private class LoadShopsTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<Warehouse> shops;

        @Override
        protected void onPreExecute() {
            if (shopsAdapter != null && shopsAdapter.getItemCount() > 0) {
                horizontalProgressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean isSuccess = false;

            try {
                JSONObject response;

                // The network is used only when the stored list is at least 60 000 ms old and a
                // connection exists. Example: an age of 30 s reads the store; 90 s online calls
                // the server; 90 s offline still reads the store.
                long listAge = ListsDataStore.getListAgeMillis(ShopsActivity.this, sellerInstance.instanceUid, ListsDataStore.ListKey.SHOPS);
                if (listAge >= 1 * 60 * 1000 && LoyaltyApi.isNetworkAvailable(ShopsActivity.this)) {
                    response = LoyaltyApi.getWarehouseList(UserInfoStore.getSellerSession(ShopsActivity.this, sellerInstance));
                } else {
                    response = ListsDataStore.getList(ShopsActivity.this, sellerInstance.instanceUid, ListsDataStore.ListKey.SHOPS);
                }

                // Exceptions and unsuccessful responses both end as false, so both show the
                // connection toast.
                isSuccess = JsonUtils.isSuccess(response);

                if (isSuccess) {
                    shops = ShopMapper.parseWarehouses(response);
                }
            } catch (Exception e) {
                isSuccess = false;
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            horizontalProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            // On success the adapter's rows are replaced with the parsed list; on failure the
            // current rows stay visible.
            if (isSuccess) {
                shopsAdapter.replaceItems(shops);
            } else {
                ToastHelper.showToast(ShopsActivity.this, R.string.uni_toast_error_connection);
            }
        }
    }
}
