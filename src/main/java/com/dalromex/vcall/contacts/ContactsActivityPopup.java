package com.dalromex.vcall.contacts;

import android.os.Bundle;
import android.view.View;

import com.dalromex.vcall.R;

/**
 * The contacts list shown as a popup over another screen (share and number pickers). It behaves
 * as ContactsActivity in the mode of its start intent; its layout adds a close button, and where
 * it picks a number its rows have no details button.
 */
public class ContactsActivityPopup extends ContactsActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (isNumberPickMode())
		{
			setContactsViewForPick();
		}
		
		View close = findViewById(R.id.close_btn);
		if (close != null)
		{
			close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
	}
	
	@Override
	protected int getContentViewResId()
	{
		return R.layout.contacts_popup;
	}
}
