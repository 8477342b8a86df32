package com.dalromex.vcall.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalromex.vcall.R;

import java.util.ArrayList;

/**
 * Rows of country and rate for one kind of rate (calls or SMS). Empty until setEntries is called;
 * the caller calls notifyDataSetChanged after setting new entries.
 */
public class RatesListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private ArrayList<RateEntry> mEntries = new ArrayList<RateEntry>();

	public RatesListAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * A null list empties the adapter.
	 */
	public void setEntries(ArrayList<RateEntry> entries) {
		mEntries = entries != null ? entries : new ArrayList<RateEntry>();
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public Object getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.rates_list_row, parent, false);
		}
		RateEntry entry = mEntries.get(position);
		((TextView) convertView.findViewById(R.id.rate_row_country)).setText(entry.getCountry());
		((TextView) convertView.findViewById(R.id.rate_row_rate)).setText(entry.getRate());
		return convertView;
	}
}
