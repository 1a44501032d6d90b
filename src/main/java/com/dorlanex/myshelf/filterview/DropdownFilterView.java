/*
 * Shows a single-choice catalog filter as a titled spinner whose list starts with a placeholder
 * entry. applySelection writes the chosen value, or null for the placeholder, into the filter's
 * defaultValue.
 */
package com.dorlanex.myshelf.filterview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.catalog.DropdownFilter;

import java.util.ArrayList;

public class DropdownFilterView
	implements FilterView {

	private final Activity activity;
	private final DropdownFilter filter;

	/**
	 * Set by createItemView; applySelection dereferences it, so it must run after the item view is
	 * built.
	 */
	private Spinner spinner;

	public DropdownFilterView(Activity activity,
							  DropdownFilter filter) {
		this.activity = activity;
		this.filter = filter;
	}

	@Override
	public ViewGroup createTitleView() {
		@SuppressLint("InflateParams") ViewGroup title =  (ViewGroup)activity.getLayoutInflater().inflate(
				R.layout.item_filter_title, null);
		TextView titleText = (TextView)title.findViewById(R.id.itemFilterTitle);
		titleText.setText(filter.name);

		return title;
	}

	@Override
	public ViewGroup createItemView(int position) {
		@SuppressLint("InflateParams") ViewGroup group =  (ViewGroup)activity.getLayoutInflater().inflate(
				R.layout.item_filter_dropdown, null);
		spinner = (Spinner)group.findViewById(R.id.itemFilterSpinner);

		// A copy, so adding the placeholder leaves filter.values unchanged; for values [Red, Blue]
		// the spinner shows [placeholder, Red, Blue].
		ArrayList<String> values = new ArrayList<>(filter.values);
		String first = activity.getString(R.string.uni_spinner_first_value);
		values.add(0, first);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
				android.R.layout.simple_spinner_item,
				values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		return group;
	}

	@Override
	public void applySelection() {
		// Position 0 is the placeholder and clears the choice; position 2 in the example above
		// stores "Blue".
		if (spinner.getSelectedItemPosition()>0) {
			filter.defaultValue = (String)spinner.getSelectedItem();
		} else {
			filter.defaultValue = null;
		}
	}

	@Override
	public int getItemCount() {
		// One spinner holds all values, so the attacher asks for a single item.
		return 1;
	}
}
