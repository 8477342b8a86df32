/*
 * Reuses the registration country adapter on the profile screen and changes only the spinner row
 * layout. The label text and the flag still come from the parent's prepareCountryName and
 * updateFlag helpers.
 */
package com.dalromex.vcall.features.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.vcall.R;

public class CountryAdapter extends com.dalromex.vcall.registration.CountryAdapter {

	public CountryAdapter(Context context) {
		super(context);
	}

	@Override
	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as given; only when none is passed is the profile row
			// layout inflated, with no parent attached.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_profile, null);
		}
		
		String entry = mEntries[position];
		TextView label = (TextView) convertView.findViewById(R.id.label);
		label.setText(prepareCountryName(entry));
		
		updateFlag(convertView, entry);
		
		return convertView;
	}

}
