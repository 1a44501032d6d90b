package com.dorlanex.myshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dorlanex.myshelf.adapter.ItemListAdapter;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.database.TrackStore;
import com.dorlanex.myshelf.server.LoyaltyServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class ShopsAndPurchasesTest extends AppTestCase {

    @Test
    public void purchasesShowEveryPurchasedItemOnTheShelf() throws Exception {
        openDemoSeller().click("contentSellerButtonPurchases");

        PurchasesActivity purchases = host.current(PurchasesActivity.class);
        assertEquals("Purchases", purchases.getSupportActionBar().getTitle());
        ItemListAdapter adapter = (ItemListAdapter) ((RecyclerView) host.view("recyclerView")).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            CatalogItem item = adapter.getItem(i);
            if (!item.isEmpty()) names.add(item.name + " " + item.price);
        }
        assertEquals(java.util.Arrays.asList("Milk Meadow 1 l 59.90", "Gouda 349.00", "Rye bread 45.00"), names);
    }

    @Test
    public void discountsListOneDiscountWithItsPeriodAndItsShopsOpen() throws Exception {
        openDemoSeller().click("contentSellerButtonDiscounts");
        host.current(DiscountsActivity.class);
        assertEquals(3, ((RecyclerView) host.view("recyclerView")).getAdapter().getItemCount());

        host.item("recyclerView", 0);

        host.current(DiscountActivity.class);
        assertEquals("Ten percent off all milk.", host.text("discountText"));
        assertTrue(host.text("discountDate").startsWith("From 01.12.2025 to"));
        ViewGroup shops = (ViewGroup) host.view("discountLayoutShops");
        assertEquals(3, shops.getChildCount());
        shops.getChildAt(2).performClick();
        host.settle();
        assertEquals("w2", host.current(ShopActivity.class).getIntent().getStringExtra("shopID"));
    }

    @Test
    public void aShopShowsItsDetailsWeekHoursAndMarker() throws Exception {
        openDemoSeller().click("contentSellerButtonShops").item("recyclerView", 0);

        ShopActivity shop = host.current(ShopActivity.class);
        assertEquals("Demo Market Central", host.text("shopName"));
        assertEquals("+7 495 000-00-01", host.text("shopPhone"));
        String[] week = host.text("shopOpenTime").split("\n");
        assertEquals(7, week.length);
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        assertTrue(week[today].startsWith(">"));
        assertEquals(week[6].substring(1), " вс: day off");
        GoogleMap map = map(shop);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Demo Market Central", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void theMapHasAMarkerPerShopAndAnInfoWindowOpensItsShop() throws Exception {
        openDemoSeller().click("contentSellerButtonShops");
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.click("buttonMap");

        MapShopsActivity mapScreen = host.current(MapShopsActivity.class);
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) mapScreen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(55.7558, map[0].getCameraTarget().latitude, 1e-9);

        map[0].clickInfoWindow(map[0].getMarkers().get(1));
        host.settle();
        assertEquals("w2", host.current(ShopActivity.class).getIntent().getStringExtra("shopID"));
    }

    @Test
    public void wifiVisitsToAShopAreReportedAsInThenOutAndKeptWhileTheServerIsDown() throws Exception {
        openDemoSeller().back();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) host.app.getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        final LoyaltyServer.Customer customer = server.user(UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID))
                .customers.get("demo-seller");

        server.down = true;
        scan(wifi, "aa:bb:cc:00:00:01");
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.settle();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TrackStore.getAllTracks(host.app).size() == 1;
            }
        });

        server.down = false;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return customer.tracking.size() == 1 && TrackStore.getAllTracks(host.app).isEmpty();
            }
        });
        scan(wifi);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return customer.tracking.size() == 2;
            }
        });
        JSONObject in = customer.tracking.get(0), out = customer.tracking.get(1);
        assertEquals("entrance", in.getString("tracker_id"));
        assertEquals("", in.getString("type"));
        assertEquals("OUT", out.getString("type"));
    }

    private static void scan(WifiManager wifi, String... bssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.level = -40;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    private static GoogleMap map(ShopActivity shop) {
        final GoogleMap[] map = new GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) shop.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap m) {
                        map[0] = m;
                    }
                });
        return map[0];
    }
}
