// Stand-in for the app's loyalty server (central host and seller hosts): a small in-memory HTTP
// server that does the real work for every endpoint LoyaltyApi calls, seeded from stubs/server/seed.json.
// The app reaches it through the JVM's http.proxyHost/http.proxyPort, so it routes by the absolute
// URL of each request.
package com.dorlanex.myshelf.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class LoyaltyServer {
    /** The profile fields user/set_info takes. */
    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "middle_name", "birth_day", "birth_month",
            "birth_year", "gender", "email", "phone"};
    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    private final HttpServer http;
    private final JSONObject seed;
    private final Map<String, JSONObject> sellers = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Customer> customersByClientId = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final Map<String, User> restoreTokens = new HashMap<>();
    private final List<String> stored = new ArrayList<>();
    private String lastConfirmCode;
    private int counter = 1000;
    /** While set, every request fails with HTTP 503, as an unreachable server would. */
    public volatile boolean down;

    /** A user of the central server. */
    public static class User {
        public final String uid, privateKey;
        public final String tokenType, token;
        public final JSONObject profile = new JSONObject();
        /** Seller instance uid to that seller's customer. */
        public final Map<String, Customer> customers = new LinkedHashMap<>();

        User(String uid, String privateKey, String tokenType, String token) {
            this.uid = uid;
            this.privateKey = privateKey;
            this.tokenType = tokenType;
            this.token = token;
        }
    }

    /** A user as the customer of one seller. */
    public static class Customer {
        public final String sellerUid, clientId, token, barcode;
        public String points, salesAmount, gcmToken;
        public boolean receiveSms = true, receiveEmail = true, receivePush = true;
        public final JSONObject receipts = new JSONObject();
        public final List<Message> messages = new ArrayList<>();
        public final List<JSONObject> feedback = new ArrayList<>();
        public final List<JSONObject> tracking = new ArrayList<>();

        Customer(String sellerUid, String clientId, String token, String barcode) {
            this.sellerUid = sellerUid;
            this.clientId = clientId;
            this.token = token;
            this.barcode = barcode;
        }
    }

    public static class Message {
        public final String hash, subject, content;
        public boolean delivered, read;

        Message(String hash, String subject, String content) {
            this.hash = hash;
            this.subject = subject;
            this.content = content;
        }
    }

    private LoyaltyServer(JSONObject seed) throws IOException, JSONException {
        this.seed = seed;
        JSONArray list = seed.getJSONArray("sellers");
        for (int i = 0; i < list.length(); i++) {
            sellers.put(list.getJSONObject(i).getString("instance_uid"), list.getJSONObject(i));
        }
        // Accounts registered before this run, each with its email, first name and joined sellers.
        JSONArray accounts = seed.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            User user = newUser("email", account.getString("email"));
            user.profile.put("first_name", account.getString("first_name"));
            JSONArray invites = account.getJSONArray("invites");
            for (int j = 0; j < invites.length(); j++) activate(user, invites.getString(j));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /**
     * Starts a server on a free port of this machine, seeded from stubs/server/seed.json, and points
     * the JVM's HTTP proxy at it.
     */
    public static LoyaltyServer start() throws IOException, JSONException {
        String text = new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8);
        LoyaltyServer server = new LoyaltyServer(new JSONObject(text));
        server.http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The confirm code last mailed, as a mail box would show it. */
    public synchronized String lastConfirmCode() {
        return lastConfirmCode;
    }

    /** What the server stored from the app's calls since the last call, one line each. */
    public synchronized List<String> takeStored() {
        List<String> lines = new ArrayList<>(stored);
        stored.clear();
        return lines;
    }

    private void store(String what, Map<String, String> p, String... keys) {
        StringBuilder line = new StringBuilder(what);
        for (String key : keys) {
            if (p.containsKey(key)) line.append(' ').append(key.isEmpty() ? "id" : key).append('=').append(p.get(key));
        }
        stored.add(line.toString());
    }

    public synchronized User user(String uid) {
        return users.get(uid);
    }

    /**
     * Adds a new message for the user as the seller's customer and gives the data of the push
     * that tells the app of it, or null when the user is no customer of that seller.
     */
    public synchronized Map<String, String> addMessage(String uid, String sellerUid, String subject) {
        User user = users.get(uid);
        Customer customer = user == null ? null : user.customers.get(sellerUid);
        if (customer == null) return null;
        customer.messages.add(new Message(newId("m"), subject, "<p>" + subject + "</p>"));
        Map<String, String> push = new LinkedHashMap<>();
        push.put("title", subject);
        push.put("message", subject);
        push.put("instance_uid", sellerUid);
        push.put("type", "message");
        return push;
    }

    // ---- transport ----

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        byte[] body;
        String type = "application/json";
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String path = uri.getPath();
            Map<String, String> params = parse(readAll(exchange.getRequestBody()));
            if (path.endsWith("/seller/get_logo") || path.startsWith("/img/")) {
                type = "image/png";
                body = placeholderImage(host + path);
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = path.startsWith("/apimobile/") ? central(path.substring(11), params)
                            : seller(host, path.substring(path.indexOf("/loyalty/") + 9), params);
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            body = ("{\"success\":false,\"error_code\":\"SERVER_ERROR\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parse(byte[] body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(URLDecoder.decode(key, "UTF-8"), value);
        }
        return params;
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject answer = new JSONObject().put("success", true);
        return data == null ? answer : answer.put("data", data);
    }

    private static JSONObject fail(String code) throws JSONException {
        return new JSONObject().put("success", false).put("error_code", code);
    }

    // ---- signatures, with the formulas LoyaltyApi uses ----

    private static String hash(String text, String algorithm) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean signed(String value, String expectedFor) {
        return value != null && value.contains(":") && value.equals(hash(expectedFor.replace("{t}",
                value.substring(value.indexOf(':') + 1)), "SHA-1") + value.substring(value.indexOf(':')));
    }

    private static boolean validSign(Map<String, String> p) {
        return signed(p.get("sign"), "" + "{t}" + "");
    }

    private User authorized(Map<String, String> p) {
        User user = users.get(p.get("uid"));
        if (user == null || !validSign(p) || !signed(p.get("auth"), user.privateKey + "" + "{t}" + "" + user.uid)) return null;
        return user;
    }

    private Customer customer(String host, Map<String, String> p) {
        Customer customer = customersByClientId.get(p.get("clientid"));
        String signature = p.get("signature");
        if (customer == null || signature == null || !signature.contains(":")
                || !host.equals(sellers.get(customer.sellerUid).optString("base_url"))) return null;
        long time = Long.parseLong(signature.substring(signature.indexOf(':') + 1));
        String expected = hash(customer.token + "" + customer.clientId + "" + hash(String.valueOf(time + 3840), "MD5"), "SHA-1");
        return signature.equals(expected + ":" + time) ? customer : null;
    }

    private String newId(String prefix) {
        return prefix + (++counter);
    }

    // ---- the central host ----

    private JSONObject central(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "user/register":
                return register(p);
            case "user/confirm_code":
                return confirmCode(p);
        }
        User user = authorized(p);
        if (user == null) return fail("NOT_FOUND");
        switch (path) {
            case "user/get_info":
                return ok(new JSONObject().put("user", userJson(user, false)));
            case "user/set_info":
                for (String field : PROFILE_FIELDS) {
                    if (p.containsKey(field)) user.profile.put(field, p.get(field));
                }
                store("profile of " + user.uid + ":", p, PROFILE_FIELDS);
                return ok(null);
            case "invite/activate":
                JSONObject joined = activate(user, p.get("code"));
                if (joined.getBoolean("success")) {
                    stored.add("seller joined by " + user.uid + ": code=" + p.get("code")
                            + " instance_uid=" + joined.getJSONObject("data").getString("instance_uid"));
                }
                return joined;
            case "seller/list":
                JSONArray list = new JSONArray();
                for (String sellerUid : user.customers.keySet()) {
                    JSONObject seller = sellers.get(sellerUid);
                    list.put(new JSONObject().put("name", seller.getString("name")).put("instance_uid", sellerUid)
                            .put("base_url", seller.getString("base_url"))
                            .put("primary_color", seller.opt("primary_color")).put("secondary_color", seller.opt("secondary_color")));
                }
                return ok(new JSONObject().put("sellers", list));
            case "user/remove_seller":
                Customer removed = user.customers.remove(p.get("instance_uid"));
                if (removed == null) return fail("NOT_FOUND");
                customersByClientId.remove(removed.clientId);
                store("removed seller of " + user.uid + ":", p, "instance_uid");
                return ok(null);
        }
        return fail("UNKNOWN_METHOD");
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        if (!validSign(p) || p.get("token_to_register") == null || p.get("token_to_register").isEmpty()) return fail("WRONG_PARAMS");
        String type = p.get("token_type"), token = p.get("token_to_register");
        for (User user : users.values()) {
            if (user.tokenType.equals(type) && user.token.equalsIgnoreCase(token)) {
                if (!"email".equals(type)) return ok(new JSONObject().put("already_exist", true).put("user", userJson(user, true)));
                String restoreToken = UUID.randomUUID().toString();
                String code = String.format(Locale.ROOT, "%04d", 1000 + (++counter * 7919) % 9000);
                restoreTokens.put(restoreToken, user);
                mailbox.put(restoreToken, code);
                lastConfirmCode = code;
                return ok(new JSONObject().put("already_exist", true)
                        .put("user", new JSONObject().put("restore_token", restoreToken)));
            }
        }
        User user = newUser(type, token);
        store("account " + user.uid + " registered:", p, "token_type", "token_to_register");
        return ok(new JSONObject().put("already_exist", false).put("user", userJson(user, false)));
    }

    private User newUser(String type, String token) throws JSONException {
        User user = new User(newId("u"), UUID.randomUUID().toString().replace("-", ""), type, token);
        user.profile.put("register_date", String.valueOf(System.currentTimeMillis() / 1000));
        if ("email".equals(type)) user.profile.put("email", token);
        users.put(user.uid, user);
        return user;
    }

    private JSONObject confirmCode(Map<String, String> p) throws JSONException {
        String restoreToken = p.get("restore_token");
        String code = mailbox.get(restoreToken);
        if (!validSign(p) || code == null || !code.equals(p.get("confirm_code"))) return fail("CODE_WRONG");
        mailbox.remove(restoreToken);
        return ok(new JSONObject().put("already_exist", true).put("user", userJson(restoreTokens.remove(restoreToken), true)));
    }

    private JSONObject userJson(User user, boolean withSellers) throws JSONException {
        JSONObject json = new JSONObject().put("id", user.uid).put("private_key", user.privateKey);
        for (Iterator<String> i = user.profile.keys(); i.hasNext(); ) {
            String key = i.next();
            // The app sends the patronymic as middle_name and reads it back as patronymic.
            json.put("middle_name".equals(key) ? "patronymic" : key, user.profile.get(key));
        }
        if (withSellers) {
            JSONObject list = new JSONObject();
            for (Customer c : user.customers.values()) {
                list.put(c.sellerUid, new JSONObject().put("instance_uid", c.sellerUid)
                        .put("base_url", sellers.get(c.sellerUid).getString("base_url"))
                        .put("client_id", c.clientId).put("token", c.token));
            }
            json.put("sellers", list);
        }
        return json;
    }

    private JSONObject activate(User user, String code) throws JSONException {
        String sellerUid = code == null ? null : seed.getJSONObject("invites").optString(code.trim().toLowerCase(Locale.ROOT), null);
        if (sellerUid == null) return fail("CODE_WRONG");
        Customer customer = user.customers.get(sellerUid);
        if (customer == null) {
            customer = newCustomer(sellerUid);
            user.customers.put(sellerUid, customer);
            customersByClientId.put(customer.clientId, customer);
        }
        return ok(new JSONObject().put("client_id", customer.clientId).put("token", customer.token)
                .put("base_url", sellers.get(sellerUid).getString("base_url")).put("instance_uid", sellerUid));
    }

    private Customer newCustomer(String sellerUid) throws JSONException {
        JSONObject seller = sellers.get(sellerUid);
        JSONObject template = seller.getJSONObject("customer");
        Customer customer = new Customer(sellerUid, newId("c"), UUID.randomUUID().toString().replace("-", ""),
                String.format(Locale.ROOT, "2%011d", ++counter));
        customer.points = template.getString("points");
        customer.salesAmount = template.getString("sales_amount");
        String firstReceipt = null;
        JSONArray receipts = template.getJSONArray("receipts");
        for (int i = 0; i < receipts.length(); i++) {
            String id = newId("r");
            if (firstReceipt == null) firstReceipt = id;
            customer.receipts.put(id, receipt(seller, receipts.getJSONObject(i)));
        }
        JSONArray messages = template.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            customer.messages.add(new Message(newId("m"), m.getString("subject"),
                    "<html><head><meta name=\"api_version\" content=\"1\"></head><body>"
                            + m.getString("content").replace("{receipt}", String.valueOf(firstReceipt)) + "</body></html>"));
        }
        return customer;
    }

    /** A receipt with its positions priced from the seller's items and its discount percent applied. */
    private JSONObject receipt(JSONObject seller, JSONObject template) throws JSONException {
        double percent = Double.parseDouble(template.getString("discount"));
        double total = 0, totalDiscount = 0;
        JSONObject positions = new JSONObject();
        JSONArray items = template.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject position = items.getJSONObject(i);
            JSONObject item = item(seller, position.getString("item_id"));
            double price = item.getDouble("price"), quantity = Double.parseDouble(position.getString("quantity"));
            double discount = price * quantity * percent / 100, amount = price * quantity - discount;
            total += amount;
            totalDiscount += discount;
            positions.put(String.valueOf(i + 1), new JSONObject().put("item_id", item.getString("id"))
                    .put("item_name", item.getString("name")).put("image", imageUrl(seller, item))
                    .put("quantity", position.getString("quantity")).put("pricebase", money(price)).put("price", money(price))
                    .put("discount", money(discount)).put("amount", money(amount)));
        }
        JSONObject warehouse = warehouse(seller, template.getString("warehouse_id"));
        return new JSONObject().put("checknum", template.getString("checknum")).put("datetime", template.getLong("datetime"))
                .put("type", template.getString("type")).put("pay_cash", "0.00").put("pay_card", money(total))
                .put("pay_bonus", "0.00").put("amount", money(total)).put("discount", money(totalDiscount))
                .put("warehouse_id", warehouse.getString("id")).put("warehouse_name", warehouse.getString("name"))
                .put("items", positions);
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // ---- the seller hosts ----

    private JSONObject seller(String host, String path, Map<String, String> p) throws JSONException {
        Customer customer = customer(host, p);
        if (customer == null) return fail("NOT_FOUND");
        JSONObject seller = sellers.get(customer.sellerUid);
        switch (path) {
            case "seller/get_info":
                return ok(seller.getJSONObject("info"));
            case "customer/get_info":
                return ok(new JSONObject().put("user", new JSONObject().put("gcm_token", customer.gcmToken != null)
                        .put("barcode", customer.barcode).put("sales_amount", customer.salesAmount).put("points", customer.points)
                        .put("receive_email", customer.receiveEmail).put("receive_sms", customer.receiveSms)
                        .put("receive_push", customer.receivePush)));
            case "customer/set_info":
                if (p.containsKey("gcm_token")) customer.gcmToken = p.get("gcm_token");
                if (p.containsKey("receive_sms")) customer.receiveSms = Boolean.parseBoolean(p.get("receive_sms"));
                if (p.containsKey("receive_email")) customer.receiveEmail = Boolean.parseBoolean(p.get("receive_email"));
                if (p.containsKey("receive_push")) customer.receivePush = Boolean.parseBoolean(p.get("receive_push"));
                store("settings of " + customer.clientId + " at " + customer.sellerUid + ":", p,
                        "gcm_token", "receive_sms", "receive_email", "receive_push");
                return ok(null);
            case "customer/add_tracking":
                customer.tracking.add(new JSONObject().put("tracker_id", p.get("tracker_id"))
                        .put("type", p.get("type")).put("datetime", p.get("datetime")));
                store("visit of " + customer.clientId + " at " + customer.sellerUid + ":", p, "tracker_id", "type");
                return ok(null);
            case "receipt/get_list":
                return ok(new JSONObject().put("receipts", page(customer.receipts, p)));
            case "receipt/add_feedback":
                if (!customer.receipts.has(p.get(""))) return fail("NOT_FOUND");
                customer.feedback.add(new JSONObject().put("receipt_id", p.get("")).put("feedback", p.get("feedback"))
                        .put("comment", p.get("comment")));
                store("feedback of " + customer.clientId + " at " + customer.sellerUid + ":", p, "", "feedback", "comment");
                return ok(null);
            case "activity/get_list":
                JSONArray activities = new JSONArray();
                for (JSONObject activity : list(seller, "activities")) activities.put(activityJson(activity));
                return ok(new JSONObject().put("activities", activities));
            case "activity/get_item":
                JSONObject activity = find(list(seller, "activities"), p.get(""));
                if (activity == null) return fail("NOT_FOUND");
                JSONArray shops = new JSONArray();
                JSONArray ids = activity.getJSONArray("warehouses");
                for (int i = 0; i < ids.length(); i++) shops.put(warehouseJson(warehouse(seller, ids.getString(i))));
                return ok(activityJson(activity).put("description", activity.getString("description")).put("warehouses", shops));
            case "warehouse/get_list":
                JSONArray warehouses = new JSONArray();
                for (JSONObject w : list(seller, "warehouses")) warehouses.put(warehouseJson(w));
                return ok(new JSONObject().put("warehouses", warehouses));
            case "warehouse/get_item":
                JSONObject w = warehouse(seller, p.get(""));
                if (w == null) return fail("NOT_FOUND");
                JSONObject details = new JSONObject().put("id", w.getString("id")).put("name", w.getString("name"))
                        .put("address", w.getString("address")).put("phone", w.opt("phone"))
                        .put("latitude", w.getDouble("latitude")).put("longitude", w.getDouble("longitude"));
                JSONArray hours = w.getJSONArray("hours");
                for (int d = 0; d < DAYS.length; d++) {
                    details.put(DAYS[d] + "_open", hours.getString(2 * d)).put(DAYS[d] + "_close", hours.getString(2 * d + 1));
                }
                return ok(details);
            case "item/get_categories":
                JSONArray categories = new JSONArray();
                for (JSONObject c : list(seller, "categories")) {
                    categories.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                            .put("parent_id", c.opt("parent_id")).put("image", JSONObject.NULL));
                }
                return ok(new JSONObject().put("categories", categories));
            case "item/get_items":
                return ok(items(seller, p));
            case "item/search_item":
                return ok(new JSONObject().put("items", search(seller, p.get("query"))));
            case "item/get_item":
                JSONObject item = p.containsKey("barcode") ? byBarcode(seller, p.get("barcode")) : item(seller, p.get("item_id"));
                return item == null ? fail("NOT_FOUND") : ok(itemDetails(seller, item));
            case "item/get_several_items":
                JSONArray several = new JSONArray();
                String wanted = p.get("items_id");
                for (String id : wanted == null ? new String[0] : wanted.split(";")) {
                    JSONObject found = item(seller, id);
                    if (found != null) several.put(itemJson(seller, found));
                }
                return ok(new JSONObject().put("items", several));
            case "messages/get_list_new":
                JSONArray messages = new JSONArray();
                boolean deliver = Boolean.parseBoolean(p.get("check_as_delivered"));
                for (Message m : customer.messages) {
                    if (m.delivered) continue;
                    messages.put(new JSONObject().put("hash", m.hash).put("subject", m.subject).put("readed", m.read)
                            .put("instance_uid", customer.sellerUid));
                    if (deliver) m.delivered = true;
                }
                return ok(new JSONObject().put("messages", messages));
            case "messages/get_item":
            case "messages/update_status":
                Message message = null;
                for (Message m : customer.messages) if (m.hash.equals(p.get("hash"))) message = m;
                if (message == null) return fail("NOT_FOUND");
                if (path.equals("messages/update_status")) {
                    message.read = true;
                    store("read by " + customer.clientId + " at " + customer.sellerUid + ":", p, "hash");
                    return ok(null);
                }
                return ok(new JSONObject().put("hash", message.hash).put("subject", message.subject)
                        .put("content", message.content).put("readed", message.read).put("instance_uid", customer.sellerUid));
        }
        return fail("UNKNOWN_METHOD");
    }

    private static JSONObject page(JSONObject all, Map<String, String> p) throws JSONException {
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : Integer.MAX_VALUE;
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        JSONObject page = new JSONObject();
        int index = 0;
        for (Iterator<String> i = all.keys(); i.hasNext(); index++) {
            String key = i.next();
            if (index >= offset && index < offset + (long) limit) page.put(key, all.get(key));
        }
        return page;
    }

    private static List<JSONObject> list(JSONObject seller, String name) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = seller.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    private static JSONObject find(List<JSONObject> list, String id) throws JSONException {
        for (JSONObject o : list) if (o.getString("id").equals(id)) return o;
        return null;
    }

    private static JSONObject item(JSONObject seller, String id) throws JSONException {
        return find(list(seller, "items"), id);
    }

    private static JSONObject warehouse(JSONObject seller, String id) throws JSONException {
        return find(list(seller, "warehouses"), id);
    }

    private static JSONObject byBarcode(JSONObject seller, String barcode) throws JSONException {
        for (JSONObject item : list(seller, "items")) if (item.getString("barcode").equals(barcode)) return item;
        return null;
    }

    private static String imageUrl(JSONObject seller, JSONObject item) throws JSONException {
        return "http://" + seller.getString("base_url") + "/img/" + item.getString("id") + ".png";
    }

    private static JSONObject activityJson(JSONObject a) throws JSONException {
        return new JSONObject().put("id", a.getString("id")).put("title", a.getString("title"))
                .put("period_begin", a.getLong("period_begin")).put("period_end", a.getLong("period_end"))
                .put("icon", JSONObject.NULL).put("icon_color", a.opt("icon_color"));
    }

    private static JSONObject warehouseJson(JSONObject w) throws JSONException {
        return new JSONObject().put("id", w.getString("id")).put("name", w.getString("name"))
                .put("address", w.getString("address")).put("latitude", w.getDouble("latitude"))
                .put("longitude", w.getDouble("longitude")).put("icon", JSONObject.NULL)
                .put("icon_color", w.opt("icon_color")).put("trackers", w.getJSONObject("trackers"));
    }

    private static JSONObject itemJson(JSONObject seller, JSONObject item) throws JSONException {
        return new JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
                .put("price", money(item.getDouble("price"))).put("image", imageUrl(seller, item));
    }

    private static JSONObject itemDetails(JSONObject seller, JSONObject item) throws JSONException {
        JSONArray shops = new JSONArray();
        JSONObject stock = item.getJSONObject("stock");
        for (JSONObject w : list(seller, "warehouses")) {
            if (!stock.has(w.getString("id"))) continue;
            shops.put(new JSONObject().put("id", w.getString("id")).put("name", w.getString("name"))
                    .put("price", money(item.getDouble("price"))).put("quantity", String.valueOf(stock.getInt(w.getString("id"))))
                    .put("icon", JSONObject.NULL).put("icon_color", w.opt("icon_color")));
        }
        return itemJson(seller, item).put("description", item.getString("description")).put("warehouses", shops);
    }

    /** A category's items, filtered by the one filter sent and sorted as asked, with the category's filters. */
    private static JSONObject items(JSONObject seller, Map<String, String> p) throws JSONException {
        String category = p.get("category_id");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : list(seller, "items")) {
            if ((category == null || category.isEmpty() || item.getString("category_id").equals(category))
                    && matches(item, p.get("item_filter_id"), p.get("item_filter_value"))) found.add(item);
        }
        sort(found, p.get("sort"));
        JSONArray result = new JSONArray();
        for (JSONObject item : found) result.put(itemJson(seller, item));
        JSONObject data = new JSONObject().put("items", result);
        JSONObject filters = seller.getJSONObject("filters");
        if (category != null && filters.has(category)) data.put("filters", filters.getJSONArray(category));
        return data;
    }

    private static boolean matches(JSONObject item, String filterId, String filterValue) throws JSONException {
        if (filterId == null || filterValue == null || filterValue.isEmpty()) return true;
        JSONObject value = new JSONObject(filterValue);
        Object own = item.getJSONObject("filters").opt(filterId);
        if (value.has("value_start")) {
            if (own == null) return false;
            double v = Double.parseDouble(String.valueOf(own));
            return v >= Double.parseDouble(value.getString("value_start")) && v <= Double.parseDouble(value.getString("value_end"));
        }
        Object wanted = value.opt("value");
        if (wanted == null) return true;
        if (wanted instanceof JSONArray) {
            JSONArray any = (JSONArray) wanted;
            if (any.length() == 0) return true;
            for (int i = 0; i < any.length(); i++) if (any.getString(i).equals(String.valueOf(own))) return true;
            return false;
        }
        return String.valueOf(wanted).equals(String.valueOf(own));
    }

    private static void sort(List<JSONObject> items, final String sort) {
        if (sort == null) return;
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if ("name".equals(sort)) return a.optString("name").compareToIgnoreCase(b.optString("name"));
                int byPrice = Double.compare(a.optDouble("price"), b.optDouble("price"));
                return "price_desc".equals(sort) ? -byPrice : byPrice;
            }
        });
    }

    private static JSONArray search(JSONObject seller, String query) throws JSONException {
        JSONArray result = new JSONArray();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return result;
        for (JSONObject item : list(seller, "items")) {
            if (item.getString("name").toLowerCase(Locale.ROOT).contains(q)
                    || item.getString("description").toLowerCase(Locale.ROOT).contains(q)) result.put(itemJson(seller, item));
        }
        return result;
    }

    // ---- images: one plain coloured square per picture ----

    private static byte[] placeholderImage(String name) throws IOException {
        int size = 64, rgb = 0x404040 | (name.hashCode() & 0x7F7F7F);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 0xFF);
        out.write(value >>> 8 & 0xFF);
        out.write(value & 0xFF);
    }
}
