package com.dalromex.vcall.contacts;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

/**
 * Builds and handles the long-press menu of a contacts list row.
 */
public interface IContactEntryContextMenuHandler
{
	void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	
	boolean onMenuItemSelected(ContactEntry contactEntry, int featureId, MenuItem item);
}
