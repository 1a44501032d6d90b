/*
 * Shows one seller's messages with a list fragment and a content fragment. The layout decides the
 * mode: without the common frame, list and content sit side by side; with it, content replaces the
 * list in one frame and is pushed on the back stack. A message hash from the intent is shown once,
 * either when the list reports a non-zero count or, in single-pane mode, on resume. While resumed,
 * the screen reloads the list on local "messageReceived" broadcasts and clears notifications.
 * Confirming the delete dialog wipes the seller's messages and closes the shown one.
 */
package com.dorlanex.myshelf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.database.MessageStore;
import com.dorlanex.myshelf.dialogs.DeleteMessageDialog;
import com.dorlanex.myshelf.dialogs.DialogConfirmListener;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.services.MessagesStateService;
import com.dorlanex.myshelf.utils.LoadingIndicator;

import java.util.Set;

public class MessageActivity extends AppCompatActivity implements
		DialogConfirmListener, MessageListFragment.MessageListCallback {

	/**
	 * Set in setupFragments from the layout; later steps read it to choose frames.
	 */
	private boolean isTwoPane;
	/**
	 * The pending message from the intent, cleared once shown so a later count change or resume
	 * does not open it again.
	 */
	private String messageHash;
	/**
	 * Read from the "behaviorUP" extra; onCreate finishes when it is missing, so
	 * onOptionsItemSelected can switch on it.
	 */
	private MessageBehavior behavior;
	private Seller seller;
	/**
	 * Registered only between onResume and onPause.
	 */
	private BroadcastReceiver receiver = new MessageReceiver();

	/**
	 * Fragments restored after recreation are removed in the same transaction that adds the new
	 * list, so no duplicate list or stale content remains.
	 */
	private void removeFragments(FragmentManager manager, FragmentTransaction transaction) {
		Fragment fragment = manager.findFragmentById(R.id.messageListFrame);
		if (fragment != null) {
			transaction.remove(fragment);
		}
		fragment = manager.findFragmentById(R.id.messageContentFrame);
		if (fragment != null) {
			transaction.remove(fragment);
		}
		fragment = manager.findFragmentById(R.id.messageCommonFrame);
		if (fragment != null) {
			transaction.remove(fragment);
		}
	}

	/**
	 * Two-pane mode replaces only the content frame and never uses the back stack. Single-pane
	 * mode replaces the list in the common frame, and addToStack lets Back return to the list.
	 */
	private void showMessage(String messageHash, boolean addToStack) {
		if (messageHash == null) {
			Log.e("MessageActivity", "Try show message with NULL hash");
			return;
		}

		if (isTwoPane) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.messageContentFrame,
							MessageContentFragment.newInstance(seller.instanceUid, messageHash),
							"content")
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.commit();
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.messageCommonFrame,
					MessageContentFragment.newInstance(seller.instanceUid, messageHash),
					"content");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			if (addToStack) {
				transaction.addToBackStack(null);
			}
			transaction.commit();
		}
	}

	/**
	 * Two-pane only: highlights the hash in the side list, since single-pane mode has no visible
	 * list while content is shown.
	 */
	private void selectInList(String messageHash) {
		if (isTwoPane) {
			MessageListFragment listFragment =
					(MessageListFragment) getSupportFragmentManager().findFragmentById(R.id.messageListFrame);
			if (listFragment != null) {
				listFragment.selectMessage(messageHash);
			}
		}
	}

	private void applyTheme() {
		LoadingIndicator.applyStatusBarTheme(this, seller);
	}

	private void setupFragments() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		removeFragments(fragmentManager, transaction);

		// A layout without messageCommonFrame is the two-pane one; the list fragment receives that
		// flag and the seller's instance uid.
		if (findViewById(R.id.messageCommonFrame) == null) {
			isTwoPane = true;
			MessageListFragment fragment =
					MessageListFragment.newInstance(true, seller.instanceUid);
			transaction.add(R.id.messageListFrame, fragment, "list");
		} else {
			isTwoPane = false;
			MessageListFragment fragment =
					MessageListFragment.newInstance(false, seller.instanceUid);
			transaction.add(R.id.messageCommonFrame, fragment, "list");
		}
		transaction.commit();
	}

	private void cancelNotifications() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

	private void refreshList() {
		MessageListFragment fragment = (MessageListFragment) getSupportFragmentManager().findFragmentByTag("list");
		if (fragment != null) {
			fragment.reload();
		}
	}

	@Override
	public void onMessageSelected(String messageHash) {
		showMessage(messageHash, true);
	}

	@Override
	public void onCountChanged(int count) {
		// A zero count shows nothing. With a pending hash, that message is shown and selected; in
		// two-pane mode without one, the first message fills the content pane so it is not empty.
		if (count != 0) {
			if (messageHash != null) {
				showMessage(messageHash, true);
				selectInList(messageHash);
				messageHash = null;
			} else if (isTwoPane) {
				MessageListFragment listFragment = (MessageListFragment) getSupportFragmentManager().findFragmentById(R.id.messageListFrame);
				String hash = listFragment.getMessageHash(0);
				showMessage(hash, true);
				selectInList(hash);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Intent intent = getIntent();
		behavior = (MessageBehavior) intent.getSerializableExtra("behaviorUP");
		messageHash = intent.getStringExtra("messageHash");
		seller = SellerServiceStore.getSeller(this, intent.getStringExtra("instanceUID"));

		if (behavior == null || seller == null) {
			Log.e("MessageActivity", "Intent has no necessary data!");
			finish();
		} else {
			setupFragments();
			applyTheme();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_messages, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// TO_SELLER opens the seller screen and finishes, turning Up off there when there
				// are no stored seller ids or just one; FINISH only closes this screen.
				switch (behavior) {
					case TO_SELLER:
						Set<String> sellers = SellerServiceStore.getSellerIds(this);
						Intent intent = new Intent(this, SellerActivity.class);
						intent.putExtra("instanceUID", seller.instanceUid);
						if (sellers == null || sellers.size() == 1) {
							intent.putExtra("enableUP", false);
						}
						startActivity(intent);
						finish();
						break;
					case FINISH:
						finish();
						break;
				}
				break;
			case R.id.action_delete_messages:
				DeleteMessageDialog.newInstance().show(getSupportFragmentManager(), "deleteMessagesDialog");
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The service starts on every pause, and the receiver is unregistered to pair with the
		// registration in onResume.
		MessagesStateService.start(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("messageReceived"));
		// In single-pane mode the pending message opens here right away with a back entry to the
		// list, then is cleared so onCountChanged does not open it a second time.
		if (!isTwoPane && messageHash != null) {
			showMessage(messageHash, true);
			messageHash = null;
		}
		// cancelAll removes every notification this app has posted, not only this seller's.
		cancelNotifications();
	}

	/**
	 * Deletes the seller's stored messages once the delete dialog is confirmed.
	 */
	@Override
	public void onConfirm() {
		MessageStore.deleteByInstance(this, seller.instanceUid);
		refreshList();

		// In two-pane mode remove the shown message, otherwise go back.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (isTwoPane) {
			MessageContentFragment contentFragment =
					(MessageContentFragment) fragmentManager.findFragmentById(R.id.messageContentFrame);
			if (contentFragment != null) {
				transaction.remove(contentFragment);
			}
			transaction.commit();
		} else {
			// Every call to showMessage passes addToStack as true, so an empty back stack means
			// only the list is shown, and the screen closes instead.
			if (fragmentManager.getBackStackEntryCount() == 0) {
				finish();
			} else {
				fragmentManager.popBackStack();
			}
		}
	}

	/**
	 * Travels in the "behaviorUP" extra and is read in onOptionsItemSelected.
	 */
	public enum MessageBehavior {
		TO_SELLER, FINISH
	}

	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	}
}
