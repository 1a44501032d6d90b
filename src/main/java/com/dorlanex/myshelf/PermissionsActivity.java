/*
 * Two server calls change this seller's settings: a notification save and a seller removal, both
 * made off the main thread, and each updates local storage only after the server reports success.
 * The seller record loaded in onCreate is shared by every method, which reads its instanceUid.
 * Switch states go from UserInfoStore into the views on start, and back out to the server and the
 * store on each pause. Removal goes from the dialog callback to DeleteSellerTask, which clears the
 * local records and restarts MainActivity in a fresh task. Pausing cancels any removal still
 * pending.
 */
package com.dorlanex.myshelf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.dialogs.DeletePermissionsDialog;
import com.dorlanex.myshelf.dialogs.DialogConfirmListener;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Shows the SMS, email and push notification switches for one seller, picked by the "instanceUID"
 * intent extra. The switches are sent to the server whenever the screen pauses. Removing the
 * seller is confirmed in a dialog, and the confirmation comes back through onConfirm.
 */
public class PermissionsActivity extends AppCompatActivity implements View.OnClickListener, DialogConfirmListener {

    /**
     * Set once in onCreate from the "instanceUID" extra; stays null only when no matching seller
     * exists, and then the activity finishes.
     */
    private Seller instance;

    private SwitchCompat smsSwitch;
    private SwitchCompat emailSwitch;
    private SwitchCompat pushSwitch;
    private ViewGroup removeSellerGroup;

    /**
     * The most recently started removal, kept so onPause can cancel it; null until the first
     * confirmation.
     */
    private DeleteSellerTask deleteTask;

