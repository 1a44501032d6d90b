/*
 * Formats a number with the default locale's grouping and decimal symbols, showing no decimal
 * separator for whole numbers.
 */
package com.dorlanex.myshelf.utils;

import java.text.DecimalFormat;

public class PriceFormatter {
    
    public static String formatNumber(Number number) {
        // The default pattern keeps at most three fraction digits, so 1234.5678 gives 1,234.568 in
        // an English locale and 2.0 gives 2.
        DecimalFormat dft = new DecimalFormat();
        dft.setDecimalSeparatorAlwaysShown(false);
        
        return dft.format(number);
    }
}
