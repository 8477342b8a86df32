/*
 * Shows the sender, date and duration of one voice message, all taken from intent extras. It
 * offers three actions: play the message by calling a number built from its id, call the sender,
 * or open the contact editor with the sender's number. The sender is shown by contact display name
 * when the lookup returns a non-null name, else by the raw "from" extra.
 */
package com.dalromex.vcall.features.voicemail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactInfoActivity;
import com.dalromex.vcall.sip.SipManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;

public class MessageDetails extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.voicemail_details);
		super.onCreate(savedInstanceState);
		
		// Read data
		TextView from = (TextView) findViewById(R.id.voicemail_details_from);
		TextView date = (TextView) findViewById(R.id.voicemail_details_date);
		TextView duration = (TextView) findViewById(R.id.voicemail_details_duration);
		// Maps the "from" extra to a number first, then looks that number up in the contacts
		// repository.
		String number = VippieApplication.getSipManager().getSipContactsSynchronizationManager().getNumberForVippie(getIntent().getStringExtra("from"));
		String name = VippieApplication.getContactsRepository().fetch(number, true).getDisplayName();
		
		// Falls back to the raw "from" extra, not the mapped number, when no display name is
		// found.
		if(name!=null)
		{
			from.setText("From: "+name);
		}
		else
		{
			from.setText("From: "+getIntent().getStringExtra("from"));
		}
		date.setText("Date: "+getIntent().getStringExtra("date"));
		// A missing duration extra defaults to 0, shown as "00:00".
		duration.setText("Duration: "+convertToTime(getIntent().getIntExtra("duration", 0)));
		final String msgId = getIntent().getStringExtra("msgid");
		
		Button listen = (Button)findViewById(R.id.listen_message_button);
		Button call = (Button)findViewById(R.id.call_number_button);
		Button add = (Button)findViewById(R.id.add_number_button);
	
		final MessageDetails details = this;
		call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String num = getIntent().getStringExtra("from");
				// The raw "from" extra serves as both the user part and the display part of the
				// URI.
				final SipUri suri = SipUri.create(num, "", num, "");
				VippieApplication.handleNumber(details, suri, 1);
				// Recycled once handleNumber has returned.
				suri.recycle();
				
			}
		});
		
		listen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The user part is the prefix followed by the message id, e.g. id "12" gives
				// "950msg12".
				final SipUri suri = SipUri.create("950msg"+msgId, "", "950msg", "");											
				VippieApplication.makeCall(getApplicationContext(), suri, 1);
				suri.recycle();
			}
		});
		
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addContact(getIntent().getStringExtra("from"));
				
			}
		});
	}

	/**
	 * Formats seconds as minutes:seconds with at least two minute digits: 7 gives "00:07", 45
	 * gives "00:45", 125 gives "02:05" and 754 gives "12:34".
	 */
	private String convertToTime(int time)
	{
		String newTime = "";
		if(time<10)
		{
			newTime = "00:0"+time;
		}
		else
			if(time<60)
			{
				newTime = "00:"+time;
			}
			else
				if(time<600)
				{
					newTime = "0"+time/60+":";
					
					if(time%60<10)
					{
						newTime +="0"+time%60;
					}
					else
					{
						newTime +=time%60;
					}
				}
				else
				{
					newTime = time/60+":";
					
					if(time%60<10)
					{
						newTime +="0"+time%60;
					}
					else
					{
						newTime +=time%60;
					}
				}
			
		return newTime;
	}
	
	/**
	 * Static accessor that returns the SipManager singleton as an ISipManager.
	 */
	public static ISipManager getSipManager() {
		return SipManager.getInstance();
	}
	
	/**
	 * Opens ContactInfoActivity in edit mode with the number passed as the SIP URI extra.
	 */
	public void addContact(String number){
		Intent intent = new Intent(VippieApplication.getContext(), ContactInfoActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("EXTRA_CONTACT_SIP_URI", number);
		startActivity(intent);
	}
}
