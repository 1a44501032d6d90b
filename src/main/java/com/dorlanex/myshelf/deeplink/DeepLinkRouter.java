/*
 * Turns the query-style part of a deep link into a screen or dialog. route reads the module
 * parameter and hands off to one routeX method per module, and each of those reads option1 and id
 * to pick an openX method or the feedback dialog. Every routeX returns true once it has acted and
 * false when the parameters fit no case, and route passes that result back to
 * DeepLinkHandler.handle. Every openX starts an explicit Activity intent that carries the instance
 * UID plus, for detail screens, the id under a screen-specific extra key.
 */
package com.dorlanex.myshelf.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.dorlanex.myshelf.CatalogActivity;
import com.dorlanex.myshelf.CatalogItemActivity;
import com.dorlanex.myshelf.DiscountActivity;
import com.dorlanex.myshelf.DiscountsActivity;
import com.dorlanex.myshelf.PurchasesActivity;
import com.dorlanex.myshelf.ShopActivity;
import com.dorlanex.myshelf.ShopsActivity;
import com.dorlanex.myshelf.dialogs.FeedbackCheckDialog;

/**
 * Set of functions for deep links routing and performing relevant UI tasks
 */
class DeepLinkRouter {
    /* Routing functions */
    static boolean route(FragmentActivity activity, String instanceUID, String link) {
        boolean success = false;
        // Prepending "?" turns the whole link into a query string, so getQueryParameter can read
        // it: "module=shops&option1=show_all" parses to module "shops" and option1 "show_all".
        Uri uri = Uri.parse("?" + link);
        String module = uri.getQueryParameter("module");
        if (module == null) return false;
        // A module outside these four matches no case and leaves success false.
        switch (module) {
            case "catalog": {
                success = DeepLinkRouter.routeCatalog(activity, instanceUID, uri);
                break;
            }
            case "receipts": {
                success = DeepLinkRouter.routeReceipts(activity, instanceUID, uri);
                break;
            }
            case "discounts": {
                success = DeepLinkRouter.routeDiscounts(activity, instanceUID, uri);
                break;
            }
            case "shops": {
                success = DeepLinkRouter.routeShops(activity, instanceUID, uri);
                break;
            }
        }
        return success;
    }
    private static boolean routeCatalog(FragmentActivity activity, String instanceUID, Uri uri) {
        boolean success = true;
        String id = uri.getQueryParameter("id");
        // show_category with an id opens the category screen, and any other option with an id
        // opens the item screen; without an id neither branch runs, even for show_category, and
        // the result is false.
        if("show_category"
                .equals(uri.getQueryParameter("option1")) && id != null)
        openCatalog(activity, instanceUID, id);
        else if (id != null)
            openCatalogItem(activity, instanceUID, id);
        else success = false;
        return success;
    }
    private static boolean routeReceipts(FragmentActivity activity, String instanceUID, Uri uri) {
        boolean success = true;
        String option1 = uri.getQueryParameter("option1");

        // Feedback needs an id and opens a dialog rather than an Activity, shown on the activity's
        // support fragment manager under the tag feedbackDialog.
        if("feedback".equals(option1)) {
            String id = uri.getQueryParameter("id");
            if(id != null) {
                FeedbackCheckDialog dialog =
                        FeedbackCheckDialog.newInstance(instanceUID, id);
                dialog.show(activity.getSupportFragmentManager(), "feedbackDialog");
            } else success = false;
        } else if("show_all".equals(option1)) {
            openPurchases(activity, instanceUID);
        } else success = false;

        return success;
    }
    private static boolean routeDiscounts(FragmentActivity activity, String instanceUID, Uri uri) {
        boolean success = true;
        String id = uri.getQueryParameter("id");

        // show_all is checked first, so it opens the list even when an id is also present.
        if("show_all".equals(uri.getQueryParameter("option1")))
            openDiscounts(activity, instanceUID);
        else if (id != null)
            openDiscount(activity, instanceUID, id);
        else success = false;

        return success;
    }
    private static boolean routeShops(FragmentActivity activity, String instanceUID, Uri uri) {
        boolean success = true;
        String id = uri.getQueryParameter("id");

        // As with discounts, show_all wins over an id, and a link with neither returns false.
        if("show_all".equals(uri.getQueryParameter("option1")))
            openShops(activity, instanceUID);
        else if (id != null)
            openShop(activity, instanceUID, id);
        else success = false;

        return success;
    }

    /* Activities intents opening methods */
    private static void openPurchases(FragmentActivity activity, String instanceUID) {
        // Each open method builds an explicit intent and starts it from the caller's activity, so
        // the new screen joins that activity's task.
        Intent intent = new Intent(activity, PurchasesActivity.class);
        intent.putExtra("instanceUID", instanceUID);
        activity.startActivity(intent);
    }
    private static void openDiscounts(FragmentActivity activity, String instanceUID) {
        Intent intent = new Intent(activity, DiscountsActivity.class);
        intent.putExtra("instanceUID", instanceUID);
        activity.startActivity(intent);
    }
    private static void openShops(FragmentActivity activity, String instanceUID) {
        Intent intent = new Intent(activity, ShopsActivity.class);
        intent.putExtra("instanceUID", instanceUID);
        activity.startActivity(intent);
    }

    private static void openCatalog(FragmentActivity activity, String instanceUID, String id) {
        Intent intent = new Intent(activity, CatalogActivity.class);
        intent.putExtra("instanceUID", instanceUID);
        intent.putExtra("categoryID", id);
        activity.startActivity(intent);
    }
    private static void openCatalogItem(FragmentActivity activity, String instanceUID, String id) {
        Intent intent = new Intent(activity, CatalogItemActivity.class);
        intent.putExtra("instanceUID", instanceUID);
        intent.putExtra("itemID", id);
        activity.startActivity(intent);
    }
    private static void openDiscount(FragmentActivity activity, String instanceUID, String id) {
        Intent intent = new Intent(activity, DiscountActivity.class);
        intent.putExtra("instanceUID", instanceUID);
        intent.putExtra("discountID", id);
        activity.startActivity(intent);
    }
    private static void openShop(FragmentActivity activity, String instanceUID, String id) {
        Intent intent = new Intent(activity, ShopActivity.class);
        // The instance UID goes under sellerInstanceUID here, not under instanceUID as in the
        // other open methods, so ShopActivity has to read this key.
        intent.putExtra("sellerInstanceUID", instanceUID);
        intent.putExtra("shopID", id);
        activity.startActivity(intent);
    }
}
