/*
 * Extends ShopLocation with a phone number and fourteen raw opening and closing time strings, one
 * pair per weekday. Its static helpers turn one such pair into display text.
 */
package com.dorlanex.myshelf.shop;

public class ShopDetails extends ShopLocation {

    public String phone;
    public String mondayOpen;
    public String mondayClose;
    public String tuesdayOpen;
    public String tuesdayClose;
    public String wednesdayOpen;
    public String wednesdayClose;
    public String thursdayOpen;
    public String thursdayClose;
    public String fridayOpen;
    public String fridayClose;
    public String saturdayOpen;
    public String saturdayClose;
    public String sundayOpen;
    public String sundayClose;

    /**
     * Joins the first two colon-separated parts, so "09:30:00" gives "09:30". Null input, or input
     * with no colon such as "09", throws inside the try and yields null.
     */
    public static String toHourMinute(String fullTime) {
        try {
            final String[] parts = fullTime.split(":");
            return parts[0] + ":" + parts[1];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * open and close must be non-null. Only the exact pair "00:00:00" and "24:00:00" yields
     * dayOffText, the text ShopActivity shows for a day off.
     */
    public static String formatHours(String open, String close, String separator, String dayOffText) {
        String result;
        if (open.equals("00:00:00") && close.equals("24:00:00")) {
            result = dayOffText;
        } else {
            String openTime = toHourMinute(open);
            String closeTime = toHourMinute(close);
            // If either time can't be parsed, the whole result is null. For example, "09:00:00"
            // and "18:00:00" with separator "-" give "09:00 - 18:00".
            if (openTime != null && closeTime != null) {
                result = openTime + " " + separator + " " + closeTime;
            } else {
                result = null;
            }
        }
        return result;
    }
}
