/*
 * Handles sign-in and sign-up through VK, Facebook or email, plus email code confirmation, on the
 * IntentService worker thread, and reports each outcome as one local broadcast. The two static
 * starters build intents whose action, data and options extras onHandleIntent forwards to
 * performLogin. performLogin asks requestResponse for the server reply, then either asks for email
 * confirmation or saves credentials and user info. After that it stores an existing user's seller
 * accounts, or pushes a new user's name or phone to the server. Failed replies are mapped to a
 * result by errorResult. The profile pushes read the credentials that saveCredentials has just
 * written, so they must run after it.
 */
package com.dorlanex.myshelf.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.userinfo.UserInfoMapper;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сервис для входа в приложение и регистрации новых пользователей.
 * Параметры: data (строка)
 * options (массив строк)
 * Действия: vkLogin - вход через ВКонтакте (data - vkToken)
 * fbLogin - вход через Фейсбук (data - fbToken)
 * emailLogin - вход через email (data - email, options - firstName, phone)
 * emailConfirm - проверка кода с почты (data - token, options - code)
 *
 * Ответы:
 * - com.dorlanex.myshelf.LoginService.LoginResult[enumResult]
 *   SUCCESS_RESTORE - удалось войти через уже существующий аккаунт
 *   SUCCESS_REGISTER - удалось войти, но только после регистрации нового аккаунта
 *   CONFIRM_NEEDED - надо ввести код из email (dataResult - token)
 *   SOCIAL_NETWORK_ERROR - не удалось зайти через соцсеть
 *   CODE_WRONG - проблема с кодом (emailConfirm)
 *   CONNECTION_ERROR - сервер недоступен
 */
public class LoginService extends IntentService {

    /**
     * Sent as the enumResult extra, a Serializable, alongside startAction naming the intent action
     * that produced it.
     */
    public enum LoginResult {
        SUCCESS_REGISTER, SUCCESS_RESTORE, CONFIRM_NEEDED, SOCIAL_NETWORK_ERROR, CODE_WRONG, CONNECTION_ERROR
    }

    public LoginService() {
        super(LoginService.class.getSimpleName());
    }

    /**
     * For EMAIL, options must hold the first name and then the phone, which updateProfile reads as
     * options[0] and options[1].
     */
    public static void startLogin(Context context, LoyaltyApi.SocialNetwork socialNetwork, String data, String... options) {
        Intent callerIntent = new Intent(context, LoginService.class);
        callerIntent.putExtra("data", data);
        callerIntent.putExtra("options", options);

        switch (socialNetwork) {
            case VKONTAKTE:
                callerIntent.setAction("com.dorlanex.myshelf.LoginService.vkLogin");
                break;
            case FACEBOOK:
                callerIntent.setAction("com.dorlanex.myshelf.LoginService.fbLogin");
                break;
            case EMAIL:
                callerIntent.setAction("com.dorlanex.myshelf.LoginService.emailLogin");
                break;
        }

        context.startService(callerIntent);
    }

    public static void startEmailConfirm(Context context, String token, String code) {
        Intent callerIntent = new Intent(context, LoginService.class);
        callerIntent.setAction("com.dorlanex.myshelf.LoginService.emailConfirm");
        callerIntent.putExtra("data", token);
        // The code is wrapped in a one-element array because requestResponse reads the
        // emailConfirm code from options[0].
        callerIntent.putExtra("options", new String[] {code});

        context.startService(callerIntent);
    }

