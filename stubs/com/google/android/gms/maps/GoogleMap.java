/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer that
 * comes with Google Play services and is served by no Maven registry.
 * The map's state: markers, camera, the one open info window and the listeners. It is drawn by
 * MapRendererView, which reports taps and long presses back here. With the my-location layer on,
 * it follows the device's location providers and reports each fix. The camera moves at once;
 * there is no animation.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private static final String TAG = "GoogleMap";

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	private final Context mContext;
	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private Marker mInfoWindowMarker;
	private MapRendererView mView;

	private boolean mMyLocationEnabled;
	private Location mMyLocation;
	private LocationListener mLocationListener;

	private InfoWindowAdapter mInfoWindowAdapter;
	private OnMapClickListener mOnMapClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnMyLocationChangeListener mOnMyLocationChangeListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;

	GoogleMap(Context context) {
		mContext = context;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		if (enabled) {
			startLocationUpdates();
		} else {
			stopLocationUpdates();
			mMyLocation = null;
			redraw();
		}
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.applyTo(mCameraPosition);
		redraw();
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCameraPosition);
		}
	}

	/**
	 * The duration is ignored and onFinish runs before this call returns, unlike the Maps API,
	 * which animates the camera and calls onFinish once the animation ends.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		redraw();
		return marker;
	}

	public void clear() {
		mMarkers.clear();
		mInfoWindowMarker = null;
		redraw();
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	// ---- called by Marker (another package) ----

	public void markerChanged(Marker marker) {
		redraw();
	}

	public boolean isInfoWindowShown(Marker marker) {
		return mInfoWindowMarker == marker;
	}

	public void showInfoWindow(Marker marker) {
		if (!mMarkers.contains(marker)) {
			return;
		}
		mInfoWindowMarker = marker;
		redraw();
	}

	public void hideInfoWindow(Marker marker) {
		if (mInfoWindowMarker == marker) {
			mInfoWindowMarker = null;
			redraw();
		}
	}

	public void removeMarker(Marker marker) {
		mMarkers.remove(marker);
		hideInfoWindow(marker);
		redraw();
	}

	// ---- used by MapRendererView and SupportMapFragment ----

	void attachView(MapRendererView view) {
		mView = view;
		redraw();
	}

	List<Marker> getMarkers() {
		return mMarkers;
	}

	Marker getInfoWindowMarker() {
		return mInfoWindowMarker;
	}

	Location getMyLocation() {
		return mMyLocation;
	}

	/**
	 * The adapter's window, else its contents; null lets the renderer draw title and snippet.
	 */
	View makeInfoWindow(Marker marker) {
		if (mInfoWindowAdapter == null) {
			return null;
		}
		View window = mInfoWindowAdapter.getInfoWindow(marker);
		return window != null ? window : mInfoWindowAdapter.getInfoContents(marker);
	}

	void mapTapped(LatLng point) {
		if (mInfoWindowMarker != null) {
			hideInfoWindow(mInfoWindowMarker);
		}
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(point);
		}
	}

	void mapLongPressed(LatLng point) {
		if (mOnMapLongClickListener != null) {
			mOnMapLongClickListener.onMapLongClick(point);
		}
	}

	/**
	 * Unless the listener takes the click, the camera centres on the marker and its info window
	 * opens.
	 */
	void markerTapped(Marker marker) {
		if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		moveCamera(new CameraUpdate(marker.getPosition(), mCameraPosition.zoom));
		showInfoWindow(marker);
	}

	void infoWindowTapped(Marker marker) {
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	private void redraw() {
		if (mView != null) {
			mView.mapChanged();
		}
	}

	private void startLocationUpdates() {
		if (mLocationListener != null) {
			return;
		}
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				mMyLocation = location;
				redraw();
				if (mOnMyLocationChangeListener != null) {
					mOnMyLocationChangeListener.onMyLocationChange(location);
				}
			}
		};
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			try {
				locationManager.requestLocationUpdates(provider, 1000, 0, mLocationListener, Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.w(TAG, "no permission for location provider " + provider, e);
			}
		}
	}

	/**
	 * Also called when the map's fragment is destroyed.
	 */
	void stopLocationUpdates() {
		if (mLocationListener == null) {
			return;
		}
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(mLocationListener);
		mLocationListener = null;
	}
}
