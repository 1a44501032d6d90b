/*
 * Acts as the app's entry screen. On creation it runs a chain of checks (a stored private key, a
 * filled profile, known invite instances), and at the first that fails it opens the login, profile
 * or invite screen and finishes itself. When the stored sellers point to one catalog it opens that
 * catalog instead. Otherwise it shows the sellers in a list or grid and refreshes them in a
 * background task that also saves them to the local store. Tapping a seller opens its screen, or
 * removes the seller remotely and locally through a second task that then reloads the list.
 */
package com.dorlanex.myshelf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.dorlanex.myshelf.adapter.SellerAdapter;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.sellers.SellerMapper;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.NameComparator;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Holds the latest load; loadSellers cancels it before replacing it, so a superseded load that
	 * has not finished does not deliver its result.
	 */
	private LoadSellersTask sellersTask;
	/**
	 * Cancelled in onPause, so a delete still in flight then triggers no reload.
	 */
	private DeleteSellerTask deleteTask;
	/**
	 * Shown over a list that already has items, while progressBar is used for an empty one; both
	 * stay null when onCreate redirects before setContentView.
	 */
	private ProgressBar horizontalProgress;
	private ProgressBar progressBar;
	private SellerAdapter sellerAdapter;

	/**
	 * Null-safe; cancel(true) also interrupts the worker thread if the task is running.
	 */
	private void cancelTask(AsyncTask task) {
		if (task != null) {
			task.cancel(true);
		}
	}

	/**
	 * The reload flag is handed to the load that follows a successful delete and decides whether
	 * that load shows progress and its result.
	 */
	private void deleteSeller(Seller seller, boolean reload) {
		deleteTask = new DeleteSellerTask(seller, reload);
		deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * finish() drops this list from the back stack, so Back from the catalog does not return here.
	 */
	private void openCatalog(String instanceUid) {
		Intent intent = new Intent(this, CatalogActivity.class);
		intent.putExtra("instanceUID", instanceUid);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Cancelling first means repeated calls, such as a reload after a delete, leave only the
	 * newest load active.
	 */
	private void loadSellers(boolean showProgressBar) {
		cancelTask(sellersTask);
		sellersTask = new LoadSellersTask(showProgressBar);
		sellersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initViews() {
		horizontalProgress = (ProgressBar) findViewById(R.id.progressBarHorizontal);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.mainFab);
		fab.setOnClickListener(this);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewGrid);

		int decorationSpacing = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		LinearLayoutManager layoutManager;
		// Landscape shows one horizontal row and portrait a two-column grid; GridLayoutManager
		// extends LinearLayoutManager, so one variable holds either.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
			recyclerView.addItemDecoration(new HorizontalSpacingDecoration(decorationSpacing));
		} else {
			layoutManager = new GridLayoutManager(this, 2);
			recyclerView.addItemDecoration(new GridSpacingDecoration(decorationSpacing));
		}

		sellerAdapter = new SellerAdapter(this, new SellerItemClickListener());
		recyclerView.setAdapter(sellerAdapter);
		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * Only the key's presence matters; without one the login screen opens and this one finishes,
	 * so onCreate must stop when this returns false.
	 */
	private boolean checkPrivateKey() {
		boolean hasKey = UserInfoStore.getLoyaltyInfo(
				this, UserInfoStore.LoyaltyField.PRIVATE_KEY) != null;

		if (!hasKey) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return false;
		}
		return true;
	}

	/**
	 * A stored first name counts as a completed profile; without one, ProfileActivity opens with
	 * TO_MAIN as its save behaviour.
	 */
	private boolean checkProfile() {
		boolean fillProfile = UserInfoStore.getLoyaltyUserInfo(
				this, UserInfoStore.UserField.FIRST_NAME) != null;

		if (!fillProfile) {
			Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
			intent.putExtra("behaviorSave", ProfileActivity.ProfileBehavior.TO_MAIN);
			startActivity(intent);
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Only a null id set sends the user to the invite screen with demo mode enabled; an empty set
	 * passes.
	 */
	private boolean checkInvite() {
		Set<String> instanceIds = UserInfoStore.getInstanceIds(this);
		if (instanceIds == null) {
			Intent intent = new Intent(this, InviteActivity.class);
			intent.putExtra("enableDemo", true);
			startActivity(intent);
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Returns true after opening a catalog. One stored instance and one stored seller opens that
	 * seller. With several sellers, it opens the first one in the set's iteration order whose
	 * baseUrl has "myshelf" before its first dot: "myshelf.x" splits to ["myshelf", "x"] and
	 * matches, "shop.myshelf" does not. One seller with two instances opens nothing.
	 */
	private boolean redirectIfSingleSeller() {
		Set<String> instanceIds = UserInfoStore.getInstanceIds(this);
		Set<String> sellerIds = SellerServiceStore.getSellerIds(this);
		if (instanceIds != null && sellerIds != null
				&& instanceIds.size() == 1 && sellerIds.size() == 1) {
			String sellerId = sellerIds.iterator().next();
			Seller seller = SellerServiceStore.getSeller(this, sellerId);
			if (seller != null) {
				openCatalog(seller.instanceUid);
				return true;
			}
		} else if (sellerIds != null && sellerIds.size() > 1) {
			for (String sellerId : sellerIds) {
				Seller seller = SellerServiceStore.getSeller(this, sellerId);
				if (seller != null) {
					if (seller.baseUrl != null) {
						// split takes a regex, so the dot is escaped; a bare "." would match every
						// character.
						String[] urlPart = seller.baseUrl.split("\\.");
						if (urlPart.length > 0 && urlPart[0].equals("myshelf")) {
							openCatalog(seller.instanceUid);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.mainFab:
				Intent intent = new Intent(MainActivity.this, InviteActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A failed check has already started another screen and called finish(), so returning here
		// skips inflating the layout.
		if (!checkPrivateKey()) {
			return;
		}

		if (!checkProfile()) {
			return;
		}

		if (!checkInvite()) {
			return;
		}

		// The catalog is already opening, so no layout is set; the load still runs without
		// progress, refreshing the stored sellers while onPostExecute skips all view work.
		if (redirectIfSingleSeller()) {
			loadSellers(false);
			return;
		}

		setContentView(R.layout.activity_main);
		initViews();

		// On recreation the stored sellers are shown directly, and the network load runs only when
		// the store is empty.
		if (savedInstanceState != null) {
			ArrayList<Seller> sellers = SellerServiceStore.getSellers(this);
			if (!sellers.isEmpty()) {
				Collections.sort(sellers, new NameComparator());
				sellerAdapter.replaceItems(sellers);
			} else {
				loadSellers(true);
			}
		} else {
			loadSellers(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		cancelTask(deleteTask);
	}

	private class SellerItemClickListener implements SellerAdapter.OnSellerSelectedListener {

		@Override
		public void onSellerSelected(Seller seller) {
			// A session missing its client id or secret makes the seller unusable: it is deleted
			// with a visible reload, and a not-available toast is shown.
			LoyaltyApi.SellerSession sellerSession = UserInfoStore.getSellerSession(MainActivity.this, seller);
			if (sellerSession.clientSecret != null && sellerSession.clientId != null) {
				Intent intent = new Intent(MainActivity.this, SellerActivity.class);
				intent.putExtra("instanceUID", seller.instanceUid);
				MainActivity.this.startActivity(intent);
			} else {
				deleteSeller(seller, true);
				ToastHelper.showToast(MainActivity.this, R.string.uni_toast_error_not_available);
			}
		}
	}

	/**
	 * Result codes: 0 is success (fresh or cached list), 1 a server-reported failure, 2 a JSON
	 * parse error, 3 an I/O error, and 4 any other exception; onPostExecute shows an authorization
	 * toast for 1 and a connection toast for 2 to 4.
	 */
	private class LoadSellersTask extends AsyncTask<Void, Void, Integer> {

		private ArrayList<Seller> sellers;
		private boolean showProgress;

		LoadSellersTask(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			if (showProgress) {
				// A list that already has items gets the thin horizontal bar so the items stay
				// visible; an empty one gets the central spinner.
				if (sellerAdapter != null && sellerAdapter.getItemCount() > 0) {
					horizontalProgress.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			try {
				// Offline, the stored list is sorted by name and reported as success, so no error
				// toast appears.
				if (!LoyaltyApi.isNetworkAvailable(MainActivity.this)) {
					sellers = SellerServiceStore.getSellers(MainActivity.this);
					Collections.sort(sellers, new NameComparator());
					return 0;
				}

				JSONObject jsonObject = LoyaltyApi.getSellerList(UserInfoStore.loadLoyaltyCredentials(MainActivity.this));

				if (JsonUtils.isSuccess(jsonObject)) {
					sellers = SellerMapper.sellersFromJson(MainActivity.this, jsonObject);
					// Saved so that later starts, the offline path and redirectIfSingleSeller see
					// the new list.
					SellerServiceStore.saveSellers(MainActivity.this, sellers);
					Collections.sort(sellers, new NameComparator());
				} else {
					return 1;
				}

			} catch (JSONException e) {
				Log.e("LoadSellersTask", "Parsing sellers error", e);
				return 2;
			} catch (IOException e) {
				return 3;
			} catch (Exception e) {
				Log.e("LoadSellersTask", "Critical error!", e);
				return 4;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer errorCode) {
			// A load without progress, such as the one started after a redirect in onCreate, ends
			// here without touching views.
			if (showProgress) {
				horizontalProgress.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.GONE);
				// Re-checks against the freshly stored sellers, so a result that now resolves to
				// one catalog opens that catalog instead of the list.
				if (redirectIfSingleSeller()) {
					return;
				}

				switch (errorCode) {
					case 0:
						sellerAdapter.replaceItems(sellers);
						break;
					case 1:
						ToastHelper.showErrorToast(MainActivity.this, R.string.uni_toast_error_authorization);
						break;
					default:
						ToastHelper.showErrorToast(MainActivity.this, R.string.uni_toast_error_connection);
				}
			}
		}
	}

	/**
	 * Returns true only when the server confirms the removal; only then are the local instance and
	 * seller records dropped and the list reloaded.
	 */
	private class DeleteSellerTask extends AsyncTask<Void, Void, Boolean> {

		private boolean reload;
		private Seller seller;

		DeleteSellerTask(Seller seller, boolean reload) {
			this.seller = seller;
			this.reload = reload;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			try {
				JSONObject jsonObject = LoyaltyApi.removeSeller(
						UserInfoStore.loadLoyaltyCredentials(MainActivity.this), seller.instanceUid);
				if (JsonUtils.isSuccess(jsonObject)) {
					UserInfoStore.removeInstance(MainActivity.this, seller.instanceUid);
					SellerServiceStore.removeSeller(MainActivity.this, seller.instanceUid);
				} else {
					return false;
				}
			} catch (JSONException e) {
				Log.e("DeleteSellerTask", "Error parsing server response", e);
				return false;
			} catch (IOException e) {
				return false;
			} catch (Exception e) {
				Log.e("DeleteSellerTask", "Critical error!", e);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				loadSellers(reload);
			}
		}
	}

	private class GridSpacingDecoration extends RecyclerView.ItemDecoration {

		private int spacing;

		GridSpacingDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// With spacing 16, an even position (left column) gets left 16 and right 8, and an odd
			// one gets left 8 and right 16, so the gap between columns is 8 + 8 = 16, matching the
			// outer edges.
			if (parent.getChildAdapterPosition(view) % 2 == 0) {
				outRect.left = spacing;
				outRect.right = spacing / 2;
			} else {
				outRect.left = spacing / 2;
				outRect.right = spacing;
			}

			outRect.bottom = spacing;
			// Positions 0 and 1 form the first grid row, and only they get a top offset of spacing
			// / 2.
			if (parent.getChildAdapterPosition(view) == 0 || parent.getChildAdapterPosition(view) == 1) {
				outRect.top = spacing / 2;
			}
		}
	}

	private class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {

		private int spacing;

		HorizontalSpacingDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int position = parent.getChildAdapterPosition(view);
			int itemCount = parent.getAdapter().getItemCount();

			// Inner gaps add up to spacing: with 16, the first item gets left 16 and right 8,
			// middle items 8 and 8, and the last 8 and 16. A single item is both first and last
			// and takes the first branch, giving left 16 and right 8.
			if (position == 0) {
				outRect.left = spacing;
				outRect.right = spacing / 2;
			} else if (position == itemCount - 1) {
				outRect.left = spacing / 2;
				outRect.right = spacing;
			} else {
				outRect.left = spacing / 2;
				outRect.right = spacing / 2;
			}

			outRect.top = spacing / 2;
			outRect.bottom = spacing;
		}
	}
}