    /** Выполняет вход */
    private void performLogin(String action, String data, String... options) {
        JSONObject response = null;
        LoginResult result = null;
        Intent resultIntent = new Intent("com.dorlanex.myshelf.LoginService.LoginResult");
        // The same device id is sent to the server and then persisted by saveCredentials, so the
        // stored id matches the one registered.
        String deviceId = UserInfoStore.getDeviceId();

        response = requestResponse(action, data, deviceId, options);

        if(JsonUtils.isSuccess(response)) {
            try {
                boolean userExists = UserInfoMapper.alreadyExists(response);

                // An email login for an existing account saves nothing yet. It returns
                // CONFIRM_NEEDED with the restore token as dataResult, which the caller later
                // passes to startEmailConfirm together with the emailed code.
                if(action.equals("com.dorlanex.myshelf.LoginService.emailLogin") && userExists) {
                    result = LoginResult.CONFIRM_NEEDED;
                    resultIntent.putExtra("dataResult", UserInfoMapper.getUserField(response, UserInfoMapper.UserKey.RESTORE_TOKEN));
                } else {
                    // Credentials are saved first because the profile loaders below call
                    // loadLoyaltyCredentials and need the new user's key.
                    saveCredentials(response, deviceId);
                    UserInfoMapper.saveUserInfo(this, response);

                    if (userExists) {
                        // A returning user gets all of their seller accounts from the response. A
                        // new user instead gets their profile filled from the login source.
                        saveInstances(response);
                    } else {
                        // emailConfirm has no case here, so a new account confirmed by code skips
                        // the profile push. It still reports SUCCESS_REGISTER.
                        switch (action) {
                            case "com.dorlanex.myshelf.LoginService.vkLogin":
                                loadVkProfile();
                                break;
                            case "com.dorlanex.myshelf.LoginService.fbLogin":
                                loadFacebookProfile();
                                break;
                            case "com.dorlanex.myshelf.LoginService.emailLogin":
                                updateProfile(options);
                                break;
                        }
                    }
                    // Profile push failures are only logged inside the loaders, so they never
                    // change this result. For example, vkLogin with a new user gives
                    // SUCCESS_REGISTER even if VK fails.
                    result = userExists ? LoginResult.SUCCESS_RESTORE : LoginResult.SUCCESS_REGISTER;
                }
            } catch (JSONException e) {
                Log.e("LoginService", "Server response has no necessary fields!", e);
                // A success reply missing a required field is reported as CONNECTION_ERROR.
                // Anything written before the failure stays in the store.
                result = LoginResult.CONNECTION_ERROR;
            }
        } else {
            result = errorResult(action, response);
        }

        resultIntent.putExtra("enumResult", result);
        // startAction lets one receiver tell which flow the result belongs to, for example a
        // CODE_WRONG from emailConfirm.
        resultIntent.putExtra("startAction", action);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Maps the intent action to the matching LoyaltyApi call. Any exception is logged and
     * swallowed, and an unknown action also leaves the response null.
     */
    private JSONObject requestResponse(String serviceAction, String data, String deviceId, String... options) {
        JSONObject response = null;

        try {
            switch (serviceAction) {
                case "com.dorlanex.myshelf.LoginService.vkLogin":
                    response = LoyaltyApi.registerUser(LoyaltyApi.SocialNetwork.VKONTAKTE, data, deviceId);
                    break;
                case "com.dorlanex.myshelf.LoginService.fbLogin":
                    response = LoyaltyApi.registerUser(LoyaltyApi.SocialNetwork.FACEBOOK, data, deviceId);
                    break;
                case "com.dorlanex.myshelf.LoginService.emailLogin":
                    response = LoyaltyApi.registerUser(LoyaltyApi.SocialNetwork.EMAIL, data, deviceId);
                    break;
                case "com.dorlanex.myshelf.LoginService.emailConfirm":
                    response = LoyaltyApi.confirmCode(data, options[0], deviceId);
                    break;
            }
        } catch (JSONException e) {
            Log.e("LoginService", "Server response is corrupted!", e);
        } catch (Exception e) {
            Log.e("LoginService", "Critical error in getResponse()!", e);
        }

        return response;
    }

    /**
     * Starts from CONNECTION_ERROR and overrides it per flow. VK and Facebook failures become
     * SOCIAL_NETWORK_ERROR, emailConfirm failures become CODE_WRONG, and an emailLogin failure
     * stays CONNECTION_ERROR.
     */
    private LoginResult errorResult(String action, JSONObject response) {
        LoginResult result = LoginResult.CONNECTION_ERROR;
        JsonUtils.getErrorCode(response);

        switch (action) {
            case "com.dorlanex.myshelf.LoginService.vkLogin": case "com.dorlanex.myshelf.LoginService.fbLogin":
                result = LoginResult.SOCIAL_NETWORK_ERROR;
                break;
            case "com.dorlanex.myshelf.LoginService.emailConfirm":
                result = LoginResult.CODE_WRONG;
                break;
        }

        return result;
    }

    /* Выполняется после вызова LoyaltyApi.registerUser() или confirmCode().
     * Сохранение аккаунтов в постоянное хранилище.
     */
    private void saveInstances(JSONObject serverResponse) throws JSONException {
        // The four lists are parallel: index i of each describes the same seller account, so they
        // are read together by position.
        ArrayList<String> instances = UserInfoMapper.getSellerValues(serverResponse, UserInfoMapper.ConfigKey.INSTANCE_UID),
                domains = UserInfoMapper.getSellerValues(serverResponse, UserInfoMapper.ConfigKey.BASE_URL),
                clientIds = UserInfoMapper.getSellerValues(serverResponse, UserInfoMapper.ConfigKey.CLIENT_ID),
                tokens = UserInfoMapper.getSellerValues(serverResponse, UserInfoMapper.ConfigKey.TOKEN);

        // The loop is bounded by the instance list, so the other lists must be at least as long.
        // An empty list stores nothing.
        for(int i = 0; i < instances.size(); i++) {
            String instanceUid = instances.get(i),
                    domain = domains.get(i),
                    clientId = clientIds.get(i),
                    token = tokens.get(i);

            // Each instance is registered before its domain, client id and token are saved under
            // its uid.
            UserInfoStore.registerInstance(this, instanceUid);
            UserInfoStore.saveSellerInfo(this, UserInfoStore.SellerField.DOMAIN, domain, instanceUid);
            UserInfoStore.saveSellerInfo(this, UserInfoStore.SellerField.CLIENT_ID, clientId, instanceUid);
            UserInfoStore.saveSellerInfo(this, UserInfoStore.SellerField.TOKEN, token, instanceUid);
        }
    }

    /* Выполняется после вызова LoyaltyApi.registerUser() или confirmCode().
     * Сохранение учётных данных в постоянное хранилище.
     */
    private void saveCredentials(JSONObject serverResponse, String deviceId) throws JSONException {
        // Both fields are read before any write, so a missing field throws before the store is
        // touched.
        String privateKey = UserInfoMapper.getUserField(serverResponse, UserInfoMapper.UserKey.PRIVATE_KEY),
                userId = UserInfoMapper.getUserField(serverResponse, UserInfoMapper.UserKey.USER_ID);

        UserInfoStore.saveLoyaltyInfo(this, UserInfoStore.LoyaltyField.PRIVATE_KEY, privateKey);
        UserInfoStore.saveLoyaltyInfo(this, UserInfoStore.LoyaltyField.USER_ID, userId);
        // The device id is kept in a separate store from the loyalty key and user id.
        UserInfoStore.saveUniInfo(this, UserInfoStore.UniField.DEVICE_ID, deviceId);
    }

    /** Требуется обновить профиль на сервере и в постоянном хранилище (при входе через email) */
    private void updateProfile(String... options) {
        HashMap<LoyaltyApi.CustomerField, String> fields = new HashMap<>();
        // The first name and phone come from the email sign-up form via startLogin options.
        fields.put(LoyaltyApi.CustomerField.FIRST_NAME, options[0]);
        fields.put(LoyaltyApi.CustomerField.PHONE, options[1]);
        LoyaltyApi.Credentials credentials = UserInfoStore.loadLoyaltyCredentials(this);

        try {
            JSONObject response = LoyaltyApi.setUserInfo(credentials, fields);

            if(JsonUtils.isSuccess(response)) {
                // The local profile is updated only after the server accepts the change, keeping
                // both copies in step.
                UserInfoStore.saveLoyaltyUserInfo(this, UserInfoStore.UserField.FIRST_NAME, options[0]);
                UserInfoStore.saveLoyaltyUserInfo(this, UserInfoStore.UserField.PHONE, options[1]);
            } else {
                Log.e("LoginService", "Method user/set_info return false!");
            }
        } catch (Exception e) {
            Log.e("LoginService", "Error while calling user/set_info", e);
        }
    }

    private void loadFacebookProfile() {
        // Names come from the profile the Facebook SDK currently holds for the signed-in user.
        com.facebook.Profile fbProfile = com.facebook.Profile.getCurrentProfile();
        HashMap<LoyaltyApi.CustomerField, String> fields = new HashMap<>();

        String firstName = fbProfile.getFirstName(), lastName = fbProfile.getLastName();
        fields.put(LoyaltyApi.CustomerField.FIRST_NAME, firstName);
        fields.put(LoyaltyApi.CustomerField.LAST_NAME, lastName);
        LoyaltyApi.Credentials credentials = UserInfoStore.loadLoyaltyCredentials(this);

        try {
            JSONObject response = LoyaltyApi.setUserInfo(credentials, fields);

            if(JsonUtils.isSuccess(response)) {
                UserInfoStore.saveLoyaltyUserInfo(this, UserInfoStore.UserField.FIRST_NAME, firstName);
                UserInfoStore.saveLoyaltyUserInfo(this, UserInfoStore.UserField.LAST_NAME, lastName);
            } else {
                Log.e("LoginService", "Method user/set_info return false!");
            }
        } catch (Exception e) {
            Log.e("LoginService", "Error while calling user/set_info", e);
        }
    }

    private void loadVkProfile() {
        // Asks VK for the current user's profile. The server update happens in the listener
        // callbacks, not in this method.
        VKApi.users().get().executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // The parsed model is a VKList, and its first entry is the signed-in user. Any
                    // cast or parsing failure is caught below and only logged.
                    VKApiUserFull vkProfile = (VKApiUserFull) ((VKList) response.parsedModel).get(0);
                    HashMap<LoyaltyApi.CustomerField, String> fields = new HashMap<>();
                    fields.put(LoyaltyApi.CustomerField.FIRST_NAME, vkProfile.first_name);
                    fields.put(LoyaltyApi.CustomerField.LAST_NAME, vkProfile.last_name);
                    LoyaltyApi.Credentials credentials = UserInfoStore.loadLoyaltyCredentials(LoginService.this);

                    JSONObject result = LoyaltyApi.setUserInfo(credentials, fields);

                    if(JsonUtils.isSuccess(result)) {
                        UserInfoStore.saveLoyaltyUserInfo(LoginService.this, UserInfoStore.UserField.FIRST_NAME, vkProfile.first_name);
                        UserInfoStore.saveLoyaltyUserInfo(LoginService.this, UserInfoStore.UserField.LAST_NAME, vkProfile.last_name);
                    } else {
                        Log.e("LoginService", "Method user/set_info return false!");
                    }
                } catch (Exception e) { Log.e("LoginService", "Error while parsing Vkontakte response", e); }
            }

            @Override
            public void onError(VKError error) {
                // A VK error only logs, and the new account keeps an empty name.
                Log.e("LoginService", "Vkontakte return error for users.get()");
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            // The options extra may be null if the starting intent did not set it. Both starters
            // always set it, with an empty array when startLogin gets no options.
            String[] options = intent.getStringArrayExtra("options");
            String data = intent.getStringExtra("data");

            performLogin(action, data, options);
        }
    }
}
