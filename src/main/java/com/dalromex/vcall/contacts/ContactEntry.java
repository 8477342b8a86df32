package com.dalromex.vcall.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of the contacts list. Entries come from ContactEntryPool and go back to it when the
 * list gets a new set, so an entry is reused for another contact after release.
 */
public abstract class ContactEntry
{
	public static final int VIEW_TYPE_REGULAR = 0;
	public static final int VIEW_TYPE_XMPP = 1;
	public static final int VIEW_TYPE_COUNT = 2;
	
	public abstract IContactEntryContextMenuHandler getContextMenuHandler();
	
	/**
	 * Passes a tap on the row to the entry's click handler.
	 */
	public abstract void onClick();
	
	/**
	 * The name shown and sorted by; never null.
	 */
	public abstract String getName();
	
	/**
	 * @param lowerCaseFilter the filter text already in lower case
	 * @return true when the name or one of the numbers or addresses contains the text
	 */
	public abstract boolean matchesFilter(String lowerCaseFilter);
	
	/**
	 * @return true when the entry has at least one number passing the ContactNumbers mask
	 */
	public abstract boolean hasNumberTypes(int typesMask);
	
	/**
	 * @return true when the contact uses the app (it has an app number or id)
	 */
	public abstract boolean isAppContact();
	
	public abstract int getViewType();
	
	public abstract View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
	
	/**
	 * Drops the references to the contact and handler before the pool keeps the entry.
	 */
	abstract void clear();
}
