/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer that
 * comes with Google Play services and is served by no Maven registry.
 * The fragment that holds a map and its renderer view.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	/**
	 * The fragment's map; null while the fragment is not attached to an activity.
	 */
	public GoogleMap getMap() {
		if (mMap == null && getActivity() != null) {
			mMap = new GoogleMap(getActivity());
		}
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GoogleMap map = getMap();
		MapRendererView view = new MapRendererView(getActivity(), map);
		map.attachView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		if (mMap != null) {
			mMap.attachView(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (mMap != null) {
			mMap.stopLocationUpdates();
		}
		super.onDestroy();
	}
}
