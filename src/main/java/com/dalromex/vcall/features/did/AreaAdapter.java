/*
 * Adapts a list of AreaOffer for a Spinner: the closed spinner and its drop-down list each inflate
 * their own layout but fill the same text view through setAreaRow. The list is held, not copied,
 * so changes to it show once the spinner redraws.
 */
package com.dalromex.vcall.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalromex.vcall.R;

import java.util.ArrayList;

/**
 * Spinner adapter over the areas offered for one country. Position i is the i-th offer as the
 * server listed it; each row shows the area name.
 */
public class AreaAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<AreaOffer> mAreas;

	public AreaAdapter(Context context, ArrayList<AreaOffer> areas) {
		mContext = context;
		mAreas = areas;
	}

	@Override
	public int getCount() {
		// A null list counts as no rows, so the spinner shows nothing.
		return mAreas == null ? 0 : mAreas.size();
	}

	@Override
	public Object getItem(int position) {
		return mAreas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since offers carry no id used here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_closed, null);
		}
		// Recycled rows are refilled on every call, so old text never lingers.
		setAreaRow(position, convertView);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_droped, null);
		}
		setAreaRow(position, convertView);
		return convertView;
	}

	private void setAreaRow(int position, View convertView) {
		AreaOffer offer = (AreaOffer) getItem(position);
		TextView row = (TextView) convertView.findViewById(R.id.did_spiner_text);
		// A null entry shows an empty row instead of failing.
		row.setText(offer != null ? offer.areaName : "");
	}
}
