package com.dorlanex.myshelf.filterview;

import android.view.ViewGroup;

/**
 * Item positions run from 0 to getItemCount()-1. applySelection reads the views made by
 * createItemView, so it must run after them.
 */
interface FilterView {
	/**
	 * Create the title view that will be inserted before any
	 * other filter items.
	 *
	 * @return inflated title view group
	 */
	ViewGroup createTitleView();

	/**
	 * Create the item view at the given {@code position}.
	 *
	 * @return inflated item view group
	 */
	ViewGroup createItemView(int position);

	/**
	 * Apply the user selection to the given filter values.
	 */
	void applySelection();

	/**
	 * Get the number of items returned by this filter view.
	 *
	 * @return filter items size
	 */
	int getItemCount();
}
