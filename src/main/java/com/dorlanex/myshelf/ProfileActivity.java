/*
 * Shows a form for the user's loyalty profile, filled from UserInfoStore, and sends it to the
 * server when saved. The "behaviorSave" extra has to be present: without it no view is set up and
 * no data is loaded. Saving checks the first name, then the email, then builds a field map that
 * SaveProfileTask sends off the main thread. On success the same map is written back into
 * UserInfoStore, so the local copy matches what was sent, and the behavior decides where to go
 * next. When no email is stored, the first Google account's address is used, after a runtime
 * permission request if needed, and the result comes back through onRequestPermissionsResult.
 */
package com.dorlanex.myshelf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.userinfo.UserInfoMapper;
import com.dorlanex.myshelf.utils.DateSpinners;
import com.dorlanex.myshelf.utils.EmailValidator;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.PermissionUtils;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.util.HashMap;

import org.json.JSONException;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Passed as a serializable extra; TO_MAIN opens MainActivity after a successful save, FINISH
     * just closes this screen and also turns on the Up button.
     */
    public enum ProfileBehavior {
        TO_MAIN,
        FINISH
    }

    /**
     * Null when the "behaviorSave" extra is missing; in that case onCreate skips initViews and
     * loadProfile.
     */
    private ProfileBehavior behavior;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText patronymicEdit;
    private EditText emailEdit;
    private EditText phoneEdit;
    private TextInputLayout firstNameWrapper;
    private TextInputLayout emailWrapper;
    private DateSpinners birthDatePickers;
    private Spinner genderSpinner;

    /**
     * Holds the code returned by PermissionUtils.requestAccountsPermission so
     * onRequestPermissionsResult can match the answer; 0 until a request is made.
     */
    private int permissionRequestCode;

    /**
     * The last started save; saveProfile cancels it before starting another, so a stale result
     * does not run its success path after a newer save.
     */
    private SaveProfileTask saveTask;

    private void cancelTask(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Without the accounts permission this only starts a request and returns; when it is granted,
     * onRequestPermissionsResult calls this again. With permission, the first account of type
     * "com.google" supplies the email, and with no such account the field is left as it is. Any
     * exception here, such as a permission being revoked between check and use, is logged.
     */
    private void fillEmailFromAccount(EditText edEmail) {
        try {
            if (!PermissionUtils.hasAccountsPermission(this)) {
                permissionRequestCode = PermissionUtils.requestAccountsPermission(this);
            } else {
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccountsByType("com.google");
                if (accounts.length > 0) {
                    edEmail.setText(accounts[0].name);
                }
            }
        } catch (Exception e) {
            Log.e("ProfileActivity", "Accounts permissions is not granted but checked as granted!", e);
        }
    }

    private void initViews() {
        firstNameEdit = (EditText) findViewById(R.id.profileFirstName);
        lastNameEdit = (EditText) findViewById(R.id.profileLastName);
        patronymicEdit = (EditText) findViewById(R.id.profilePatronymic);
        firstNameWrapper = (TextInputLayout) findViewById(R.id.profileWrapperFirstName);
        emailWrapper = (TextInputLayout) findViewById(R.id.profileWrapperEmail);

        emailEdit = (EditText) findViewById(R.id.profileEmail);
        phoneEdit = (EditText) findViewById(R.id.profilePhone);

        genderSpinner = (Spinner) findViewById(R.id.profileGenderSpinner);
        Spinner spinnerDay = (Spinner) findViewById(R.id.profileSpinnerDay);
        Spinner spinnerMonth = (Spinner) findViewById(R.id.profileSpinnerMonth);
        Spinner spinnerYear = (Spinner) findViewById(R.id.profileSpinnerYear);
        Button buttonSave = (Button) findViewById(R.id.profileButtonSave);

        if (buttonSave != null) {
            buttonSave.setOnClickListener(this);
        }

        // loadProfile and saveProfile call birthDatePickers without a null check, so they need all
        // three date spinners to be in the layout.
        if (spinnerDay != null && spinnerMonth != null && spinnerYear != null) {
            birthDatePickers = new DateSpinners(this, spinnerDay, spinnerMonth, spinnerYear);
        }

        // The order of R.array.array_gender matters: loadProfile and saveProfile treat position 1
        // as "F", position 2 as "M" and position 0 as no gender.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.array_gender, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);

        // The Up button is shown only when closing returns to a previous screen; TO_MAIN mode has
        // no Up arrow.
        if (behavior == ProfileBehavior.FINISH) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void loadProfile() {
        String firstName = UserInfoStore.getLoyaltyUserInfo(this, UserInfoStore.UserField.FIRST_NAME);
        String lastName = UserInfoStore.getLoyaltyUserInfo(this, UserInfoStore.UserField.LAST_NAME);
        String patronymic = UserInfoStore.getLoyaltyUserInfo(this, UserInfoStore.UserField.PATRONYMIC);
        String email = UserInfoStore.getLoyaltyUserInfo(this, UserInfoStore.UserField.EMAIL);
        String phone = UserInfoStore.getLoyaltyUserInfo(this, UserInfoStore.UserField.PHONE);
        String gender = UserInfoStore.getLoyaltyUserInfo(this, UserInfoStore.UserField.GENDER);

        String birthDay = UserInfoStore.getLoyaltyUserInfo(this, UserInfoStore.UserField.BIRTH_DAY);
        String birthMonth = UserInfoStore.getLoyaltyUserInfo(this, UserInfoStore.UserField.BIRTH_MONTH);
        String birthYear = UserInfoStore.getLoyaltyUserInfo(this, UserInfoStore.UserField.BIRTH_YEAR);

        firstNameEdit.setText(firstName);
        lastNameEdit.setText(lastName);
        patronymicEdit.setText(patronymic);
        phoneEdit.setText(phone);

        // Only a null email triggers the account lookup; a stored empty string is set as text
        // instead and no account is queried.
        if (email == null) {
            fillEmailFromAccount(emailEdit);
        } else {
            emailEdit.setText(email);
        }

        // Once an email is present the field is locked. An address filled later through the
        // permission callback comes after this check, so in that case the field stays editable.
        if (!emailEdit.getText().toString().isEmpty()) {
            emailEdit.setFocusable(false);
            emailEdit.setEnabled(false);
        }

        // Case is ignored: "f" selects position 1, "m" position 2, and null or any other value
        // position 0. Passing false to setSelection skips the animation.
        if (gender != null) {
            if (gender.equalsIgnoreCase("F")) {
                genderSpinner.setSelection(1, false);
            } else if (gender.equalsIgnoreCase("M")) {
                genderSpinner.setSelection(2, false);
            } else {
                genderSpinner.setSelection(0, false);
            }
        } else {
            genderSpinner.setSelection(0, false);
        }

        // Each part is checked on its own, so a valid year with an invalid day still reaches
        // setDate as the year alone with a null day.
        if (!UserInfoMapper.isBirthValid(birthDay)) {
            birthDay = null;
        }

        if (!UserInfoMapper.isBirthValid(birthMonth)) {
            birthMonth = null;
        }

        if (!UserInfoMapper.isBirthValid(birthYear)) {
            birthYear = null;
        }

        birthDatePickers.setDate(birthDay, birthMonth, birthYear);
    }

    /**
     * Runs only after a successful save. TO_MAIN starts MainActivity without clearing flags and
     * then closes this screen; the default branch is never reached for a non-null behavior.
     */
    private void onBehaviorComplete() {
        switch (behavior) {
            case TO_MAIN:
                Intent main = new Intent(this, MainActivity.class);
                startActivity(main);
                finish();
                break;
            case FINISH:
                finish();
                break;
            default:
                break;
        }
    }

    private boolean validateEmail() {
        boolean success = true;

        String email = emailEdit.getText().toString();

        // On failure the user gets both a toast and an inline error under the email field.
        if (!EmailValidator.isValidEmail(email)) {
            success = false;
            String errorText = getString(R.string.profiles_error_email);
            ToastHelper.show(this, R.string.uni_toast_email_empty);
            emailWrapper.setError(errorText);
        }

        return success;
    }

    private boolean validateFirstName() {
        boolean success = true;

        String firstName = firstNameEdit.getText().toString();

        if (firstName.isEmpty()) {
            success = false;
            String errorText = getString(R.string.profiles_error_first_name);
            ToastHelper.show(this, R.string.uni_toast_first_name_empty);
            firstNameWrapper.setError(errorText);
        }

        return success;
    }

    private void saveProfile() {
        // The checks stop at the first failure. With an empty first name and a bad email, only the
        // first-name error appears; the email is checked on the next attempt.
        if (!validateFirstName()) {
            return;
        }

        if (!validateEmail()) {
            return;
        }

        // Cancelling here means that if two saves overlap, only the newer one updates the local
        // store and navigates.
        cancelTask(saveTask);

        HashMap<LoyaltyApi.CustomerField, String> data = new HashMap<>();

        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String patronymic = patronymicEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String day = birthDatePickers.getDay();
        String month = birthDatePickers.getMonth();
        String year = birthDatePickers.getYear();
        int genderPosition = genderSpinner.getSelectedItemPosition();

        // Blank text fields are sent as null rather than as empty strings; the birth parts go in
        // exactly as DateSpinners returns them.
        data.put(LoyaltyApi.CustomerField.FIRST_NAME, firstName.isEmpty() ? null : firstName);
        data.put(LoyaltyApi.CustomerField.LAST_NAME, lastName.isEmpty() ? null : lastName);
        data.put(LoyaltyApi.CustomerField.PATRONYMIC, patronymic.isEmpty() ? null : patronymic);
        data.put(LoyaltyApi.CustomerField.EMAIL, email.isEmpty() ? null : email);
        data.put(LoyaltyApi.CustomerField.PHONE, phone.isEmpty() ? null : phone);

        data.put(LoyaltyApi.CustomerField.BIRTH_DAY, day);
        data.put(LoyaltyApi.CustomerField.BIRTH_MONTH, month);
        data.put(LoyaltyApi.CustomerField.BIRTH_YEAR, year);

        // The reverse of the mapping in loadProfile: position 1 becomes "F", 2 becomes "M", and
        // anything else null.
        switch (genderPosition) {
            case 1:
                data.put(LoyaltyApi.CustomerField.GENDER, "F");
                break;
            case 2:
                data.put(LoyaltyApi.CustomerField.GENDER, "M");
                break;
            default:
                data.put(LoyaltyApi.CustomerField.GENDER, null);
                break;
        }

        saveTask = new SaveProfileTask(this, data);
        // execute() uses AsyncTask's default serial executor, unlike the thread pool used in
        // PermissionsActivity.
        saveTask.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profileButtonSave:
                saveProfile();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The cast works only if the extra holds a ProfileBehavior; a missing extra gives null.
        behavior = (ProfileBehavior) getIntent().getSerializableExtra("behaviorSave");

        if (behavior == null) {
            // The activity stays open here, but none of the fields are filled and the save button
            // has no listener.
            Log.e("ProfileActivity", "Activity started wrong!");
        } else {
            initViews();
            loadProfile();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home and the save action both report the item as handled; anything else goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                saveProfile();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request retries the account lookup; a denial leaves the email
        // field as it is, with no further request.
        if (requestCode == permissionRequestCode &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fillEmailFromAccount(emailEdit);
        }
    }

    /**
     * Keeps the exact map it sends, so on success the same values, including nulls, are written to
     * the local store.
     */
    private class SaveProfileTask extends AsyncTask<Void, Void, Boolean> {

        private HashMap<LoyaltyApi.CustomerField, String> data;
        private Context context;

        protected SaveProfileTask(Context context, HashMap<LoyaltyApi.CustomerField, String> data) {
            this.data = data;
            this.context = context;
        }

        protected Boolean doInBackground(Void... voids) {
            boolean success = false;

            // A JSONException is logged, and any other exception is ignored without logging; every
            // failure leaves success false and leads to the connection-error toast.
            try {
                if (JsonUtils.isSuccess(LoyaltyApi.setUserInfo(UserInfoStore.loadLoyaltyCredentials(context), data))) {
                    success = true;
                } else {
                    Log.e("ProfileActivity", "Server response is not success. User info are not saved");
                }
            } catch (JSONException e) {
                Log.e("ProfileActivity", "Server response for set info is invalid", e);
            } catch (Exception e) {
                // Do nothing for IOException or critical error
            }
            return success;
        }

        protected void onPostExecute(Boolean result) {
            onProfileSaved(result);
        }

        /**
         * Each field is saved from the map, including nulls for blank inputs, before the toast and
         * onBehaviorComplete; on failure the screen stays open with its edits intact.
         */
        private void onProfileSaved(boolean success) {
            if (!success) {
                ToastHelper.show(ProfileActivity.this, R.string.uni_toast_error_connection);
            } else {
                UserInfoStore.saveLoyaltyUserInfo(context, UserInfoStore.UserField.FIRST_NAME,
                        data.get(LoyaltyApi.CustomerField.FIRST_NAME));
                UserInfoStore.saveLoyaltyUserInfo(context, UserInfoStore.UserField.LAST_NAME,
                        data.get(LoyaltyApi.CustomerField.LAST_NAME));
                UserInfoStore.saveLoyaltyUserInfo(context, UserInfoStore.UserField.PATRONYMIC,
                        data.get(LoyaltyApi.CustomerField.PATRONYMIC));
                UserInfoStore.saveLoyaltyUserInfo(context, UserInfoStore.UserField.EMAIL,
                        data.get(LoyaltyApi.CustomerField.EMAIL));
                UserInfoStore.saveLoyaltyUserInfo(context, UserInfoStore.UserField.PHONE,
                        data.get(LoyaltyApi.CustomerField.PHONE));

                UserInfoStore.saveLoyaltyUserInfo(context, UserInfoStore.UserField.BIRTH_DAY,
                        data.get(LoyaltyApi.CustomerField.BIRTH_DAY));
                UserInfoStore.saveLoyaltyUserInfo(context, UserInfoStore.UserField.BIRTH_MONTH,
                        data.get(LoyaltyApi.CustomerField.BIRTH_MONTH));
                UserInfoStore.saveLoyaltyUserInfo(context, UserInfoStore.UserField.BIRTH_YEAR,
                        data.get(LoyaltyApi.CustomerField.BIRTH_YEAR));

                UserInfoStore.saveLoyaltyUserInfo(context, UserInfoStore.UserField.GENDER,
                        data.get(LoyaltyApi.CustomerField.GENDER));

                ToastHelper.show(ProfileActivity.this, R.string.profiles_toast_saved);
                onBehaviorComplete();
            }
        }

    }

}
