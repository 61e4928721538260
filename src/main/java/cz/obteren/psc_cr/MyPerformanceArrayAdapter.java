/*
 * Lays out each string of the given array in the platform's one-line text row.
 */
package cz.obteren.psc_cr;

import android.app.Activity;
import android.widget.ArrayAdapter;

/**
 * Shows each string as one row of the list.
 */
public class MyPerformanceArrayAdapter extends ArrayAdapter<String> {

	public MyPerformanceArrayAdapter(Activity context, String[] names) {
		super(context, android.R.layout.simple_list_item_1, names);
	}
}
