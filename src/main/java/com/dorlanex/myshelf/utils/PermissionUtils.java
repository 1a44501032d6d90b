/*
 * Checks and requests the location and account permissions. Each request method starts the
 * asynchronous system dialog and returns its request code, which the activity matches in
 * onRequestPermissionsResult. The codes 101 and 102 differ so that one callback can tell the two
 * requests apart.
 */
package com.dorlanex.myshelf.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dorlanex.myshelf.R;

public class PermissionUtils {
    private static final int CODE_ACCOUNTS = 101;
    private static final int CODE_LOCATION = 102;

    public static int requestLocationPermission(Activity activity) {
        // shouldShowRequestPermissionRationale is true once the user has denied the permission
        // before and has not asked to stop being asked, so the explanation appears only then,
        // ahead of the dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ToastHelper.showMessage(activity, R.string.toast_permissions_my_location);
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                CODE_LOCATION);
        return CODE_LOCATION;
    }

    public static boolean hasLocationPermission(Context context) {
        int fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location counts as granted only when both fine and coarse are granted, so coarse alone
        // returns false.
        return (fine == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED);
    }

    public static int requestAccountsPermission(Activity activity) {
        // Follows the same rationale rule as location, here for GET_ACCOUNTS.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
            ToastHelper.showToast(activity, R.string.toast_permissions_get_accounts);
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.GET_ACCOUNTS},
                CODE_ACCOUNTS);
        return CODE_ACCOUNTS;
    }

    public static boolean hasAccountsPermission(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }
}
