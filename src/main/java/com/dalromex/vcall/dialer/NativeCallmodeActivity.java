/*
 * Dialog-style list that lets the user place a given number either through the phone's native
 * dialer or through this app. It needs the EXTRA_NUMBER extra and closes at once without it. The
 * title shows the contact's display name for the number. Choosing native dials and closes.
 * Choosing the app converts the number into an app SIP URI and hands it on. Leaving the screen
 * through onStop or back calls nativeCallCancel.
 */
package com.dalromex.vcall.dialer;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.VippieListActivity;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

public class NativeCallmodeActivity extends VippieListActivity {

	public static final String EXTRA_NUMBER = "EXTRA_NUMBER";

	private String mNumber;

	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mNumber = getIntent().getStringExtra(EXTRA_NUMBER);

		// Without a number there is nothing to offer, so the activity closes before any layout is
		// set.
		if (mNumber == null) {
			finish();
			return;
		}

		setContentView(R.layout.native_callmode_dialog);

		mTitle = (TextView) findViewById(R.id.dialog_title);

		final Contact contact = VippieApplication.getContactsRepository().fetch(mNumber, false);

		// The raw number is passed along so getDisplayName can show it when no contact name
		// applies.
		mTitle.setText(VippieApplication.getDisplayName(contact, mNumber));

		setListAdapter(createAdapter());
	}

	@Override
	public void onStop() {
		// Finishing on stop keeps the choice from reappearing later, and nativeCallCancel runs
		// whenever the screen is left without a choice.
		super.onStop();
		finish();
		VippieApplication.nativeCallCancel();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		VippieApplication.nativeCallCancel();
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Positions follow the order of values in createAdapter: 0 is the native label, 1 is the
		// app name.
		switch(position) {
		case 0:
			nativeCall();
			finish();
			break;
		case 1:
			// Unlike case 0, the activity is not finished here.
			vippieCall();
			break;
		default:
			break;
		}
	}

	private void vippieCall() {
		// The number is normalised before parsing, then rewritten into an app call and given the
		// matching destination host. The uri is recycled right after handleNumber, so it is only
		// valid during that call.
		String number = SipContactsSynchronizationManager.prepareNumber(mNumber);
		SipUri uri = SipUri.parse(number);
		uri = VippieApplication.getProperDestinationHost(VippieApplication.changeToVippieCall(uri));
		VippieApplication.handleNumber(this, uri, 1);
		uri.recycle();
	}

	private void nativeCall() {
		VippieApplication.nativeCall(mNumber);
	}

	private ListAdapter createAdapter() {
		// This order fixes the positions that onListItemClick switches on.
		String[] values = {getString(R.string.native_callmode_dialog_native), getString(R.string.app_name)};
		ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values);
		return adapter;
	}
}
