/*
 * Runs a background loop that watches nearby Wi-Fi access points and reports when the device comes
 * within range of, or leaves, trackers configured for each logged-in seller's warehouses.
 * onStartCommand starts a ScanThread. Every 20 seconds that thread occasionally requests a scan,
 * reads the latest results, flushes cached events when a network is up, then runs detectEntries
 * followed by detectExits. Both detectors share activeEntries: detectEntries adds an IN event for
 * each newly seen tracker, and detectExits turns an entry into an OUT event and removes it once
 * its tracker drops out of the strong-signal results. Events that fail to send go to TrackStore
 * for sendCachedEvents to retry, and the loop ends on interrupt, disabled Wi-Fi or any exception,
 * after which it stops the service.
 */
package com.dorlanex.myshelf.targeting;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.api.LoyaltyApi.Direction;
import com.dorlanex.myshelf.api.LoyaltyApi.SellerSession;
import com.dorlanex.myshelf.api.LoyaltyApi.TrackingEvent;
import com.dorlanex.myshelf.data.ListsDataStore;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.database.TrackStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.shop.ShopMapper;
import com.dorlanex.myshelf.shop.Warehouse;
import com.dorlanex.myshelf.tracker.Tracker;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SearchService extends Service {
    
    private WifiManager wifiManager;
    /**
     * Counts passes since the last scan request; only throttleScan on the scan thread reads or
     * resets it.
     */
    private int scanCounter;
    /**
     * initialize recreates it whenever the previous thread has terminated, since a Thread can be
     * started only once.
     */
    private ScanThread scanThread;
    /**
     * Holds the trackers currently in range, at most one event per tracker id (see containsEntry);
     * only the scan thread touches it, and initialize replaces it with an empty list.
     */
    private ArrayList<TrackingEvent> activeEntries; 
    
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Not implemented");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PermissionUtils.hasLocationPermission(this)) {
            // A repeat start while the thread is alive does nothing, so onStartCommand never runs
            // two scan loops at once.
            if (this.scanThread == null || this.scanThread.getState() == Thread.State.TERMINATED) {
                // initialize must run before start because it creates the thread; it also resets
                // activeEntries, so a restarted loop begins with no known entries.
                this.initialize();
                this.scanThread.start();
            }
        } else {
            Log.e("SearchService", "Can't start Targeting Search Service without the location permissions");
        }
        
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then runs again and rechecks the permission.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        // Ends the scan loop at its next pass.
        if (scanThread != null) {
            scanThread.interrupt();
        }
    }
    
    /**
     * Returns the seller's warehouse list as JSON. It downloads and saves the list when the stored
     * copy is at least 30 minutes old and a network is available, and otherwise reads the stored
     * copy. For example, an age of 45 minutes with network fetches anew, while 10 minutes, or any
     * age offline, reuses the saved list. detectEntries checks the result with JsonUtils.isSuccess
     * before parsing it.
     */
    private JSONObject getShopInfo(Seller account) {
        JSONObject shopInfo = null;
        long shopInfoAge = ListsDataStore.getListAgeMillis(this, account.instanceUid, ListsDataStore.ListKey.SHOPS);
        
        // 1000 * 60 * 30 is 1,800,000 ms, that is 30 minutes.
        if (shopInfoAge >= 1000 * 60 * 30 && LoyaltyApi.isNetworkAvailable(this)) {
            SellerSession session = UserInfoStore.getSellerSession(this, account);
            
            try {
                shopInfo = LoyaltyApi.getWarehouseList(session);
                ListsDataStore.saveList(this, account.instanceUid, ListsDataStore.ListKey.SHOPS, shopInfo, null);
            } catch (Exception e) {
                // The last saved list still serves while the server can't be reached.
                shopInfo = ListsDataStore.getList(this, account.instanceUid, ListsDataStore.ListKey.SHOPS);
            }
        } else {
            shopInfo = ListsDataStore.getList(this, account.instanceUid, ListsDataStore.ListKey.SHOPS);
        }
        
        return shopInfo;
    }
    
    private void initialize() {
        this.wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        this.scanThread = new ScanThread();
        this.activeEntries = new ArrayList<TrackingEvent>();
    }
    
    /**
     * Reports an IN event for every tracker, in every warehouse of every known seller, whose MAC
     * matches a strong-signal access point in scanResults. A tracker already in activeEntries is
     * skipped, so each tracker is reported once until detectExits removes it. A seller whose
     * account, shop list or parsed warehouses are missing is skipped without affecting the others.
     */
    private void detectEntries(List<ScanResult> scanResults) {
        Set<String> allIds = UserInfoStore.getInstanceIds(this);
        
        // Check if there are any logged sellers in the app
        if (allIds == null) {
            // stopSelf leads to onDestroy, which interrupts the scan thread so the loop ends at
            // its next check.
            this.stopSelf();
            return;
        }
        
        // Loop for all known sellers
        for (String id : allIds) {
            Seller account = SellerServiceStore.getSeller(this, id);
            
            if (account == null)
                continue;
            
            JSONObject remoteShops = getShopInfo(account);
            
            if (!JsonUtils.isSuccess(remoteShops))
                continue;
            
            ArrayList<Warehouse> shops = ShopMapper.parseWarehouses(remoteShops);
            
            if (shops == null)
                continue;
            
            // Loop for all configured warehouses
            for (Warehouse shop : shops) {
                List<Tracker> shopTrackers = shop.trackers;
                
                // Loop for all configured trackers within this warehouse
                for (Tracker tracker : shopTrackers) {
                    
                    // Loop for all near wireless networks
                    for (ScanResult scanResult : scanResults) {
                        // Check if the network can be detected as a tracker
                        
                        if (!isStrongSignal(scanResult))
                            continue;
                        
                        if (tracker.matchesMac(scanResult.BSSID)) {
                            TrackingEvent event = new TrackingEvent();
                                event.tracker = tracker;
                                event.instanceUid = account.instanceUid;
                                event.direction = Direction.IN;
                                // Unix time in seconds rather than milliseconds.
                                event.datetime = System.currentTimeMillis() / 1000;
                            
                            // Check if the entry already had been logged and if not - add it to the active list and send it to the LoyaltyApi
                            if (!containsEntry(this.activeEntries, event)) {
                                // The entry is added before sending, so detectExits still tracks
                                // it even when the send fails and the event is cached.
                                this.activeEntries.add(event);
    
                                try {
                                    LoyaltyApi.addCustomerTracking(UserInfoStore.getSellerSession(this, account), event);
                                } catch (Exception e) {
                                    // Cache the event and send it on later...
    
                                    TrackStore.insertTrack(this, event);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * For each active entry whose tracker matches no strong-signal access point in scanResults,
     * sends the entry again as an OUT event stamped with the current time and drops it from the
     * list. The same TrackingEvent object is reused, so its direction and datetime are
     * overwritten.
     */
    private void detectExits(List<ScanResult> scanResults, List<TrackingEvent> activeEntries) {
        
        // Loop through the known entries
        Iterator<TrackingEvent> it = activeEntries.iterator();
        
        while (it.hasNext()) {
            TrackingEvent entry = it.next();
            boolean isInContact = false;
    
            // Try to match the known entries against current Wi-Fi network scan results
            for (ScanResult scanResult : scanResults) {
    
                if (!isStrongSignal(scanResult))
                    continue;
    
                if (entry.tracker.matchesMac(scanResult.BSSID)) {
                    isInContact = true;
                    break;
                }
            }
            
            // Log the exit and remove the entry from the known entries list
            if (!isInContact) {
                // Retrieve the logged in account data
                Seller account = SellerServiceStore.getSeller(this, entry.instanceUid);
                
                // An entry whose seller can't be loaded stays in the list and is checked again on
                // the next pass.
                if (account == null)
                    continue;
                
                entry.direction = Direction.OUT;
                entry.datetime = System.currentTimeMillis() / 1000;
                
                SellerSession session = UserInfoStore.getSellerSession(this, account);
                try {
                    LoyaltyApi.addCustomerTracking(session, entry);
                } catch (Exception e) {
                    // Cache the event and send it on later...
                    
                    TrackStore.insertTrack(this, entry);
                }
                
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping; the entry is removed whether the send worked or was cached.
                it.remove();
            }
        }
    }
    
    /**
     * Check if the wireless network "can" be detected as a tracker
     */
    private boolean isStrongSignal(ScanResult scanResult) {
        
        // Maps the RSSI onto levels 0 to 10, and level 4 or above counts as in range.
        // detectEntries and detectExits both use this cut-off, so entry and exit agree on what in
        // range means.
        final int signal = WifiManager.calculateSignalLevel(scanResult.level, 11);
        final int minimum = 4;
        
        
        if (signal >= minimum) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Matches by tracker id only, so a tracker seen again for a second seller is not reported
     * while an entry for it is active.
     */
    private boolean containsEntry(List<TrackingEvent> activeEntries, TrackingEvent event) {
    
        for (TrackingEvent entry : activeEntries) {
            
            // Matching entries have the same tracker id
            if (event.tracker.id.equals(entry.tracker.id)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Sends every stored event and deletes it from TrackStore by tracker id once the call returns.
     * An event whose send throws, or whose seller can't be loaded, stays stored for the next pass.
     */
    private void sendCachedEvents() {
        List<TrackingEvent> allTrackings = TrackStore.getAllTracks(this);
        
        for (TrackingEvent tracking : allTrackings) {
            Seller account = SellerServiceStore.getSeller(this, tracking.instanceUid);
            
            if (account == null)
                continue;
            
            SellerSession session = UserInfoStore.getSellerSession(this, account);
    
            try {
                LoyaltyApi.addCustomerTracking(session, tracking);
                TrackStore.deleteByTrackId(this, tracking.tracker.id);
            } catch (Exception e) {}
        }
    }
    
    // Requests a new Wi-Fi scan only on every 101st call
    private void throttleScan() {
        // With the 20 second sleep in ScanThread, a scan is requested about every 101 × 20 = 2,020
        // seconds. The first request comes on the 101st pass because scanCounter starts at 0, and
        // the passes in between read whatever results the system last holds.
        if (scanCounter >= 100) {
            wifiManager.startScan();
            scanCounter = 0;
        } else {
            scanCounter++;
        }
    }
    
    /**
     * detectEntries runs before detectExits on the same results, so a tracker newly seen in this
     * scan is never reported as both entering and leaving in one pass.
     */
    private class ScanThread extends Thread {
        public ScanThread() {}
        
        @Override
        public void run() {
            try {
                // Checking isWifiEnabled on each pass ends the loop once Wi-Fi is off; a later
                // start command then creates a fresh thread.
                while (!isInterrupted() && wifiManager.isWifiEnabled()) {
                    throttleScan();
                    
                    List<ScanResult> scanResults = wifiManager.getScanResults();
        
                    if (LoyaltyApi.isNetworkAvailable(SearchService.this)) {
                        // Cached events are sent before new ones are detected in this pass.
                        sendCachedEvents();
                    }
                    
                    detectEntries(scanResults);
                    detectExits(scanResults, activeEntries);
                    
                    // SystemClock.sleep doesn't throw on interrupt, so an interrupt from onDestroy
                    // is seen by the loop condition after the sleep ends.
                    SystemClock.sleep(20000);
                }
                
                
            } catch (Exception e) {
                Log.e("LoopThread", "Exception in the Targeting Search Service!", e);
            }
    
            // The loop has ended, so the service is no longer needed
            SearchService.this.stopSelf();
        }
    }
}
