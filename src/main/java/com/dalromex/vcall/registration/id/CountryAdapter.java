/*
 * Country spinner adapter for the login-by-ID screen. It inflates a different layout for each row,
 * reusing convertView when one is given, and fills the label and flag with the inherited
 * prepareCountryName and updateFlag.
 */
package com.dalromex.vcall.registration.id;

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
  protected View getSpinnerView(final int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_login_by_id, null);
    }
    String entry = mEntries[position];

    TextView label = (TextView) convertView.findViewById(R.id.label);
    label.setText(prepareCountryName(entry));

    updateFlag(convertView, entry);

    return convertView;
  }
}
