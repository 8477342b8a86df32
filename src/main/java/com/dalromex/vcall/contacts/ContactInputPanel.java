package com.dalromex.vcall.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalromex.vcall.R;
import com.jalvatra.util.Uri;

/**
 * The recipient row of a new message (layout contact_input_panel, part of the activity's layout):
 * a text field for the address and a button that picks a number from the contacts list. The
 * picked address goes into the text field; the activity reads it from there.
 */
public class ContactInputPanel {

	/**
	 * Kept clear of the request codes of the screens that host the panel.
	 */
	public static final int REQUEST_PICK_CONTACT = 100;

	private final Activity mActivity;
	private final View mPanel;
	private final EditText mContactEditText;
	private int mContactNumberTypesFilter = Integer.MAX_VALUE;

	public ContactInputPanel(Activity activity) {
		mActivity = activity;
		mPanel = activity.findViewById(R.id.contact_input_panel);
		mContactEditText = (EditText) activity.findViewById(R.id.edt_recipient_number);
		View pick = activity.findViewById(R.id.btn_pick_contact);
		pick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickContact();
			}
		});
	}

	public EditText getContactEditText() {
		return mContactEditText;
	}

	public void setAddressInputHint(int resId) {
		mContactEditText.setHint(resId);
	}

	/**
	 * @param filter ContactNumbers mask of the numbers offered by the picker (1 SIP, 2 Jabber)
	 */
	public void setContactNumberTypesFilter(int filter) {
		mContactNumberTypesFilter = filter;
	}

	public void setVisible(boolean visible) {
		mPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void pickContact() {
		Intent intent = new Intent(mActivity, ContactsActivityPopup.class);
		ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER, intent);
		intent.putExtra(ContactsActivity.EXTRA_CONTACT_NUMBER_TYPES_FILTER, mContactNumberTypesFilter);
		mActivity.startActivityForResult(intent, REQUEST_PICK_CONTACT);
	}

	/**
	 * @return true when the result was the panel's own pick; the picked address is then in the text
	 *         field. A cancelled pick or one without an address is handled and changes nothing.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_CONTACT) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			Uri uri = (Uri) data.getParcelableExtra(ContactsActivity.KEY_URI);
			if (uri != null) {
				mContactEditText.setText(uri.getUriString());
			}
		}
		return true;
	}
}
