/*
 * Runs each Robolectric app test against a newly started LoyaltyServer and an AppHost bound to it,
 * then stops both and clears the login, cancel-flag and database state held in static fields.
 * Subclasses drive screens through the helpers, which chain AppHost calls from the launcher
 * through email sign-up, invite entry, sign-in and opening a seller. Each helper returns the host
 * left on the screen that follows, so tests keep chaining from there.
 */
package com.dorlanex.myshelf;

import android.app.Activity;
import android.content.Intent;

import com.dorlanex.myshelf.database.DatabaseHelper;
import com.dorlanex.myshelf.server.LoyaltyServer;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
    public void stopAll() throws Exception {
        // The host stops before the server it talks to, and the static resets below keep one
        // test's tokens, profiles, cancel flags and DatabaseHelper singleton out of the next test.
        host.stop();
        server.stop();
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        VKAccessToken.replaceToken(null);
        VKLoginActivity.cancel = false;
        FacebookActivity.cancel = false;
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    /** A new email user signs up from the launcher; the app then shows its invite screen. */
    protected AppHost signUp(String email) {
        return host.launch().click("loginButtonEmail").allow().type("loginEditName", "Ann").type("loginEditPhone", "5550101")
                .type("loginEditEmail", email).click("loginButtonEditEmail");
    }

    /** A new email user who joins the seller with this invite code; the app then shows what follows. */
    protected AppHost signUpAndJoin(String email, String inviteCode) {
        return signUp(email).type("inviteCode", inviteCode).click("inviteButton");
    }

    /** Signs in as the seed's account, a customer of both seed sellers, with the mailed code. */
    protected AppHost signInAsBob() {
        // Unlike signUp, no phone is typed, and the confirm code is read from the server only
        // after the email step, so it is the code issued for this sign-in.
        return host.launch().click("loginButtonEmail").allow().type("loginEditName", "Bob").type("loginEditEmail", "bob@example.com")
                .click("loginButtonEditEmail").type("emailConfirmCode", server.lastConfirmCode()).click("emailConfirmButton");
    }

    /**
     * Opens a screen with the intent its caller gives; the user leaves it and comes back while
     * its load still waits on the server, which then answers.
     */
    protected <T extends Activity> T leftWhileLoading(Class<T> type, Intent intent) {
        ActivityController<T> screen;
        // The whole setup, pause, stop, restart and resume round runs while this thread holds the
        // server's monitor, so anything else that locks the server waits until the screen is back.
        synchronized (server) {
            screen = Robolectric.buildActivity(type, intent).setup().pause().stop();
            screen.restart().resume();
        }
        // settle runs after the lock is released, so the answer can arrive and be applied before
        // the activity is returned.
        host.settle();
        return screen.get();
    }

    /** Bob opens the demo seller's home screen from the seller list. */
    protected AppHost openDemoSeller() {
        return signInAsBob().item("recyclerViewGrid", 1).allow();
    }
}
