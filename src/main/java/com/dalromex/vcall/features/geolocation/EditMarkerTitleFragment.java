/*
 * Fragment that edits the title of one map marker chosen by its host. MapActivity hands over the
 * marker through setActiveMarker, and every keystroke is written straight into that marker's
 * title. The delete button removes the marker and asks a MapActivity host to hide this fragment
 * and drop the marker from its list. The soft keyboard is shown when the view is created or the
 * fragment is unhidden, and hidden again when the fragment is hidden.
 */
package com.dalromex.vcall.features.geolocation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.Marker;
import com.dalromex.vcall.R;
import com.dalromex.vcall.util.StringUtils;

public class EditMarkerTitleFragment extends Fragment{
	
	private EditText editTitle;
	private ImageButton removeButton;
	private Marker activeMarker;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Kept so the anonymous click listener can pass this fragment to
		// MapActivity.toggleFragmentShowHide.
		mFragment = this;

		View view = inflater.inflate(R.layout.map_edittitle_fragment, container, false);
		editTitle	= (EditText) view.findViewById(R.id.map_edittitle_edit);
		removeButton = (ImageButton) view.findViewById(R.id.map_edittitle_delete);
		
		setListeners();
		setTextWatcherTo(editTitle);
		
		showKeyboardOnEditText(editTitle);

		return view;
	}
	
	private void setListeners(){
		removeButton.setOnClickListener(new View.OnClickListener() {

			// Captured once, when setListeners builds the listener during onCreateView, so it is
			// the activity attached at that moment.
			Activity activity = getActivity();

			@Override
			public void onClick(View v) {

				if (activeMarker != null) {
					activeMarker.remove();
					if (activity instanceof MapActivity){
						MapActivity mapActivity = (MapActivity) activity;
						// Operation 0 hides this fragment; removeMarkerFromList then clears the
						// whole map.
						mapActivity.toggleFragmentShowHide(mFragment,0);
						mapActivity.removeMarkerFromList(activeMarker);
					}
					// Cleared so later keystrokes and clicks do nothing until setActiveMarker is
					// called again.
					activeMarker = null;
				}
			}
		});
	}
	
	private void setTextWatcherTo(EditText source){
		TextWatcher mTextWatcher= new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (activeMarker != null) {
					// An open info window does not redraw by itself, so it is hidden and shown
					// again to pick up the new title.
					activeMarker.setTitle(s.toString());
					if ( activeMarker.isInfoWindowShown() )
						refreshMarkerInfoWindow(activeMarker);
						
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {

			}

		};
		source.addTextChangedListener(mTextWatcher);
	}

	private void refreshMarkerInfoWindow(Marker marker) {
		if ( marker.isInfoWindowShown() ){
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}

	private Fragment mFragment;

	/**
	 * Needs onCreateView to have run first, because editTitle is used. activeMarker is assigned
	 * before the text changes, so the watcher fires on the new marker: setText("") briefly writes
	 * an empty title, then append writes the full title back and leaves the cursor at its end. A
	 * null marker only clears the target and leaves the text as it is.
	 */
	public void setActiveMarker(Marker marker){
		activeMarker = marker;
		if (marker != null){
			
			String title = marker.getTitle();
			
			if ( StringUtils.isNullOrEmpty(title) )
				title = "";
			
			editTitle.setText("");
			editTitle.append(title);
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		if (!hidden) {
			showKeyboardOnEditText(editTitle);
		} else {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
		}
	}

	private void showKeyboardOnEditText(EditText editTitle) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editTitle, InputMethodManager.SHOW_IMPLICIT);
	}
	
	

}
