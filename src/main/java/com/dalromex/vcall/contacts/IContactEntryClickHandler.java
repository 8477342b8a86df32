package com.dalromex.vcall.contacts;

/**
 * Receives a tap on a row of the contacts list.
 */
public interface IContactEntryClickHandler
{
	void onContactEntryClick(ContactEntry contactEntry);
}
