/*
 * Fetches one location fix at a time, passes it to registered listeners, and converts marker lists
 * to and from a text message format. The constructor registers the object as a broadcast receiver
 * for its own action. requestForLocation asks for a single update delivered through a
 * PendingIntent carrying that action, and a delayed handler message cancels the request after
 * GPS_TIMEOUT. onReceive cancels the request at once and hands the fix to every listener; release
 * must be called to unregister the receiver. The static helpers go from a marker list to JSON
 * (createLocationInJsonFormat), then to prefixed Base64 text (buildLocationMessage), and back
 * again (parseLocationMessage).
 */
package com.dalromex.vcall.features.geolocation;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.dalromex.vcall.VippieApplication;
import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationManager extends BroadcastReceiver {


	/**
	 * Start of every location message; buildLocationMessage closes the message with "']", and
	 * parseLocationMessage strips those two characters from the end.
	 */
	public static final String LocationMessagePREFIX="~[LOC J:'";
	/**
	 * Milliseconds before an unanswered location request is cancelled.
	 */
	private static final int GPS_TIMEOUT=15000;
	private CopyOnWriteArrayList<String> addresses;
	final private String intentName = "com.dalromex.vcall.geolocation.LocationReceived";
	private Criteria criteria;
	private LinkedList<IGeolocationListener> listeners;
	private LocationManager mLocationMgr;
	private PendingIntent myLocationIntent;
	
	private static final int MSG_REMOVE_GPS_REQUEST = 0;
	
	/**
	 * Bound to the looper of the thread that constructs the manager. The timeout, an early fix and
	 * release all remove updates through the same message code, so a single removeMessages call
	 * covers all of them.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_REMOVE_GPS_REQUEST:
				mLocationMgr.removeUpdates(myLocationIntent);
				break;
			default:
				break;
			}
			return false;
		}
	});
	

	public GeolocationManager(){


		mLocationMgr = (LocationManager) VippieApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		listeners =new LinkedList<IGeolocationListener>();
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		addresses= new CopyOnWriteArrayList<String>();
		// Only broadcasts with intentName reach onReceive; registration on the application context
		// outlives any one activity until release.
		VippieApplication.getContext().registerReceiver(this, new IntentFilter(intentName) );


	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// For PendingIntent updates, LocationManager puts the fix in the extras under
		// KEY_LOCATION_CHANGED.
		android.location.Location location =  (android.location.Location) intent.getExtras().get(
				android.location.LocationManager.KEY_LOCATION_CHANGED);
		
		// Drops the pending timeout and removes the request now, because one fix is all that was
		// asked for.
		mHandler.removeMessages(MSG_REMOVE_GPS_REQUEST);
		mHandler.sendEmptyMessage(MSG_REMOVE_GPS_REQUEST);
		
		onLocationReceived(location);
	}
	
	
	
	public void requestForLocation (int accuracy){
		
		String provider = mLocationMgr.getBestProvider(criteria, true);
		
		Log.d("Geolocation Provider = " +provider);
		
		Intent intent = new Intent(intentName);
		// With request code 0 and the same intent, getBroadcast returns the same PendingIntent
		// each time. A repeated request therefore replaces the earlier one, and removeUpdates in
		// the handler matches it.
		myLocationIntent= PendingIntent.getBroadcast(VippieApplication.getContext(), 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// the network provider is always used, whatever the best provider is
		mLocationMgr.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, myLocationIntent);
		
		//timeout
		mHandler.sendEmptyMessageDelayed (MSG_REMOVE_GPS_REQUEST, GPS_TIMEOUT);
	}

	public Location getLastKnownLocation(String provider) {
		Location lastKnownLocation =mLocationMgr.getLastKnownLocation(provider)  ;
		
		return lastKnownLocation;
	}

	public void addListener(IGeolocationListener listenr){
		if (listeners!=null)
			listeners.add(listenr);
	}

	public void removeListener(IGeolocationListener listener){
		if (listeners!=null)
			listeners.remove(listener);
	}


	/**
	 * Queues the address and starts a location request; release empties the queue.
	 */
	public void sendLocationToAddress(String address){
		addresses.add(address);
		
		requestForLocation(100);
	}
	
	
	/**
	 * Removes any pending request through the handler, empties the listener and address lists, and
	 * unregisters the receiver. Call it once: unregisterReceiver throws for a receiver that is not
	 * registered.
	 */
	public void release() {
		
		mHandler.sendEmptyMessage(MSG_REMOVE_GPS_REQUEST);
		
		listeners.clear();
		addresses.clear();
		
		VippieApplication.getContext().unregisterReceiver(this);
	}

	/**
	 * Listeners are called in registration order on the main thread, where onReceive runs for a
	 * receiver registered without a handler.
	 */
	private void onLocationReceived(android.location.Location location) {

		Log.d("Geolocation onLocationReceived"+location.toString());

		if (listeners != null){
			for (IGeolocationListener l : listeners) {
				l.onLocationReceived(location);
			}
		}
		
		if (addresses!= null){
		}

	}



	/**
	 * Serialises the array as UTF-8, Base64-encodes it and wraps it, so JSON text j becomes
	 * LocationMessagePREFIX + base64(j) + "']".
	 */
	public static String buildLocationMessage(JSONArray messageJson) throws UnsupportedEncodingException {

		byte[] messageInByte = messageJson.toString().getBytes("UTF-8");
		String messageIn64 = org.jivesoftware.smack.util.Base64.encodeBytes(messageInByte);

		return LocationMessagePREFIX+ messageIn64 +"']";
	}

	/**
	 * Returns a two-element array: a LinkedList of VippieMark and the zoom as a boxed Float. Text
	 * without the prefix yields an empty list and zoom 0. Otherwise each decoded array element
	 * with "z" sets the zoom, a later one replacing an earlier one, and every other element
	 * becomes a marker. A missing "lo" or "la" throws JSONException.
	 */
	public static Object[] parseLocationMessage(String message) throws JSONException {
		LinkedList<VippieMark> markers = new LinkedList<VippieMark>();
		float zoomLevel = 0;
		if (message.startsWith(LocationMessagePREFIX)) {

			String s = message.substring(LocationMessagePREFIX.length(), message.length() - 2);
			String s2 = new String(Base64.decode(s));

			Log.d("xxxA Map is " + s2);

			JSONArray jArray = new JSONArray(s2);

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json =null;
				json= jArray.getJSONObject(i);

				if (json.has("z"))
					zoomLevel = (float) json.getDouble("z");
				else{

					String text ="";
					if (json.has("d"))
						text = json.getString("d");

					// Longitude first, then latitude, then the optional description.
					VippieMark marker = new VippieMark (json.getDouble("lo"), json.getDouble("la"),text);
					markers.add(marker); 

				}
			}
		}

		return new Object[] { markers, zoomLevel };
	}

	/**
	 * Writes one object with la, lo and d for each marker, then one final object holding z. For
	 * example, two markers give a three-element array whose last entry carries the zoom;
	 * parseLocationMessage tells the two kinds apart by that key. Returns null if any put fails.
	 */
	public static JSONArray createLocationInJsonFormat (List<VippieMark> markers, float zoomLevel) {

		JSONArray jArray = new JSONArray();
		try {
			for (VippieMark marker : markers) {
				
				JSONObject json = new JSONObject();
				
				json.put("la", marker.getLatitude());
				json.put("lo", marker.getLongitude());
				json.put("d", marker.getText());
				
				jArray.put(json);
			}
			
			JSONObject json = new JSONObject();
			json.put("z", zoomLevel);
			jArray.put(json);
			
		} catch (JSONException e) {
			Log.e("Error when creatin JSONArray from location markers", e);
			return null;
		}
		

		Log.d("LocationMessage in JSON FORAMT = " +jArray.toString() );

		return jArray;
	}


}
