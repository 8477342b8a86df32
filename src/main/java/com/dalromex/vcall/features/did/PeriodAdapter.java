/*
 * Feeds a spinner with the period offers of one country, taken from its parent's mMap of ISO codes
 * to offer arrays. The ISO code, given to the constructor or to setIso, picks that country's
 * array. The closed spinner and its drop-down rows both show each offer as its period and cost,
 * each in its own layout.
 */
package com.dalromex.vcall.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.balance.IBalanceHandler;

import java.util.TreeMap;

public class PeriodAdapter extends CountryAdapter
{

	private IBalanceHandler mBalanceHandler;
	private String mIso = "-1";
	/**
	 * Stays null until an ISO code is set, and getCount reports 0 in the meantime.
	 */
	private CountryOffer[] mOffers;

	public PeriodAdapter(Context context, TreeMap<String, CountryOffer[]> countryList)
	{
		super(context, countryList);
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
	}

	public PeriodAdapter(Context context, TreeMap<String, CountryOffer[]> countryList, String countryIso)
	{
		super(context, countryList);
		mIso = countryIso;
		mOffers = mMap.get(mIso);
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
	}

	/**
	 * An ISO code missing from the map leaves mOffers null, so the spinner shows no rows.
	 */
	public void setIso(String countryIso)
	{
		mIso = countryIso;
		mOffers = mMap.get(mIso);
	}

	@Override
	public Object getItem(int position)
	{
		// Callers must stay below getCount, which is 0 while mOffers is null.
		return mOffers[position];
	}

	@Override
	public int getCount()
	{
		return mOffers == null ? 0 : mOffers.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The closed spinner reuses getSpinnerView, so it shows the selected offer in the same
		// text format as the drop-down rows.
		return getSpinnerView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if (convertView== null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_droped, null);
		}

		CountryOffer entry = (CountryOffer)getItem(position);

		String text = "";
		if (entry != null)
		{
			// For example, periodNumber 3 and periodCost 4.99 give "3 month/$4.99".
			text = entry.periodNumber + " month/" +"$" + entry.periodCost;
		}

		TextView row = (TextView)convertView.findViewById(R.id.did_spiner_text);
		row.setText(text);

		return convertView;
	}

	@Override
	protected View getSpinnerView(int position, View convertView, ViewGroup parent)
	{
		if (convertView== null)
		{
			// Uses the closed-spinner layout; getDropDownView inflates the drop-down layout but
			// fills a text view with the same id.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_closed, null);
		}

		CountryOffer entry = (CountryOffer)getItem(position);

		String text = "";
		if (entry != null)
		{
			text = entry.periodNumber + " month/" +"$" + entry.periodCost;
		}

		TextView row = (TextView)convertView.findViewById(R.id.did_spiner_text);
		row.setText(text);

		return convertView;
	}


}
