/*
 * Turns a seller's currency into a localized label, defaulting to the RUB label when no module
 * options or currency are given.
 */
package com.dorlanex.myshelf.utils;

import android.content.Context;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.sellers.Seller.Currency;
import com.dorlanex.myshelf.sellers.Seller.ModuleOptions;

public class CurrencyLabels {
    public static String getCurrencyLabel(Context context, Currency currency, String fallback) {
        String currencyLabel = fallback;
        
        // A switch on a null enum throws, so null is handled here and gives the fallback; any
        // currency other than RUB and USD also keeps the fallback.
        if (currency != null) {
            switch (currency) {
                case RUB: currencyLabel = context.getString(R.string.uni_label_rub); break;
                case USD: currencyLabel = context.getString(R.string.uni_label_usd); break;
            }
        }
        
        return currencyLabel;
    }
    
    public static String getCurrencyLabelOf(Context context, ModuleOptions options) {
        String currencyLabel = context.getString(R.string.uni_label_rub);
        
        if (options == null) {
            currencyLabel = getCurrencyLabel(context, null, currencyLabel);
        } else {
            currencyLabel = getCurrencyLabel(context, options.currency, currencyLabel);
        }
        
        return currencyLabel;
    }
}
