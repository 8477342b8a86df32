package com.dalromex.vcall.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.service.xmpp.XmppContact;

/**
 * Adds or edits an XMPP roster contact (layout xmpp_contact_info). With a "contact" extra it edits
 * that contact and its jid cannot change; without one it adds a new contact. Save returns RESULT_OK
 * with the XmppContact under "contact" (and the request code given to setupStartIntent); discard
 * returns RESULT_CANCELED.
 */
public class XmppContactActivity extends VippieActivity
{
	public static final String EXTRA_CONTACT = "contact";
	
	private EditText mJid;
	private EditText mName;
	private int mRequestCode;
	
	public static void setupStartIntent(Intent intent, int requestCode)
	{
		intent.putExtra(ContactsActivity.INTENT_EXTRA_REQUEST_CODE, requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_contact_info);
		
		mJid = (EditText) findViewById(R.id.jid_edt);
		mName = (EditText) findViewById(R.id.name_edt);
		
		Intent intent = getIntent();
		mRequestCode = intent.getIntExtra(ContactsActivity.INTENT_EXTRA_REQUEST_CODE, 0);
		XmppContact contact = (XmppContact) intent.getParcelableExtra(EXTRA_CONTACT);
		if (contact != null)
		{
			mJid.setText(contact.getUri().getUriString());
			mJid.setEnabled(false);
			mName.setText(contact.getName());
		}
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * A blank jid is refused with a toast and the screen stays open. A blank name is sent as null.
	 */
	private void save()
	{
		String jid = mJid.getText().toString().trim();
		if (jid.length() == 0)
		{
			Toast.makeText(this, R.string.contact_edit_empty_number, Toast.LENGTH_LONG).show();
			return;
		}
		String name = mName.getText().toString().trim();
		XmppContact contact = new XmppContact(jid, name.length() == 0 ? null : name);
		
		Intent result = new Intent();
		result.putExtra(EXTRA_CONTACT, contact);
		result.putExtra(ContactsActivity.INTENT_EXTRA_REQUEST_CODE, mRequestCode);
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
