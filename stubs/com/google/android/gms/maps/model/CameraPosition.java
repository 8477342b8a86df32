/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer that
 * comes with Google Play services and is served by no Maven registry.
 * Where the camera looks: the point in the middle of the map and the zoom level.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
