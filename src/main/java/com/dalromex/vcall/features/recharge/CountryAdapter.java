/*
 * Recharge-screen version of the registration country adapter whose spinner rows use their own
 * layout, with the label and flag filled through inherited helpers.
 */
package com.dalromex.vcall.features.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.vcall.R;

public class CountryAdapter extends com.dalromex.vcall.registration.CountryAdapter {
	
	private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";
	
	public CountryAdapter(Context context) {
		super(context);	
	}
	
	@Override
	protected View getSpinnerView(int position, View row, ViewGroup parent) {
		// Reuses the recycled row when the spinner passes one and inflates the recharge layout
		// only when it passes null.
		if (row == null) {
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			row = inflater.inflate(R.layout.registration_spinner_item_recharge, null);
		}
		
		// Entries come from the inherited array, indexed by the spinner position.
		String country = mEntries[position];
		
		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(prepareCountryName(country));
		updateFlag(row, country);
		return row;
	}
}
