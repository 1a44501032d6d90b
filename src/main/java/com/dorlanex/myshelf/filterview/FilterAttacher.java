/*
 * Contract for placing one filter view's title and items into a root group.
 */
package com.dorlanex.myshelf.filterview;

import android.app.Activity;
import android.view.ViewGroup;

interface FilterAttacher {
	void attach(Activity activity, ViewGroup filterRoot, FilterView view);
}
