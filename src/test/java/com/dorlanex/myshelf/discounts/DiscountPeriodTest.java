/*
 * Checks the text Discount.getPeriodText gives with no bounds, a begin only, and an end with a
 * zero begin, under Robolectric for the application Context it takes.
 */
package com.dorlanex.myshelf.discounts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DiscountPeriodTest {

    @Test
    public void thePeriodTextFollowsWhichBoundsAreSet() {
        TimeZone zone = TimeZone.getDefault();
        // Both timestamps are UTC midnights, so 1764547200 would print as 30.11.2025 in a zone
        // behind UTC; finally restores the zone even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            check(RuntimeEnvironment.getApplication());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void check(Context context) {
        Discount discount = new Discount();
        assertEquals("No time limit", discount.getPeriodText(context));

        discount.periodBegin = 1764547200L;   // 01.12.2025
        assertEquals("From 01.12.2025", discount.getPeriodText(context));

        discount.periodBegin = 0;
        discount.periodEnd = 1767139200L;     // 31.12.2025
        assertEquals("From 01.01.1970 to 31.12.2025", discount.getPeriodText(context));
    }
}
