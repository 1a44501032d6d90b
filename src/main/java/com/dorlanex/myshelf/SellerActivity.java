/*
 * Shows one seller's loyalty screen: it loads the seller named by the intent's "instanceUID",
 * themes the header and widgets with the seller's colors, and fills the user info, barcode,
 * messages, purchases, discounts and shops cards from AsyncTasks on a shared static executor. Each
 * load method cancels the previous task of its kind before starting a new one. onResume always
 * reloads user info and messages but reloads purchases, discounts and shops only while their
 * containers have no rows. The seller's module options, fetched once per onCreate by OptionsTask,
 * and the rows actually bound together decide which cards are visible. The offline flag,
 * recomputed in onCreate and onResume, blocks catalog-style navigation and suppresses error
 * toasts, while the list tasks fall back to cached JSON when there is no network.
 */
package com.dorlanex.myshelf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.CartStorage;
import com.dorlanex.myshelf.data.ListsDataStore;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.database.MessageStore;
import com.dorlanex.myshelf.gcm.RegisterTokenService;
import com.dorlanex.myshelf.check.Check;
import com.dorlanex.myshelf.check.CheckMapper;
import com.dorlanex.myshelf.check.CheckPosition;
import com.dorlanex.myshelf.discounts.Discount;
import com.dorlanex.myshelf.discounts.DiscountMapper;
import com.dorlanex.myshelf.messages.MessagePreview;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.sellers.SellerMapper;
import com.dorlanex.myshelf.shop.ShopMapper;
import com.dorlanex.myshelf.shop.Warehouse;
import com.dorlanex.myshelf.userinfo.UserInfoMapper;
import com.dorlanex.myshelf.updater.MessagesUpdater;
import com.dorlanex.myshelf.utils.BarcodeGenerator;
import com.dorlanex.myshelf.utils.DateFormatter;
import com.dorlanex.myshelf.utils.ImageLoader;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.MenuBadgeUtils;
import com.dorlanex.myshelf.utils.PermissionUtils;
import com.dorlanex.myshelf.utils.StaticListBinder;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.dorlanex.myshelf.sellers.Seller.ColorType.PRIMARY;
import static com.dorlanex.myshelf.sellers.Seller.ColorType.SECONDARY;

/**
 * Activity that also serves as the click listener for the feature buttons and the barcode and info
 * cards; every method after onCreate assumes instance is non-null, because onCreate finishes early
 * otherwise.
 */
