/*
 * Reads fields from user-info JSON responses and copies them into UserInfoStore. Most readers go
 * through data.user and throw JSONException when a key is missing. saveUserInfo and
 * saveExtraFields pass each field through saveStringField or saveBooleanField, which skip null or
 * absent entries. saveStringField chooses the loyalty or seller store depending on whether
 * instanceUid is null. The validators parse strings as numbers and return false instead of
 * throwing. The two enums map constants to JSON key names.
 */
package com.dorlanex.myshelf.userinfo;

import android.content.Context;
import android.util.Log;

import com.dorlanex.myshelf.data.UserInfoStore;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoMapper {

    /**
     * Reads data.user.<key> and throws JSONException if any level is missing.
     */
    public static String getUserField(JSONObject userInfo, UserKey key) throws JSONException {
        return userInfo.getJSONObject("data").getJSONObject("user").getString(key.key);
    }

    /**
     * Collects one value per entry of data.user.sellers, in the object's key order. The seller ids
     * are dropped, so list position is the only link back to a seller. An empty sellers object
     * yields an empty list, and a seller lacking the key throws.
     */
    public static ArrayList<String> getSellerValues(JSONObject userInfo, ConfigKey key) throws JSONException {
        JSONObject sellers = userInfo.getJSONObject("data").getJSONObject("user").getJSONObject("sellers");
        Iterator<String> iterator = sellers.keys();
        ArrayList<String> result = new ArrayList<>();
        while (iterator.hasNext()) {
            String sellerId = iterator.next();
            result.add(sellers.getJSONObject(sellerId).getString(key.key));
        }
        return result;
    }

    /**
     * Writes to the loyalty store (instanceUid null). Fields that are null, absent or empty are
     * skipped, so earlier stored values are kept.
     */
    public static void saveUserInfo(Context context, JSONObject jsonObject) throws JSONException {
        final JSONObject data = jsonObject.getJSONObject("data").getJSONObject("user");
        saveStringField(context, data, UserInfoStore.UserField.FIRST_NAME, "first_name", null);
        saveStringField(context, data, UserInfoStore.UserField.LAST_NAME, "last_name", null);
        saveStringField(context, data, UserInfoStore.UserField.PATRONYMIC, "patronymic", null);
        saveStringField(context, data, UserInfoStore.UserField.PHONE, "phone", null);
        saveStringField(context, data, UserInfoStore.UserField.EMAIL, "email", null);
        saveStringField(context, data, UserInfoStore.UserField.BIRTH_DAY, "birth_day", null);
        saveStringField(context, data, UserInfoStore.UserField.BIRTH_MONTH, "birth_month", null);
        saveStringField(context, data, UserInfoStore.UserField.BIRTH_YEAR, "birth_year", null);
        saveStringField(context, data, UserInfoStore.UserField.REGISTER_DATE, "register_date", null);
        saveStringField(context, data, UserInfoStore.UserField.GENDER, "gender", null);
    }

    /**
     * Unlike saveStringField, this always writes through saveSellerUserFlag and passes instanceUid
     * as given, even when it is null.
     */
    private static void saveBooleanField(Context context, JSONObject data, UserInfoStore.UserFlag userFlag, String fieldName, String instanceUid) {
        if (!data.isNull(fieldName)) {
            // optBoolean accepts booleans and the strings "true" or "false" in any case. Any other
            // present value is saved as false rather than skipped.
            final boolean value = data.optBoolean(fieldName);
            UserInfoStore.saveSellerUserFlag(context, userFlag, value, instanceUid);
        }
    }

    /**
     * instanceUid selects the store: null writes loyalty info, and a non-null value writes seller
     * info for that instance.
     */
    private static void saveStringField(Context context, JSONObject data, UserInfoStore.UserField userField, String fieldName, String instanceUid) {
        if (!data.isNull(fieldName)) {
            // optString turns non-string values into text, so a JSON number 150 is saved as "150".
            final String value = data.optString(fieldName);
            // An empty string is treated like a missing value, so it never clears a value stored
            // earlier.
            if (!value.isEmpty()) {
                if (instanceUid == null) {
                    UserInfoStore.saveLoyaltyUserInfo(context, userField, value);
                } else {
                    UserInfoStore.saveSellerUserInfo(context, userField, value, instanceUid);
                }
            }
        }
    }

    /**
     * Same skipping rules as saveUserInfo, but scoped to instanceUid. The flags always go to the
     * seller store.
     */
    public static void saveExtraFields(Context context, JSONObject jsonObject, String instanceUid) throws JSONException {
        final JSONObject data = jsonObject.getJSONObject("data").getJSONObject("user");
        saveStringField(context, data, UserInfoStore.UserField.BARCODE, "barcode", instanceUid);
        saveStringField(context, data, UserInfoStore.UserField.SALES_AMOUNT, "sales_amount", instanceUid);
        saveStringField(context, data, UserInfoStore.UserField.POINTS, "points", instanceUid);
        saveBooleanField(context, data, UserInfoStore.UserFlag.RECEIVE_EMAIL, "receive_email", instanceUid);
        saveBooleanField(context, data, UserInfoStore.UserFlag.RECEIVE_SMS, "receive_sms", instanceUid);
        saveBooleanField(context, data, UserInfoStore.UserFlag.RECEIVE_PUSH, "receive_push", instanceUid);
    }

    public static boolean isSalesAmountValid(String value) {
        try {
            // Accepts any string Double.parseDouble takes except "NaN". "12.5", "-3" and
            // "Infinity" pass, while "abc" throws, is caught and gives false.
            return value != null && !value.isEmpty() && !Double.isNaN(Double.parseDouble(value));
        } catch (NumberFormatException e) {
            Log.e("UserInfoMapper", "Sales amount is not number!", e);
            return false;
        }
    }

    /**
     * Returns data.already_exist, or false when data or that key is missing or can't be read as a
     * boolean.
     */
    public static boolean alreadyExists(JSONObject jsonObject) {
        boolean alreadyExists;
        try {
            alreadyExists = jsonObject.getJSONObject("data").getBoolean("already_exist");
        } catch (JSONException e) {
            Log.e("UserInfoMapper", "Server response has no 'already exist' field");
            alreadyExists = false;
        }
        return alreadyExists;
    }

    /**
     * Unlike getUserField, this reads directly under data, not under data.user.
     */
    public static String getDataField(JSONObject jsonObject, ConfigKey key) throws JSONException {
        return jsonObject.getJSONObject("data").getString(key.key);
    }

    public static boolean isPointsValid(String value) {
        try {
            // Same rule as isSalesAmountValid; only the log text differs. "-3" passes because
            // negatives are not rejected.
            return value != null && !value.isEmpty() && !Double.isNaN(Double.parseDouble(value));
        } catch (NumberFormatException e) {
            Log.e("UserInfoMapper", "Points amount is not number!", e);
            return false;
        }
    }

    public static boolean hasGcmToken(JSONObject jsonObject) throws JSONException {
        // gcm_token is read as a boolean flag. A missing key, or a value other than a boolean or
        // "true"/"false", throws.
        return jsonObject.getJSONObject("data").getJSONObject("user").getBoolean("gcm_token");
    }

    public static boolean isBirthValid(String field) {
        try {
            // Requires a positive int: "15" passes, while "0" and "-1" fail. "1.5", "abc" and
            // values beyond int range throw, are caught and give false.
            return field != null && !field.isEmpty() && Integer.parseInt(field) > 0;
        } catch (NumberFormatException e) {
            Log.e("UserInfoMapper", "Birth value is not number!", e);
            return false;
        }
    }

    /**
     * Keys that getUserField reads from data.user; USER_ID maps to "id".
     */
    public enum UserKey {
        TOKEN_TYPE("token_type"),
        PRIVATE_KEY("private_key"),
        RESTORE_TOKEN("restore_token"),
        USER_ID("id");

        public final String key;

        UserKey(String key) {
            this.key = key;
        }
    }

    /**
     * Keys used by getSellerValues inside each seller and by getDataField directly under data.
     */
    public enum ConfigKey {
        CLIENT_ID       ("client_id"),
        TOKEN           ("token"),
        BASE_URL        ("base_url"),
        INSTANCE_UID    ("instance_uid");

        public final String key;

        ConfigKey(String key) {
            this.key = key;
        }
    }

}
