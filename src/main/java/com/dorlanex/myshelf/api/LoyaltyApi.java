/*
 * Builds form-encoded POST requests to a loyalty backend and returns each response as a parsed
 * JSONObject. Every public call fills a JSONObject of parameters, stamps it with one of the
 * signing helpers, and hands it to request, which serializes it through toQueryString and reads
 * back the body. Calls taking Credentials go to the central server (null host) and carry a
 * timestamp sign plus a per-user auth hash; calls taking a SellerSession go to that seller's host
 * and carry a client signature. The nested enums map app-side choices to wire parameter names or
 * values, and the nested holder classes carry the identity data each call reads. No state is kept
 * between calls.
 */
package com.dorlanex.myshelf.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dorlanex.myshelf.tracker.Tracker;
import com.dorlanex.myshelf.utils.DigestUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyApi {

    /**
     * Constants whose value strings become parameter names in setCustomerInfo, one key per
     * setting.
     */
    public enum NotificationSetting {
        GCM_TOKEN("gcm_token"), RECEIVE_SMS("receive_sms"), RECEIVE_EMAIL("receive_email"), RECEIVE_PUSH("receive_push");

        public final String value;

        private NotificationSetting(String value) {
            this.value = value;
        }
    }

    /**
     * Constants whose value strings are the parameter names written by setUserInfo; the wire name
     * comes from value, not from the constant's name, as PATRONYMIC shows.
     */
    public enum CustomerField {
        FIRST_NAME("first_name"), LAST_NAME("last_name"), PATRONYMIC("middle_name"), BIRTH_DAY("birth_day"),
        BIRTH_MONTH("birth_month"), BIRTH_YEAR("birth_year"), GENDER("gender"), EMAIL("email"), PHONE("phone");

        public final String value;

        private CustomerField(String field) {
            this.value = field;
        }
    }

    /**
     * Direction of a tracking event; addCustomerTracking sends its value as the type parameter.
     */
    public enum Direction {
        IN(""), OUT("OUT");

        private final String value;

        private Direction(String value) {
            this.value = value;
        }
    }

    /**
     * Sort order for getItems, which turns each constant into its lowercase wire form; passing
     * null sends no sort parameter.
     */
    public enum ItemSort {
        PRICE_DESC, PRICE_ASC, NAME
    }

    /**
     * Network a registration token comes from; registerUser sends its value as token_type.
     */
    public enum SocialNetwork  {
        VKONTAKTE(""), FACEBOOK(""), EMAIL("email");
        private final String value;

        private SocialNetwork(String value) {
            this.value = value;
        }
    }



    /**
     * Serializes each key as key=value joined by '&', URL-encoding values as UTF-8 but leaving
     * keys as they are; a JSON null yields a bare "key=". Example: {"a":"x y","n":5} becomes
     * "a=x+y&n=5", since getString turns numbers and booleans into text. A null object returns
     * null.
     */
    private static String toQueryString(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        StringBuilder sBuilder = null;
        try {
            sBuilder = new StringBuilder();
            for (Iterator<String> i = jsonObject.keys(); i.hasNext();) {
                final String key = i.next();
                sBuilder.append(key).append('=');
                if (!jsonObject.isNull(key)) {
                    sBuilder.append(URLEncoder.encode(jsonObject.getString(key), "UTF-8"));
                }
                sBuilder.append('&');
            }
            // Drops the trailing '&'. On an object with no keys the builder is empty, so this
            // throws and the catch turns it into a null result.
            sBuilder.deleteCharAt(sBuilder.length()-1);
        } catch (Exception ex) {
            return null;
        }
        return sBuilder.toString();
    }

    /**
     * Registers through the central server, signed only with the timestamp sign because the caller
     * has no uid or auth key yet.
     */
    public static JSONObject registerUser(SocialNetwork socialNetwork, String token, String device_id) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("token_type", socialNetwork.value);
        params.put("token_to_register", token);
        params.put("special_instance", "myshelf");
        params.put("deviceid", device_id);
        addLoyaltySign(params);

        return request(null, "user/register", params);
    }

    /**
     * Fetches the user's profile from the central server, signed with both the timestamp sign and
     * the user auth hash built from creds.
     */
    public static JSONObject getUserInfo(Credentials creds) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", creds.deviceId);
        addLoyaltySign(params);
        addLoyaltyAuth(creds.authKey, creds.uid, params);

        return request(null, "user/get_info", params);
    }

    public static JSONObject activateInvite(Credentials creds, String inviteCode) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("code", inviteCode);
        params.put("deviceid", creds.deviceId);
        addLoyaltySign(params);
        addLoyaltyAuth(creds.authKey, creds.uid, params);

        return request(null, "invite/activate", params);
    }

    /**
     * Sends only the fields present in info. A field mapped to null is stored as JSONObject.NULL,
     * which toQueryString writes as an empty "key=" so the server still receives the field;
     * putting a plain null would remove the key altogether.
     */
    public static JSONObject setUserInfo(Credentials creds, HashMap<CustomerField, String> info) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", creds.deviceId);
        addLoyaltySign(params);
        addLoyaltyAuth(creds.authKey, creds.uid, params);
        for (Map.Entry<CustomerField, String> e : info.entrySet()) {
            String val = e.getValue();
            if (val == null) {
                params.put(e.getKey().value, JSONObject.NULL);
            } else {
                params.put(e.getKey().value, val);
            }
        }
        return request(null, "user/set_info", params);
    }

    /**
     * Seller calls like this one go to session.host and are signed with the seller's client id and
     * secret rather than user credentials.
     */
    public static JSONObject getSellerInfo(SellerSession session) throws IOException, JSONException {
        JSONObject params = new JSONObject();

        params.put("deviceid", session.deviceId);
        addInstanceSignature(session.clientSecret, session.clientId, params);

        return request(session.host, "seller/get_info", params);
    }

    /**
     *
     * @param limit кол-во выдаваемых строк
     * @param offset признак "начиная с какой строки"
     */
    public static JSONObject getReceiptList(SellerSession session, int limit, int offset) throws IOException, JSONException {
        // limit and offset page through receipts; both are sent as decimal text.
        JSONObject params = new JSONObject();

        params.put("deviceid", session.deviceId);
        params.put("limit", limit);
        params.put("offset", offset);
        addInstanceSignature(session.clientSecret, session.clientId, params);

        return request(session.host, "receipt/get_list", params);
    }

    /**
     * Reports one tracker crossing; datetime is sent as the raw long held in the event, with no
     * unit conversion here.
     */
    public static JSONObject addCustomerTracking(SellerSession session, TrackingEvent e) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        params.put("tracker_id", e.tracker.id);
        params.put("type", e.direction.value);
        params.put("datetime", e.datetime);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "customer/add_tracking", params);
    }

    public static JSONObject getActivityItem(SellerSession session, String actId) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("", actId);
        params.put("deviceid", session.deviceId);
        addInstanceSignature(session.clientSecret, session.clientId, params);

        return request(session.host, "activity/get_item", params);
    }

    public static JSONObject addReceiptFeedback(SellerSession session, String receiptId, int feedback, String comment) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        params.put("", receiptId);
        params.put("feedback", feedback);
        params.put("comment", comment);
        addInstanceSignature(session.clientSecret, session.clientId, params);

        return request(session.host, "receipt/add_feedback", params);
    }

    /**
     * @param filters - map of filter id and filter value
     */
    public static JSONObject getItems(SellerSession session, String categoryId, ItemSort sort, Map<String, JSONObject> filters) throws IOException, JSONException {
        // Builds a catalogue query for one category; sort and filters are optional and simply
        // omitted when null.
        JSONObject params = new JSONObject();

        params.put("deviceid", session.deviceId);
        params.put("category_id", categoryId);
        if (sort != null) {
            switch (sort) {
                case NAME:
                    params.put("sort", "name");
                    break;
                case PRICE_DESC:
                    params.put("sort", "price_desc");
                    break;
                case PRICE_ASC:
                    params.put("sort", "price_asc");
                    break;
            }
        }
        // only the first entry of the map is sent, the same way as usual params
        if (filters != null && !filters.isEmpty()) {
            for (Map.Entry<String, JSONObject> e : filters.entrySet()) {
                params.put("item_filter_id", e.getKey());
                // The filter value is a JSONObject, so toQueryString sends its JSON text,
                // URL-encoded, as a single parameter.
                params.put("item_filter_value", e.getValue());
                // Leaves after one entry; with several entries, which one comes first depends on
                // the map's iteration order, which a HashMap does not define.
                break;
            }
        }
        addInstanceSignature(session.clientSecret, session.clientId, params);

        return request(session.host, "item/get_items", params);
    }

    public static JSONObject getItemByBarcode(SellerSession session, String barcode) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        params.put("barcode", barcode);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "item/get_item", params);
    }

    /**
     * Same null handling as setUserInfo, so a null setting is sent as an empty parameter rather
     * than dropped; here the keys come from NotificationSetting and the call goes to the seller
     * host.
     */
    public static JSONObject setCustomerInfo(SellerSession session, HashMap<NotificationSetting, String> info) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        for (Map.Entry<NotificationSetting, String> e : info.entrySet()) {
            String val = e.getValue();
            if (val == null) {
                params.put(e.getKey().value, JSONObject.NULL);
            } else {
                params.put(e.getKey().value, val);
            }
        }
        return request(session.host, "customer/set_info", params);
    }

    //Param "check_as_delivered", true - все возвращаемые сообщения отмечаются как доставленные
    public static JSONObject getNewMessages(SellerSession session, boolean markAsDelivered) throws IOException, JSONException {
        // The flag travels as the text "true" or "false".
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        params.put("check_as_delivered", markAsDelivered);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "messages/get_list_new", params);
    }

    /**
     * Joins ids with ';'. Example: {"a","b","c"} gives "[a, b, c]" from Arrays.toString, the
     * replace gives "[a;b;c]", and the two substrings strip the brackets to "a;b;c". An empty
     * array ends as an empty string; a null array leaves idsStr null, and putting null removes
     * items_id from the request.
     */
    public static JSONObject getSeveralItems(SellerSession session, String[] ids) throws IOException, JSONException {
        String idsStr = null;
        if (ids != null) {
            idsStr = Arrays.toString(ids).replace(", ", ";").substring(1);
            idsStr = idsStr.substring(0, idsStr.length() - 1);
        }
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        // Param items_id: идентификаторы товаров, информацию о которых надо получить.  id#1;id#2;id#3 и т.п.
        params.put("items_id", idsStr);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "item/get_several_items", params);
    }

    /**
     * Confirms a restore code on the central server; like registerUser it carries only the
     * timestamp sign, no user auth.
     */
    public static JSONObject confirmCode(String restoreToken, String confirmationCode, String deviceId) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("restore_token", restoreToken);
        params.put("confirm_code", confirmationCode);
        params.put("deviceid", deviceId);
        addLoyaltySign(params);
        return request(null, "user/confirm_code", params);
    }

    // Posts params as a query-string body and parses the response as JSON.
    // A null host means the central loyalty server.
    private static JSONObject request(String host, String path, JSONObject params) throws IOException, JSONException  {
        // A null host selects the fixed central endpoint, otherwise the seller host with a loyalty
        // path prefix; path is appended unchanged in both cases.
        URL url = null;
        if (host == null) {
            url = new URL("http://mobile-api.example/apimobile/" + path);
        } else {
            url = new URL("http://" + host + "/loyalty/" + path);
        }

        Log.d("KuApi", "request url is: " + url);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Both timeouts are 10 seconds; expiry reaches the caller as an IOException.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        urlConnection.setDoOutput(true);
        // Zero asks for the default chunk length, so the body is streamed without declaring its
        // length up front.
        urlConnection.setChunkedStreamingMode(0);
        JSONObject result = null;
        try {
            // writer.close() must come before getInputStream, since closing flushes the query
            // string into the request body.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            writer.write(toQueryString(params));
            writer.close();
            // For an HTTP error status getInputStream throws IOException, so callers get no result
            // for failed responses.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            // Lines are joined without separators; for JSON this is harmless because line breaks
            // between tokens carry no meaning.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            try {
                result = new JSONObject(sb.toString());
                Log.d("KuApi", "Json response received from: " + url);
            } catch (JSONException e) {
                Log.e("KuApi", "Error parsing server's response! " + url, e);
                // Rethrows after logging so the caller decides how to handle a malformed body.
                throw e;
            }
        } finally {
            // Runs on success and failure alike, releasing the connection.
            urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Reports whether the active network is connected; having no active network counts as
     * unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {

        NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Identity for central-server calls: uid and authKey feed addLoyaltyAuth, and deviceId is sent
     * as deviceid.
     */
    public static class Credentials {
        public String uid;
        public String authKey;
        public String deviceId;
    }

    public static JSONObject getSellerList(Credentials creds) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", creds.deviceId);
        addLoyaltySign(params);
        addLoyaltyAuth(creds.authKey, creds.uid, params);

        return request(null, "seller/list", params);
    }

    public static JSONObject removeSeller(Credentials creds, String instanceUid) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("instance_uid", instanceUid);
        params.put("deviceid", creds.deviceId);
        addLoyaltySign(params);
        addLoyaltyAuth(creds.authKey, creds.uid, params);

        return request(null, "user/remove_seller", params);
    }

    /**
     * Per-seller connection data: host picks the server in request, and clientId and clientSecret
     * feed addInstanceSignature.
     */
    public static class SellerSession {
        public String clientId;
        public String clientSecret;
        public String instanceUid;
        public String host;
        public String deviceId;
    }

    /**
     * One tracker crossing to report; addCustomerTracking reads tracker, direction and datetime
     * from it.
     */
    public static class TrackingEvent {
        public long datetime;
        public Direction direction;
        public Tracker tracker;
        public String instanceUid;
    }

    public static JSONObject getCustomerInfo(SellerSession session) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "customer/get_info", params);
    }

    public static JSONObject getWarehouseItem(SellerSession session, String itemId) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("", itemId);
        params.put("deviceid", session.deviceId);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "warehouse/get_item", params);
    }

    /**
     * Signature is SHA-1 of clientSecret + clientId + MD5 of the decimal text of (now in seconds +
     * 3840), followed by ":" and now in seconds. Example: at 1000 seconds the MD5 input is "4840"
     * and the value ends in ":1000". Any exception is only logged, so the request still goes out,
     * without signature and possibly without clientid.
     */
    private static void addInstanceSignature(String clientSecret, String clientId, JSONObject obj){
        try{
            long timeNow = System.currentTimeMillis()/1000;
            long timePast = 3840 + timeNow;
            String firstSignature = DigestUtil.hashString(String.valueOf(timePast), DigestUtil.DigestAlgorithm.MD5);
            String signHash = clientSecret + ""+ clientId + ""+ firstSignature;

            String signature = DigestUtil.hashString(signHash, DigestUtil.DigestAlgorithm.SHA1) + ":" + timeNow;
            obj.put("signature", signature);
            obj.put("clientid", clientId);
        } catch (Exception e){
            Log.e("KuApi", "Exception when calculating Instance signature", e);
        }
    }

    /**
     * Sign is SHA-1 of the current Unix time in seconds as decimal text, then ":" and that same
     * time; at 1000 seconds it is SHA1("1000") + ":1000". A failure is logged and the field left
     * out.
     */
    private static void addLoyaltySign(JSONObject params){
        try{
            long timeNow = System.currentTimeMillis()/1000;

            String signature  = "" + timeNow + "";
            String res = DigestUtil.hashString(signature, DigestUtil.DigestAlgorithm.SHA1) + ":" + timeNow;
            params.put("sign", res);
        } catch (Exception e){
            Log.e("KuApi", "Exception when calculating Loyalty Sign", e);
        }
    }

    /**
     * Auth is SHA-1 of authKey + seconds + uid, then ":" and the seconds, with uid also sent in
     * clear. Each helper reads the clock on its own, so sign and auth in one request can carry
     * timestamps a second apart.
     */
    private static void addLoyaltyAuth(String authKey, String uid, JSONObject params){
        try{
            long timeNow = System.currentTimeMillis()/1000;
            String signature  = authKey + ""+ timeNow + ""+ uid;
            String res = DigestUtil.hashString(signature, DigestUtil.DigestAlgorithm.SHA1) + ":" + timeNow;
            params.put("auth", res);
            params.put("uid", uid);
        } catch (Exception e){
            Log.e("KuApi", "Exception when calculating Loyalty Auth", e);
        }
    }

    public static JSONObject getActivityList(SellerSession session) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        addInstanceSignature(session.clientSecret, session.clientId, params);

        return request(session.host, "activity/get_list", params);
    }

    /**
     * Shorthand for getItems with no sort and no filters.
     */
    public static JSONObject getItemsByCategory(SellerSession session, String categoryId) throws IOException, JSONException {
        return getItems(session, categoryId, null, null);
    }

    public static JSONObject getWarehouseList(SellerSession session) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "warehouse/get_list", params);
    }

    /**
     * Looks up by item_id on the same endpoint that getItemByBarcode queries by barcode.
     */
    public static JSONObject getItem(SellerSession session, String id) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        params.put("item_id", id);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "item/get_item", params);
    }

    public static JSONObject getCategories(SellerSession session) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "item/get_categories", params);
    }

    public static JSONObject searchItems(SellerSession session, String query) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        params.put("query", query);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "item/search_item", params);
    }


    public static JSONObject getMessage(SellerSession session, String messageHash) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        params.put("hash", messageHash);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "messages/get_item", params);
    }

    /**
     * Sends the same parameters as getMessage, but to the status-update endpoint.
     */
    public static JSONObject updateMessageStatus(SellerSession session, String messageHash) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceid", session.deviceId);
        params.put("hash", messageHash);
        addInstanceSignature(session.clientSecret, session.clientId, params);
        return request(session.host, "messages/update_status", params);
    }
}
