/*
 * Feeds a spinner with the keys of a sorted map of country offers, showing each one as a country
 * name plus a flag image loaded from assets. The constructor copies the map and snapshots its keys
 * into an array, so positions follow sorted key order and later changes to the caller's map are
 * not seen. Closed and dropped-down rows use different layouts but both go through setCountryRow,
 * which resolves the name and calls updateFlag.
 */
package com.dalromex.vcall.features.did;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.util.CountryUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TreeMap;

public class CountryAdapter implements SpinnerAdapter{

	protected Context mContext;

	/**
	 * Keys are treated as country ISO codes; each value holds that country's offers, which the
	 * activity reads back through getOffers.
	 */
	protected TreeMap<String, CountryOffer[]> mMap = new TreeMap<String, CountryOffer[]>();
	protected String[] mCountryIsos;
	
	public CountryAdapter(Context context, TreeMap<String, CountryOffer[]> list) {
		mMap.putAll(list);
		mCountryIsos = new String[mMap.size()];
		// toArray fills the presized array in ascending key order, so position 0 is the smallest
		// key.
		mCountryIsos = mMap.keySet().toArray(mCountryIsos);
		mContext = context;
	}
	
	public TreeMap<String, CountryOffer[]> getOffers() {
		return mMap;
	}

	@Override
	public int getCount() {
		return mCountryIsos == null ? 0 :  mCountryIsos.length;
	}

	@Override
	public Object getItem(int position) {
		return mCountryIsos[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0 and hasStableIds is false, so ids carry no meaning here.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getSpinnerView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * Observers are not kept, so a spinner is never told of data changes; the activity sets a new
	 * adapter instead.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflated without a parent, so the row root's layout params are not resolved against
			// the spinner.
			convertView = inflater.inflate(R.layout.did_spiner_droped, null);
		}
		setCountryRow (position, convertView);
		return convertView;
	}

	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.did_spiner_closed, null);
		}
		setCountryRow(position, convertView);
		return convertView;
	}
	
	private void setCountryRow(int position, View convertView) {
		CountryUtils countryUtils = new CountryUtils(mContext);
		String countryIso = (String) getItem(position);
		String country = "";
		// A null code shows an empty name and leaves the flag image untouched.
		if (countryIso != null) {
			country = countryUtils.getCountryName(countryIso);
			updateFlag(convertView, countryIso);	
		}
		TextView row = (TextView) convertView.findViewById(R.id.did_spiner_text);
		row.setText(country);
	}
	
	private String getAssetFlagFilePathForPrefix(String prefix) {
		return String.format("flags/%s.png", prefix);
	}
	
	/**
	 * The asset path is the lowercased code under flags/, e.g. "DE" becomes flags/de.png. Any
	 * failure, including a missing asset, is logged and the image is cleared so a recycled row
	 * does not keep another country's flag.
	 */
	protected void updateFlag(View view, String countryIso) {
		ImageView flagIV = (ImageView) view.findViewById(R.id.flag);
		boolean flagUpdated = false;
		flagIV.setVisibility(View.VISIBLE);
		if (countryIso != null) {
			try {
				countryIso = countryIso.toLowerCase(Locale.ROOT);
				String assetPath = getAssetFlagFilePathForPrefix(countryIso);
				Bitmap flag = getBitmapFromAsset(assetPath);
				flagIV.setImageBitmap(flag);
				flagUpdated = true;
			} catch (Throwable t) {
				com.jalvatra.util.Log.w(String.format(
						"RegistrationActivity error loading flag for prefix:%s e:%s",
						countryIso, t));
			}
		}

		if (!flagUpdated) {
			flagIV.setImageBitmap(null);
		}
	}

	/**
	 * The stream is closed in finally whatever happens, with close errors ignored; if open fails,
	 * the close attempt on the null stream is absorbed by the inner catch and the IOException
	 * reaches updateFlag.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException {
		AssetManager assetManager = mContext.getAssets();
		InputStream istr = null;
		Bitmap bitmap;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
		} finally {
			try {
				istr.close();
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

}
