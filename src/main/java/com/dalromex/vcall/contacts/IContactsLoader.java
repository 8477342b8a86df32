package com.dalromex.vcall.contacts;

import java.util.List;

/**
 * One source of contacts list rows. It runs on the load thread and appends its entries to the list.
 */
public interface IContactsLoader
{
	/**
	 * @param numbersFilter bit mask of the number types a contact must have to be listed
	 */
	void loadContacts(List<ContactEntry> entries, int numbersFilter);
}
