package com.dorlanex.myshelf;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.database.DatabaseHelper;
import com.dorlanex.myshelf.server.LoyaltyServer;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.vk.sdk.VKAccessToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app from its launcher against a fresh loyalty server stand-in, as ./run does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected LoyaltyServer server;
    protected AppHost host;

    @Before
    public void startServer() throws Exception {
        server = LoyaltyServer.start();
        host = new AppHost(server);
    }

    @After
    public void stopAll() {
        host.stop();
        server.stop();
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        VKAccessToken.replaceToken(null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    /** A new email user signs up from the launcher; the app then shows its invite screen. */
    protected AppHost signUp(String email) {
        return host.launch().click("loginButtonEmail").type("loginEditName", "Ann").type("loginEditPhone", "5550101")
                .type("loginEditEmail", email).click("loginButtonEditEmail");
    }

    /** A new email user who joins the seller with this invite code; the app then shows what follows. */
    protected AppHost signUpAndJoin(String email, String inviteCode) {
        return signUp(email).type("inviteCode", inviteCode).click("inviteButton");
    }

    /** Signs in as the account made with registerElsewhere("bob@example.com", ...), with the mailed code. */
    protected AppHost signInAsBob() {
        return host.launch().click("loginButtonEmail").type("loginEditName", "Bob").type("loginEditEmail", "bob@example.com")
                .click("loginButtonEditEmail").type("emailConfirmCode", server.lastConfirmCode()).click("emailConfirmButton");
    }

    /** Bob, a customer of both seed sellers, opens the demo seller's home screen from the seller list. */
    protected AppHost openDemoSeller() throws Exception {
        registerElsewhere("bob@example.com", "demo", "corner");
        return signInAsBob().item("recyclerViewGrid", 1);
    }

    /** Waits for work the app does on a thread of its own. */
    protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(25);
        org.junit.Assert.assertTrue("timed out", condition.call());
    }

    /** An email account made on another device, which has joined the sellers with these codes. */
    protected void registerElsewhere(String email, String... inviteCodes) throws Exception {
        JSONObject user = LoyaltyApi.registerUser(LoyaltyApi.SocialNetwork.EMAIL, email, "other-device")
                .getJSONObject("data").getJSONObject("user");
        LoyaltyApi.Credentials credentials = new LoyaltyApi.Credentials();
        credentials.uid = user.getString("id");
        credentials.authKey = user.getString("private_key");
        credentials.deviceId = "other-device";
        java.util.HashMap<LoyaltyApi.CustomerField, String> profile = new java.util.HashMap<>();
        profile.put(LoyaltyApi.CustomerField.FIRST_NAME, "Bob");
        LoyaltyApi.setUserInfo(credentials, profile);
        for (String code : inviteCodes) LoyaltyApi.activateInvite(credentials, code);
    }
}
