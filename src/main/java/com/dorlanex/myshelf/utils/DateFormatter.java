/*
 * Formats a Unix time in seconds as day.month.year; 86400 gives 02.01.1970 where the default time
 * zone is UTC.
 */
package com.dorlanex.myshelf.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter{
    public static String formatDate(long timestamp) {
        Date date = new Date(timestamp * 1000);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return dateFormatter.format(date);
    }
}
