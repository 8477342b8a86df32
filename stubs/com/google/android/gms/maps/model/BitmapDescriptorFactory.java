/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer that
 * comes with Google Play services and is served by no Maven registry.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
