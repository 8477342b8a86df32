package com.dalromex.vcall.contacts;

import android.os.Bundle;
import android.view.View;

import com.dalromex.vcall.R;

/**
 * Contact details shown as a popup (the share flow from ContactsActivityPopup). Back returns to
 * the list under it, close ends the popup.
 */
public class ContactInfoActivityPopup extends ContactInfoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View.OnClickListener finishListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};
		View back = findViewById(R.id.back_btn);
		if (back != null) {
			back.setOnClickListener(finishListener);
		}
		View close = findViewById(R.id.close_btn);
		if (close != null) {
			close.setOnClickListener(finishListener);
		}
	}

	@Override
	protected int getContentViewResId() {
		return R.layout.contact_info_popup;
	}
}
