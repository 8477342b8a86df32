/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer that
 * comes with Google Play services and is served by no Maven registry.
 * A camera move: the new middle point and zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng mTarget;
	final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(mTarget, mZoom);
	}
}