public class SellerActivity extends AppCompatActivity 
		implements View.OnClickListener {
	/**
	 * Turns the stored barcode string into the bitmap shown in barcodeImage.
	 */
	private BarcodeGenerator barcodeGenerator = new BarcodeGenerator();
	/**
	 * Keeps the last shown completion percent so the progress animation runs only when the stored
	 * value changes.
	 */
	private ProgressUpdater progressUpdater = new ProgressUpdater();
	/**
	 * True when no network was available at the last onCreate or onResume; click listeners and
	 * task result handlers read it on the UI thread.
	 */
	private boolean offline;
	/**
	 * Read from background tasks, hence volatile; loaded once in onCreate from UserInfoStore for
	 * this seller.
	 */
	private volatile LoyaltyApi.SellerSession serverSession;
	/**
	 * Each task field holds the most recent task of its kind so the matching load method and
	 * onPause can cancel it.
	 */
	private OptionsTask optionsTask;
	private MessagesTask messagesTask;
	private PurchasesTask purchasesTask;
	private DiscountsTask discountsTask;
	private ShopsTask shopsTask;
	/**
	 * Cached large logo found in applyTheme, or null when nothing was cached; UserInfoTask
	 * compares a fresh download against it and animates a swap only when it is non-null and
	 * differs.
	 */
	private Bitmap headerBitmap;
	// Set to use back navigation button 
	private boolean upEnabled;
	/**
	 * Loyalty credentials used for the user info request and for removing the seller when the
	 * seller session is rejected.
	 */
	private volatile LoyaltyApi.Credentials userSession;
	/**
	 * Static, so one pool is shared by every instance of this activity: 4 core threads, at most 9,
	 * extra threads stop after 1 second idle, and 128 queued tasks; threads beyond the core 4 are
	 * created only once the queue is full.
	 */
	private static final ThreadPoolExecutor taskExecutor
		= new ThreadPoolExecutor(4, 9, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue( 128 ));
	private UserInfoTask userInfoTask;
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts only reach a resumed
	 * screen.
	 */
	private SyncReceiver syncReceiver = new SyncReceiver();
	/**
	 * The seller being shown; stays null only when onCreate finished early for a missing or
	 * unknown UID.
	 */
	private Seller instance;
	private Toolbar toolbar;
	private CollapsingToolbarLayout collapsingToolbar;
	private ProgressBar messagesProgress, purchasesProgress,
			discountsProgress, shopsProgress, profileProgress;

	private ImageView headerImage, barcodeImage, purchasesEmptyImage;
	private TextView percentText, nameText, sinceText, salesAmountText, pointsText;
	private Button messagesButton, purchasesButton, discountsButton, shopsButton, catalogButton;
	private CardView barcodeCard, messagesCard, purchasesCard, discountsCard, shopsCard;
	private LinearLayout salesAmountGroup, pointsGroup, sinceGroup, messagesLayout,
		purchasesLayout, purchasesEmptyGroup, discountsLayout, shopsLayout;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_seller );
		Intent intent = getIntent();
		// The seller is resolved from the store by the intent's UID, so an unknown UID yields null
		// just like a missing extra.
		instance = SellerServiceStore.getSeller(this, intent.getStringExtra( "instanceUID" ));
		// Without a seller nothing below can be set up, so the screen closes.
		if ( instance == null ) {
			Log.e(SellerActivity.class.getSimpleName(), "Intent has no Instance UID!");
			finish();
			return;
		}

		// Checked once here to warn the user; onResume recomputes it.
		offline = !LoyaltyApi.isNetworkAvailable( this );
		if ( offline ) {
			ToastHelper.show( this, R.string.seller_toast_offline_mode );
		}

		// Must be read before bindViews, which uses it to decide whether the toolbar shows the up
		// arrow; it defaults to true when the extra is absent.
		upEnabled = intent.getBooleanExtra( "enableUP", true );
		// Both sessions have to be loaded before loadOptions, whose background step reads
		// serverSession.
		userSession = UserInfoStore.loadLoyaltyCredentials( this );
		serverSession = UserInfoStore.getSellerSession( this, instance );

		// Views must be bound before applyTheme, which tints them.
		bindViews();
		applyTheme();

		// Module options are fetched only here, not in onResume, so they refresh once per creation
		// of the screen.
		loadOptions();
		// The permission is requested on every creation while it is still not granted.
		if ( !PermissionUtils.hasLocationPermission( this ) ) {
			PermissionUtils.requestLocationPermission( this );
		}
	}

	/**
	 * Looks up every view once, wires clicks from the five buttons and two cards to onClick, and
	 * installs the toolbar as the action bar with no title.
	 */
	private void bindViews() {
		messagesButton = (Button) findViewById( R.id.contentSellerButtonMessages );
		purchasesButton = (Button) findViewById( R.id.contentSellerButtonPurchases );
		discountsButton = (Button) findViewById( R.id.contentSellerButtonDiscounts );
		shopsButton = (Button) findViewById( R.id.contentSellerButtonShops );
		catalogButton = (Button) findViewById( R.id.contentSellerButtonCatalog );

		messagesButton.setOnClickListener( this );
		purchasesButton.setOnClickListener( this );
		discountsButton.setOnClickListener( this );
		shopsButton.setOnClickListener( this );
		catalogButton.setOnClickListener( this );

		toolbar = (Toolbar) findViewById( R.id.toolbar );

		messagesProgress = (ProgressBar) findViewById( R.id.progressBarMessages );
		purchasesProgress = (ProgressBar) findViewById( R.id.progressBarPurchases );
		discountsProgress = (ProgressBar) findViewById( R.id.progressBarDiscounts );
		shopsProgress = (ProgressBar) findViewById( R.id.progressBarShops );
		profileProgress = (ProgressBar) findViewById( R.id.contentSellerProgressBarProfile );

		collapsingToolbar = (CollapsingToolbarLayout) findViewById( R.id.sellerCollapsingToolbarLayout );
		headerImage = (ImageView) findViewById( R.id.sellerImageHeader );
		barcodeImage = (ImageView) findViewById( R.id.contentSellerBarcodeImage );
		purchasesEmptyImage = (ImageView) findViewById( R.id.contentSellerPurchasesImageEmpty );

		percentText = (TextView) findViewById( R.id.contentSellerPercentText);
		nameText = (TextView) findViewById( R.id.contentSellerName );
		sinceText = (TextView) findViewById( R.id.contentSellerSinceValue );
		salesAmountText = (TextView) findViewById( R.id.contentSellerValueSalesAmount );
		// A TextView only scrolls a marquee while it is selected, so this lets long values scroll
		// if the layout uses marquee ellipsizing; points below get the same treatment.
		salesAmountText.setSelected( true );
		pointsText = (TextView) findViewById( R.id.contentSellerValuePoints );
		pointsText.setSelected( true );

		barcodeCard = (CardView) findViewById( R.id.contentSellerCardBarcode );
		messagesCard = (CardView) findViewById( R.id.contentSellerCardMessages );
		purchasesCard = (CardView) findViewById( R.id.contentSellerCardPurchases );
		discountsCard = (CardView) findViewById( R.id.contentSellerCardDiscounts );
		shopsCard = (CardView) findViewById( R.id.contentSellerCardShops );
		// Kept local because only its click is needed; it opens the profile screen.
		CardView cardInfo = (CardView) findViewById( R.id.contentSellerCardInfo );

		salesAmountGroup = (LinearLayout) findViewById( R.id.contentSellerGroupSalesAmount );
		pointsGroup = (LinearLayout) findViewById( R.id.contentSellerGroupPoints );
		sinceGroup = (LinearLayout) findViewById( R.id.contentSellerGroupSince );
		messagesLayout = (LinearLayout) findViewById( R.id.contentSellerLayoutMessages );
		purchasesLayout = (LinearLayout) findViewById( R.id.contentSellerLayoutPurchases );
		purchasesEmptyGroup = (LinearLayout) findViewById( R.id.contentSellerPurchasesGroupEmpty );
		discountsLayout = (LinearLayout) findViewById( R.id.contentSellerLayoutDiscounts );
		shopsLayout = (LinearLayout) findViewById( R.id.contentSellerLayoutShops );

		barcodeCard.setOnClickListener( this );
		cardInfo.setOnClickListener( this );

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(null);
			if ( upEnabled ) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * Applies seller colors: primary for the collapsing toolbar, its content scrim and the barcode
	 * tint; a darker primary for the status bar scrim; secondary for the percent text and
	 * empty-purchases icon. The toolbar itself is made transparent so the collapsing layout's
	 * color shows through it.
	 */
	private void applyTheme() {
		int color = getResources().getColor( android.R.color.transparent );
		collapsingToolbar.setContentScrimColor( instance.getColor(PRIMARY));
		collapsingToolbar.setStatusBarScrimColor(LoadingIndicator.darken( instance.getColor(PRIMARY), 15 ));
		collapsingToolbar.setBackgroundColor( instance.getColor(PRIMARY));
		toolbar.setBackgroundColor( color );
		// With a cached logo the header is set directly; otherwise it loads with a primary-color
		// placeholder and headerBitmap stays null, so UserInfoTask will not animate a swap later.
		headerBitmap = ImageLoader.loadCachedImage( this, instance.getLogoUrlBig());
		if ( headerBitmap == null ) {
			ImageLoader.loadImageWithPlaceholder(this,
					new ColorDrawable(instance.getColor(PRIMARY)),
					instance.getLogoUrlBig(), headerImage );
		} else {
			headerImage.setImageBitmap( headerBitmap );
		}
		barcodeImage.setColorFilter( instance.getColor(PRIMARY), PorterDuff.Mode.ADD);
		percentText.setTextColor( instance.getColor(SECONDARY));
		purchasesEmptyImage.setColorFilter( instance.getColor(SECONDARY));
		LoadingIndicator.tintButtonText( messagesButton, instance);
		LoadingIndicator.tintButtonText( purchasesButton, instance);
		LoadingIndicator.tintButtonText( discountsButton, instance);
		LoadingIndicator.tintButtonText( shopsButton, instance);
		LoadingIndicator.styleButtonBackground( catalogButton, instance);
		LoadingIndicator.tintProgressBar( messagesProgress, instance);
		LoadingIndicator.tintProgressBar( purchasesProgress, instance);
		LoadingIndicator.tintProgressBar( discountsProgress, instance);
		LoadingIndicator.tintProgressBar( shopsProgress, instance);
		LoadingIndicator.tintProgressBar( profileProgress, instance);
	}

	/**
	 * Null-safe because a task field is null until its first load; cancel(true) also interrupts a
	 * running background thread, and AsyncTask then calls onCancelled instead of onPostExecute, so
	 * a cancelled task never touches the views.
	 */
	private void cancelTask( AsyncTask task ) {
		if ( task != null ) {
			task.cancel( true );
		}
	}

	/**
	 * The visibility helpers use GONE rather than INVISIBLE so hidden buttons and cards give up
	 * their layout space.
	 */
	private void setMessagesButtonVisible( boolean visible ) {
		if ( visible ) {
			messagesButton.setVisibility( View.VISIBLE );
		} else {
			messagesButton.setVisibility( View.GONE );
		}
	}

	private void setPurchasesButtonVisible( boolean visible ) {
		if ( visible ) {
			purchasesButton.setVisibility( View.VISIBLE );
		} else {
			purchasesButton.setVisibility( View.GONE );
		}
	}

	private void setDiscountsButtonVisible( boolean visible ) {
		if ( visible ) {
			discountsButton.setVisibility( View.VISIBLE );
		} else {
			discountsButton.setVisibility( View.GONE );
		}
	}

	private void setShopsButtonVisible( boolean visible ) {
		if ( visible ) {
			shopsButton.setVisibility( View.VISIBLE );
		} else {
			shopsButton.setVisibility( View.GONE );
		}
	}

	/**
	 * A hidden barcode card also loses its click listener, and showing it restores the listener
	 * set in bindViews.
	 */
	private void setBarcodeCardVisible( boolean visible ) {
		if ( visible ) {
			barcodeCard.setVisibility( View.VISIBLE );
			barcodeCard.setOnClickListener( this );
		} else {
			barcodeCard.setVisibility( View.GONE );
			barcodeCard.setOnClickListener( null );
		}
	}

	private void setMessagesCardVisible( boolean visible ) {
		if ( visible ) {
			messagesCard.setVisibility( View.VISIBLE );
		} else {
			messagesCard.setVisibility( View.GONE );
		}
	}

	private void setPurchasesCardVisible( boolean visible ) {
		if ( visible ) {
			purchasesCard.setVisibility( View.VISIBLE );
		} else {
			purchasesCard.setVisibility( View.GONE );
		}
	}

	private void setDiscountsCardVisible( boolean visible ) {
		if ( visible ) {
			discountsCard.setVisibility( View.VISIBLE );
		} else {
			discountsCard.setVisibility( View.GONE );
		}
	}

	private void setShopsCardVisible( boolean visible ) {
		if ( visible ) {
			shopsCard.setVisibility( View.VISIBLE );
		} else {
			shopsCard.setVisibility( View.GONE );
		}
	}

	private void setCatalogButtonVisible( boolean visible ) {
		if ( visible ) {
			catalogButton.setVisibility( View.VISIBLE );
		} else {
			catalogButton.setVisibility( View.GONE );
		}
	}

	private void setPurchasesEmptyVisible( boolean visible ) {
		if ( visible ) {
			purchasesEmptyGroup.setVisibility( View.VISIBLE );
		} else {
			purchasesEmptyGroup.setVisibility( View.GONE );
		}
	}

	private boolean isPurchasesEmptyGroupVisible() {
		return purchasesEmptyGroup.getVisibility() == View.VISIBLE;
	}

	private void setSalesGroupVisible( boolean visible ) {
		if ( visible ) {
			salesAmountGroup.setVisibility( View.VISIBLE );
		} else {
			salesAmountGroup.setVisibility( View.GONE );
		}
	}

	/**
	 * True until a barcode bitmap has been drawn or whenever the card is gone; OptionsTask uses it
	 * so enabling the ecard module alone cannot reveal an empty card.
	 */
	private boolean isBarcodeHidden() {
		return barcodeImage.getDrawable() == null || barcodeCard.getVisibility() == View.GONE;
	}

	private void setPointsGroupVisible(boolean visible ) {
		if ( visible ) {
			pointsGroup.setVisibility( View.VISIBLE );
		} else {
			pointsGroup.setVisibility( View.GONE );
		}
	}

	/**
	 * The hasNo checks count the rows a task has bound into each container, zero until the first
	 * successful bind.
	 */
	private boolean hasNoMessages() {
		return messagesLayout.getChildCount() == 0;
	}

	private void setSinceGroupVisible(boolean visible ) {
		if ( visible ) {
			sinceGroup.setVisibility( View.VISIBLE );
		} else {
			sinceGroup.setVisibility( View.GONE );
		}
	}

	private boolean hasNoPurchaseItems() {
		return purchasesLayout.getChildCount() == 0;
	}

	private boolean hasNoDiscountItems() {
		return discountsLayout.getChildCount() == 0;
	}

	private boolean hasNoShopItems() {
		return shopsLayout.getChildCount() == 0;
	}

	private void registerToken() {
		// Reads the seller session from the store again rather than using the serverSession field;
		// runs on the UserInfoTask background thread.
		RegisterTokenService.enqueue( this, UserInfoStore.getSellerSession( this, instance ));
	}

	/**
	 * Each load method follows the same pattern: cancel the previous task of the same kind, then
	 * run a fresh one on the shared executor.
	 */
	private void loadOptions() {
		cancelTask( optionsTask );
		optionsTask = new OptionsTask();
		optionsTask.executeOnExecutor( taskExecutor );
	}

	private void loadMessages() {
		cancelTask( messagesTask );
		messagesTask = new MessagesTask();
		messagesTask.executeOnExecutor( taskExecutor );
	}

	private void loadPurchases() {
		cancelTask( purchasesTask );
		purchasesTask = new PurchasesTask();
		purchasesTask.executeOnExecutor( taskExecutor );
	}

	private void loadDiscounts() {
		cancelTask( discountsTask );
		discountsTask = new DiscountsTask();
		discountsTask.executeOnExecutor( taskExecutor );
	}

	private void loadShops() {
		cancelTask( shopsTask );
		shopsTask = new ShopsTask();
		shopsTask.executeOnExecutor( taskExecutor );
	}

	private void loadUserInfo() {
		cancelTask( userInfoTask );
		userInfoTask = new UserInfoTask();
		userInfoTask.executeOnExecutor( taskExecutor );
	}

	@Override
	public void onClick( View view ) {
		Intent intent;
		// Each branch opens a screen scoped to this seller through "instanceUID", except the info
		// card, which opens the profile screen with its save behavior set to FINISH.
		switch ( view.getId() ) {
			case R.id.contentSellerCardBarcode:
				intent = new Intent( this, BarcodeActivity.class );
				intent.putExtra( "instanceUID", instance.instanceUid );
				startActivity( intent );
				break;
			case R.id.contentSellerCardInfo:
				intent = new Intent( this, ProfileActivity.class );
				intent.putExtra( "behaviorSave", ProfileActivity.ProfileBehavior.FINISH );
				startActivity( intent );
				break;
			case R.id.contentSellerButtonPurchases:
				intent = new Intent( this, PurchasesActivity.class );
				intent.putExtra( "instanceUID", instance.instanceUid );
				startActivity( intent );
				break;
			case R.id.contentSellerButtonMessages:
				intent = new Intent( this, MessageActivity.class );
				intent.putExtra( "instanceUID", instance.instanceUid );
				intent.putExtra( "behaviorUP", MessageActivity.MessageBehavior.FINISH );
				startActivity( intent );
				break;
			case R.id.contentSellerButtonCatalog:
				// The catalog needs the network, so offline it only shows a toast and opens
				// nothing.
				if ( offline ) {
					ToastHelper.show( this, R.string.uni_toast_error_disabled_offline );
					break;
				}
				intent = new Intent( this, CatalogActivity.class);
				intent.putExtra( "instanceUID", instance.instanceUid );
				startActivity( intent );
				break;
			case R.id.contentSellerButtonDiscounts:
				intent = new Intent( this, DiscountsActivity.class);
				intent.putExtra( "instanceUID", instance.instanceUid );
				startActivity( intent );
				break;
			case R.id.contentSellerButtonShops:
				intent = new Intent( this, ShopsActivity.class);
				intent.putExtra( "instanceUID", instance.instanceUid );
				startActivity( intent );
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.menu_seller, menu );
		// The cart icon gets a badge whose count is this seller's cart size; onResume calls
		// invalidateOptionsMenu, which rebuilds the menu and so refreshes the count after
		// returning from the cart.
		MenuBadgeUtils.bindBadge( this, menu, R.id.action_cart,
				R.id.itemActionCartCount, new MenuBadgeUtils.CountProvider() {
					@Override
					public int getCount() {
						return CartStorage.getCartSize( SellerActivity.this, instance.instanceUid);
					}
				});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = true;
		Intent intent;
		switch ( item.getItemId() ) {
			case R.id.action_cart:
				intent = new Intent( this, CartActivity.class );
				intent.putExtra( "instanceUID", instance.instanceUid );
				startActivity( intent );
				break;
			case R.id.action_permissions:
				intent = new Intent( this, PermissionsActivity.class );
				intent.putExtra( "instanceUID", instance.instanceUid );
				startActivity( intent );
				break;
			// The up arrow simply finishes this screen instead of navigating to a parent.
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected( item );
				break;
		}
		return result;
	}

	/**
	 * Stops listening for message broadcasts and cancels the messages, discounts, shops and user
	 * info tasks; the options and purchases tasks are left running.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance( this )
				.unregisterReceiver(syncReceiver );
		cancelTask( messagesTask );
		cancelTask( discountsTask );
		cancelTask( shopsTask );
		cancelTask( userInfoTask );
	}

	@Override
	public void onResume() {
		super.onResume();
		invalidateOptionsMenu();
		// Recomputed on each resume so the offline checks reflect the current network state.
		offline = !LoyaltyApi.isNetworkAvailable( this );
		LocalBroadcastManager.getInstance( this )
				.registerReceiver(syncReceiver,
						new IntentFilter( "messageReceived" ));
		// Runs before the loads so the percent shows the stored value at once.
		progressUpdater.refreshPercent();
		loadUserInfo();
		loadMessages();
		// Purchases, discounts and shops reload only while their containers are empty, so once
		// rows are bound, later resumes keep them.
		if ( hasNoPurchaseItems() ) {
			loadPurchases();
		}
		if ( hasNoDiscountItems() ) {
			loadDiscounts();
		}
		if ( hasNoShopItems() ) {
			loadShops();
		}
	}

	/**
	 * Holds only the last displayed percent; because it starts at 0, a stored value of 0 never
	 * changes the text or runs the animation.
	 */
	private class ProgressUpdater {
		private int lastPercent;

		ProgressUpdater() {
			lastPercent = 0;
		}

		/**
		 * Shows the stored profile completion and animates the progress bar when it changed
		 */
		void refreshPercent() {
			int percent = UserInfoStore.getProfileCompletion( SellerActivity.this );
			if ( percent != lastPercent ) {
				lastPercent = percent;
				percentText.setText( getString( R.string.uni_progress_percent_text, percent ));
				// Animates the bar's progress from 0 to the new percent over 1000 ms with
				// acceleration; for example, 40 stored on the first resume animates 0 to 40, and a
				// later resume still at 40 does nothing.
				ObjectAnimator animator = ObjectAnimator.ofInt( profileProgress, "progress", 0, percent );
				animator.setDuration( 1000 );
				animator.setInterpolator( new AccelerateInterpolator() );
				animator.start();
			}
		}
	}

	/**
	 * Refreshes the header logo and the user's profile and loyalty data, registering a push token
	 * when needed, and closes the screen for good when the server no longer knows this seller
	 * session.
	 */
	private class UserInfoTask extends AsyncTask<Void, Void, Boolean> {
		/** Whether the push token may be registered if it's missing */
		private boolean shouldRegisterToken;
		/** False if the stored authorization data was rejected and removed */
		private boolean sessionValid = true;
		/** True if a new header was downloaded and should be swapped in using animation */
		private boolean headerChanged;
		/**
		 * Set in the background and read in onPostExecute when the header swap animation ends.
		 */
		private Bitmap downloadedHeader;

		@Override
		protected void onPreExecute() {
			// Checked on the UI thread before the background step so doInBackground only reads the
			// flag.
			shouldRegisterToken = RegisterTokenService.checkPlayServices( SellerActivity.this );
			// Show cached data
			populateUserFields();
		}

		@Override
		protected Boolean doInBackground( Void... unused ) {
			boolean result;
			try {
				// A download that differs from the cached bitmap stores the current time in
				// milliseconds as the seller's logo signature and marks the header for an animated
				// swap; with no cached bitmap, or an identical one, nothing is saved.
				downloadedHeader = ImageLoader.downloadImage( SellerActivity.this, instance.getLogoUrlBig());
				if ( headerBitmap != null && downloadedHeader != null && !headerBitmap.sameAs( downloadedHeader )) {
					SellerServiceStore.saveLogoSignature( SellerActivity.this, instance.instanceUid,
							String.valueOf( System.currentTimeMillis() ));
					headerChanged = true;
				}
				JSONObject jsonUserValidation = LoyaltyApi.getCustomerInfo( serverSession );
				if ( JsonUtils.isSuccess( jsonUserValidation )) {
					// The token is registered when Play Services allow it and either the server
					// reports no token for this customer or no token is stored locally for this
					// seller.
					String gcmToken = SellerServiceStore.getGcmToken( SellerActivity.this, instance.instanceUid);
					boolean tokenValid = UserInfoMapper.hasGcmToken( jsonUserValidation );
					if ( shouldRegisterToken && ( !tokenValid || gcmToken == null )) {
						registerToken();
					}
					UserInfoMapper.saveExtraFields( SellerActivity.this, jsonUserValidation, instance.instanceUid);
					// User info is fetched with the loyalty credentials only after the seller
					// session was accepted, and saved before onPostExecute reads the store back.
					JSONObject jsonUserInfo = LoyaltyApi.getUserInfo( userSession );
					UserInfoMapper.saveUserInfo( SellerActivity.this, jsonUserInfo);
					result = true;
				} else {
					String errorCode = JsonUtils.getErrorCode( jsonUserValidation );
					// A NOT_FOUND error or a session without a client id counts as obsolete: local
					// data for this seller is removed, the seller is removed through the API, and
					// sessionValid is cleared so onPostExecute restarts the app.
					if ( "NOT_FOUND".equals( errorCode ) || serverSession.clientId == null ) {
						// Obsolete Session
						UserInfoStore.removeInstance( SellerActivity.this, instance.instanceUid);
						SellerServiceStore.removeSeller( SellerActivity.this, instance.instanceUid);
						LoyaltyApi.removeSeller( userSession, instance.instanceUid);
						sessionValid = false;
					}
					result = false;
				}
			} catch ( JSONException e ) {
				Log.e( "LoadUserInfoTask", "Server returns invalid response!", e );
				result = false;
			} catch ( IOException e ) {
				result = false;
			} catch ( Exception e ) {
				Log.e( "LoadUserInfoTask", "Critical error!", e );
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute( Boolean result ) {
			// Fades the old header to 0.2 alpha over 200 ms, then swaps in the downloaded bitmap
			// and fades back over another 200 ms.
			if ( headerChanged ) {
				headerImage.animate()
						.alpha( 0.2f )
						.setDuration( 200 )
						.setListener( new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart( Animator animation ) {
							}

							@Override
							public void onAnimationRepeat( Animator animation ) {
							}

							@Override
							public void onAnimationEnd( Animator animation ) {
								headerImage.setImageBitmap( downloadedHeader );
								// The listener is cleared on the second animation; otherwise this
								// same listener would fire again at its end and restart the fade.
								headerImage.animate()
										.alphaBy( 1 )
										.setDuration( 200 )
										.setListener( null );
							}

							@Override
							public void onAnimationCancel( Animator animation ) {
							}
						} );
			}
			// On success the fields are filled again from what the background step saved; on
			// failure the cached values shown in onPreExecute remain.
			if ( result ) {
				populateUserFields();
			} else {
				if ( !sessionValid ) {
					Log.e( "LoadUserInfoTask", "User authorization data is invalid and was removed!" );
					Intent intent = new Intent( SellerActivity.this, MainActivity.class );
					// Clearing the task and starting MainActivity fresh means back cannot return
					// to this seller after its data was removed.
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK );
					startActivity( intent );
					finish();
				} else if ( !offline ) {
					ToastHelper.show( SellerActivity.this, R.string.seller_toast_user_info_problem );
				}
			}
		}

		/** Fields are loaded in background or stay the same if request failed */
		private void populateUserFields() {
			String firstName = UserInfoStore.getLoyaltyUserInfo( SellerActivity.this, UserInfoStore.UserField.FIRST_NAME );
			String lastName = UserInfoStore.getLoyaltyUserInfo( SellerActivity.this, UserInfoStore.UserField.LAST_NAME );
			String patronymic = UserInfoStore.getLoyaltyUserInfo( SellerActivity.this, UserInfoStore.UserField.PATRONYMIC );
			// Missing parts become empty strings but the separating spaces remain, so first name
			// "Ann", no patronymic and last name "Lee" give "Ann  Lee" with two spaces.
			String fullName = ( firstName == null ? "" : firstName ) + " " +
					( patronymic == null ? "" : patronymic ) + " " + ( lastName == null ? "" : lastName );

			String barcode = UserInfoStore.getSellerUserInfo( SellerActivity.this, UserInfoStore.UserField.BARCODE, instance.instanceUid );
			String salesAmount = UserInfoStore.getSellerUserInfo( SellerActivity.this, UserInfoStore.UserField.SALES_AMOUNT, instance.instanceUid);
			String points = UserInfoStore.getSellerUserInfo( SellerActivity.this, UserInfoStore.UserField.POINTS, instance.instanceUid);
			String registerDate = UserInfoStore.getLoyaltyUserInfo( SellerActivity.this, UserInfoStore.UserField.REGISTER_DATE );
			// A missing or non-numeric register date makes parseLong throw; registerDate is then
			// set to null so the since group is hidden rather than showing a zero time.
			long registerTime = 0L;
			try {
				registerTime = Long.parseLong( registerDate );
			} catch ( Exception e ) {
				registerDate = null;
			}
			Seller.ModuleOptions moduleOptions = instance.getModules();
			// The barcode card is shown only when a barcode is stored and the ecard module is
			// known and enabled.
			if ( barcode != null && moduleOptions != null && moduleOptions.ecard) {
				setBarcodeCardVisible(true);
				barcodeImage.setImageBitmap( barcodeGenerator.encodeBitmap( barcode ));
			} else {
				setBarcodeCardVisible( false );
			}
			// Sales amount and points fall back to the empty placeholder string when the mapper
			// rejects the stored value.
			if ( UserInfoMapper.isSalesAmountValid( salesAmount )) {
				salesAmountText.setText( salesAmount );
			} else {
				salesAmountText.setText( R.string.seller_value_empty );
			}
			if ( UserInfoMapper.isPointsValid( points )) {
				pointsText.setText( points );
			} else {
				pointsText.setText( R.string.seller_value_empty );
			}
			nameText.setText( fullName );
			if ( registerDate != null && !registerDate.isEmpty()) {
				setSinceGroupVisible( true );
				sinceText.setText( DateFormatter.formatDate( registerTime ));
			} else {
				setSinceGroupVisible( false );
			}
		}
	}

	/**
	 * Applies the seller's stored module options at once, then fetches fresh options, stores them
	 * on the seller and applies them again on success.
	 */
	private class OptionsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			Seller.ModuleOptions moduleOptions = instance.getModules();
			if ( moduleOptions != null ) {
				applyModuleOptions( instance);
			}
		}

		@Override
		protected Boolean doInBackground( Void... unused ) {
			boolean result;
			try {
				// Any failure leaves the previously stored modules in place and skips the second
				// apply.
				JSONObject jsonSellerInfo = LoyaltyApi.getSellerInfo( serverSession );
				if ( JsonUtils.isSuccess( jsonSellerInfo )) {
					Seller.ModuleOptions moduleOptions = SellerMapper.modulesFromJson( jsonSellerInfo );
					instance.setModules(moduleOptions);
					SellerServiceStore.saveSeller( SellerActivity.this, instance);
					result = true;
				} else {
					result = false;
				}
			} catch ( JSONException e ) {
				Log.e( "LoadOptionsTask", "Error while parsing enabled modules", e );
				result = false;
			} catch ( Exception e ) {
				Log.e( "LoadOptionsTask", "Error while loading enabled modules", e );
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute( Boolean result ) {
			if ( result ) {
				applyModuleOptions( instance);
			}
		}

		/**
		 * Cards that depend on loaded content, such as discounts, shops and the barcode, are shown
		 * only when their module is on and content is already present; the list tasks repeat this
		 * check after they bind, so either order of completion ends in the same state.
		 */
		private void applyModuleOptions( Seller seller ) {
			Seller.ModuleOptions moduleOptions = seller.getModules();
			if ( moduleOptions != null ) {
				setDiscountsCardVisible( moduleOptions.discounts && !hasNoDiscountItems() );
				setShopsCardVisible( moduleOptions.shops && !hasNoShopItems() );
				setBarcodeCardVisible( moduleOptions.ecard && !isBarcodeHidden() );
				setPurchasesCardVisible( moduleOptions.purchases);
				setCatalogButtonVisible( moduleOptions.catalog);
				setSalesGroupVisible( moduleOptions.sellAmount);
				setPointsGroupVisible( moduleOptions.points);
			}
		}
	}

	private class MessagesTask extends AsyncTask<Void, Void, Void> {
		private final int pageSize = 10;
		private ArrayList<MessagePreview> messages;

		@Override
		protected void onPreExecute() {
			// The spinner is shown only while no message rows are bound, so a refresh does not
			// flash it over existing rows.
			if ( hasNoMessages() ) {
				messagesProgress.setVisibility( View.VISIBLE );
			}
		}

		@Override
		protected Void doInBackground( Void... unused ) {
			try {
				// Messages are first synced from the server into the local store and then read
				// back for this seller; any exception leaves messages null.
				MessagesUpdater.updateMessages( SellerActivity.this, serverSession );
				messages = MessageStore.getMessagesByInstance( SellerActivity.this, instance.instanceUid);
			} catch ( JSONException e ) {
				Log.e( SellerActivity.class.getSimpleName(), "Can't parse server response", e );
			} catch ( Exception e ) {
				Log.e( SellerActivity.class.getSimpleName(), "Error while loading messages list", e );
			}
			return null;
		}

		@Override
		protected void onPostExecute( Void unused ) {
			if ( hasNoMessages() ) {
				messagesProgress.setVisibility( View.GONE );
			}

			// With messages null nothing is rebound and the card keeps its current state.
			if ( messages != null ) {
				int totalSize = messages.size();
				// At most 2 rows are bound and the button to see all appears only with more than
				// 2: for 5 messages, 2 rows and the button; for 2, two rows and no button; for 0,
				// the card is hidden.
				int maxSize = totalSize > 2 ? 2 : totalSize;
				StaticListBinder.bindItems( SellerActivity.this, messagesLayout, R.layout.item_message, messages, maxSize, new MessageClickListener(), instance);
				setMessagesButtonVisible( totalSize > 2 );
				setMessagesCardVisible( !hasNoMessages() );
			}
		}
	}

	private class PurchasesTask extends AsyncTask<Void, Void, Boolean> {
		private final int pageSize = 10;
		private final int pageOffset = 0;
		private ArrayList<CheckPosition> purchases;

		@Override
		protected void onPreExecute() {
			// The spinner is skipped while the empty-purchases placeholder is already shown.
			if ( !isPurchasesEmptyGroupVisible() ) {
				purchasesProgress.setVisibility( View.VISIBLE );
			}
		}

		@Override
		protected Boolean doInBackground( Void... unused ) {
			ArrayList<Check> checks = null;
			boolean result;
			try {
				// Offline, the last saved receipt list is used; online, the first page of 10
				// receipts at offset 0 is fetched and cached with "10;0" as its extra value.
				if ( !LoyaltyApi.isNetworkAvailable( SellerActivity.this )) {
					// No network! Show cached
					JSONObject jsonCached = ListsDataStore.getList( SellerActivity.this, instance.instanceUid, ListsDataStore.ListKey.PURCHASES);
					checks = CheckMapper.parseChecks( jsonCached );
				} else {
					// Have network
					JSONObject jsonReceipts = LoyaltyApi.getReceiptList( serverSession, pageSize, pageOffset );
					if ( JsonUtils.isSuccess( jsonReceipts )) {
						ListsDataStore.saveList(SellerActivity.this, instance.instanceUid, ListsDataStore.ListKey.PURCHASES, jsonReceipts, pageSize + ";" + pageOffset);
						checks = CheckMapper.parseChecks( jsonReceipts );
					}
				}
				if ( checks != null ) {
					purchases = new ArrayList<>();
					// Positions from each check are appended until more than 2 are collected;
					// checks with 1, 1 and 3 positions give 1, then 2, then 5, which stops the
					// loop with 5 positions.
					for ( Check check : checks ) {
						purchases.addAll( check.getPositions() );
						int purchasesListSize = purchases.size();
						// Only the first few positions are shown
						if ( purchasesListSize > 2 ) {
							break;
						}
					}
				}
				// An empty list still counts as success; result is false when no checks were
				// obtained, such as an unsuccessful online response.
				result = purchases != null;
			} catch ( JSONException e ) {
				Log.e( "LoadPurchasesTask", "Error while parsing Purchases Lists", e );
				result = false;
			} catch ( IOException e ) {
				result = false;
			} catch ( Exception e ) {
				Log.e( "LoadPurchasesTask", "Critical error!", e );
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute( Boolean result ) {
			// The spinner is hidden in both outcomes.
			purchasesProgress.setVisibility( View.GONE );
			if ( result ) {
				int totalSize = purchases.size();
				int maxSize = totalSize > 2 ? 2 : totalSize;
				StaticListBinder.bindItems( SellerActivity.this, purchasesLayout, R.layout.item_check_position, purchases, maxSize, new CatalogItemClickListener(), instance);
				// After binding, an empty container shows the empty placeholder and hides the
				// button to see all purchases, and any rows do the opposite.
				boolean noPurchases = hasNoPurchaseItems();
				setPurchasesEmptyVisible( noPurchases );
				setPurchasesButtonVisible( !noPurchases );
				// A failed earlier load hid the card; the purchases module decides again.
				Seller.ModuleOptions moduleOptions = instance.getModules();
				// Unlike discounts and shops, unknown module options still show the purchases
				// card.
				setPurchasesCardVisible( moduleOptions == null || moduleOptions.purchases );
			} else {
				if ( !offline ) {
					ToastHelper.show( SellerActivity.this, R.string.seller_toast_purchases_problem );
				}
				setPurchasesCardVisible( false );
			}
		}
	}

	private class DiscountsTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<Discount> discounts;

		@Override
		protected void onPreExecute() {
			// Shows the spinner unconditionally, even when rows from an earlier load exist.
			discountsProgress.setVisibility( View.VISIBLE );
		}

		@Override
		protected Boolean doInBackground( Void... unused ) {
			boolean result;
			try {
				if ( !LoyaltyApi.isNetworkAvailable( SellerActivity.this )) {
					// No network! Show cached
					JSONObject jsonCached = ListsDataStore.getList( SellerActivity.this, instance.instanceUid, ListsDataStore.ListKey.DISCOUNTS);
					discounts = DiscountMapper.discountsFromJson( jsonCached );
				} else {
					// Have network
					JSONObject jsonDiscounts = LoyaltyApi.getActivityList( serverSession );
					if ( JsonUtils.isSuccess( jsonDiscounts )) {
						ListsDataStore.saveList(SellerActivity.this, instance.instanceUid, ListsDataStore.ListKey.DISCOUNTS, jsonDiscounts, null);
						discounts = DiscountMapper.discountsFromJson( jsonDiscounts );
					}
				}
				// Failures leave discounts null and result false, which hides the card.
				result = discounts != null;
			} catch ( JSONException e ) {
				Log.e( "LoadDiscountsTask", "Error while parsing Discounts Lists", e );
				result = false;
			} catch ( IOException e ) {
				result = false;
			} catch ( Exception e ) {
				Log.e( "LoadDiscountsTask", "Critical error!", e );
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute( Boolean result ) {
			// At most 2 discounts are bound, with the button to see all shown only when there are
			// more than 2.
			discountsProgress.setVisibility( View.GONE );
			if ( result ) {
				int totalSize = discounts.size();
				int maxSize = totalSize > 2 ? 2 : totalSize;
				StaticListBinder.bindItems( SellerActivity.this, discountsLayout, R.layout.item_discount, discounts, maxSize, new DiscountClickListener(), instance);
				setDiscountsButtonVisible( totalSize > 2 );
				// The card needs bound rows and module options that are known and enable
				// discounts; unknown options hide it.
				Seller.ModuleOptions moduleOptions = instance.getModules();
				setDiscountsCardVisible( !hasNoDiscountItems() && moduleOptions != null
						&& moduleOptions.discounts);
			} else {
				if ( !offline ) {
					ToastHelper.show( SellerActivity.this, R.string.seller_toast_discounts_problem );
				}
				setDiscountsCardVisible( false );
			}
		}
	}

	private class ShopsTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<Warehouse> shops;

		@Override
		protected void onPreExecute() {
			// Mirrors DiscountsTask for the seller's shops: cached list when offline, fresh fetch
			// and cache when online.
			shopsProgress.setVisibility( View.VISIBLE );
		}

		@Override
		protected Boolean doInBackground( Void... unused ) {
			boolean result;
			try {
				if ( !LoyaltyApi.isNetworkAvailable( SellerActivity.this )) {
					// No network! Show cached
					JSONObject jsonCached = ListsDataStore.getList( SellerActivity.this, instance.instanceUid, ListsDataStore.ListKey.SHOPS);
					shops = ShopMapper.parseWarehouses( jsonCached );
				} else {
					// Have network
					JSONObject jsonWarehouses = LoyaltyApi.getWarehouseList( serverSession );
					if ( JsonUtils.isSuccess( jsonWarehouses )) {
						ListsDataStore.saveList(SellerActivity.this, instance.instanceUid, ListsDataStore.ListKey.SHOPS, jsonWarehouses, null);
						shops = ShopMapper.parseWarehouses( jsonWarehouses );
					}
				}
				// Result is false when the online response was not a success, because shops then
				// stays null.
				result = shops != null;
			} catch ( JSONException e ) {
				Log.e( "LoadShopsTask", "Error while parsing Shops Lists", e );
				result = false;
			} catch ( IOException e ) {
				result = false;
			} catch ( Exception e ) {
				Log.e( "LoadShopsTask", "Critical error!", e );
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute( Boolean result ) {
			// Binds at most 2 shops; the card needs rows and a known, enabled shops module.
			shopsProgress.setVisibility( View.GONE );
			if ( result ) {
				int totalSize = shops.size();
				int maxSize = totalSize > 2 ? 2 : totalSize;
				StaticListBinder.bindItems( SellerActivity.this, shopsLayout, R.layout.item_shop, shops, maxSize, new ShopClickListener(), instance);
				setShopsButtonVisible( totalSize > 2 );
				Seller.ModuleOptions moduleOptions = instance.getModules();
				setShopsCardVisible( !hasNoShopItems() && moduleOptions != null
						&& moduleOptions.shops);
			} else {
				if ( !offline ) {
					ToastHelper.show( SellerActivity.this, R.string.seller_toast_shops_problem );
				}
				setShopsCardVisible( false );
			}
		}
	}

	private class SyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Any "messageReceived" local broadcast reloads the messages card while the screen is
			// resumed.
			loadMessages();
		}
	}

	private class MessageClickListener implements StaticListBinder.OnRowClickListener {
		@Override
		public void onSelect( String hash ) {
			// Opens the tapped message by its hash, with the up behavior set to FINISH so up
			// returns here.
			Intent intent = new Intent( SellerActivity.this, MessageActivity.class );
			intent.putExtra( "messageHash", hash );
			intent.putExtra( "instanceUID", instance.instanceUid );
			intent.putExtra( "behaviorUP", MessageActivity.MessageBehavior.FINISH );
			startActivity( intent );
		}
	}

	private class CatalogItemClickListener implements StaticListBinder.OnRowClickListener {
		@Override
		public void onSelect( String itemUid ) {
			// The catalog item, discount and shop screens are blocked offline; only a toast is
			// shown.
			if ( offline ) {
				ToastHelper.show( SellerActivity.this, R.string.uni_toast_error_disabled_offline );
			} else {
				Intent intent = new Intent( SellerActivity.this, CatalogItemActivity.class );
				intent.putExtra( "instanceUID", instance.instanceUid );
				intent.putExtra( "itemID", itemUid );
				startActivity( intent );
			}
		}
	}

	private class DiscountClickListener implements StaticListBinder.OnRowClickListener {
		@Override
		public void onSelect( String discountUid ) {
			if ( offline ) {
				ToastHelper.show( SellerActivity.this, R.string.uni_toast_error_disabled_offline );
			} else {
				Intent intent = new Intent( SellerActivity.this, DiscountActivity.class );
				intent.putExtra( "discountID", discountUid );
				intent.putExtra( "instanceUID", instance.instanceUid );
				startActivity( intent );
			}
		}
	}

	private class ShopClickListener implements StaticListBinder.OnRowClickListener {
		@Override
		public void onSelect( String shopUid ) {
			if ( offline ) {
				ToastHelper.show( SellerActivity.this, R.string.uni_toast_error_disabled_offline );
			} else {
				Intent intent = new Intent( SellerActivity.this, ShopActivity.class );
				intent.putExtra( "shopID", shopUid );
				// The shop screen takes the seller UID under "sellerInstanceUID", not the
				// "instanceUID" key the other screens use.
				intent.putExtra( "sellerInstanceUID", instance.instanceUid );
				startActivity( intent );
			}
		}
	}
}
