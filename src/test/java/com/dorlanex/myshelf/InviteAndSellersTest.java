/*
 * Drives the app through the invite-code screen and the sellers grid, using the host and fake
 * server from AppTestCase, and checks each result in the stored user info, the screen in front,
 * toasts and server records. Codes arrive typed, through a browsable link, or from a simulated QR
 * scan. The grid tests cover ordering by name, tapping a seller, a seller whose keys this device
 * lacks, and how the floating button reacts to scrolling.
 */
package com.dorlanex.myshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dorlanex.myshelf.adapter.SellerAdapter;
import com.dorlanex.myshelf.codescanner.BarcodeCaptureActivity;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.sellers.SellerMapper;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class InviteAndSellersTest extends AppTestCase {

    @Test
    public void aTypedCodeJoinsTheSellerAndTheAppOpensItsCatalog() {
        signUpAndJoin("ann@example.com", "demo");

        host.current(CatalogActivity.class);
        // Joining with code demo leaves exactly one stored instance id.
        assertEquals(Collections.singleton("demo-seller"), UserInfoStore.getInstanceIds(host.app));
        assertEquals("demo.shops.example", UserInfoStore.getSellerInfo(host.app, UserInfoStore.SellerField.DOMAIN, "demo-seller"));
    }

    @Test
    public void aJoinThatEndsWhileTheUserIsAwayGoesOnWhenTheyComeBack() {
        signUp("ann@example.com").type("inviteCode", "demo");
        host.view("inviteButton").performClick();
        // The join finishes while no screen of the app is in front; the test checks that the move
        // to the catalog still happens after the return.
        host.leave().settle();

        host.comeBack();

        host.current(CatalogActivity.class);
    }

    @Test
    public void aSellerWithoutColorsTakesTheThemeColors() throws Exception {
        // The seller JSON has no colour fields, so the mapper must fall back to the theme's
        // primary and accent colours.
        JSONObject response = new JSONObject("{\"data\":{\"sellers\":[{\"name\":\"Plain\",\"instance_uid\":\"p\",\"base_url\":\"p.example\"}]}}");

        Seller seller = SellerMapper.sellersFromJson(host.app, response).get(0);

        assertEquals(host.app.getResources().getColor(R.color.colorPrimary), seller.getColor(Seller.ColorType.PRIMARY));
        assertEquals(host.app.getResources().getColor(R.color.colorAccent), seller.getColor(Seller.ColorType.SECONDARY));
    }

    @Test
    public void anEmptyOrWrongCodeShowsItsToastAndStays() {
        // Reading the toasts here drops those shown so far, so the assertion below sees only the
        // ones from these two clicks.
        signUp("ann@example.com").newToasts();
        // An empty code gives the first toast, a wrong one the second.
        host.click("inviteButton");
        host.type("inviteCode", "nope").click("inviteButton");

        host.current(InviteActivity.class);
        assertEquals(Arrays.asList("Enter a code", "Wrong code"), host.newToasts());
        // After a failed join no id set is stored at all, so the getter returns null rather than
        // an empty set.
        assertEquals(null, UserInfoStore.getInstanceIds(host.app));
    }

    @Test
    public void anInviteLinkOpensTheInviteScreenThroughTheManifestAndJoins() {
        signUp("ann@example.com");
        // The intent names no class, so the invite screen is reached only through the manifest's
        // browsable filter; the corner subdomain leads to corner-seller.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://corner.myshelf.example/")).addCategory(Intent.CATEGORY_BROWSABLE));

        host.current(CatalogActivity.class);
        assertEquals(Collections.singleton("corner-seller"), UserInfoStore.getInstanceIds(host.app));
    }

    @Test
    public void aScannedQrCodeJoinsAndAnUnreadableOneShowsItsToast() {
        signUp("ann@example.com").newToasts();
        host.click("inviteButtonScan");
        host.current(BarcodeCaptureActivity.class);
        // A link with no code is unreadable and leaves the user on the invite screen with a toast.
        BarcodeDetector.show("http://");
        host.settle();
        host.current(InviteActivity.class);
        assertEquals(Collections.singletonList("This code cannot be read"), host.newToasts());

        host.click("inviteButtonScan");
        BarcodeDetector.show("http://myshelf.example/demo");
        host.settle();

        host.current(CatalogActivity.class);
    }

    @Test
    public void severalSellersAreListedByNameAndATapOpensTheSeller() throws Exception {
        signInAsBob();

        host.current(MainActivity.class);
        RecyclerView grid = (RecyclerView) host.view("recyclerViewGrid");
        SellerAdapter adapter = (SellerAdapter) grid.getAdapter();
        // Two sellers, sorted by name, so Corner Books comes before Demo Market.
        assertEquals(2, adapter.getItemCount());
        assertEquals("Corner Books", adapter.getItem(0).name);
        assertEquals("Demo Market", adapter.getItem(1).name);
        // Each logo shows, though no seller's home has been opened yet.
        for (int i = 0; i < 2; i++) {
            View row = grid.findViewHolderForAdapterPosition(i).itemView;
            assertTrue(((ImageView) row.findViewById(R.id.itemSellerLogo)).getDrawable() != null);
        }

        // Position 1 is Demo Market, hence the demo-seller id below.
        host.item("recyclerViewGrid", 1);
        SellerActivity seller = host.current(SellerActivity.class);
        assertEquals("demo-seller", seller.getIntent().getStringExtra("instanceUID"));
    }

    @Test
    public void aSellerWithNoKeysHereIsRemovedFromTheAccount() throws Exception {
        signInAsBob();
        // This device never got the keys of the second seller.
        UserInfoStore.saveSellerInfo(host.app, UserInfoStore.SellerField.CLIENT_ID, null, "corner-seller");
        host.newToasts();

        // Position 0 is Corner Books, the seller whose keys were cleared.
        host.item("recyclerViewGrid", 0);

        assertEquals(Collections.singletonList("This shop is not available any more"), host.newToasts());
        String uid = UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID);
        // The seller is taken off the account on the server, not only hidden.
        assertFalse(server.user(uid).customers.containsKey("corner-seller"));
        host.current(CatalogActivity.class);
    }

    @Test
    public void theMainButtonHidesWhenTheListScrollsDownAndComesBackUp() throws Exception {
        signInAsBob();
        CoordinatorLayout coordinator =
                (CoordinatorLayout) host.view("mainFab").getParent();
        View list = host.view("recyclerViewGrid");

        // A downward scroll of 40 hides the button; the same amount upward brings it back.
        scroll(coordinator, list, 40);
        assertFalse(host.view("mainFab").isShown());
        scroll(coordinator, list, -40);
        assertTrue(host.view("mainFab").isShown());
    }

    private void scroll(CoordinatorLayout coordinator, View list, int dy) {
        // All four nested-scroll calls are made so the button's behaviour sees a complete gesture,
        // start to stop.
        coordinator.onStartNestedScroll(list, list, View.SCROLL_AXIS_VERTICAL);
        coordinator.onNestedScrollAccepted(list, list, View.SCROLL_AXIS_VERTICAL);
        coordinator.onNestedScroll(list, 0, dy, 0, 0);
        coordinator.onStopNestedScroll(list);
        // Idling the main looper one second lets the show or hide animation finish before isShown
        // is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.settle();
    }

    @Test
    public void theMainButtonOpensTheInviteScreen() throws Exception {
        signInAsBob();

        host.click("mainFab");

        host.current(InviteActivity.class);
        // Opened from the main button, the invite screen hides its demo group.
        assertFalse(host.view("inviteGroupDemo").isShown());
    }
}
