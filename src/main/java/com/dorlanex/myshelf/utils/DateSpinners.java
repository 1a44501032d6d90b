/*
 * Fills three spinners with day, month and year choices and converts between their selections and
 * numeric strings. Position 0 of each spinner is a placeholder label that reads back as null, so a
 * partly chosen date gives null for the unset parts. The constructor builds the adapters at once.
 * setDate relies on that layout: day and month positions equal their numbers, and years are looked
 * up by text.
 */
package com.dorlanex.myshelf.utils;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dorlanex.myshelf.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DateSpinners {
    private Context context;

    private Spinner daySpinner;
    private Spinner monthSpinner;
    private Spinner yearSpinner;

    /**
     * Kept as a field because setDate searches its entries by text, while the day and month
     * spinners are only addressed by position.
     */
    private ArrayAdapter<String> yearAdapter;

    public DateSpinners(Context context, Spinner daySpinner, Spinner monthSpinner, Spinner yearSpinner) {
        this.context = context;
        this.daySpinner = daySpinner;
        this.monthSpinner = monthSpinner;
        this.yearSpinner = yearSpinner;
        populate();
    }

    private void populate() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        ArrayList<String> dayList = new ArrayList<>();
        dayList.add(context.getString(R.string.spinner_date_day));
        // Days 1 to 31 land at positions 1 to 31, whatever month is chosen.
        for (int i = 0; i < 31; i++) {
            dayList.add(String.valueOf(i + 1));
        }

        ArrayList<String> monthList = new ArrayList<>();
        monthList.add(context.getString(R.string.spinner_date_month));
        // the first day exists in every month, so switching months never rolls over
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            monthList.add(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        }

        ArrayList<String> yearList = new ArrayList<>();
        yearList.add(context.getString(R.string.spinner_date_year));
        // Years run newest first, from three years before the current one down to 1920, so
        // position 1 holds the current year minus 3.
        for (int i = currentYear - 3; i >= 1920; i--) {
            yearList.add(String.valueOf(i));
        }

        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(context, R.layout.item_spinner, R.id.itemSpinnerText, dayList);
        dayAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(context, R.layout.item_spinner, R.id.itemSpinnerText, monthList);
        monthAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

        yearAdapter = new ArrayAdapter<>(context, R.layout.item_spinner, R.id.itemSpinnerText, yearList);
        yearAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

        daySpinner.setAdapter(dayAdapter);
        monthSpinner.setAdapter(monthAdapter);
        yearSpinner.setAdapter(yearAdapter);
    }

    public String getDay() {
        return (daySpinner.getSelectedItemPosition() == 0) ? null : (String) daySpinner.getSelectedItem();
    }

    public String getMonth() {
        // Returns the position itself, so January gives "1" and December "12", matching the order
        // in which populate adds the months.
        return (monthSpinner.getSelectedItemPosition() == 0) ? null : String.valueOf(monthSpinner.getSelectedItemPosition());
    }

    public String getYear() {
        return (yearSpinner.getSelectedItemPosition() == 0) ? null : (String) yearSpinner.getSelectedItem();
    }

    public void setDate(String day, String month, String year) {
        if (day != null) {
            // Day and month strings must be numeric, because the parsed number is used directly as
            // the position; "5" selects the fifth day.
            daySpinner.setSelection(Integer.parseInt(day));
        }
        if (month != null) {
            monthSpinner.setSelection(Integer.parseInt(month));
        }
        if (year != null) {
            int count = yearAdapter.getCount();
            // A year that is not in the list leaves the year spinner unchanged.
            for (int i = 0; i < count; i++) {
                if ((yearAdapter.getItem(i)).equals(year)) {
                    yearSpinner.setSelection(i);
                }
            }
        }
    }
}
