/*
 * Holds a map point and its text label as a serializable value, built from raw coordinates, a
 * LatLng or a map Marker's position and title, and turned back into a LatLng on demand.
 */
package com.dalromex.vcall.features.geolocation;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

public class VippieMark implements Serializable
{
	private double longitude;
	private double latitude;
	private double zoom;
	private String text;

	public VippieMark(LatLng latLong, String text)
	{
		this(latLong.longitude, latLong.latitude, text);
	}

	public VippieMark(Marker marker)
	{
		this(marker.getPosition(), marker.getTitle());
	}

	/**
	 * Takes longitude before latitude, the reverse of LatLng's order, so the LatLng constructor
	 * above swaps the two when delegating here.
	 */
	public VippieMark(double longitude, double latitude, String text)
	{
		this.longitude = longitude;
		this.latitude = latitude;
		this.text = text;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getZoom()
	{
		return zoom;
	}

	public String getText()
	{
		return text;
	}

	public LatLng getLatLng()
	{
		return new LatLng(latitude, longitude);
	}
}
