/*
 * Shows one shop's name, address, phone, weekly opening hours and map position, for the seller
 * instance UID and shop ID passed in the launching Intent. onCreate resolves the seller, binds the
 * views, requests the map asynchronously and starts LoadShopTask, so the network load and map
 * delivery run side by side. The task passes the shared mapHolder to MarkerUtils.waitForMap before
 * it returns, and showShop adds a marker only if the map has arrived. onPause cancels a running
 * load and onResume restarts a cancelled one. The user's location layer is enabled either directly
 * in onMapReady or after the permission result arrives.
 */
package com.dorlanex.myshelf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.shop.ShopDetails;
import com.dorlanex.myshelf.shop.ShopMapper;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.MarkerUtils;
import com.dorlanex.myshelf.utils.PermissionUtils;
import com.dorlanex.myshelf.utils.TextViewUtils;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.util.Calendar;

import org.json.JSONObject;

public class ShopActivity extends AppCompatActivity implements OnMapReadyCallback {

    private ProgressBar progressBar;

    private Seller sellerInstance;
    /**
     * Holds the code returned by requestLocationPermission so onRequestPermissionsResult reacts
     * only to its own request.
     */
    private int permissionRequestCode;

    private String shopId;

    private TextView shopNameView;
    private TextView shopAddressView;
    private TextView shopPhoneView;
    private TextView shopOpenTimeView;

    /**
     * Shared across threads: onMapReady stores the map on the main thread, while LoadShopTask
     * passes this holder to waitForMap on a worker thread.
     */
    private volatile MarkerUtils.MapHolder mapHolder = new MarkerUtils.MapHolder();

    private LoadShopTask loadTask;

