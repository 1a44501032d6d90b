/*
 * Adds a filter view's title and then each of its item views, in position order from 0 to the
 * count minus one, to the given root.
 */
package com.dorlanex.myshelf.filterview;

import android.app.Activity;
import android.view.ViewGroup;

public class DefaultFilterAttacher implements FilterAttacher {

	@Override
	public void attach(Activity activity, ViewGroup filterRoot, FilterView view) {
		ViewGroup title = view.createTitleView();
		filterRoot.addView(title);

		int items = view.getItemCount();
		for (int i = 0; i < items; i++) {
			ViewGroup item = view.createItemView(i);
			filterRoot.addView(item);
		}
	}
}
