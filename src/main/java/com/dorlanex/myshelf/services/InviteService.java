/*
 * Activates an invite code against the loyalty server on the IntentService worker thread and
 * reports the outcome as a local broadcast. startConfirm packs the code into an intent whose
 * action onHandleIntent checks before calling confirmCode. confirmCode loads the stored loyalty
 * credentials, calls the API and maps the reply to an InviteResult. On success, saveInvite stores
 * the seller's client id, token and domain under the returned instance uid, registers that
 * instance and prefetches the seller's large logo. confirmCode sends its broadcast on both the
 * success and the failure paths.
 */
package com.dorlanex.myshelf.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.userinfo.UserInfoMapper;
import com.dorlanex.myshelf.utils.ImageLoader;
import com.dorlanex.myshelf.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сервис для активации приглашений.
 * Параметры: code (строка)
 * Действия: confirm
 * Ответы:
 * - com.dorlanex.myshelf.InviteService.ConfirmResult[enumResult]
 *   SUCCESS - все получилось
 *   CODE_WRONG - проблема с кодом
 *   CONNECTION_ERROR - сервер недоступен
 */
public class InviteService extends IntentService {

    /**
     * Sent as the enumResult extra. A Java enum travels in an Intent as a Serializable, so
     * receivers read it back with getSerializableExtra.
     */
    public enum InviteResult {
        SUCCESS, CODE_WRONG, CONNECTION_ERROR
    }

    public InviteService() {
        super(InviteService.class.getSimpleName());
    }

    public static void startConfirm(Context context, String code) {
        Intent callerIntent = new Intent(context, InviteService.class);
        // This action string must match the one compared in onHandleIntent, or the intent does
        // nothing.
        callerIntent.setAction("com.dorlanex.myshelf.InviteService.confirm");
        callerIntent.putExtra("code", code);

        context.startService(callerIntent);
    }

    /* Выполняет активацию приглашений
     */
    private void confirmCode(String code) {
        JSONObject response = null;
        InviteResult result = null;
        Intent resultIntent = new Intent("com.dorlanex.myshelf.InviteService.ConfirmResult");

        try {
            LoyaltyApi.Credentials credentials = UserInfoStore.loadLoyaltyCredentials(this);
            response = LoyaltyApi.activateInvite(credentials, code);
            if(JsonUtils.isSuccess(response)) {
                result = InviteResult.SUCCESS;
                try {
                    saveInvite(response);
                } catch (JSONException e) {
                    Log.e("InviteService", "Server response has no necessary fields!", e);
                    // A success reply that lacks a required field is reported as CONNECTION_ERROR,
                    // not SUCCESS.
                    result = InviteResult.CONNECTION_ERROR;
                }
            } else {
                // Written constant-first so a null error code falls through to CONNECTION_ERROR
                // instead of throwing.
                if("CODE_WRONG".equals(JsonUtils.getErrorCode(response))) {
                    result = InviteResult.CODE_WRONG;
                } else {
                    result = InviteResult.CONNECTION_ERROR;
                }
            }

        } catch (Exception e) {
            // Any other exception ends as CONNECTION_ERROR, even after a successful activation.
            // This covers a credentials or network failure, and also one thrown by the logo
            // prefetch inside saveInvite.
            result = InviteResult.CONNECTION_ERROR;
        }

        resultIntent.putExtra("enumResult", result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /* Выполняется после вызова LoyaltyApi.activateInvite().
     * Сохранение токенов в постоянное хранилище.
     */
    private void saveInvite(JSONObject serverResponse) throws JSONException {
        // All four fields are read before anything is written, so a missing field throws before
        // the store changes.
        String clientId = UserInfoMapper.getDataField(serverResponse, UserInfoMapper.ConfigKey.CLIENT_ID);
        String token = UserInfoMapper.getDataField(serverResponse, UserInfoMapper.ConfigKey.TOKEN);
        String domain = UserInfoMapper.getDataField(serverResponse, UserInfoMapper.ConfigKey.BASE_URL);
        String instanceUid = UserInfoMapper.getDataField(serverResponse, UserInfoMapper.ConfigKey.INSTANCE_UID);

        UserInfoStore.saveSellerInfo(this, UserInfoStore.SellerField.CLIENT_ID, clientId, instanceUid);
        UserInfoStore.saveSellerInfo(this, UserInfoStore.SellerField.TOKEN, token, instanceUid);
        UserInfoStore.saveSellerInfo(this, UserInfoStore.SellerField.DOMAIN, domain, instanceUid);

        /* Добавляем инстанс */
        UserInfoStore.registerInstance(this, instanceUid);

        preloadLogo(domain);
    }

    /** Загружаем логотип с домена для дальнейшего скорейшего отображения */
    private void preloadLogo(String domain) {
        // A throwaway Seller holding only the base URL is built just to derive the big logo URL
        // for the new domain.
        Seller seller = new Seller();
        seller.baseUrl = domain;
        ImageLoader.downloadImage(this, seller.getLogoUrlBig());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(action.equals("com.dorlanex.myshelf.InviteService.confirm")) {
                confirmCode(intent.getStringExtra("code"));
            }
        }
    }
}
