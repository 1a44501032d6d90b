/*
 * Shows one seller's shops as map markers. onCreate resolves the seller from the "instanceUID"
 * extra, themes the screen and starts a background load. The load uses the cached shop list when
 * it is under a minute old or the device is offline, and otherwise fetches the server list. It
 * turns the shops into marker options and passes the map holder that onMapReady fills to
 * MarkerUtils.waitForMap. onPostExecute adds the markers and records each one's shop, and tapping
 * a marker's info window opens that shop. Location permission is requested once the map is ready,
 * and a grant reloads the shops.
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.ListsDataStore;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.shop.ShopMapper;
import com.dorlanex.myshelf.shop.Warehouse;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.MarkerUtils;
import com.dorlanex.myshelf.utils.PermissionUtils;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MapShopsActivity extends AppCompatActivity implements OnMapReadyCallback {

	private Seller seller;
	private LoadListsTask loadTask;
	private ProgressBar progressBar;
	private int locationPermissionRequest;
	/**
	 * Maps each added marker to its warehouse id so the info-window listener can pass the shop to
	 * ShopActivity.
	 */
	private HashMap<Marker, String> markerShopIds = new HashMap<>();
	/**
	 * Shared between onMapReady, which sets its map on the main thread, and the load task, which
	 * hands it to MarkerUtils.waitForMap before markers are added.
	 */
	private volatile MarkerUtils.MapHolder mapHolder = new MarkerUtils.MapHolder();

	/**
	 * Finished tasks are left alone, so isCancelled in onResume is true only for a load that
	 * onPause actually stopped.
	 */
	private void cancelTask(AsyncTask task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	private void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		fragment.getMapAsync(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void applyTheme() {
		LoadingIndicator.applyStatusBarTheme(this, seller);
		LoadingIndicator.tintProgressBar(progressBar, seller);
	}

	private void loadShops() {
		cancelTask(loadTask);
		loadTask = new LoadListsTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mapHolder.map = googleMap;

		// The returned request code is kept so onRequestPermissionsResult can recognise the
		// answer.
		if (!PermissionUtils.hasLocationPermission(this)) {
			locationPermissionRequest = PermissionUtils.requestLocationPermission(this);
		} else {
			try {
				// setMyLocationEnabled can throw a SecurityException; the catch logs it instead of
				// crashing.
				googleMap.setMyLocationEnabled(true);
			} catch (Exception e) {
				Log.e("MapShopsActivity", "Permission is not granted but checked as granted!");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		String instanceUid = getIntent().getStringExtra("instanceUID");
		seller = SellerServiceStore.getSeller(this, instanceUid);
		// With no stored seller the screen stays blank: no views are wired, no map callback is
		// registered and nothing loads.
		if (seller == null) {
			Log.e("MapShopsActivity", "Intent has no Instance UID!");
		} else {
			initViews();
			applyTheme();
			loadShops();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		cancelTask(loadTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A load cancelled by onPause starts again.
		if (loadTask != null && loadTask.isCancelled()) {
			loadShops();
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Handles only the request made in onMapReady, and only when exactly two results come
		// back, both granted; the location layer is then enabled if the map exists, and the shops
		// load again.
		if (requestCode == locationPermissionRequest && grantResults.length == 2) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				if (mapHolder.map != null) {
					try {
						mapHolder.map.setMyLocationEnabled(true);
					} catch (Exception e) {
						Log.e("MapShopsActivity", "Permission is not granted but checked as granted!");
					}
				}
				loadShops();
			}
		}
	}

	private class ShopMarkerClickListener implements GoogleMap.OnInfoWindowClickListener {

		@Override
		public void onInfoWindowClick(Marker marker) {
			Intent intent = new Intent(MapShopsActivity.this, ShopActivity.class);
			// Uses the warehouse id recorded in onPostExecute; a marker missing from the map
			// yields null.
			intent.putExtra("shopID", markerShopIds.get(marker));
			intent.putExtra("sellerInstanceUID", seller.instanceUid);
			MapShopsActivity.this.startActivity(intent);
		}
	}

	private class LoadListsTask extends AsyncTask<Void, Void, Boolean> {

		private ArrayList<Warehouse> warehouses;
		private ArrayList<MarkerOptions> markerOptions;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			try {
				// 60000 ms is one minute; a younger cached list, or no network, skips the server.
				if (ListsDataStore.getListAgeMillis(MapShopsActivity.this,
						seller.instanceUid, ListsDataStore.ListKey.SHOPS) < 60000L ||
						!LoyaltyApi.isNetworkAvailable(MapShopsActivity.this)) {
					warehouses = ShopMapper.parseWarehouses(ListsDataStore.getList(MapShopsActivity.this,
							seller.instanceUid, ListsDataStore.ListKey.SHOPS));
				} else {
					JSONObject jsonObject = LoyaltyApi.getWarehouseList(
							UserInfoStore.getSellerSession(MapShopsActivity.this, seller));
					if (JsonUtils.isSuccess(jsonObject)) {
						warehouses = ShopMapper.parseWarehouses(jsonObject);
					}
				}

				markerOptions = MarkerUtils.toMarkers(warehouses, seller);
				// Called on the worker thread after the markers are built, so onPostExecute runs
				// only after it returns and then uses mapHolder.map.
				MarkerUtils.waitForMap(mapHolder);
				return markerOptions != null;
			} catch (JSONException e) {
				Log.e("LoadListsTask", "Error parsing lists", e);
				return false;
			} catch (Exception e) {
				// Any other failure returns false without logging and leads to the connection
				// toast.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressBar.setVisibility(View.GONE);
			if (result) {
				// Warehouses and marker options are paired by index, so toMarkers must return one
				// option per warehouse in the same order.
				for (int i = 0; i < warehouses.size(); i++) {
					Warehouse warehouse = warehouses.get(i);
					MarkerOptions options = markerOptions.get(i);
					Marker marker = mapHolder.map.addMarker(options);
					markerShopIds.put(marker, warehouse.id);
				}
				mapHolder.map.setOnInfoWindowClickListener(new ShopMarkerClickListener());

				// The camera centres on the first marker; an empty list leaves it where it was.
				if (!markerOptions.isEmpty()) {
					MarkerOptions options = markerOptions.get(0);
					mapHolder.map.moveCamera(CameraUpdateFactory.newLatLng(options.getPosition()));
				}
			} else {
				ToastHelper.showErrorToast(MapShopsActivity.this, R.string.uni_toast_error_connection);
			}
		}
	}
}
