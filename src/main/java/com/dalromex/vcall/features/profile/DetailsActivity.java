/*
 * Edits a user profile passed in the launching intent under "extraUserProfile". The fields are
 * filled from the profile, sex and birthday are chosen in popup windows, and the country is chosen
 * in a spinner. On finish the edited values are written back into the same profile object, which
 * is returned with RESULT_OK. Without a profile the country spinner is hidden, a toast is shown
 * and RESULT_CANCELED is returned. Sex and birthday choices change the profile at once, while
 * names, city, country and the shown sex label are copied in only at finish.
 */
package com.dalromex.vcall.features.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.util.DateAndTimeFormater;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DetailsActivity extends VippieActivity {

	private EditText mFirstName;
	private EditText mLastName;
	private TextView mSex;
	private TextView mBirthday;
	private Spinner mCountriesSpinner;
	private CountryAdapter mCountriesAdapter;
	private EditText mCity;
	
	/**
	 * Index of the chosen spinner row, read by getChosenCountryIso at finish; it falls back to 0
	 * when nothing is selected or no country matches.
	 */
	private int mCurrentPosition = 0;
	private Context mContext;
	private PopupWindow mSexPopup;
	private PopupWindow mDatePopup;
	private LinearLayout mSexSection;
	
	/**
	 * Profile being edited; it is null when the intent carried none, and setup, finish and the
	 * result code all branch on that.
	 */
	UserProfile mUserProfile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_activity);
		
		mContext = this;
		// Views must be looked up before the profile branch, because hideCountrySpiner and every
		// setup method use them.
		initLayout();

		mUserProfile = getIntent().getParcelableExtra("extraUserProfile");
		if (mUserProfile != null) {
			setupCountriesSpiner();
			setupLayoutData();
			// Click listeners are attached only when a profile exists, so without one, taps on sex
			// and birthday do nothing.
			setupLayoutListeners();
			
		} else {
			hideCountrySpiner();
			Toast toast = Toast.makeText(mContext, getString(R.string.profile_problem_details), Toast.LENGTH_LONG);
			toast.show();
		}
		
	}

	private void setupLayoutData() {
		
		// The literal text "NULL" marks an unset field, so the input keeps its layout default; for
		// sex, "NULL" also leaves the label untouched.
		if (!mUserProfile.getFirtsName().equals("NULL")) {
			mFirstName.setText(mUserProfile.getFirtsName());
		}
		if (!mUserProfile.getLastname().equals("NULL")) {
			mLastName.setText(mUserProfile.getLastname());
		}
		if (!mUserProfile.getCity().equals("NULL")) {
			mCity.setText(mUserProfile.getCity());
		}
		
		if (!mUserProfile.getSex().equals("NULL")) {
			setupSex();
		}
		// The birthday label is always refreshed, so an unset or marker date leaves it empty.
		setupBirthday();
	}

	private void setupLayoutListeners() {

		
		mSex.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				showSexChoosePopup(v);
				
			}
		});

		mBirthday.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				showDateChoosePopup(v);
				
			}
		});

	}

	private void initLayout() {
		
		mFirstName = (EditText) findViewById(R.id.profile_first_name_val);
		mLastName = (EditText) findViewById(R.id.profile_last_name_val);
		mSexSection = (LinearLayout) findViewById(R.id.profile_sex_section);
		mSex = (TextView) findViewById(R.id.profile_sex_val);
		mBirthday = (TextView) findViewById(R.id.profile_birthday_val);
		mCountriesSpinner = (Spinner) findViewById(R.id.details_country_spiner);
		mCity = (EditText) findViewById(R.id.profile_city_val);
		
	}

	private void setupSex() {
		if (mUserProfile != null) {
			setupSex(mUserProfile.getSex());
		}
	}
	
	/**
	 * Any code other than "f" or "m", including "", shows the not-set label.
	 */
	private void setupSex(String sex) {
		if (sex.equals("f")) {
			mSex.setText(getString(R.string.profile_sex_female));
		} else if (sex.equals("m")) {
			mSex.setText(getString(R.string.profile_sex_male));
		} else {
			mSex.setText(getString(R.string.profile_sex_notset));
		}
	}
	
	private void setupBirthday() {
		// Stays false for a null date, the 1900-01-01 marker or a parse failure, and in each of
		// those cases the label is cleared below.
		boolean set = false;
		if (mUserProfile != null) {
			Date bDate = mUserProfile.getBirthday();
			if(bDate != null) {
				try {
					// 1900-01-01 marks an unset birthday
					Date emptyDate = UserProfile.parseBirthday("1900-01-01");
					if(!DateAndTimeFormater.compareDatesByDate(bDate, emptyDate)) {
						String birthday = mUserProfile.getBirthdayString();
						mBirthday.setText(birthday);
						set = true;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			if (!set) {
				mBirthday.setText("");
			}
		}
	}
	
	/**
	 * Reverses setupSex by matching the localized label text: the female label gives "f", the male
	 * label "m", and the not-set label or any other text gives "".
	 */
	private String getSexCodeFromDescription(String sexDescription) {
		if (sexDescription.equals(getString(R.string.profile_sex_female))) {
			return "f";
		} else if (sexDescription.equals(getString(R.string.profile_sex_male))) {
			return "m";
		} else {
			return "";
		}
	}

	private void setupCountriesSpiner() {
		mCountriesAdapter = new CountryAdapter(this);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
		
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		String iso = mUserProfile.getCountry();
		Log.d("Recieved countryIso: " + iso);
		// An empty profile country falls back to the SIM country code, upper-cased to match the
		// bracketed codes in the adapter entries.
		if("".equals(iso)) {
			iso = telephony.getSimCountryIso().toUpperCase();
		}

		// The position is stored here directly, because the selection listener is attached only
		// afterwards.
		mCurrentPosition = findCountryPosByIso(iso);
		mCountriesSpinner.setSelection(mCurrentPosition);
		
		setupCountryChooseListener();
	}



	private void setupCountryChooseListener() {
		mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				mCurrentPosition = position;
				hideKeyboard();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// With nothing selected, the first entry is used at finish.
				mCurrentPosition = 0;
			}
		});
	}
	
	private void hideCountrySpiner() {
		if (mCountriesSpinner != null) {
			mCountriesSpinner.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Finds the first entry whose text contains the code in square brackets, so "PL" matches an
	 * entry containing "[PL]"; an empty code or no match gives position 0.
	 */
	private int findCountryPosByIso(String iso) {
		if (!"".equals(iso)) {
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
				if (mCountriesAdapter.getItem(i).toString().contains("[" + iso + "]")) {
					return i;
				}
			}
		}

		return 0;
	}
	
	private String getChosenCountryIso() {
		String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();
		// Returns the text between the first "[" and the first "]", so an entry ending in "[PL]"
		// yields "PL".
		return temp.substring(temp.indexOf("[") + 1, temp.indexOf("]"));
	}

	@Override
	public void finish() {
		// Edited fields are copied into the profile before it goes into the result intent, and
		// setResult runs before super.finish so the caller receives it.
		if(mUserProfile != null) {
			updateUserProfileData();
			Intent data = new Intent();
			data.putExtra("extraUserProfile", mUserProfile);
			setResult(RESULT_OK, data);
		}
		else {
			Intent data = new Intent();
			setResult(RESULT_CANCELED, null);
		}
		
		if(mSexPopup != null) {
			mSexPopup.dismiss();
		}
		
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open sex popup instead of leaving; otherwise, or when no popup was
		// ever created, the default back handling runs.
		if(mSexPopup != null) {
			if(mSexPopup.isShowing()) {
				mSexPopup.dismiss();
			}
			else {
				super.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Sex is taken again from the label text rather than from the popup choice, so both paths end
	 * in the same code.
	 */
	private void updateUserProfileData() {
		mUserProfile.setFirstName(handleFirstName());
		mUserProfile.setLastname(handleLastName());
		mUserProfile.setSex(handleSex());
		mUserProfile.setCountry(handleCountry());
		mUserProfile.setCity(handleCity());
	}

	private void showSexChoosePopup(View v) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout =  inflater.inflate(R.layout.sex_choose, null);

		// A new popup is built on each tap. Being focusable and outside-touchable, with a
		// background drawable set, lets a touch outside the popup close it.
		mSexPopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mSexPopup.setTouchable(true);
		mSexPopup.setOutsideTouchable(true);
		mSexPopup.setFocusable(true);
    	mSexPopup.setBackgroundDrawable(new BitmapDrawable());

    	setupSexChoosePopupListeners(layout);
    	
		mSexPopup.showAtLocation(v, Gravity.CENTER, 0, 0);		
	}
	
	private void setupSexChoosePopupListeners(View layout) {

        ImageButton womanPicker = (ImageButton) layout.findViewById(R.id.profile_sex_w); 
        ImageButton manPicker = (ImageButton) layout.findViewById(R.id.profile_sex_m);
        ImageButton unknownPicker = (ImageButton) layout.findViewById(R.id.profile_sex_u);
        
        womanPicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Each choice writes its code into the profile and then refreshes the label from
				// the profile; "" shows the not-set label.
				mUserProfile.setSex("f");
				setupSex();
				mSexPopup.dismiss();
			}
		});

        manPicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				mUserProfile.setSex("m");
				setupSex();
				mSexPopup.dismiss();
			}
		});

        unknownPicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				mUserProfile.setSex("");
				setupSex();
				mSexPopup.dismiss();
			}
		});

	}
	
	private void showDateChoosePopup(View v) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout =  inflater.inflate(R.layout.details_date_picker, null);

		mDatePopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mDatePopup.setTouchable(true);
		mDatePopup.setOutsideTouchable(true);
		mDatePopup.setFocusable(true);
    	mDatePopup.setBackgroundDrawable(new BitmapDrawable());

    	setupDateChoosePopupListeners(layout);
    	
		mDatePopup.showAtLocation(v, Gravity.CENTER, 0, 0);		
	}
	
	private void setupDateChoosePopupListeners(View layout) {

        ImageButton accept = (ImageButton) layout.findViewById(R.id.details_accept); 
        ImageButton delete = (ImageButton) layout.findViewById(R.id.details_delete);
        final DatePicker date = (DatePicker) layout.findViewById(R.id.details_date);
        // Holds the moment the popup opened, used as the upper bound: later dates are rejected
        // with a toast.
        final GregorianCalendar calendar = new GregorianCalendar();
        Date bd = mUserProfile.getBirthday();
        // Date counts years from 1900 and months from 0, as DatePicker does for months, so only
        // the year is shifted. For example, the 1900-01-01 marker opens the picker at 1 January
        // 1900.
        date.updateDate(bd.getYear() + 1900, bd.getMonth(), bd.getDate());
        
        accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				date.clearFocus();
				if (date != null) {
					Calendar newDate = Calendar.getInstance();
					newDate.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
					if (!newDate.after(calendar)) {
        				int day = date.getDayOfMonth();
        				// DatePicker months start at 0, so one is added, and the parts are not
        				// zero-padded: 5 March 1990 becomes "1990-3-5", which is passed to
        				// parseBirthday as is.
        				int month = date.getMonth() + 1;
        				int year = date.getYear();
        				String dateString = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);  
        				
        				saveBdToUserData(dateString);
        				
        				setupBirthday();
        			} else {
        				Toast.makeText(mContext, R.string.details_activity_birht_date_in_future_error, Toast.LENGTH_LONG).show();
        			}
        		}

        		mDatePopup.dismiss();
			}
		});

        delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

  				// Delete stores the 1900-01-01 marker, which setupBirthday then shows as an empty
  				// label.
  				saveBdToUserData("1900-01-01");
				setupBirthday();
				mDatePopup.dismiss();
			}
		});

		
	}
	
	/**
	 * A parse failure is only printed and leaves the profile's birthday as it was.
	 */
	private void saveBdToUserData(String dateString) {
		
		try {
			Date birthday = UserProfile.parseBirthday(dateString);
			mUserProfile.setBirthday(birthday);    						

		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Field text is returned unchanged, so an emptied field is saved as "" rather than "NULL".
	 */
	private String handleFirstName() {
		String tempFirstName = mFirstName.getText().toString();

		return tempFirstName;

	}
	private String handleLastName() {
		String tempLastName = mLastName.getText().toString();

		return tempLastName;
		
	}
	
	private String handleSex() {

		String tempSex = mSex.getText().toString();

		return getSexCodeFromDescription(tempSex);
	}
	
	private String handleCountry() {

		return getChosenCountryIso();
	}
	
	private String handleCity() {

		String tempCity = mCity.getText().toString();
		
		return tempCity;
	}
}
