/*
 * Shows a slider catalog filter as a title over a seek bar and, on applySelection, stores the
 * bar's position as both ends of the filter's value range.
 */
package com.dorlanex.myshelf.filterview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.catalog.SliderFilter;

public class SliderFilterView
	implements FilterView {

	private final Activity activity;
	private final SliderFilter filter;

	/**
	 * Set in createItemView; applySelection reads it, so the item view must be created first. This
	 * class sets no maximum or starting progress on the bar.
	 */
	private SeekBar seekBar;

	public SliderFilterView(Activity activity,
							SliderFilter filter) {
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
				R.layout.item_filter_slider, null);
		seekBar = (SeekBar)group.findViewById(R.id.itemFilterSeekBar);

		return group;
	}

	@Override
	public void applySelection() {
		// Both bounds get the same decimal string, so progress 7 gives valueStart = "7" and
		// valueEnd = "7".
		filter.valueStart = String.valueOf(seekBar.getProgress());
		filter.valueEnd = filter.valueStart;
	}

	@Override
	public int getItemCount() {
		// The seek bar is the only item under the title.
		return 1;
	}
}
