package com.dorlanex.myshelf.filterview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.catalog.CatalogFilter;
import com.dorlanex.myshelf.catalog.DropdownFilter;
import com.dorlanex.myshelf.catalog.MultiChoiceFilter;
import com.dorlanex.myshelf.catalog.SliderFilter;
import com.dorlanex.myshelf.sellers.Seller;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each CatalogFilter to a FilterView by its concrete type, and writes selections back into
 * the same filter objects.
 */
public class DefaultFilterBuilder
		implements FilterBuilder {

	private Activity activity;
	private List<CatalogFilter> filters;

	private final ArrayList<FilterView> filterViews = new ArrayList<>();

	/**
	 * An unsupported type is logged and gets null, so no view is shown for it.
	 */
	private FilterView createFilterView(CatalogFilter filter) {
		FilterView view = null;
		if (filter instanceof DropdownFilter) {
			view = new DropdownFilterView(activity, (DropdownFilter)filter);
		} else if (filter instanceof MultiChoiceFilter) {
			view = new CheckboxFilterView(activity, (MultiChoiceFilter)filter);
		} else if (filter instanceof SliderFilter) {
			view = new SliderFilterView(activity, (SliderFilter)filter);
		} else {
			Log.e("DefLayoutFinalBldr", filter.getClass().getSimpleName() + "filter is not supported!");
		}

		return view;
	}

	/**
	 * This method does not create a valid copy of the filter.
	 * It will simply change the default values and return the same list
	 * that was received.
	 *
	 * @return List of filters with updated default values
	 */
	@Override
	public List<CatalogFilter> collectFilters() {
		// Selections are written into the objects of the list given to buildFilters, so the
		// caller's own list changes. An unsupported filter has no view and keeps its values.
		for (FilterView view : filterViews) {
			if (view != null) {
				view.applySelection();
			}
		}

		return filters;
	}

	@Override
	public void buildFilters(Activity activity,
							 ViewGroup container,
							 List<CatalogFilter> filters,
							 Seller seller) {
		this.activity = activity;
		this.filters = filters;

		LayoutInflater inflater = activity.getLayoutInflater();
		FilterAttacher attacher = new DefaultFilterAttacher();

		// Create all filter views and add them to the container
		filterViews.clear();

		// Only filterViews is reset between buildFilters calls. The container is not cleared, so
		// units from an earlier call stay in it.
		for (CatalogFilter filter : filters) {
			// Create view
			FilterView view = createFilterView(filter);
			// Null views are added too, which keeps filterViews index-aligned with filters.
			filterViews.add(view);

			// Create filter unit view and add it to the container
			if (view!=null) {
				// Passing container with false gives the unit the container's layout params
				// without attaching it. addView follows once the unit is filled.
				@SuppressLint("InflateParams") ViewGroup unit = (ViewGroup)inflater.inflate(
						R.layout.item_filter_unit, container, false);
				ViewGroup filterRoot = (ViewGroup)unit.findViewById(R.id.itemFilterUnitRoot);
				attacher.attach(activity, filterRoot, view);
				container.addView(unit);
			}
		}
	}
}
