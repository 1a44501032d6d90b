/*
 * At process start, moves each registered seller's data out of an older per-seller preference file
 * into the current stores, then starts VK token tracking and initializes the VK and Facebook SDKs.
 * For every seller id from SellerServiceStore, three import calls each report whether they took
 * anything over, and a count above zero wipes the old file named by that id. The whole migration
 * sits in one try block, so an exception on one seller skips the sellers after it but never stops
 * the SDK setup that follows.
 */
package com.dorlanex.myshelf;

import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.dorlanex.myshelf.data.ListsDataStore;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import java.util.Set;

public class Application extends android.app.Application {
    /**
     * Receives VK token changes only after startTracking is called at the end of onCreate.
     */
    private VKAccessTokenTracker accessTokenListener = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            // Only a null new token leads to the call below; any non-null value is ignored.
            if (newToken == null) {
                VKSdk.logout();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A null set means no sellers are registered, so the migration loop is skipped.
            Set<String> sellers = SellerServiceStore.getSellerIds(this);
            if (sellers != null) {
                for (String instanceUID: sellers) {
                    // Counted afresh for each seller, so one seller's imports never cause another
                    // seller's file to be cleared.
                    int migrations = 0;
                    if (UserInfoStore.importUserInfo(this, instanceUID)) {
                        migrations++;
                    }
                    if (SellerServiceStore.importSellerFlags(this, instanceUID)) {
                        migrations++;
                    }
                    if (ListsDataStore.importLegacyLists(this, instanceUID)) {
                        migrations++;
                    }
                    // The old per-instance preferences are cleared once anything was taken over from them
                    if (migrations > 0) {
                        // Mode 0 is the private mode, and the file name is the seller id itself.
                        SharedPreferences oldStorage = getSharedPreferences(instanceUID, 0);
                        oldStorage.edit().clear().apply();
                        Log.e("Application", "Old instanceUID file was cleared");
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so that a failed migration never keeps the
            // application from starting.
            Log.e("Application", "Error while migrate!", e);
        }

        accessTokenListener.startTracking();
        VKSdk.initialize(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