    /**
     * Accepts null so callers need not check whether a task was ever started; cancel(true) also
     * interrupts the worker thread if it is running.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Only the remove-seller row gets a click listener; the switches have none, so their state is
     * read only when saving.
     */
    private void initViews() {
        smsSwitch = (SwitchCompat) findViewById(R.id.permissionsSwitchSms);
        emailSwitch = (SwitchCompat) findViewById(R.id.permissionsSwitchEmail);
        pushSwitch = (SwitchCompat) findViewById(R.id.permissionsSwitchPush);

        removeSellerGroup = (ViewGroup) findViewById(R.id.permissionsRemoveSellerGroup);
        removeSellerGroup.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Needs the switches from initViews, which is why onCreate calls it last; the seller is passed
     * along for the status bar and each switch.
     */
    private void applyTheme() {
        LoadingIndicator.applyStatusBarTheme(this, instance);

        LoadingIndicator.tintSwitch(smsSwitch, instance, null);
        LoadingIndicator.tintSwitch(emailSwitch, instance, null);
        LoadingIndicator.tintSwitch(pushSwitch, instance, null);
    }

    /**
     * Each flag is stored per seller, keyed by instanceUid, so every seller keeps its own three
     * settings.
     */
    private void loadPermissions() {
        boolean sms = UserInfoStore.getSellerUserFlag(this, UserInfoStore.UserFlag.RECEIVE_SMS,
                instance.instanceUid);
        boolean email = UserInfoStore.getSellerUserFlag(this, UserInfoStore.UserFlag.RECEIVE_EMAIL,
                instance.instanceUid);
        boolean push = UserInfoStore.getSellerUserFlag(this, UserInfoStore.UserFlag.RECEIVE_PUSH,
                instance.instanceUid);

        smsSwitch.setChecked(sms);
        emailSwitch.setChecked(email);
        pushSwitch.setChecked(push);
    }

    /**
     * A new task is built on every confirmation because an AsyncTask can run only once; the thread
     * pool executor lets it run in parallel instead of waiting behind other serial tasks.
     */
    private void startDeleteSeller() {
        deleteTask = new DeleteSellerTask();
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void savePermissions() {
        // The switch states are read here on the main thread and copied into final locals, so the
        // worker thread never touches the views.
        final boolean smsOn = smsSwitch.isChecked();
        final boolean emailOn = emailSwitch.isChecked();
        final boolean pushOn = pushSwitch.isChecked();

        // This thread is not stored anywhere, so cancelTask cannot stop it and it keeps running
        // after the screen closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoyaltyApi.SellerSession session = UserInfoStore.getSellerSession(PermissionsActivity.this, instance);
                try {
                    HashMap<LoyaltyApi.NotificationSetting, String> data = new HashMap<>();
                    data.put(LoyaltyApi.NotificationSetting.RECEIVE_SMS, String.valueOf(smsOn));
                    data.put(LoyaltyApi.NotificationSetting.RECEIVE_EMAIL, String.valueOf(emailOn));
                    data.put(LoyaltyApi.NotificationSetting.RECEIVE_PUSH, String.valueOf(pushOn));

                    // Local flags change only on a success response. If the server rejects turning
                    // SMS off, the store still holds "on" and the next loadPermissions shows SMS
                    // checked again.
                    if (JsonUtils.isSuccess(LoyaltyApi.setCustomerInfo(session, data))) {
                        UserInfoStore.saveSellerUserFlag(PermissionsActivity.this,
                                UserInfoStore.UserFlag.RECEIVE_SMS, smsOn, instance.instanceUid);
                        UserInfoStore.saveSellerUserFlag(PermissionsActivity.this,
                                UserInfoStore.UserFlag.RECEIVE_EMAIL, emailOn, instance.instanceUid);
                        UserInfoStore.saveSellerUserFlag(PermissionsActivity.this,
                                UserInfoStore.UserFlag.RECEIVE_PUSH, pushOn, instance.instanceUid);
                    } else {
                        Log.e("PermissionsActivity", "Server response is not success. User permissions are not saved");
                    }
                } catch (Exception e) {
                    // Any failure in the request, the response check or the saves is logged here,
                    // and the changes are dropped without telling the user.
                    Log.e("PermissionsActivity", "User permissions are not saved", e);
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.permissionsRemoveSellerGroup:
                DeletePermissionsDialog.newInstance().show(getSupportFragmentManager(), "deleteSellerDialog");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        instance = SellerServiceStore.getSeller(PermissionsActivity.this,
                getIntent().getStringExtra("instanceUID"));

        // Without a matching seller, the views are never looked up and the screen closes.
        if (instance == null) {
            Log.e("PermissionsActivity", "Intent has no Instance UID!");
            finish();
        } else {
            initViews();
            loadPermissions();
            applyTheme();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, even when no switch changed, so the same values are sent again.
        savePermissions();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no toast or
        // navigation follows; local removal already done in doInBackground stays done.
        cancelTask(deleteTask);
    }

    @Override
    public void onConfirm() {
        startDeleteSeller();
    }

    private class DeleteSellerTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... voids) {
            try {
                // The server is asked first, and the local records are removed only after it
                // succeeds, so a failed request leaves the seller on the device.
                if (JsonUtils.isSuccess(LoyaltyApi.removeSeller(
                        UserInfoStore.loadLoyaltyCredentials(PermissionsActivity.this),
                        instance.instanceUid))) {
                    UserInfoStore.removeInstance(PermissionsActivity.this, instance.instanceUid);
                    SellerServiceStore.removeSeller(PermissionsActivity.this, instance.instanceUid);

                    return true;
                }
            } catch (JSONException e) {
                Log.e("DeleteSellerTask", "Error parsing server response", e);
            } catch (IOException e) {
                // Nothing to do here
            } catch (Exception e) {
                Log.e("DeleteSellerTask", "Critical error!", e);
            }
            // Every failure path ends here with false: a non-success response, a parse error, an
            // IOException (not logged) or any other exception; onDeleteFinished then shows the
            // error toast.
            return false;
        }

        protected void onPostExecute(Boolean result) {
            onDeleteFinished(result);
        }

        private void onDeleteFinished(boolean success) {
            if (success) {
                ToastHelper.show(PermissionsActivity.this, R.string.permissions_toast_remove_seller_success);
                Intent main = new Intent(PermissionsActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return
                // to screens of the removed seller.
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(main);
                finish();
            } else {
                ToastHelper.show(PermissionsActivity.this, R.string.permissions_toast_remove_seller_error);
            }
        }

    }

}
