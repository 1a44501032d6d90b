/*
 * Holds one discount and its validity period, stored as Unix seconds, and turns that period into a
 * localized label: getPeriodText picks a resource string by which ends are zero, and formatDate
 * renders each date it needs.
 */
package com.dorlanex.myshelf.discounts;

import android.content.Context;

import com.dorlanex.myshelf.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Discount {
    public String discountId;
    public String title;
    public long periodBegin;
    public long periodEnd;

    public String icon;
    public String iconColor;

    /**
     * Seconds times 1000 gives the milliseconds Date expects; the current year is read before
     * setTime replaces the calendar's time.
     */
    private String formatDate(long timestamp) {
        String date = "";

        try {
            Date initDate = new Date(timestamp * 1000);
            SimpleDateFormat formatter;

            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);

            calendar.setTime(initDate);
            // A date in the current year prints as day and month only, e.g. "05.03"; other years
            // add the year.
            if (currentYear == calendar.get(Calendar.YEAR)) {
                formatter = new SimpleDateFormat("dd.MM", Locale.getDefault());
            } else {
                formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            }

            date = formatter.format(initDate);

        } catch (Exception e) {
            // the date stays empty if it cannot be formatted
        }

        return date;
    }

    public String getPeriodText(Context context) {
        String periodText;

        if (periodBegin == 0 && periodEnd == 0) {
            periodText = context.getString(R.string.item_discount_not_limited);
        } else if (periodEnd == 0) {
            String beginDate = formatDate(periodBegin);
            periodText = String.format(context.getString(R.string.item_discount_from), beginDate);
        } else {
            String beginDate = formatDate(periodBegin);
            String endDate = formatDate(periodEnd);
            periodText = String.format(context.getString(R.string.item_discount_from_to), beginDate, endDate);
        }

        return periodText;
    }
}
