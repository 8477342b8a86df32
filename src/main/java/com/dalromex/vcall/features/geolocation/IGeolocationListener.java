/*
 * Callback through which GeolocationManager passes each received location fix to its listeners.
 */
package com.dalromex.vcall.features.geolocation;

import android.location.Location;

public interface IGeolocationListener {
	
	public void onLocationReceived(Location location);
	
}
