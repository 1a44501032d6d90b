/*
 * Lists a seller's discounts in a RecyclerView. onCreate resolves the seller, builds the list and
 * tints the progress bars, then LoadDiscountsTask picks between a fresh network fetch and the
 * locally stored list based on the list's age and connectivity. On success the adapter's items are
 * replaced; any failure shows a connection toast. The load is cancelled on pause and restarted on
 * resume. Selecting a row opens DiscountActivity for that id, but only while online.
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
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorlanex.myshelf.adapter.DiscountAdapter;
import com.dorlanex.myshelf.data.ListsDataStore;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.discounts.Discount;
import com.dorlanex.myshelf.discounts.DiscountMapper;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.utils.ItemDecorationDivider;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class DiscountsActivity
	extends AppCompatActivity
{
	/**
	 * The one load in flight. onResume restarts it only if onPause cancelled it.
	 */
	private LoadDiscountsTask loadTask;

	private Seller instance;

	private ProgressBar progressBarHorizontal;
	private ProgressBar progressBar;
	/**
	 * Created in initViews and reused across loads. Its item count decides which progress bar the
	 * next load shows.
	 */
	private DiscountAdapter discountsAdapter;

	private void cancelTask(AsyncTask task)
	{
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
	}

	private void initViews()
	{
		ViewGroup rootGroup = (ViewGroup) findViewById(R.id.activityRecyclerViewRoot);
		progressBarHorizontal = (ProgressBar) findViewById(R.id.progressBarHorizontal);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		// The shared recycler layout gets a white background here.
		rootGroup.setBackgroundColor(getResources().getColor(android.R.color.white));

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		// The adapter takes the seller, so initViews must run after the null check in onCreate.
		discountsAdapter = new DiscountAdapter(this, new DiscountSelectListener(), instance);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new ItemDecorationDivider(this));
		recyclerView.setAdapter(discountsAdapter);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void applyStyles()
	{
		LoadingIndicator.applyStatusBarTheme(this, instance);
		LoadingIndicator.tintProgressBar(progressBarHorizontal, instance);
		LoadingIndicator.tintProgressBar(progressBar, instance);
	}

	private void loadDiscounts()
	{
		cancelTask(loadTask);
		loadTask = new LoadDiscountsTask();
		// Cancelling first and using the pool executor works the same way as in DiscountActivity's
		// loader.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler_view);

		Intent intentThis = getIntent();
		String instanceUID = intentThis.getStringExtra("instanceUID");

		instance = SellerServiceStore.getSeller(this, instanceUID);
		// Without a seller nothing is built and loadTask stays null, so onResume never loads.
		if (instance == null) {
			Log.e("DiscountsActivity", "Intent has no Instance UID!");
			return;
		}

		initViews();
		applyStyles();
		loadDiscounts();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				result = true;
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onPause()
	{
		// A load cancelled here starts again in onResume.
		cancelTask(loadTask);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A load that finished before the pause is not repeated.
		if (loadTask != null && loadTask.isCancelled()) loadDiscounts();
	}

	private class LoadDiscountsTask
		extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Only assigned when the response reports success, and only read in that case.
		 */
		private ArrayList<Discount> discountList;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean result;
			try {
				JSONObject jsonObject;
				long dataAge = ListsDataStore.getListAgeMillis(DiscountsActivity.this, instance.instanceUid, ListsDataStore.ListKey.DISCOUNTS);
				// For example, an age of 45000 ms uses the stored list. An age of 90000 ms fetches
				// from the network when it is available, and falls back to the stored list when
				// offline.
				boolean needRefreshIfPossible = (dataAge >= 60000L);
				// Load from network only when cached data is older than a minute
				if (needRefreshIfPossible && LoyaltyApi.isNetworkAvailable(DiscountsActivity.this)) {
					jsonObject = LoyaltyApi.getActivityList(UserInfoStore.getSellerSession(DiscountsActivity.this, instance));
				} else {
					jsonObject = ListsDataStore.getList(DiscountsActivity.this, instance.instanceUid, ListsDataStore.ListKey.DISCOUNTS);
				}
				// The same success check applies whichever source produced the JSON.
				boolean success = JsonUtils.isSuccess(jsonObject);
				if (success) {
					discountList = DiscountMapper.discountsFromJson(jsonObject);
				}
				result = success;
			} catch (Exception e) {
				// Unlike DiscountActivity, every failure, authorization included, collapses to
				// false and ends in the connection toast.
				result = false;
			}
			return result;
		}

		@Override
		protected void onPreExecute()
		{
			// An empty list gets the full spinner. A refresh over existing rows shows only the
			// horizontal bar and keeps the rows visible.
			if (discountsAdapter == null || discountsAdapter.getItemCount() <= 0) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBarHorizontal.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// Both bars are hidden because either one may have been shown.
			progressBarHorizontal.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			if (success) {
				// The whole list is replaced with the new data, not merged.
				discountsAdapter.replaceItems(discountList);
			} else {
				// Error shown
				ToastHelper.show(DiscountsActivity.this, R.string.uni_toast_error_connection);
			}
		}

	}

	private class DiscountSelectListener
		implements DiscountAdapter.OnDiscountSelectedListener
	{
		@Override
		public void onDiscountSelected(String discountId)
		{
			// Checked up front because DiscountActivity always loads its item from the network.
			if (!LoyaltyApi.isNetworkAvailable(DiscountsActivity.this)) {
				ToastHelper.show(DiscountsActivity.this, R.string.uni_toast_error_disabled_offline);
				return;
			}

			Intent intentDiscount = new Intent(DiscountsActivity.this, DiscountActivity.class);
			intentDiscount.putExtra("instanceUID", instance.instanceUid);
			intentDiscount.putExtra("discountID", discountId);
			startActivity(intentDiscount);
		}
	}

}
