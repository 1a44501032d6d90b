/*
 * Static helpers around Toast.makeText. show, showToast and showMessage all show a short toast,
 * and only showErrorToast uses LENGTH_LONG. The private constructor keeps the class from being
 * instantiated.
 */
package com.dorlanex.myshelf.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for messages and errors. Errors stay a little longer.
 */
public final class ToastHelper {
    private ToastHelper() {
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same result as show(Context, int).
     */
    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showMessage(Activity activity, int resId) {
        show(activity, resId);
    }

    public static void showErrorToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
