/*
 * Adapts one XMPP roster contact to the contacts list. set binds the contact and an optional
 * handler, and every display, filter and click method reads that contact, so set or setContact
 * must come first. clear drops both references, and getName or getView then fail until a contact
 * is bound again.
 */
package com.dalromex.vcall.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.service.xmpp.XmppContact;

/**
 * A roster contact row (layout contacts_list_xmpp_row): the name, or the jid when it has none, and
 * the jid below it.
 */
public class XmppContactEntry extends ContactEntry
{
	private XmppContact mContact;
	private IXmppContactEntryHandler mHandler;
	
	XmppContactEntry()
	{
	}
	
	void set(XmppContact contact, IXmppContactEntryHandler handler)
	{
		mContact = contact;
		mHandler = handler;
	}
	
	public XmppContact getContact()
	{
		return mContact;
	}
	
	public void setContact(XmppContact contact)
	{
		mContact = contact;
	}
	
	@Override
	public IContactEntryContextMenuHandler getContextMenuHandler()
	{
		// The handler serves as the context menu handler only when it also implements that
		// interface; otherwise the entry returns null.
		return (mHandler instanceof IContactEntryContextMenuHandler) ? (IContactEntryContextMenuHandler) mHandler : null;
	}
	
	@Override
	public void onClick()
	{
		if (mHandler instanceof IContactEntryClickHandler)
		{
			((IContactEntryClickHandler) mHandler).onContactEntryClick(this);
		}
	}
	
	@Override
	public String getName()
	{
		String name = mContact.getName();
		// A blank name such as "  " counts as none, so both the row and the filter fall back to
		// the jid string.
		if (name == null || name.trim().length() == 0)
		{
			name = mContact.getUri().getUriString();
		}
		return name;
	}
	
	@Override
	public boolean matchesFilter(String lowerCaseFilter)
	{
		// Matches on either the shown name or the jid. Only the entry's side is lowered here, so
		// the caller must pass a filter that is already lower case.
		return getName().toLowerCase().contains(lowerCaseFilter)
				|| mContact.getUri().getUriString().toLowerCase().contains(lowerCaseFilter);
	}
	
	@Override
	public boolean hasNumberTypes(int typesMask)
	{
		// Only the XMPP bit of the mask counts, so a mask without it leaves this entry out.
		return (typesMask & ContactNumbers.TYPES_XMPP) != 0;
	}
	
	@Override
	public boolean isAppContact()
	{
		return false;
	}
	
	@Override
	public int getViewType()
	{
		return VIEW_TYPE_XMPP;
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is reused as it is; a row is inflated only when convertView is null.
		if (view == null)
		{
			view = inflater.inflate(R.layout.contacts_list_xmpp_row, parent, false);
		}
		TextView name = (TextView) view.findViewById(R.id.contacts_row_name);
		TextView number = (TextView) view.findViewById(R.id.contacts_row_number);
		ImageView icon = (ImageView) view.findViewById(R.id.contacts_row_icon_type);
		name.setText(getName());
		// The number and icon views may be absent from the layout and are skipped then, while the
		// name view is assumed present.
		if (number != null)
		{
			number.setText(mContact.getUri().getUriString());
		}
		if (icon != null)
		{
			icon.setImageResource(R.drawable.ic_list_contact_xmpp);
		}
		return view;
	}
	
	@Override
	void clear()
	{
		mContact = null;
		mHandler = null;
	}
}
