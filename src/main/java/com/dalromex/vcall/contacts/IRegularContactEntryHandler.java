package com.dalromex.vcall.contacts;

import android.graphics.Bitmap;

import com.jalvatra.contacts.Contact;

/**
 * What a row of a phone-book contact asks of its screen: actions, avatar and icons.
 */
public interface IRegularContactEntryHandler extends IContactEntryClickHandler
{
	/**
	 * The button at the right end of the row was pressed.
	 */
	void onContactButtonClick(Contact contact);
	
	/**
	 * @return the photo, or null while it is not loaded (or there is none)
	 */
	Bitmap getAvatarBitmap(Contact contact);
	
	int getIconForContact(Contact contact);
	
	int getDefaultIconForContact();
	
	boolean isAvatarSupported(Contact contact);
	
	boolean isPresenceSupported(Contact contact);
	
	int getIconButtonIconForContact(Contact contact);
}
