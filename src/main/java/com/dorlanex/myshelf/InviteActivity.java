/*
 * Takes an invite code from typed input, a scanned barcode, a link that opened the activity, or
 * the demo button, and hands it to InviteService. The result returns as a local broadcast to
 * ConfirmResultReceiver. confirmingCode lets only one confirmation run at a time and survives
 * recreation through the saved state, so onResume can listen again for a pending result. Success
 * starts MainActivity in a cleared task and finishes; a wrong code or a connection error shows a
 * toast.
 */
package com.dorlanex.myshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.dorlanex.myshelf.codescanner.BarcodeCaptureActivity;
import com.dorlanex.myshelf.services.InviteService;
import com.dorlanex.myshelf.utils.InviteExtractor;
import com.dorlanex.myshelf.utils.ToastHelper;

public class InviteActivity
	extends AppCompatActivity
	implements View.OnClickListener
{
	/**
	 * One receiver instance is reused throughout. It is registered by confirmCode or onResume and
	 * removed by resetConfirm and onDestroy.
	 */
	private BroadcastReceiver resultReceiver = new ConfirmResultReceiver();

	private boolean demoEnabled;
	/**
	 * True from the moment confirmCode starts a confirmation until the receiver gets its result.
	 */
	private boolean confirmingCode;
	/**
	 * Set by onActivityResult, which runs before onResume, and consumed and cleared there.
	 */
	private String scannedCode;
	/**
	 * Code taken from the link that opened the activity. It stays null when the data holds no code
	 * the extractor recognizes.
	 */
	private String linkCode;
	private ProgressBar progressBar;
	private ViewGroup demoGroup;
	private EditText codeInput;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);

		// Code from link
		Intent intent = getIntent();
		String uri = intent.getDataString();
		if (uri != null) linkCode = InviteExtractor.extractInviteCode(uri);
		// Restore confirm flag
		if (savedInstanceState != null) {
			// A restored true flag makes onResume re-register the receiver instead of sending any
			// code again.
			confirmingCode = savedInstanceState.getBoolean("restoreFlagConfirmCode");
		}
		// The demo row is shown only when the caller passes "enableDemo" as true, and is hidden by
		// default.
		demoEnabled = intent.getBooleanExtra("enableDemo", false);

		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_invite, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId()) {
			// The menu item does the same as the scan button.
			case R.id.action_scan_invite: {
				openScanner();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Barcode scanner - the scanned code is confirmed in onResume
		if (requestCode == 9001) {
			if (resultCode == BarcodeCaptureActivity.RESULT_SUCCESS) {
				if (data != null) {
					Barcode barcode = data.getParcelableExtra(BarcodeCaptureActivity.BARCODE_OBJECT);
					// A barcode holding no recognizable invite code gives null and only a toast.
					String code = InviteExtractor.extractInviteCode(barcode.rawValue);
					if (code == null) {
						ToastHelper.show(this, R.string.invite_toast_code_problem);
					} else {
						// Only stored here; onResume sends it, and only when no confirmation is
						// pending.
						scannedCode = code;
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.inviteButtonScan: {
				openScanner();
				break;
			}
			case R.id.inviteButton: {
				submitCode();
				break;
			}
			case R.id.inviteButtonDemo: {
				// Demo login sends the literal code "demo" through the same confirmation path.
				confirmCode("demo");
				break;
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The receiver stays on while paused, so a result that comes meanwhile is still handled.
		// onResume registers it again in a recreated activity whose confirmation is pending.
		unregisterLocalReceiver(resultReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A pending confirmation is listened to again first (once: a receiver still registered is
		// dropped first). Otherwise a scanned code wins over a link code; each is sent once.
		if (confirmingCode) {
			progressBar.setVisibility(View.VISIBLE);
			unregisterLocalReceiver(resultReceiver);
			LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("com.dorlanex.myshelf.InviteService.ConfirmResult"));
		} else if (scannedCode != null) {
			confirmCode(scannedCode);
			scannedCode = null;
		} else if (linkCode != null) {
			confirmCode(linkCode);
			linkCode = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save confirm flag
		outState.putBoolean("restoreFlagConfirmCode", confirmingCode);
	}

	private void openScanner()
	{
		Intent intent = new Intent(this, BarcodeCaptureActivity.class);
		intent.putExtra(BarcodeCaptureActivity.AUTO_FOCUS, true);
		intent.putExtra(BarcodeCaptureActivity.USE_FLASH, false);
		// The result arrives in onActivityResult under request code 9001.
		startActivityForResult(intent, 9001);
	}

	private void submitCode()
	{
		String code = codeInput.getText().toString();
		// Only an empty field is rejected; the text is not trimmed before being sent.
		if (code.isEmpty()) {
			ToastHelper.show(InviteActivity.this, R.string.uni_toast_code_empty);
		} else {
			confirmCode(code);
		}
	}

	private void confirmCode(String code)
	{
		// A call while a confirmation is pending is ignored. For example, pressing the button
		// twice sends the code only once.
		if (!confirmingCode) {
			confirmingCode = true;
			// Start process
			progressBar.setVisibility(View.VISIBLE);
			// The receiver is registered before the service starts, so the result broadcast cannot
			// arrive unheard.
			LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("com.dorlanex.myshelf.InviteService.ConfirmResult"));
			InviteService.startConfirm(InviteActivity.this, code);
		}
	}

	private void setDemoVisible(boolean visibility)
	{
		if (visibility) {
			// Showing the demo row also keeps the soft keyboard hidden.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			demoGroup.setVisibility(View.VISIBLE);
		} else {
			demoGroup.setVisibility(View.GONE);
		}
	}

	private void initViews()
	{
		progressBar = (ProgressBar) findViewById(R.id.progressBarHorizontal);
		demoGroup = (ViewGroup) findViewById(R.id.inviteGroupDemo);
		codeInput = (EditText) findViewById(R.id.inviteCode);
		// The keyboard's Done action submits the code the same way as the button.
		codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitCode();
					handled = true;
				}
				return handled;
			}
		});
		ImageButton scan = (ImageButton) findViewById(R.id.inviteButtonScan);
		Button button = (Button) findViewById(R.id.inviteButton);
		Button demoButton = (Button) findViewById(R.id.inviteButtonDemo);

		scan.setOnClickListener(this);
		button.setOnClickListener(this);
		demoButton.setOnClickListener(this);

		// Runs after demoGroup is found, since it changes that view's visibility.
		setDemoVisible(demoEnabled);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.invite_title);
		}
	}

	private void unregisterLocalReceiver(BroadcastReceiver receiver)
	{
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}
	}

	private void resetConfirm()
	{
		confirmingCode = false;
		// INVISIBLE hides the bar but keeps its space in the layout.
		progressBar.setVisibility(View.INVISIBLE);
		unregisterLocalReceiver(resultReceiver);
	}

	private class ConfirmResultReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reset confirm state
			resetConfirm();
			// Handle result
			InviteService.InviteResult result = (InviteService.InviteResult) intent.getSerializableExtra("enumResult");
			// Only these three results are handled; any other value does nothing beyond the reset.
			switch (result) {
				case SUCCESS: {
					Intent intentMain = new Intent(InviteActivity.this, MainActivity.class);
					// Clearing the task means Back from MainActivity does not return to this
					// screen.
					intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intentMain);
					// Finish activity
					finish();
					break;
				}
				case CODE_WRONG: {
					ToastHelper.show(context, R.string.uni_toast_error_code);
					break;
				}
				case CONNECTION_ERROR: {
					ToastHelper.show(context, R.string.uni_toast_error_connection);
					break;
				}
			}
		}
	}

}
