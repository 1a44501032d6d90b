/*
 * Runs the sign-in screen, where the user picks VK, Facebook or an email form, and each choice
 * ends in a LoginService request whose result comes back as a local broadcast. LoginReceiver acts
 * on the result enum: a success starts an InviteService confirmation whose receiver opens
 * MainActivity and finishes, while CONFIRM_NEEDED keeps a register token and opens the email
 * confirm dialog, which returns the typed code through loginWithRegisterToken. Tokens from the SDK
 * login screens arrive during onActivityResult, are kept in fields and are used in the next
 * onResume. Running flags, email mode and the intro-animation flag survive recreation through the
 * instance state. While the dialog is open, onPause writes the form and token to preferences, and
 * onCreate reads them back so onResume can reopen the dialog.
 */
package com.dorlanex.myshelf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dorlanex.myshelf.data.PrefsHelper;
import com.dorlanex.myshelf.dialogs.EmailConfirmDialog;
import com.dorlanex.myshelf.api.LoyaltyApi.SocialNetwork;
import com.dorlanex.myshelf.services.InviteService;
import com.dorlanex.myshelf.services.LoginService;
import com.dorlanex.myshelf.utils.EmailValidator;
import com.dorlanex.myshelf.utils.PermissionUtils;
import com.dorlanex.myshelf.utils.ToastHelper;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

