/*
 * Shows one discount of a seller. onCreate resolves the seller from the intent extras, binds and
 * tints the views, then starts LoadDiscountTask, which fetches the item over LoyaltyApi with the
 * seller's session on a worker thread. On the UI thread, onPostExecute either fills the icon,
 * text, period and shop rows through showDiscount or shows a toast. The load is cancelled in
 * onPause and started again in onResume, and tapping a shop row opens ShopActivity for that shop.
 */
package com.dorlanex.myshelf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.discounts.DiscountFull;
import com.dorlanex.myshelf.discounts.DiscountMapper;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.utils.ImageLoader;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.ColorParser;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.StaticListBinder;
import com.dorlanex.myshelf.utils.ToastHelper;

import org.json.JSONObject;

public class DiscountActivity
	extends AppCompatActivity
{
	/**
	 * The one load in flight. loadDiscount replaces it, and onResume checks whether it was
	 * cancelled to decide whether to reload.
	 */
	private LoadDiscountTask loadTask;

	/**
	 * Seller resolved in onCreate and used for tint colors, the API session and shop links. If it
	 * is null, onCreate returns before any view or load is set up.
	 */
	private Seller instance;
	/**
	 * Item id from the "discountID" extra, passed unchanged to getActivityItem.
	 */
	private String discountId;

	private ProgressBar progressBar;
	private ScrollView scrollView;
	private ImageView discountIcon;
	private TextView discountText;
	private TextView discountDate;
	private ViewGroup shopsLayout;
	private TextView shopsAllText;

	/**
	 * Accepts null. cancel(true) may interrupt the worker thread, and a cancelled AsyncTask never
	 * reaches onPostExecute, so the views are left untouched. A finished task is not cancelled.
	 */
	private void cancelTask(AsyncTask task)
	{
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
	}

	/**
	 * Called only from onPostExecute after a successful load. Without a remote icon the built-in
	 * drawable is tinted with the item's own color when present, otherwise with the seller's
	 * primary color.
	 */
	private void showDiscount(DiscountFull discountFull)
	{
		if (discountFull.icon == null) {
			discountIcon.setImageResource(R.drawable.ic_whatshot_white_48dp);
			if (discountFull.iconColor == null)
				discountIcon.setColorFilter(instance.getColor(Seller.ColorType.PRIMARY));
			else
				discountIcon.setColorFilter(ColorParser.parseColor(discountFull.iconColor));
		} else {
			ImageLoader.loadImage(this, discountFull.icon, discountIcon);
		}
		discountText.setText(discountFull.description);
		discountDate.setText(discountFull.getPeriodText(this));

		int shopsCount = discountFull.shops.size();
		// The binder gets the seller and a ShopSelectListener, so each bound row can open its
		// shop.
		StaticListBinder.bindItems(this, shopsLayout, R.layout.item_shop, discountFull.shops, shopsCount,
			new ShopSelectListener(), instance);
		// An item with no shops shows shopsAllText instead of rows, and any other count hides it.
		if (shopsCount == 0)
			shopsAllText.setVisibility(View.VISIBLE);
		else
			shopsAllText.setVisibility(View.GONE);
	}

	private void initViews()
	{
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		discountIcon = (ImageView) findViewById(R.id.discountIcon);
		discountText = (TextView) findViewById(R.id.discountText);
		discountDate = (TextView) findViewById(R.id.discountDate);
		shopsLayout = (ViewGroup) findViewById(R.id.discountLayoutShops);
		shopsAllText = (TextView) findViewById(R.id.discountTextShopsAll);

		// The action bar can be null depending on the theme. The up arrow it enables is handled in
		// onOptionsItemSelected.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void applyStyles()
	{
		// Needs both instance and progressBar, so it must run after the null check and after
		// initViews.
		LoadingIndicator.applyStatusBarTheme(this, instance);
		LoadingIndicator.tintProgressBar(progressBar, instance);
	}

	private void loadDiscount()
	{
		// Cancelling the previous task before replacing it leaves at most one task whose
		// onPostExecute writes to the views.
		cancelTask(loadTask);
		loadTask = new LoadDiscountTask();
		// The thread pool executor keeps this load from queuing behind other AsyncTasks on the
		// default serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount);

		Intent intentThis = getIntent();
		String instanceUID = intentThis.getStringExtra("instanceUID");
		discountId = intentThis.getStringExtra("discountID");

		instance = SellerServiceStore.getSeller(this, instanceUID);
		// With no seller the activity stays on the bare layout, and loadTask stays null, so
		// onResume never loads either.
		if (instance == null) {
			Log.e("DiscountActivity", "Intent has no Instance UID!");
			return;
		}

		initViews();
		applyStyles();
		// Order matters: onPreExecute touches progressBar and scrollView, so initViews must run
		// before the load starts.
		loadDiscount();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId()) {
			// Up finishes this screen instead of navigating to a declared parent.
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
	protected void onPause()
	{
		super.onPause();

		// A load cancelled here starts again in onResume.
		cancelTask(loadTask);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Only a task that onPause actually cancelled is restarted. A finished task is never
		// cancelled, so a completed load is not repeated on resume.
		if (loadTask != null && loadTask.isCancelled()) loadDiscount();
	}

	private class LoadDiscountTask
		extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Written on the worker thread and read in onPostExecute, and only set when the response
		 * reports success.
		 */
		private DiscountFull discount;

		// true - loaded, false - authorization error, null - connection error
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean result;
			try {
				// Any exception from the session lookup, the request or the mapper lands in the
				// catch and gives the connection-error result.
				JSONObject jsonObject = LoyaltyApi.getActivityItem(UserInfoStore.getSellerSession(DiscountActivity.this, instance), discountId);
				boolean success = JsonUtils.isSuccess(jsonObject);
				if (success) {
					discount = DiscountMapper.discountFullFromJson(jsonObject);
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPreExecute()
		{
			progressBar.setVisibility(View.VISIBLE);
			// The content stays hidden until a successful result makes it visible again.
			scrollView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			progressBar.setVisibility(View.GONE);
			// Checked first because showDiscount would fail on a null item. In that case the error
			// is only logged and the content stays hidden.
			if (Boolean.TRUE.equals(success) && discount == null) {
				Log.e("LoadDiscountFullTask", "Critical error. The Full Discount Item is not obtained");
			} else if (success == null) {
				ToastHelper.show(DiscountActivity.this, R.string.uni_toast_error_connection);
			} else if (success) {
				scrollView.setVisibility(View.VISIBLE);
				showDiscount(discount);
			} else {
				ToastHelper.show(DiscountActivity.this, R.string.uni_toast_error_authorization);
			}
		}

	}

	private class ShopSelectListener
		implements StaticListBinder.OnRowClickListener
	{
		@Override
		public void onSelect(String id)
		{
			Intent intentShop = new Intent(DiscountActivity.this, ShopActivity.class);
			intentShop.putExtra("shopID", id);
			// The seller is passed under the key "sellerInstanceUID", not the "instanceUID" key
			// this activity reads.
			intentShop.putExtra("sellerInstanceUID", instance.instanceUid);
			startActivity(intentShop);
		}
	}

}
