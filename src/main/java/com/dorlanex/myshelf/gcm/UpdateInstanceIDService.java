/*
 * When the GCM token is refreshed, queues a RegisterTokenService run for each seller in
 * SellerServiceStore, using the session UserInfoStore holds for it, so each seller's server gets
 * the new token. An exception stops the loop for the remaining sellers and is only logged.
 */
package com.dorlanex.myshelf.gcm;

import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;

import java.util.Collection;

/**
 * Service that registers the new GCM token for every stored seller when the token changes
 */
public class UpdateInstanceIDService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        try {
            Collection<Seller> instances =
                    SellerServiceStore.getSellers(this);
            for(Seller instance : instances) {
                LoyaltyApi.SellerSession sellerSession =
                        UserInfoStore.getSellerSession(this, instance);
                // enqueue only starts the service, so registration happens later on its worker
                // thread, where a session with missing fields is skipped.
                RegisterTokenService.enqueue(this, sellerSession);
            }
        } catch(Exception ex) {
            Log.e("UpdateInstanceIDService", "Error in onTokenRefresh!", ex);
        }
    }
}
