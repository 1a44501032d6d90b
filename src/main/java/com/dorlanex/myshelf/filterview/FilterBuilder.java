package com.dorlanex.myshelf.filterview;

import android.app.Activity;
import android.view.ViewGroup;

import com.dorlanex.myshelf.catalog.CatalogFilter;
import com.dorlanex.myshelf.sellers.Seller;

import java.util.List;

/**
 * This interface is used to create {@link android.view.View} objects representing
 * {@link com.dorlanex.myshelf.catalog.CatalogFilter} filters and assign the views
 * a {@link android.view.ViewGroup}. The user of this interface can thereby extract
 * the views back to {@link CatalogFilter} objects.
 * <p>
 * The goal of this interface is to abstract and encapsulate the flexible creation
 * of filter views and extracting them back into filter objects.
 */
public interface FilterBuilder {

	/**
	 * Retrieve an updated filter list. This method does not guarantee that
	 * every filter in the list will be updated. If a specific filter type
	 * does not implement a mechanism to retrieve an updated state, it will
	 * simply be returned as-is.
	 *
	 * @return filter list with updated default values (if possible)
	 */
	List<CatalogFilter> collectFilters();

	/**
	 * Create a {@link FilterView} object for each of the {@link CatalogFilter}
	 * objects in the list {@code filters}.
	 *
	 * @param activity
	 * Activity that can be used to construct
	 * {@link FilterView} objects.
	 *
	 * @param container
	 * Container to which the {@code FilterView} objects
	 * will be assigned.
	 *
	 * @param filters
	 * Filters to be constructed.
	 *
	 * @param seller
	 * Seller instance of the dialog; not used by the default builder.
	 */
	void buildFilters(Activity activity,
					  ViewGroup container,
					  List<CatalogFilter> filters,
					  Seller seller);
}
