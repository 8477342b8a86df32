package com.dalromex.vcall.contacts;

import android.content.Context;

import com.dalromex.vcall.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers of one contact that pass a number types mask, with a label for each, for the
 * "choose a number" dialogs. Mask bits: TYPES_SIP (1) covers every phone reached over SIP
 * (phone numbers, SIP uris and app ids), TYPES_XMPP (2) covers Jabber ids. Integer.MAX_VALUE lets
 * every number through.
 */
public class ContactNumbers
{
	public static final int TYPES_SIP = 1;
	public static final int TYPES_XMPP = 2;
	
	private String[] mLabels = new String[0];
	private Uri[] mUris = new Uri[0];
	
	public ContactNumbers()
	{
	}
	
	/**
	 * Labels read "type: number", e.g. "Mobile: 0048600100200", in the order of the contact's
	 * phones.
	 */
	public void init(Context context, Contact contact, int typesMask)
	{
		List<Contact.Phone> phones = getPhones(contact, typesMask);
		mLabels = new String[phones.size()];
		mUris = new Uri[phones.size()];
		for (int i = 0; i < phones.size(); ++i)
		{
			Contact.Phone phone = phones.get(i);
			mUris[i] = phone.getUri();
			mLabels[i] = context.getString(getTypeLabel(phone.getType())) + ": " + phone.getUri().getUriString();
		}
	}
	
	public String[] getLabels()
	{
		return mLabels;
	}
	
	public Uri[] getUri()
	{
		return mUris;
	}
	
	public static int getNumbersCount(Contact contact, int typesMask)
	{
		return getPhones(contact, typesMask).size();
	}
	
	/**
	 * The contact's current phone when it passes the mask, otherwise its first phone that does;
	 * null when none does.
	 */
	public static Uri getCurrentUri(Contact contact, int typesMask)
	{
		Contact.Phone current = contact.getCurrentPhone();
		if (current != null && isTypeAllowed(current.getType(), typesMask))
		{
			return current.getUri();
		}
		List<Contact.Phone> phones = getPhones(contact, typesMask);
		return phones.isEmpty() ? null : phones.get(0).getUri();
	}
	
	public static boolean isTypeAllowed(int phoneType, int typesMask)
	{
		int bit = (phoneType == Contact.Phone.TYPE_XMPP) ? TYPES_XMPP : TYPES_SIP;
		return (typesMask & bit) != 0;
	}
	
	private static List<Contact.Phone> getPhones(Contact contact, int typesMask)
	{
		List<Contact.Phone> result = new ArrayList<Contact.Phone>();
		List<Contact.Phone> phones = contact.getPhones();
		synchronized (phones)
		{
			for (Contact.Phone phone : phones)
			{
				if (isTypeAllowed(phone.getType(), typesMask))
				{
					result.add(phone);
				}
			}
		}
		return result;
	}
	
	private static int getTypeLabel(int type)
	{
		switch (type)
		{
			case Contact.Phone.TYPE_SIP_URI:
				return R.string.phone_type_sip_uri;
			case Contact.Phone.TYPE_HOME:
				return R.string.phone_type_home;
			case Contact.Phone.TYPE_MOBILE:
				return R.string.phone_type_mobile;
			case Contact.Phone.TYPE_WORK:
				return R.string.phone_type_work;
			case Contact.Phone.TYPE_XMPP:
				return R.string.phone_type_xmpp;
			case Contact.Phone.TYPE_VIPPIE_ID:
				return R.string.phone_type_free;
			default:
				return R.string.phone_type_other;
		}
	}
}
