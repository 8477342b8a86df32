/*
 * Map screen that either shows markers received in a message or, when started for a result, lets
 * the user place one marker, name it and send it back. onCreate builds the map, centres it on the
 * newest last-known fix, wires the info window and send button, and reads the launching intent.
 * onResume and onPause add and remove the geolocation listener and, in edit mode, the map
 * listeners. A long press places the marker; tapping a marker without a snippet reverse-geocodes
 * it in a background task; tapping its info window opens EditMarkerTitleFragment, which calls back
 * through toggleFragmentShowHide and removeMarkerFromList. The send button returns the placed
 * markers and the current zoom with RESULT_OK.
 */
package com.dalromex.vcall.features.geolocation;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MapActivity extends FragmentActivity implements IGeolocationListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationChangeListener{

	private FragmentManager fm;
	private Fragment mapFragment;
	private EditMarkerTitleFragment editTitleFragment;
	private ImageButton sendButton;
	private GoogleMap mMap;
	/**
	 * Markers the user placed; the send button returns these, and onMapLongClick keeps at most
	 * one.
	 */
	private LinkedList<Marker> mMarkers;
	/**
	 * Markers drawn from the launching intent. The list is created lazily, so it stays null when
	 * none were received.
	 */
	private LinkedList<Marker> receivedMarkers;
	public static final String INTENT_MARKERS_RECEIVED = "intent_received_markers";
	/**
	 * Read as a boolean edit-mode flag from the launching intent, but written as the marker list
	 * in the result intent.
	 */
	public static final String INTENT_MARKERS_TO_SEND  = "intent_markers";
	public static final String INTENT_RECEIVED_ZOOM    = "intent_zoom";
	public static final String RESULT_MARKERS  = "marker_result";
	/**
	 * True in edit mode; it decides whether the send button is shown and whether the map listeners
	 * are registered.
	 */
	private boolean startForResult = false;
	private Context mContext;
	private GeolocationManager geoMgr;
	
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.map_activity);
		
		mContext = this;
		// Must run first, because it sets mMap, fm and geoMgr, which every later call here uses.
		initUI();
		// Looked up before setListeners and extractDataFromBundle, which both use it.
		sendButton = (ImageButton) findViewById(R.id.map_goButton);
		
		setStartCameraOn(getLastLocation());
		setListeners();
		
		extractDataFromBundle();
	}
	

	/**
	 * Expects the launching intent to carry extras, because getExtras() is dereferenced without a
	 * check.
	 */
	private void extractDataFromBundle() {
		Bundle bundle =getIntent().getExtras();
		
		startForResult = getIntent().getExtras().getBoolean(INTENT_MARKERS_TO_SEND, false);
		
		if (!startForResult)
			sendButton.setVisibility(View.GONE);
		
		if ( bundle.containsKey(INTENT_MARKERS_RECEIVED)){
			
			List<VippieMark> vippieMarks = (List<VippieMark>) bundle.get(INTENT_MARKERS_RECEIVED);
			putMarkersOnMap(vippieMarks);
			float zoom ;
			// The camera centres on the first received marker, so a zoom can only be used together
			// with a non-empty marker list.
			if ( bundle.containsKey(INTENT_RECEIVED_ZOOM)){
				zoom = bundle.getFloat(INTENT_RECEIVED_ZOOM);
				Marker marker = receivedMarkers.get(0);
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
			}
		}
	}


	/**
	 * Received markers get the purple icon; markers placed in onMapLongClick get the orange one.
	 */
	private void putMarkersOnMap(List<VippieMark> vippieMarks) {

		for (VippieMark vMarker : vippieMarks) {
			Marker marker = mMap.addMarker(new MarkerOptions().title(vMarker.getText())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_purple))
					.position(vMarker.getLatLng()));
			if (receivedMarkers == null){
				receivedMarkers = new LinkedList<Marker>();
			}
			receivedMarkers.add(marker);
		}
	}

	private void setListeners() {
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			// One view is reused for every marker. A null title or snippet clears the previous
			// marker's text.
			private final FrameLayout window = (FrameLayout) getLayoutInflater().inflate(R.layout.map_marker, null);

			@Override
			public View getInfoWindow(Marker marker) {
		
				TextView titleEdit = ((TextView) window.findViewById(R.id.map_title));
				TextView addresText = ((TextView) window.findViewById(R.id.map_address));
				
				String title = marker.getTitle();
				if (title != null)
					titleEdit.setText(title);
				else
					titleEdit.setText("");
				
				String address = marker.getSnippet();
				if (address != null)
					addresText.setText(address);
				else
					addresText.setText("");
				
				// Because getInfoWindow returns a view, that view replaces the whole default
				// window and getInfoContents is not consulted.
				return window;
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent returnIntent = new Intent();
				Bundle bundle = new Bundle();
				
				LinkedList<VippieMark> result = new LinkedList<VippieMark> ();
				
				// Each placed marker becomes a VippieMark so the list can travel in the result
				// intent.
				for (Marker m : mMarkers) {
					result.add(new VippieMark (m));
				}
				
				returnIntent.putExtra(INTENT_MARKERS_TO_SEND, result);
				returnIntent.putExtra(INTENT_RECEIVED_ZOOM, mMap.getCameraPosition().zoom);
				
				setResult(RESULT_OK,returnIntent);
				
				Log.d("xxxA maps zoom on finish=" + mMap.getCameraPosition().zoom);
				
				finish();
				
			}
		});
	}

	private void initUI() {

		mMarkers = new LinkedList<Marker>();
		fm = getSupportFragmentManager();
		
		
		geoMgr = VippieApplication.getFeaturesManager().getGeolocationManager();

		//hide edit_title fragment
		editTitleFragment= (EditMarkerTitleFragment) fm.findFragmentById(R.id.map_editTitle);
		FragmentTransaction ft = fm.beginTransaction();
		// The title editor starts hidden and is shown only through toggleFragmentShowHide.
		ft.hide(editTitleFragment);
		ft.commit();

		mapFragment= fm.findFragmentById(R.id.map);
		mMap = ((SupportMapFragment) mapFragment).getMap();

		// Turns on the map's own location layer, which feeds onMyLocationChange.
		mMap.setMyLocationEnabled(true);

	}

	/**
	 * Zoom 5 gives a wide first view; with no known fix, the camera keeps the map's default
	 * position.
	 */
	private void setStartCameraOn(Location lastLocation) {
		if ( lastLocation != null)
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng (lastLocation.getLatitude(), lastLocation.getLongitude()) , 5));
	}

	@Override
	protected void onResume() {
		super.onResume();

		setMapListeners();
	}

	private void setMapListeners() {

		// Added on every resume in both modes; onPause removes it.
		geoMgr.addListener(this);
		
		// View-only mode registers none of the listeners below, so markers can be neither placed
		// nor edited.
		if (startForResult){
		mMap.setOnMapLongClickListener(this);
		
		mMap.setOnMyLocationChangeListener(this);
		
		mMap.setOnMapClickListener(this);

		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				
			}
		});

		mMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {

				// Opens the editor if it is hidden and closes it if it is visible, then points it
				// at the clicked marker.
				toggleFragmentShowHide(editTitleFragment);
				editTitleFragment.setActiveMarker(marker);
			}
		});
		
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(final Marker marker) {
				
				// While the editor is open, tapping another marker switches the editor to that
				// marker.
				if (! editTitleFragment.isHidden())
					editTitleFragment.setActiveMarker(marker);
				
				if (StringUtils.isNullOrEmpty(marker.getSnippet())){
					
					SetAddressToMarkerAsyncTask address = new SetAddressToMarkerAsyncTask();
					address.setMarker(marker);
					address.execute();
				}
				// Returning false keeps the default handling, which centres the camera and opens
				// the info window.
				return false;
			}
		});
		
		}
		
	}




	@Override
	protected void onPause() {
		super.onPause();
		removeMapListeners();
	}
	
	private void removeMapListeners() {
		geoMgr.removeListener(this);
		
		mMap.setOnMapLongClickListener(null);
		
		mMap.setOnMyLocationChangeListener(null);
		
		mMap.setOnMapClickListener(null);

		mMap.setOnInfoWindowClickListener(null);
		
	}

	private void toggleFragmentShowHide(Fragment fragment){

		toggleFragmentShowHide(fragment, 2);
	}

	/**
	 * @param fragment - fragment to operate on
	 * @param operation 0=hide, 1=show, 2=toggle
	 */
	public void toggleFragmentShowHide(Fragment fragment, int operation){

		// Each call commits its own transaction with fade animations; if the fragment is already
		// in the requested state, the transaction is empty.
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

		switch (operation) {
		case 0:
			if (!fragment.isHidden())
				ft.hide(fragment);
			break;
			
		case 1:
			if (fragment.isHidden())
				ft.show(fragment);
			break;

		case 2:
			if (fragment.isHidden())
				ft.show(fragment);
			else
				ft.hide(fragment);
			
			break;
		default:
			break;
		}

		ft.commit();
	}


	/**
	 * Returns the newer of the two last-known fixes by getTime. For example, GPS at 2000 ms and
	 * network at 1000 ms gives GPS, while equal times give network. If only one fix exists it is
	 * returned; with neither, the result is null and setStartCameraOn does nothing.
	 */
	private android.location.Location getLastLocation() {
		Location lastKnownLocationFromNetwork = geoMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location lastKnownLocationfromGPS= geoMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		if (lastKnownLocationFromNetwork != null ) {
			if ( lastKnownLocationfromGPS == null) {
				return lastKnownLocationFromNetwork;
			} else {
				long gps = lastKnownLocationfromGPS.getTime();
				long net = lastKnownLocationFromNetwork.getTime(); 
				
				if (gps - net > 0) {
					return lastKnownLocationfromGPS;
				} else {
					return lastKnownLocationFromNetwork;
				}
					
			}
		}
		
		return lastKnownLocationfromGPS;
	}

	@Override
	public void onLocationReceived(Location location) {
		Log.d("xxxA Your location is=" + location.toString());
	}

	@Override
	public void onMapLongClick(LatLng point) {

		toggleFragmentShowHide(editTitleFragment, 0);
		// Clearing the map also removes the received markers, so only the new orange marker
		// remains and mMarkers holds just that one.
		mMap.clear();
		mMarkers.clear();
		Marker marker = mMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_orange)).visible(true));
		mMarkers.add(marker);
	}

	@Override
	public void onMapClick(LatLng point) {
		// A tap on empty map closes the title editor.
		toggleFragmentShowHide(editTitleFragment, 0);
		
		Log.d("xxxA maps zoom=" + mMap.getCameraPosition().zoom);
		
	}
	
	/**
	 * Blocking lookup, called from SetAddressToMarkerAsyncTask.doInBackground. It joins the lines
	 * of the first result with ", ": with getMaxAddressLineIndex 2 the result is "l0, l1, l2", and
	 * with -1 it is "". No result, or an IOException, also gives "".
	 */
	private String getAddress (LatLng point){

		String mAddress = "";

		Geocoder geocode = new Geocoder(mContext);
		List<Address> addressList;

		try {
			addressList = geocode.getFromLocation(point.latitude, point.longitude, 1);
			if (addressList == null || addressList.isEmpty())
				return mAddress;
			Address address = addressList.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < address.getMaxAddressLineIndex(); i++){
				sb.append(address.getAddressLine(i) + ", ");
			}
			if (address.getMaxAddressLineIndex() >= 0)
				sb.append(address.getAddressLine(address.getMaxAddressLineIndex()));
			mAddress = sb.toString();
		} catch (IOException e) {
			Log.w("Error in taking address from location", e);
		}

		return mAddress;
	}

	@Override
	public void onMyLocationChange(Location location) {
		Log.d("xxxMap LocationChanged!");
		mMap.animateCamera( CameraUpdateFactory.newLatLngZoom( new LatLng(location.getLatitude(), location.getLongitude()),( 17 ) ), 2000, null );
		
		// Unregistered after the first fix so later movement does not pull the camera away;
		// onResume in edit mode registers it again.
		mMap.setOnMyLocationChangeListener(null);
	}

	/**
	 * Looks up the address for one marker off the UI thread and stores it as the marker's snippet;
	 * setMarker must be called before execute.
	 */
	private class SetAddressToMarkerAsyncTask extends AsyncTask<Void, Void, String> {
		
		Marker marker ;
		LatLng latLng;
	    
	    

		@Override
		protected void onPreExecute() {
			// The position is copied on the UI thread so that doInBackground works only with the
			// LatLng, never with the Marker.
			latLng =	marker.getPosition();
			super.onPreExecute();
		}



		@Override
		protected String doInBackground(Void... params) {

			String address = getAddress(latLng);
			
			return address;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// An empty lookup leaves an empty snippet, so the next tap on that marker starts
			// another lookup.
			if (StringUtils.isNullOrEmpty(result))
				marker.setSnippet("");
			else
				marker.setSnippet(getResources().getString(R.string.map_nearby)+" "+result);
			
			// Redraws an info window that is already open so the new address appears.
			refreshMarkerInfoWindow(marker);
			
		}
		
		public void setMarker(Marker marker) {
			this.marker = marker;
		}
		
		
	}


	private void refreshMarkerInfoWindow(Marker marker) {
		if ( marker.isInfoWindowShown() ){
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}


	@Override
	public void onBackPressed() {
		
		// Back first closes the title editor; only a second press leaves the activity.
		if (! editTitleFragment.isHidden() ){
			toggleFragmentShowHide(editTitleFragment);
		}else{
			super.onBackPressed();
		}
		
	}


	/**
	 * Called by EditMarkerTitleFragment after it has removed the marker itself; clearing the map
	 * removes every other marker too, received ones included.
	 */
	public void removeMarkerFromList(Marker activeMarker) {
		mMarkers.remove(activeMarker);
		mMap.clear();
	}

}
