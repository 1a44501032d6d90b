/*
 * Covers the seller's home screen: what it shows from the server and the seller's modules, what
 * happens when the seller is gone from the server or this device, reloading after a failed load,
 * showing saved data offline, the barcode card, the permissions screen and removing the seller.
 * Each test opens the seller through AppTestCase helpers and checks views by their id names; rows
 * counts the children of a preview layout, dividers included.
 */
package com.dorlanex.myshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.server.LoyaltyServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SellerHomeTest extends AppTestCase {

    @Test
    public void theHomeScreenShowsTheCustomerCardAndPreviewsFromTheServer() throws Exception {
        openDemoSeller();

        host.current(SellerActivity.class);
        // Points and sales amount come from the fake server's demo customer.
        assertEquals("120", host.text("contentSellerValuePoints"));
        assertEquals("3450.50", host.text("contentSellerValueSalesAmount"));
        assertTrue(host.view("contentSellerSinceValue").isShown());
        assertTrue(host.text("contentSellerName").startsWith("Bob"));
        assertTrue(host.view("contentSellerCardBarcode").isShown());
        assertEquals(3, rows("contentSellerLayoutMessages"));   // two rows and a divider
        assertTrue(host.view("contentSellerButtonMessages").isShown());
        assertEquals(3, rows("contentSellerLayoutDiscounts"));
        assertEquals(3, rows("contentSellerLayoutShops"));
        assertTrue(host.view("contentSellerButtonCatalog").isShown());
    }

    @Test
    public void aSellerTheServerNoLongerKnowsIsDroppedAndTheAppStartsOver() throws Exception {
        openDemoSeller().back();
        // Another device of the same account left the seller.
        LoyaltyApi.removeSeller(UserInfoStore.loadLoyaltyCredentials(host.app), "demo-seller");

        // Position 1 is the demo seller, which the server no longer knows.
        host.item("recyclerViewGrid", 1);

        assertFalse(host.current() instanceof SellerActivity);
        // The local seller record is deleted as well as the screen closed.
        assertEquals(null, SellerServiceStore.getSeller(host.app, "demo-seller"));
    }

    @Test
    public void purchasesThatFailedToLoadShowWhenALaterVisitLoadsThem() throws Exception {
        openDemoSeller().back();
        // With the server down the purchases fail to load and their card stays hidden.
        server.down = true;
        host.item("recyclerViewGrid", 1);
        assertFalse(host.view("contentSellerCardPurchases").isShown());

        server.down = false;
        // Leaving and coming back loads the home again, now with the server up.
        host.leave().comeBack();

        assertTrue(host.view("contentSellerCardPurchases").isShown());
        assertTrue(host.view("contentSellerButtonPurchases").isShown());
    }

    @Test
    public void aScreenOpenedForASellerNotOnThisDeviceCloses() throws Exception {
        signInAsBob();
        for (Class<?> screen : Arrays.asList(SellerActivity.class, PermissionsActivity.class, CatalogActivity.class,
                CatalogHorizontalActivity.class, CatalogItemActivity.class)) {
            // Each screen gets an unknown seller id, plus an item id for the item screen, and must
            // close back to the sellers grid.
            host.start(new Intent(host.app, screen).putExtra("instanceUID", "gone-seller").putExtra("itemID", "501"));
            host.current(MainActivity.class);
        }
    }

    @Test
    public void theSellersModulesDecideWhatShows() throws Exception {
        // Position 0 is the second seller, whose modules differ from the demo seller's.
        signInAsBob().item("recyclerViewGrid", 0);

        host.current(SellerActivity.class);
        // The second seller does not show the sales amount, and has only one shop and one discount.
        assertFalse(host.view("contentSellerGroupSalesAmount").isShown());
        assertTrue(host.view("contentSellerGroupPoints").isShown());
        assertFalse(host.view("contentSellerButtonShops").isShown());
    }

    @Test
    public void cardsRowsButtonsAndTheMenuOpenTheirScreens() throws Exception {
        openDemoSeller();

        host.click("contentSellerCardBarcode");
        host.current(BarcodeActivity.class);
        host.back().click("contentSellerCardInfo");
        host.current(ProfileActivity.class);
        host.back().click("contentSellerButtonCatalog");
        host.current(CatalogActivity.class);
        host.back();
        host.item("contentSellerLayoutDiscounts", 0);
        assertEquals("a1", host.current(DiscountActivity.class).getIntent().getStringExtra("discountID"));
        host.back().click("contentSellerButtonShops");
        assertEquals(3, ((RecyclerView) host.view("recyclerView")).getAdapter().getItemCount());
        host.back().menu("action_permissions");
        host.current(PermissionsActivity.class);
        host.back().menu("action_cart");
        host.current(CartActivity.class);
    }

    @Test
    public void offlineTheStoredDataShowsWithTheOfflineToast() throws Exception {
        openDemoSeller().back();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.newToasts();

        host.item("recyclerViewGrid", 1);

        host.current(SellerActivity.class);
        assertTrue(host.newToasts().contains("Offline: showing saved data"));
        // Saved values from the earlier visit still fill the home screen.
        assertEquals("120", host.text("contentSellerValuePoints"));
        assertEquals(3, rows("contentSellerLayoutShops"));
        host.click("contentSellerButtonCatalog");
        // Offline, the catalog button leaves the user on the seller's home.
        host.current(SellerActivity.class);
    }

    @Test
    public void theCardBarcodeIsTheCustomersNumberInCode128() throws Exception {
        openDemoSeller().click("contentSellerCardBarcode");

        String number = UserInfoStore.getSellerUserInfo(host.app, UserInfoStore.UserField.BARCODE, "demo-seller");
        assertEquals(number, host.text("barcodeText"));
        // The barcode image is read back pixel by pixel, turned into a binary bitmap and decoded
        // with ZXing's Code 128 reader; decoding throws, failing the test, if no such barcode is
        // found.
        Bitmap image = ((BitmapDrawable) ((ImageView) host.view("barcodeImageView")).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals(number, new Code128Reader().decode(bits).getText());
    }

    @Test
    public void notificationSwitchesStartFromTheStoredFlagsAndAreSentWhenLeft() throws Exception {
        openDemoSeller().menu("action_permissions");
        // The SMS switch starts on because the stored flag is on.
        assertTrue(((CompoundButton) host.view("permissionsSwitchSms")).isChecked());

        // Turning SMS off and leaving sends the flags: SMS is now off on the server and locally,
        // while push is unchanged.
        host.click("permissionsSwitchSms").back();

        final LoyaltyServer.User user = server.user(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID));
        assertFalse(user.customers.get("demo-seller").receiveSms);
        assertTrue(user.customers.get("demo-seller").receivePush);
        assertFalse(UserInfoStore.getSellerUserFlag(host.app, UserInfoStore.UserFlag.RECEIVE_SMS, "demo-seller"));
    }

    @Test
    public void removingTheSellerAsksFirstThenLeavesTheAccount() throws Exception {
        openDemoSeller().menu("action_permissions").click("permissionsRemoveSellerGroup");
        // Removing the seller first asks for confirmation in a dialog.
        assertNotNull(host.openDialog());
        host.newToasts();

        // button1 confirms the removal.
        host.click("button1");

        assertEquals(Collections.singletonList("The shop was removed"), host.newToasts());
        LoyaltyServer.User user = server.user(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID));
        assertFalse(user.customers.containsKey("demo-seller"));
        // After removal the permissions screen is closed.
        assertFalse(host.current() instanceof PermissionsActivity);
    }

    private int rows(String layoutId) {
        // Dividers are children too, so two preview rows give three.
        return ((ViewGroup) host.view(layoutId)).getChildCount();
    }
}
