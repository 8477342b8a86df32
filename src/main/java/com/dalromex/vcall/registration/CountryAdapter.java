package com.dalromex.vcall.registration;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Spinner adapter over R.array.countries_list. Each entry reads "Name (+cc) [ISO]", for example
 * "Poland (+48) [PL]"; getItem returns the whole entry. Subclasses give the closed spinner row
 * their own layout through getSpinnerView; every row layout holds a TextView label and an
 * ImageView flag.
 */
public class CountryAdapter extends BaseAdapter {

	private static final String ISO_START = "[";
	private static final String ISO_END = "]";

	protected Context mContext;
	protected String[] mEntries;

	public CountryAdapter(Context context) {
		mContext = context;
		mEntries = context.getResources().getStringArray(R.array.countries_list);
	}

	@Override
	public int getCount() {
		return mEntries.length;
	}

	@Override
	public Object getItem(int position) {
		return mEntries[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getSpinnerView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);
		}
		bindRow(position, convertView);
		return convertView;
	}

	/**
	 * The row shown in the closed spinner.
	 */
	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_closed, null);
		}
		bindRow(position, convertView);
		return convertView;
	}

	private void bindRow(int position, View row) {
		String entry = mEntries[position];
		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(prepareCountryName(entry));
		updateFlag(row, entry);
	}

	/**
	 * The entry without its "[ISO]" part: "Poland (+48) [PL]" gives "Poland (+48)".
	 */
	protected String prepareCountryName(String entry) {
		int isoStart = entry.indexOf(ISO_START);
		if (isoStart < 0) {
			return entry.trim();
		}
		return entry.substring(0, isoStart).trim();
	}

	/**
	 * The ISO code between "[" and "]", or null when the entry has none.
	 */
	protected static String getIsoFromEntry(String entry) {
		int isoStart = entry.indexOf(ISO_START);
		int isoEnd = entry.indexOf(ISO_END, isoStart + 1);
		if (isoStart < 0 || isoEnd < 0) {
			return null;
		}
		return entry.substring(isoStart + 1, isoEnd).trim();
	}

	/**
	 * Shows assets/flags/<iso>.png for the entry's country, lowercased ("[PL]" gives
	 * "flags/pl.png"). A missing or unreadable flag clears the image, so a recycled row never
	 * keeps the previous country's flag.
	 */
	protected void updateFlag(View view, String entry) {
		ImageView flagIV = (ImageView) view.findViewById(R.id.flag);
		Bitmap flag = null;
		String iso = getIsoFromEntry(entry);
		if (iso != null) {
			String assetPath = String.format(Locale.US, "flags/%s.png", iso.toLowerCase(Locale.US));
			try {
				flag = getBitmapFromAsset(assetPath);
			} catch (Throwable t) {
				com.jalvatra.util.Log.w(String.format("CountryAdapter error loading flag %s e:%s", assetPath, t));
			}
		}
		flagIV.setImageBitmap(flag);
	}

	private Bitmap getBitmapFromAsset(String path) throws IOException {
		AssetManager assetManager = mContext.getAssets();
		InputStream istr = assetManager.open(path);
		try {
			return BitmapFactory.decodeStream(istr);
		} finally {
			istr.close();
		}
	}
}