/**
 * Implements OnClickListener so findViews can register this activity once for all four buttons,
 * and onClick can tell them apart by view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getCanonicalName();

    /**
     * One receiver instance each per activity, so the object that was registered is the same one
     * unregistered later in onReceive, onResume and onDestroy.
     */
    private BroadcastReceiver loginReceiver = new LoginReceiver();
    private BroadcastReceiver inviteReceiver = new InviteReceiver();

    private ProgressBar progressBar;
    private ViewGroup buttonsGroup;
    private ViewGroup emailGroup;
    private TextView welcomeText;

    private ImageButton vkButton;
    private ImageButton facebookButton;
    private ImageButton emailButton;

    private TextInputLayout nameWrapper;
    private TextInputLayout emailWrapper;

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;

    private enum ButtonsState {
        ALL_BUTTONS,
        EMAIL
    }

    /**
     * Starts true, so a fresh screen plays the intro. It is saved in the instance state, so a
     * recreated activity does not play it again.
     */
    private boolean startAnimationPending = true;
    /**
     * Set only by setButtonsState. It is restored on recreation and chosen first in onResume to
     * decide which group to show.
     */
    private boolean emailMode;
    /**
     * Set when a request starts and cleared by onLoginFinished or onInviteFinished, so a second
     * tap while a request runs does nothing.
     */
    private boolean loginRunning;
    private boolean inviteRunning;

    /**
     * Filled by the SDK callbacks during onActivityResult, which runs before onResume. onResume
     * starts the login with the value and then nulls it, so each token is sent once.
     */
    private String vkToken;
    private String facebookToken;
    /**
     * Comes from the dataResult extra of CONFIRM_NEEDED and is sent back with the confirm code.
     * onPause writes it to preferences and onCreate reads it back.
     */
    private String registerToken;

    private FacebookCallback<LoginResult> facebookCallback;
    private CallbackManager facebookCallbackManager;

    /**
     * Non-null only when onCreate found the dialog flag in preferences. onResume uses it once to
     * reopen the dialog and then resets it.
     */
    private String savedFlagDialog;
    private String savedName;
    private String savedPhone;
    private String savedEmail;
    private EmailConfirmDialog confirmDialog;

    /**
     * Whatever request code PermissionUtils returned. onRequestPermissionsResult ignores results
     * with any other code.
     */
    private int accountsPermissionCode;

    /**
     * onDestroy calls this for both receivers whether or not they were registered.
     */
    private void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    /**
     * Without the accounts permission, this only starts the request; onRequestPermissionsResult
     * calls it again once the permission is granted. With the permission, it fills in the first
     * Google account name, and with zero accounts the field is left as it is.
     */
    private void fillAccountEmail(EditText emailEdit) {
        try {
            if (!PermissionUtils.hasAccountsPermission(this))
                accountsPermissionCode = PermissionUtils.requestAccountsPermission(this);
            else {
                AccountManager manager = AccountManager.get(this);
                Account[] accounts = manager.getAccountsByType("com.google");
                if (accounts.length > 0) {
                    emailEdit.setText(accounts[0].name);
                }
            }
        } catch (Exception e) {
            // Any exception from the check or the lookup is only logged, so the field keeps
            // whatever it held.
            Log.e("LoginActivity", "Accounts permissions is not granted but checked as granted!", e);
        }
    }

    /* change buttons layouts */
    private void setButtonsState(final ButtonsState buttonsState) {
        // ALL_BUTTONS shows the group at once and fades it in from 0 to 1 over 1000 ms. EMAIL
        // fades the buttons out over 250 ms and swaps the two groups only when that fade ends.
        switch (buttonsState) {
            case ALL_BUTTONS: {
                emailMode = false;
                buttonsGroup.setVisibility(View.VISIBLE);
                emailGroup.setVisibility(View.GONE);
                buttonsGroup.setAlpha(0.0f);
                ViewPropertyAnimator animator = buttonsGroup.animate();
                // animate() gives the view's own animator, and the listener stays on it. Without
                // clearing it, a listener left by an earlier EMAIL switch would hide the buttons
                // again at the end of this fade-in.
                animator.setListener(null);
                animator.alpha(1.0f);
                animator.setDuration(1000);
                break;
            }
            case EMAIL: {
                emailMode = true;
                ViewPropertyAnimator animator = buttonsGroup.animate();
                animator.alpha(0.0f);
                animator.setDuration(250);
                // Until onAnimationEnd runs, buttonsGroup is still VISIBLE, so currentButtonsState
                // reports ALL_BUTTONS for those 250 ms, and a back press then goes to super.
                animator.setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {}

                    @Override public void onAnimationEnd(Animator animation) {
                        buttonsGroup.setVisibility(View.GONE);
                        emailGroup.setVisibility(View.VISIBLE);
                    }
                });
                break;
            }
        }
    }

    /**
     * The receiver is registered before the service starts, so the result broadcast cannot arrive
     * unheard. On the email path, accessToken carries the email address and params carries the
     * name and phone.
     */
    private void startLogin(SocialNetwork network, String accessToken, String... params) {
        if (!loginRunning) {
            loginRunning = true;
            progressBar.setVisibility(View.VISIBLE);
            LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
                    new IntentFilter("com.dorlanex.myshelf.LoginService.LoginResult"));
            LoginService.startLogin(this, network, accessToken, params);
        }
    }

    /**
     * Same guard-then-register order as startLogin, but on its own flag, action and receiver.
     */
    private void startInvite(String referrer) {
        if (!inviteRunning) {
            inviteRunning = true;
            progressBar.setVisibility(View.VISIBLE);
            LocalBroadcastManager.getInstance(this).registerReceiver(inviteReceiver,
                    new IntentFilter("com.dorlanex.myshelf.InviteService.ConfirmResult"));
            InviteService.startConfirm(this, referrer);
        }
    }

    /**
     * This shares loginRunning and loginReceiver with startLogin, so a confirm cannot overlap any
     * other login and its result goes through the same switch.
     */
    private void loginWithToken(String confirmCode) {
        if (!loginRunning) {
            loginRunning = true;
            progressBar.setVisibility(View.VISIBLE);
            LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
                    new IntentFilter("com.dorlanex.myshelf.LoginService.LoginResult"));
            // Passes the register token stored from CONFIRM_NEEDED together with the confirm code
            // typed by the user.
            LoginService.startEmailConfirm(this, registerToken, confirmCode);
        }
    }

    /**
     * Must run after setContentView, as onCreate does. Every later method uses these fields and
     * would get null without it.
     */
    private void findViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        buttonsGroup = (ViewGroup) findViewById(R.id.loginGroupButtons);
        emailGroup = (ViewGroup) findViewById(R.id.loginGroupEmail);
        welcomeText = (TextView) findViewById(R.id.loginTextWelcome);

        vkButton = (ImageButton) findViewById(R.id.loginButtonVK);
        facebookButton = (ImageButton) findViewById(R.id.loginButtonFB);
        emailButton = (ImageButton) findViewById(R.id.loginButtonEmail);

        nameWrapper = (TextInputLayout) findViewById(R.id.loginEditNameWrapper);
        emailWrapper = (TextInputLayout) findViewById(R.id.loginEditEmailWrapper);
        nameEdit = (EditText) findViewById(R.id.loginEditName);
        phoneEdit = (EditText) findViewById(R.id.loginEditPhone);
        emailEdit = (EditText) findViewById(R.id.loginEditEmail);

        // Kept local because the button is only needed to attach the click listener; onClick tells
        // it apart by id.
        Button emailEnter = (Button) findViewById(R.id.loginButtonEditEmail);
        /* set on click */
        vkButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);

        emailEnter.setOnClickListener(this);
    }

    /**
     * onSuccess only stores the token, and the login request itself starts in the next onResume. A
     * cancel does nothing, and an error only shows its message.
     */
    private void initFacebookCallback() {
        facebookCallbackManager = CallbackManager.Factory.create();
        facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                facebookToken = loginResult.getAccessToken().getToken();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                ToastHelper.show(LoginActivity.this, error.getLocalizedMessage());
            }
        };
    }

    /**
     * Also hides the shared progress bar. Because loginRunning is cleared here, the user can retry
     * after an error result.
     */
    private void onLoginFinished() {
        loginRunning = false;
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void onInviteFinished() {
        inviteRunning = false;
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Clearing the flag makes the next onCreate skip the restore, so the saved dialog state is
     * used only once.
     */
    private void clearSavedPreferences() {
        PrefsHelper.putPref(this, "prefFlagDialog", null, TAG);
        PrefsHelper.putPref(this, "prefName", null, TAG);
        PrefsHelper.putPref(this, "prefEmail", null, TAG);
    }

    /**
     * Sets each button to 90° and invisible so that runStartAnimation's relative moves,
     * rotationBy(-90) and alphaBy(1), bring them to 0° and fully shown.
     */
    private void prepareStartAnimation() {
        vkButton.setRotation(90);
        facebookButton.setRotation(90);
        emailButton.setRotation(90);

        welcomeText.setAlpha(0.0f);
        vkButton.setAlpha(0.0f);
        facebookButton.setAlpha(0.0f);
        emailButton.setAlpha(0.0f);
    }

    /**
     * The buttons start at delays of 0, 400 and 800 ms, each taking 500 ms, so the last one
     * settles at 1300 ms. The welcome text fades in over 1500 ms.
     */
    private void runStartAnimation() {
        ViewPropertyAnimator animator = welcomeText.animate();
        animator.alpha(1.0f);
        animator.setDuration(1500);

        long delay = 0;
        for (View v : new View[]{vkButton, facebookButton, emailButton}) {
            ViewPropertyAnimator buttonAnimator = v.animate();
            buttonAnimator.rotationBy(-90);
            buttonAnimator.alphaBy(1.0f);
            buttonAnimator.setDuration(500);
            buttonAnimator.setStartDelay(delay);
            delay += 400;
        }

        // Cleared as soon as the animations are set up, not when they end, so a recreation during
        // the intro shows the screen without it.
        startAnimationPending = false;
    }

    /**
     * confirmDialog is null until showConfirmDialog first runs, hence the null check.
     */
    private boolean isConfirmDialogShowing() {
        return confirmDialog != null && confirmDialog.isShowing();
    }

    private void showConfirmDialog() {
        // This guard keeps a second dialog from stacking when CONFIRM_NEEDED arrives, or onResume
        // reopens the dialog, while one is already shown.
        if (!isConfirmDialogShowing()) {
            confirmDialog = EmailConfirmDialog.newInstance();
            confirmDialog.show(getSupportFragmentManager(), "DialogConfirmEmail");
        }
    }

    private ButtonsState currentButtonsState() {
        // Judged by visibility rather than emailMode, so it differs from emailMode while an EMAIL
        // fade-out is running.
        return (buttonsGroup.getVisibility() == View.VISIBLE)?
                ButtonsState.ALL_BUTTONS : ButtonsState.EMAIL;
    }

    /* for email confirm dialog
     * dialog asks user to enter the code from email.
     */
    public void loginWithRegisterToken(String confirmCode) {
        // Public entry point for the confirm dialog. The code the user typed goes out together
        // with the stored registerToken.
        loginWithToken(confirmCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk returns true when the result was its own, and then calls VkCallback. Any other
        // result goes to super and to the Facebook manager, whose callback sets facebookToken.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VkCallback())) {
            super.onActivityResult(requestCode, resultCode, data);
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // In the email form, back returns to the buttons instead of leaving the screen.
        if (currentButtonsState() == ButtonsState.EMAIL)
            setButtonsState(ButtonsState.ALL_BUTTONS);
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /* vk button */
            case R.id.loginButtonVK: {
                // With an existing VK session, the login starts at once. Otherwise the VK login
                // screen opens, and its token comes back through onActivityResult and VkCallback.
                if (VKSdk.isLoggedIn())
                    startLogin(SocialNetwork.VKONTAKTE, VKAccessToken.currentToken().accessToken);
                else
                    VKSdk.login(this, "wall");
                break;
            }
            /* facebook button */
            case R.id.loginButtonFB: {
                // With no current Facebook token, the callback is registered and the login screen
                // started; the token lands in facebookToken and the next onResume sends it. With a
                // token, the login starts at once.
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null) {
                    LoginManager manager = LoginManager.getInstance();
                    manager.registerCallback(facebookCallbackManager, facebookCallback);
                    manager.logInWithReadPermissions(this, null);
                } else {
                    String accessToken = token.getToken();
                    startLogin(SocialNetwork.FACEBOOK, accessToken);
                }
                break;
            }
            /* email button */
            case R.id.loginButtonEmail: {
                // The form is shown first, then prefilled. The prefill may instead trigger a
                // permission request, which refills the field when it is granted.
                setButtonsState(ButtonsState.EMAIL);
                fillAccountEmail(emailEdit);
                break;
            }
            /* email enter button */
            case R.id.loginButtonEditEmail: {
                // All three inputs are trimmed. Only the name and the email are checked, so an
                // empty phone is still sent.
                String name = nameEdit.getText().toString().trim();
                String phone = phoneEdit.getText().toString().trim();
                String email = emailEdit.getText().toString().trim();
                boolean isName = !name.isEmpty();
                boolean isEmail = EmailValidator.isValidEmail(email);
                // Both checks run, so an empty name together with a bad email shows two toasts and
                // marks both wrappers.
                if (!isName || !isEmail) {
                    if (!isName) {
                        String errText = getString(R.string.login_error_name);
                        ToastHelper.show(this, R.string.uni_toast_first_name_empty);
                        nameWrapper.setError(errText);
                    }
                    if (!isEmail) {
                        String errText = getString(R.string.login_error_email);
                        ToastHelper.show(this, R.string.uni_toast_email_empty);
                        emailWrapper.setError(errText);
                    }
                } else {
                    // The email takes the accessToken slot, followed by name and phone as extra
                    // params.
                    startLogin(SocialNetwork.EMAIL, email, name, phone);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A dialog left open in the last onPause is restored here. The values wait in fields until
        // onResume, after the views exist, and the preferences are cleared right after.
        savedFlagDialog = PrefsHelper.getPref(this, "prefFlagDialog", TAG);
        if (savedFlagDialog != null) {
            savedName = PrefsHelper.getPref(this, "prefName", TAG);
            savedPhone = PrefsHelper.getPref(this, "prefPhone", TAG);
            savedEmail = PrefsHelper.getPref(this, "prefEmail", TAG);
            registerToken = PrefsHelper.getPref(this, "prefRegisterToken", TAG);
            clearSavedPreferences();
        }

        // These keys match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            startAnimationPending = savedInstanceState.getBoolean("restoreFlagStartAnimation");
            emailMode = savedInstanceState.getBoolean("restoreFlagEmail");
            loginRunning = savedInstanceState.getBoolean("restoreFlagRunLogin");
            inviteRunning = savedInstanceState.getBoolean("restoreFlagRunInvite");
        }

        findViews();
        initFacebookCallback();
        // Runs only on a first start, or after a recreation that came before the intro flag was
        // cleared.
        if (startAnimationPending) {
            prepareStartAnimation();
            runStartAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves only while the confirm dialog is showing, so a restarted activity can reopen it
        // with the same form values and register token.
        if (isConfirmDialogShowing()) {
            String name = nameEdit.getText().toString().trim();
            String phone = phoneEdit.getText().toString().trim();
            String email = emailEdit.getText().toString().trim();
            PrefsHelper.putPref(this, "prefFlagDialog",
                    "showDialogConfirm", TAG);
            PrefsHelper.putPref(this, "prefName", name, TAG);
            PrefsHelper.putPref(this, "prefPhone", phone, TAG);
            PrefsHelper.putPref(this, "prefEmail", email, TAG);
            PrefsHelper.putPref(this, "prefRegisterToken", registerToken, TAG);
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers are dropped here, so no result broadcast reaches a destroyed activity.
        super.onDestroy();
        unregisterLocalReceiver(loginReceiver);
        unregisterLocalReceiver(inviteReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                 int[] grantResults) {
        // Only the request made by fillAccountEmail is handled, and only the first grant result is
        // checked. A denial leaves the email field empty.
        if (requestCode == accountsPermissionCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                fillAccountEmail(emailEdit);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers stay registered while paused, so a result that comes meanwhile is still
        // handled; onDestroy drops both. The running flags survive through onSaveInstanceState, so
        // a recreated activity listens again here (once: a receiver still registered is dropped
        // first).
        if (loginRunning) {
            // Shows the progress bar again for a request that was running before recreation.
            progressBar.setVisibility(View.VISIBLE);
            unregisterLocalReceiver(loginReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
                    new IntentFilter("com.dorlanex.myshelf.LoginService.LoginResult"));
        }
        if (inviteRunning) {
            progressBar.setVisibility(View.VISIBLE);
            unregisterLocalReceiver(inviteReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(inviteReceiver,
                    new IntentFilter("com.dorlanex.myshelf.InviteService.ConfirmResult"));
        }

        // VK takes priority; if both tokens are set, the Facebook one waits for a later resume.
        // The token is nulled even when startLogin is skipped because a login is already running.
        if (vkToken != null) {
            startLogin(SocialNetwork.VKONTAKTE, vkToken);
            vkToken = null;
        }
        else if (facebookToken != null) {
            startLogin(SocialNetwork.FACEBOOK, facebookToken);
            facebookToken = null;
        }

        // A restored email mode comes first. Next comes a dialog saved in preferences: email form,
        // dialog and the saved name, phone and email. Otherwise the buttons fade in again on each
        // resume.
        if (emailMode)
            setButtonsState(ButtonsState.EMAIL);
        else if (savedFlagDialog != null) {
            setButtonsState(ButtonsState.EMAIL);
            showConfirmDialog();
            nameEdit.setText(savedName);
            phoneEdit.setText(savedPhone);
            emailEdit.setText(savedEmail);
        } else
            setButtonsState(ButtonsState.ALL_BUTTONS);
        // The saved state belongs to this start only; a later resume keeps what the user has done
        // since.
        savedFlagDialog = null;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these four flags are kept. Tokens, form state and the dialog reference rely on the
        // preference path or on recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean("restoreFlagEmail", emailMode);
        outState.putBoolean("restoreFlagStartAnimation", startAnimationPending);
        outState.putBoolean("restoreFlagRunLogin", loginRunning);
        outState.putBoolean("restoreFlagRunInvite", inviteRunning);
    }

    private class InviteReceiver extends BroadcastReceiver {
        /**
         * Every result, errors included, leads to MainActivity; CODE_WRONG and CONNECTION_ERROR
         * are only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            onInviteFinished();
            // Each request is answered by one broadcast, so the receiver leaves at once, and the
            // next startInvite registers it again.
            unregisterLocalReceiver(inviteReceiver);

            InviteService.InviteResult result = (InviteService.InviteResult) intent.
                    getSerializableExtra("enumResult");
            switch (result) {
                case CODE_WRONG:
                    Log.e("InviteReceiver", "Referrer code is wrong!");
                    break;
                case CONNECTION_ERROR:
                    Log.e("InviteReceiver", "Confirm Invite Code connection error!");
                    break;
            }
            Intent i = new Intent(LoginActivity.this, MainActivity.class);
            // CLEAR_TOP with NEW_TASK, followed by finish, keeps the login screen off the back
            // stack once the main screen opens.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }

    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag first lets a CONFIRM_NEEDED or error result accept a new attempt,
            // such as the dialog's loginWithRegisterToken.
            onLoginFinished();
            unregisterLocalReceiver(loginReceiver);

            LoginService.LoginResult result = (LoginService.LoginResult) intent.
                    getSerializableExtra("enumResult");
            // Prepared for the MainActivity branches. The invite path builds its own intent in
            // InviteReceiver.
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            switch (result) {
                // A new registration goes on to the invite confirmation, and InviteReceiver then
                // opens the main screen.
                case SUCCESS_REGISTER:
                    if ("myshelf" != null)
                        startInvite("myshelf");
                    else {
                        i.setClass(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                    break;
                case SUCCESS_RESTORE:
                    // A restore can follow the email confirm code, so an open dialog is closed
                    // before moving on.
                    if (confirmDialog != null)
                        confirmDialog.dismiss();
                    if ("myshelf" != null)
                        startInvite("myshelf");
                    else {
                        i.setClass(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                    break;
                case CONFIRM_NEEDED:
                    // The token is kept for loginWithRegisterToken, and then the dialog asks for
                    // the code sent by email.
                    registerToken = intent.getStringExtra("dataResult");
                    showConfirmDialog();
                    break;
                // The error results only show a toast; the user stays on this screen and can try
                // again.
                case CODE_WRONG:
                    ToastHelper.show(context, R.string.uni_toast_error_code);
                    break;
                case SOCIAL_NETWORK_ERROR:
                    ToastHelper.show(context, R.string.login_toast_social_network_error);
                    break;
                case CONNECTION_ERROR:
                    ToastHelper.show(context, R.string.uni_toast_error_connection);
                    break;
            }
        }
    }

    /**
     * onResult only stores the token; the login starts in the following onResume. onError shows
     * the message only when it is non-null and non-empty.
     */
    private class VkCallback implements VKCallback<VKAccessToken> {
        @Override
        public void onError(VKError error) {
            if ((error != null) && (error.errorMessage != null) && (!error.errorMessage.isEmpty())) {
                ToastHelper.show(LoginActivity.this, error.errorMessage);
            }
        }

        @Override
        public void onResult(VKAccessToken res) {
            vkToken = res.accessToken;
        }
    }
}
