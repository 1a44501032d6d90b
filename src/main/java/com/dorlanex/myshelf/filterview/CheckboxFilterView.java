/*
 * Renders a multi-choice catalog filter as a title plus one checkbox per value, and copies the
 * checked values back into the filter. createItemView records each checkbox at its position, and
 * applySelection rebuilds selectedValues from those boxes in value order.
 */
package com.dorlanex.myshelf.filterview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.catalog.MultiChoiceFilter;

import java.util.ArrayList;

public class CheckboxFilterView
	implements FilterView {

	private final Activity activity;
	private final MultiChoiceFilter filter;
	private final ArrayList<CheckBox> checkBoxes;

	public CheckboxFilterView(Activity activity,
							  MultiChoiceFilter filter) {
		this.activity = activity;
		this.filter = filter;
		// The size only sets the capacity; the list fills as createItemView is called.
		checkBoxes = new ArrayList<>(filter.values.size());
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
				R.layout.item_filter_checkbox, null);
		CheckBox checkBox = (CheckBox)group.findViewById(R.id.itemFilterCheckBox);
		TextView checkBoxText = (TextView)group.findViewById(R.id.itemFilterCheckBoxText);

		// Inserting at position needs positions to arrive in order from 0, as
		// DefaultFilterAttacher calls them; a gap throws IndexOutOfBoundsException.
		checkBoxes.add(position, checkBox);
		checkBoxText.setText(filter.values.get(position));

		return group;
	}

	@Override
	public void applySelection() {
		// Clear the current selection
		filter.selectedValues.clear();
		// Update all values
		for (int i = 0; i < checkBoxes.size(); i++) {
			CheckBox checkBox = checkBoxes.get(i);
			if (checkBox.isChecked()) {
				// Checkbox index i maps to values index i, so checking the first and third boxes
				// of [S, M, L] selects [S, L].
				filter.selectedValues.add(filter.values.get(i));
			}
		}
	}

	@Override
	public int getItemCount() {
		return filter.values.size();
	}
}
