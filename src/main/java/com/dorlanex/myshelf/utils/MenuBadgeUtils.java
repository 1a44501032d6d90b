/*
 * Shows a count badge inside a menu item's custom action view and makes taps on that view act like
 * selecting the item. The count is read once per call, so the method has to be called again to
 * refresh the badge.
 */
package com.dorlanex.myshelf.utils;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class MenuBadgeUtils {
    public interface CountProvider {
        int getCount();
    }

    public static void bindBadge(final Activity activity, Menu menu, int itemId, int viewId, CountProvider provider) {
        final MenuItem item = menu.findItem(itemId);
        View view = MenuItemCompat.getActionView(item);

        TextView counterView = (TextView) view.findViewById(viewId);

        int count = provider.getCount();
        if (count == 0) {
            counterView.setVisibility(View.GONE);
        } else {
            // Counts above 99 show as "99", so 150 displays "99".
            counterView.setText(String.valueOf(count > 99 ? 99 : count));
            counterView.setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onOptionsItemSelected(item);
            }
        });
    }
}
