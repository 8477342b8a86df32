package com.dalromex.vcall.contacts;

import com.dalromex.vcall.service.xmpp.XmppContact;
import com.jalvatra.contacts.Contact;

import java.util.ArrayList;

/**
 * Reuses list entries between loads, so a reload of a long phone book does not allocate a new
 * entry per contact. request runs on the load thread and releaseEntries on the UI thread, hence
 * the locking.
 */
public class ContactEntryPool
{
	private final ArrayList<RegularContactEntry> mRegularEntries = new ArrayList<RegularContactEntry>();
	private final ArrayList<XmppContactEntry> mXmppEntries = new ArrayList<XmppContactEntry>();
	
	public ContactEntry request(Contact contact, IRegularContactEntryHandler handler)
	{
		RegularContactEntry entry = null;
		synchronized (mRegularEntries)
		{
			if (!mRegularEntries.isEmpty())
			{
				entry = mRegularEntries.remove(mRegularEntries.size() - 1);
			}
		}
		if (entry == null)
		{
			entry = new RegularContactEntry();
		}
		entry.set(contact, handler);
		return entry;
	}
	
	public ContactEntry request(XmppContact contact, IXmppContactEntryHandler handler)
	{
		XmppContactEntry entry = null;
		synchronized (mXmppEntries)
		{
			if (!mXmppEntries.isEmpty())
			{
				entry = mXmppEntries.remove(mXmppEntries.size() - 1);
			}
		}
		if (entry == null)
		{
			entry = new XmppContactEntry();
		}
		entry.set(contact, handler);
		return entry;
	}
	
	/**
	 * The entries must no longer be shown; they are cleared and kept for the next request.
	 */
	public void releaseEntries(ContactEntry[] entries)
	{
		for (ContactEntry entry : entries)
		{
			if (entry == null)
			{
				continue;
			}
			entry.clear();
			if (entry instanceof RegularContactEntry)
			{
				synchronized (mRegularEntries)
				{
					mRegularEntries.add((RegularContactEntry) entry);
				}
			}
			else if (entry instanceof XmppContactEntry)
			{
				synchronized (mXmppEntries)
				{
					mXmppEntries.add((XmppContactEntry) entry);
				}
			}
		}
	}
}
