/*
 * Checks the purchases list, discounts, shops, the shop map and wifi visit tracking for the demo
 * seller, against the fake loyalty server. Screens are reached by tapping through the app or, in
 * one test, started directly and left while still loading. The wifi tests send scan results and
 * count what the server receives and what stays queued in TrackStore.
 */
package com.dorlanex.myshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlanex.myshelf.adapter.ItemListAdapter;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.database.TrackStore;
import com.dorlanex.myshelf.server.LoyaltyServer;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ShopsAndPurchasesTest extends AppTestCase {

    @Test
    public void purchasesShowEveryPurchasedItemOnTheShelf() throws Exception {
        openDemoSeller().click("contentSellerButtonPurchases");

        PurchasesActivity purchases = host.current(PurchasesActivity.class);
        assertEquals("Purchases", purchases.getSupportActionBar().getTitle());
        ItemListAdapter adapter = (ItemListAdapter) ((RecyclerView) host.view("recyclerView")).getAdapter();
        List<String> names = new ArrayList<>();
        // The adapter also holds empty items, which are skipped; each real item gives its name and
        // price.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            CatalogItem item = adapter.getItem(i);
            if (!item.isEmpty()) names.add(item.name + " " + item.price);
        }
        assertEquals(Arrays.asList("Milk Meadow 1 l 59.90", "Gouda 349.00", "Rye bread 45.00"), names);
    }

    @Test
    public void discountsListOneDiscountWithItsPeriodAndItsShopsOpen() throws Exception {
        openDemoSeller().click("contentSellerButtonDiscounts");
        host.current(DiscountsActivity.class);
        assertEquals(3, ((RecyclerView) host.view("recyclerView")).getAdapter().getItemCount());

        // The divider fills the gap left above each row but the first.
        RecyclerView list = (RecyclerView) host.view("recyclerView");
        // Drawing over a blank canvas sets the divider's bounds; its private divider field is then
        // read by reflection.
        list.getItemDecorationAt(0).onDrawOver(new Canvas(), list, null);
        Drawable divider = ReflectionHelpers.getField(list.getItemDecorationAt(0), "divider");
        // The last divider drawn sits in the gap above the third row, so its bottom meets that
        // row's top.
        assertEquals(list.getChildAt(2).getTop(), divider.getBounds().bottom);
        assertEquals(divider.getIntrinsicHeight(), divider.getBounds().height());

        host.item("recyclerView", 0);

        host.current(DiscountActivity.class);
        assertEquals("Ten percent off all milk.", host.text("discountText"));
        assertTrue(host.text("discountDate").startsWith("From 01.12.2025 to"));
        // Two shops and a divider.
        assertEquals(3, ((ViewGroup) host.view("discountLayoutShops")).getChildCount());   // two shops and a divider
        // Position 1 opens the discount's second shop, w2.
        host.item("discountLayoutShops", 1);
        assertEquals("w2", host.current(ShopActivity.class).getIntent().getStringExtra("shopID"));
    }

    @Test
    public void shopAndDiscountScreensLeftWhileLoadingLoadOnReturn() throws Exception {
        signUpAndJoin("ann@example.com", "demo");
        // Each screen gets a copy of this intent, so extras added for one screen never reach the
        // next.
        Intent seller = new Intent().putExtra("instanceUID", "demo-seller");

        DiscountsActivity discounts = leftWhileLoading(DiscountsActivity.class, new Intent(seller));
        assertEquals(3, ((RecyclerView) discounts.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        DiscountActivity discount = leftWhileLoading(DiscountActivity.class, new Intent(seller).putExtra("discountID", "a1"));
        assertEquals("Ten percent off all milk.", ((TextView) discount.findViewById(R.id.discountText)).getText().toString());
        ShopsActivity shops = leftWhileLoading(ShopsActivity.class, new Intent(seller));
        assertEquals(3, ((RecyclerView) shops.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The shop screen reads the seller from sellerInstanceUID, not instanceUID.
        ShopActivity shop = leftWhileLoading(ShopActivity.class,
                new Intent().putExtra("sellerInstanceUID", "demo-seller").putExtra("shopID", "w1"));
        assertEquals("Demo Market Central", ((TextView) shop.findViewById(R.id.shopName)).getText().toString());
        MapShopsActivity map = leftWhileLoading(MapShopsActivity.class, new Intent(seller));
        // The map started this way still gets a marker per shop.
        assertEquals(3, host.map(map).getMarkers().size());
    }

    @Test
    public void aShopShowsItsDetailsWeekHoursAndMarker() throws Exception {
        openDemoSeller().click("contentSellerButtonShops").item("recyclerView", 0);

        host.current(ShopActivity.class);
        assertEquals("Demo Market Central", host.text("shopName"));
        assertEquals("+7 495 000-00-01", host.text("shopPhone"));
        String[] week = host.text("shopOpenTime").split("\n");
        assertEquals(7, week.length);
        // Calendar counts Sunday as 1 and Saturday as 7, so (d + 5) % 7 puts Monday (2) at row 0
        // and Sunday (1) at row 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Today's row starts with a marker.
        assertTrue(week[today].startsWith(">"));
        // Row 6 is Sunday; dropping its first character leaves the closed-day text.
        assertEquals(week[6].substring(1), " вс: day off");
        GoogleMap map = host.map();
        assertEquals(1, map.getMarkers().size());
        assertEquals("Demo Market Central", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void theMapHasAMarkerPerShopAndAnInfoWindowOpensItsShop() throws Exception {
        // Location is denied on the seller's home and on the map, which still loads its markers again.
        signInAsBob().item("recyclerViewGrid", 1).back().click("contentSellerButtonShops").click("buttonMap").back();

        host.current(MapShopsActivity.class);
        GoogleMap map = host.map();
        assertEquals(3, map.getMarkers().size());
        // The camera's target latitude must match to within 1e-9.
        assertEquals(55.7558, map.getCameraTarget().latitude, 1e-9);

        host.marker(1);
        assertEquals("w2", host.current(ShopActivity.class).getIntent().getStringExtra("shopID"));
    }

    @Test
    public void wifiSearchWithNoSellerStopsAndItsScanLoopEnds() throws Exception {
        signUp("ann@example.com");
        // Location was allowed in the system's settings.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Scan results start the wifi search, which finds no seller because none was joined.
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.settle();

        // Every scan thread found must end within five seconds; if none is running, the loop
        // checks nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("SearchService$ScanThread")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void wifiVisitsAreSentAsInThenOutAndOneWhoseSendFailedIsSentOnALaterPass() throws Exception {
        openDemoSeller().back();
        LoyaltyServer.Customer customer = server.user(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID))
                .customers.get("demo-seller");

        // With the server down the visit cannot be sent and stays queued in the track store.
        server.down = true;
        host.wifi("aa:bb:cc:00:00:01");
        assertEquals(1, TrackStore.getAllTracks(host.app).size());

        server.down = false;
        // The next pass, with the server up, sends the queued visit and empties the store.
        host.wifi("aa:bb:cc:00:00:01");
        assertEquals(1, customer.tracking.size());
        assertTrue(TrackStore.getAllTracks(host.app).isEmpty());

        // A pass with no networks in range sends the exit, so the server holds the entry and then
        // the exit.
        host.wifi();
        assertEquals(2, customer.tracking.size());
        JSONObject in = customer.tracking.get(0), out = customer.tracking.get(1);
        assertEquals("entrance", in.getString("tracker_id"));
        assertEquals("", in.getString("type"));
        assertEquals("OUT", out.getString("type"));
    }
}
