/*
 * Drives the sign-in flow end to end through the shared `host` and `server` of the base test case.
 * Each test launches the app, acts on views named by resource id, and then checks four things: the
 * activity on top, the toasts, the loyalty fields stored on the device, and what the server
 * recorded for that user. Third-party logins are steered by setting static fields on
 * `VKLoginActivity` and `FacebookActivity`, or by replacing the VK token, before the button is
 * clicked. `classes()` turns the host's activity list into classes so a test can compare the whole
 * stack.
 */
package com.dorlanex.myshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;

import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.dialogs.EmailConfirmDialog;
import com.dorlanex.myshelf.server.LoyaltyServer;
import com.facebook.FacebookActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKLoginActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SignInTest extends AppTestCase {

    @Test
    public void firstStartSendsAUserWithNoKeyToSignIn() {
        host.launch();
        host.current(LoginActivity.class);
        // The comparison is against the whole activity list, so any extra activity started at
        // launch fails the test, not only a wrong one on top.
        assertEquals(Collections.singletonList(LoginActivity.class), classes());
    }

    @Test
    public void startUpMovesAnOldSellerFileIntoTheNewStores() {
        // Seeds the older layout: the set under "instancesUID" names each seller file, and that
        // one file holds every key of the seller.
        host.app.getSharedPreferences("instancesUID", 0).edit()
                .putStringSet("instancesUID", Collections.singleton("old-seller")).commit();
        host.app.getSharedPreferences("old-seller", 0).edit().putString("userBarcode", "2000000000001")
                .putString("sellerName", "Old Shop").putString("prefListShops", "{}").commit();

        ((Application) host.app).onCreate();

        // Each key must land in the store that matches its suffix: userBarcode in
        // "sellerUserInfo", sellerName in "sellerServiceData", prefListShops in "sellerListsData".
        assertEquals("2000000000001", host.app.getSharedPreferences("old-seller" + "sellerUserInfo", 0).getString("userBarcode", null));
        assertEquals("Old Shop", host.app.getSharedPreferences("old-seller" + "sellerServiceData", 0).getString("sellerName", null));
        assertEquals("{}", host.app.getSharedPreferences("old-seller" + "sellerListsData", 0).getString("prefListShops", null));
        // The old file must end with no keys at all, which shows the keys were moved and not only
        // copied.
        assertTrue(host.app.getSharedPreferences("old-seller", 0).getAll().isEmpty());
    }

    @Test
    public void newEmailRegistersPushesTheProfileAndOpensTheInviteScreen() {
        // The values checked below, "Ann" and "5550101", are the ones `signUp` enters in the form.
        signUp("ann@example.com");

        host.current(InviteActivity.class);
        // A private key is present only once registration has finished on the device.
        assertNotNull(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.PRIVATE_KEY));
        String uid = UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID);
        LoyaltyServer.User user = server.user(uid);
        assertEquals("Ann", user.profile.optString("first_name"));
        assertEquals("5550101", user.profile.optString("phone"));
        // The "myshelf" invite tried after sign-in has no seller behind it.
        assertTrue(user.customers.isEmpty());
    }

    @Test
    public void emptyNameOrBadEmailShowsItsErrorsAndSendsNothing() {
        // "ann@" fails the email check and the name is left empty; `allow()` answers the
        // permission request raised after the email button.
        host.launch().click("loginButtonEmail").allow().type("loginEditEmail", "ann@").click("loginButtonEditEmail");

        host.current(LoginActivity.class);
        // Both errors appear as toasts, name first, and also on the field wrappers; the name toast
        // and the name wrapper text differ, so each is checked on its own.
        assertEquals(Arrays.asList("Enter your first name", "Enter a valid email"), host.newToasts());
        assertEquals("Enter your name", ((TextInputLayout) host.view("loginEditNameWrapper")).getError().toString());
        assertEquals("Enter a valid email", ((TextInputLayout) host.view("loginEditEmailWrapper")).getError().toString());
        // No USER_ID is stored, so no registration got through.
        assertNull(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID));
    }

    @Test
    public void knownEmailSignsInWithTheMailedCodeAndGetsItsSellersBack() {
        host.launch().click("loginButtonEmail").allow().type("loginEditName", "Bob").type("loginEditEmail", "bob@example.com")
                .click("loginButtonEditEmail");
        // The email is already known to the server, so a confirm dialog opens instead of a new
        // registration.
        assertTrue(host.openDialog() != null);

        host.type("emailConfirmCode", "0000").click("emailConfirmButton");
        // A wrong code gives exactly one toast and leaves the dialog open for another try.
        assertEquals(Collections.singletonList("Wrong code"), host.newToasts());
        assertTrue(host.openDialog() != null);

        // `lastConfirmCode` reads the code the server mailed last, which is the one the user would
        // type.
        host.type("emailConfirmCode", server.lastConfirmCode()).click("emailConfirmButton");

        host.current(MainActivity.class);
        // The two cards in the grid are the sellers the existing account already had.
        assertEquals(2, ((RecyclerView) host.view("recyclerViewGrid")).getAdapter().getItemCount());
    }

    @Test
    public void theConfirmStepSurvivesTheScreenBeingRecreated() {
        host.launch().click("loginButtonEmail").allow().type("loginEditName", "Bob").type("loginEditEmail", "bob@example.com")
                .click("loginButtonEditEmail");
        LoginActivity login = host.current(LoginActivity.class);
        // Recreating the activity must bring the dialog back by its fragment tag,
        // "DialogConfirmEmail", and keep the typed email.
        login.recreate();
        host.settle();

        LoginActivity again = host.current(LoginActivity.class);
        EmailConfirmDialog dialog = (EmailConfirmDialog) again.getSupportFragmentManager().findFragmentByTag("DialogConfirmEmail");
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("bob@example.com", host.text("loginEditEmail"));
    }

    @Test
    public void aRestoredConfirmStepLeftForTheButtonsStaysLeft() {
        host.launch().click("loginButtonEmail").allow().type("loginEditName", "Bob").type("loginEditEmail", "bob@example.com")
                .click("loginButtonEditEmail");
        host.current(LoginActivity.class).recreate();
        host.settle();

        // Two backs close the restored dialog and return to the sign-in buttons; leaving and
        // returning must not raise the dialog again.
        host.back().back();
        host.leave().comeBack();

        assertNull(host.openDialog());
        assertTrue(host.view("loginButtonEmail").isShown());
    }

    @Test
    public void aSignInThatEndsWhileTheUserIsAwayGoesOnWhenTheyComeBack() {
        host.launch().click("loginButtonEmail").allow().type("loginEditName", "Ann").type("loginEditEmail", "ann@example.com");
        // The view is clicked directly and `settle` runs only after `leave`, so the sign-in
        // completes while the app is in the background.
        host.view("loginButtonEditEmail").performClick();
        host.leave().settle();

        host.comeBack();

        // Returning must then continue to the invite screen instead of staying on login.
        host.current(InviteActivity.class);
    }

    @Test
    public void aCanceledVkLoginShowsItsToastAndSignsNoOneIn() {
        // This static field makes the VK login screen report a cancel.
        VKLoginActivity.cancel = true;
        host.launch().click("loginButtonVK");

        host.current(LoginActivity.class);
        assertEquals(Collections.singletonList("Login canceled"), host.newToasts());
        assertNull(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID));
    }

    @Test
    public void vkLoginRegistersAndTakesTheNameFromTheVkProfile() {
        host.launch().click("loginButtonVK");

        // The VK profile here yields "Ivan Petrov", and registration must copy both names to the
        // server.
        host.current(InviteActivity.class);
        LoyaltyServer.User user = server.user(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID));
        assertEquals("Ivan", user.profile.optString("first_name"));
        assertEquals("Petrov", user.profile.optString("last_name"));
    }

    @Test
    public void facebookLoginRegistersAndTakesTheNameFromTheFacebookProfile() {
        // The first Facebook attempt is canceled; the second click on the same screen must then
        // succeed, so a cancel leaves the button usable.
        FacebookActivity.cancel = true;
        host.launch().click("loginButtonFB");
        host.current(LoginActivity.class);
        assertNull(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID));

        FacebookActivity.cancel = false;
        host.click("loginButtonFB");

        host.current(InviteActivity.class);
        LoyaltyServer.User user = server.user(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID));
        assertEquals("Maria", user.profile.optString("first_name"));
        assertEquals("Lopez", user.profile.optString("last_name"));
    }

    @Test
    public void aUserWithNoFirstNameFillsTheProfileWhichIsSavedOnTheServer() {
        // A VK holder whose profile cannot be read is signed in without a name.
        VKAccessToken.replaceToken(new VKAccessToken("vk-token-2", null));
        // With no name from VK, the flow stops at the profile screen rather than the invite
        // screen.
        host.launch().click("loginButtonVK");
        host.current(ProfileActivity.class);

        // Saving with an empty first name is refused with one toast and keeps the profile screen.
        host.allow().click("profileButtonSave");
        host.current(ProfileActivity.class);
        assertEquals(Collections.singletonList("Enter your first name"), host.newToasts());

        host.type("profileFirstName", "Olga").type("profileLastName", "Smirnova").type("profilePatronymic", "Ivanovna")
                .type("profileEmail", "olga@example.com").type("profilePhone", "5550199");
        // Spinner item 1 must be sent to the server as gender "F".
        host.item("profileGenderSpinner", 1).click("profileButtonSave");

        host.current(InviteActivity.class);
        LoyaltyServer.User user = server.user(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID));
        assertEquals("Olga", user.profile.optString("first_name"));
        assertEquals("Ivanovna", user.profile.optString("middle_name"));
        assertEquals("F", user.profile.optString("gender"));
        assertEquals("olga@example.com", user.profile.optString("email"));
        // The first name is stored on the device as well as on the server.
        assertEquals("Olga", UserInfoStore.getLoyaltyUserInfo(host.app, UserInfoStore.UserField.FIRST_NAME));
    }

    /**
     * Returns the classes in the order `host.activities()` gives them.
     */
    private List<Class<?>> classes() {
        List<Class<?>> result = new ArrayList<>();
        for (Activity a : host.activities()) result.add(a.getClass());
        return result;
    }
}