    /**
     * Finished tasks are not cancelled, so their isCancelled stays false and onResume does not
     * reload a shop that is already shown.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * A missing phone hides its row; without a map yet, the details still show but no marker is
     * placed.
     */
    private void showShop(ShopDetails shop) {
        shopNameView.setText(shop.name);
        shopAddressView.setText(shop.address);
        if (shop.phone != null) {
            shopPhoneView.setText(shop.phone);
            TextViewUtils.enablePhoneLinks(shopPhoneView);
        } else {
            shopPhoneView.setVisibility(View.GONE);
        }
        shopOpenTimeView.setText(buildOpeningHours(shop));

        if (mapHolder.map != null) {
            MarkerOptions marker = MarkerUtils.toMarker(shop, sellerInstance);
            mapHolder.map.addMarker(marker);
            mapHolder.map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /**
     * Builds seven lines, Monday first, each indented by two spaces, then swaps today's indent for
     * ">". Any exception on the way returns an empty string.
     */
    private String buildOpeningHours(ShopDetails shop) {
        String closedText = getString(R.string.shop_text_day_off);
        String hours = "";

        try {
            StringBuilder builder = new StringBuilder();
            builder.append("  " + "пн: " + ShopDetails.formatHours(shop.mondayOpen, shop.mondayClose, "-", closedText) +
                    "\n  " + "вт: " + ShopDetails.formatHours(shop.tuesdayOpen, shop.tuesdayClose, "-", closedText) +
                    "\n  " + "ср: " + ShopDetails.formatHours(shop.wednesdayOpen, shop.wednesdayClose, "-", closedText) +
                    "\n  " + "чт: " + ShopDetails.formatHours(shop.thursdayOpen, shop.thursdayClose, "-", closedText) +
                    "\n  " + "пт: " + ShopDetails.formatHours(shop.fridayOpen, shop.fridayClose, "-", closedText) +
                    "\n  " + "сб: " + ShopDetails.formatHours(shop.saturdayOpen, shop.saturdayClose, "-", closedText) +
                    "\n  " + "вс: " + ShopDetails.formatHours(shop.sundayOpen, shop.sundayClose, "-", closedText));

            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting one gives Monday =
            // 1; on Wednesday, 4 - 1 = 3, which matches the "ср" line.
            int dayOfWeek = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);

            if (dayOfWeek == 0)
                // set Week Day's standard (Sunday = 7, Monday = 1, ..., Saturday = 6)
                dayOfWeek = 7;

            int curLineNum = 1;

            // mark today's line by replacing its two leading spaces with '>'
            boolean frontSpace = true;
            // frontSpace is true at the first character of each line. On Wednesday, dayOfWeek = 3:
            // after two '\n' characters curLineNum is 3, and that line's first character starts
            // the two spaces that become ">". The break is needed because the replace shortens the
            // builder by one.
            for (int i = 0; i < builder.length(); i++) {
                if (frontSpace) {
                    if (curLineNum == dayOfWeek) {
                        builder.replace(i, i + 2, ">");
                        break;
                    }
                    frontSpace = false;
                }
                if (builder.charAt(i) == '\n') {
                    curLineNum++;
                    frontSpace = true;
                }
            }

            hours = builder.toString();

        } catch (Exception e) {

        }

        return hours;
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        shopNameView = (TextView) this.findViewById(R.id.shopName);
        shopAddressView = (TextView) this.findViewById(R.id.shopAddress);
        shopPhoneView = (TextView) this.findViewById(R.id.shopPhone);
        shopOpenTimeView = (TextView) this.findViewById(R.id.shopOpenTime);

        // getMapAsync returns at once; the map arrives later through onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void applyTheme() {
        LoadingIndicator.applyStatusBarTheme(this, sellerInstance);
        LoadingIndicator.tintProgressBar(progressBar, sellerInstance);
    }

    /**
     * Any unfinished earlier load is cancelled first, so only the newest task reaches
     * onPostExecute.
     */
    private void startLoadShop() {
        cancelTask(loadTask);
        loadTask = new LoadShopTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before the permission check so the waiting load task can proceed
        // whether or not permission is granted.
        mapHolder.map = googleMap;

        if (!PermissionUtils.hasLocationPermission(this)) {
            permissionRequestCode = PermissionUtils.requestLocationPermission(this);
        } else {
            try {
                // setMyLocationEnabled can throw if permission is missing; the exception is logged
                // and the map keeps working without the location layer.
                googleMap.setMyLocationEnabled(true);
            } catch (Exception e) {
                Log.e("ShopActivity", "Permission is not granted but checked as granted!");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        Intent intent = getIntent();
        String instanceUID = intent.getStringExtra("sellerInstanceUID");
        sellerInstance = SellerServiceStore.getSeller(this, instanceUID);
        shopId = intent.getStringExtra("shopID");

        // With missing extras the activity stays open with its bare layout; loadTask stays null,
        // so onPause and onResume do nothing.
        if (sellerInstance == null || shopId == null) {
            Log.e("ShopActivity", "Intent has no necessary data!");
        } else {
            initViews();
            applyTheme();
            startLoadShop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            // The Up arrow simply closes this screen.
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
    protected void onPause() {
        super.onPause();
        // A later result would otherwise reach views of an activity that is no longer in the
        // foreground. onResume starts the load again.
        cancelTask(loadTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Right after onCreate the task is running or finished but not cancelled, so no second
        // load starts.
        if (loadTask != null && loadTask.isCancelled()) {
            startLoadShop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // The location layer is enabled only when both requested permissions are granted and
            // the map exists; any other outcome leaves it off silently.
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && mapHolder.map != null) {
                try {
                    mapHolder.map.setMyLocationEnabled(true);
                } catch (Exception e) {
                    Log.e("ShopActivity", "Permission is not granted but checked as granted!");
                }
            }
        }
    }

    /**
     * Reads shopId, sellerInstance and mapHolder from the enclosing activity and stores the parsed
     * shop in shopFull for onPostExecute.
     */
    private class LoadShopTask extends AsyncTask<Void, Void, Boolean> {

        private ShopDetails shopFull;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // null means an exception occurred, false means the server reported failure, and true
            // means success; onPostExecute maps each case to a different outcome.
            Boolean isSuccess = null;

            try {
                JSONObject response = LoyaltyApi.getWarehouseItem(UserInfoStore.getSellerSession(ShopActivity.this, sellerInstance), shopId);
                boolean success = JsonUtils.isSuccess(response);
                if (success) {
                    shopFull = ShopMapper.parseShopDetails(response);
                }
                // Called even on failure, so the result is delivered only after this call returns;
                // an exception here also leaves isSuccess null.
                MarkerUtils.waitForMap(mapHolder);
                isSuccess = success;
            } catch (Exception e) { }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            progressBar.setVisibility(View.GONE);

            // Example: a thrown network error gives null and the connection toast, while a failure
            // reply gives false and the authorization toast.
            if (isSuccess == null) {
                ToastHelper.showToast(ShopActivity.this, R.string.uni_toast_error_connection);
            } else if (!isSuccess) {
                ToastHelper.showToast(ShopActivity.this, R.string.uni_toast_error_authorization);
            } else if (shopFull == null) {
                Log.e("LoadShopFullTask", "Critical error. The Full Shop Item is not obtained");
            } else {
                showShop(shopFull);
            }
        }
    }
}
