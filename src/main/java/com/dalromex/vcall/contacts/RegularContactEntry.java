/*
 * Between set and clear, getView fills a row, reusing convertView when one is given, and
 * hasNumberTypes and matchesFilter answer list filtering from the bound contact. The app login
 * comes from the sync manager's cache and is looked up again on each getView and isAppContact
 * call. In getView that one login drives both the avatar choice and the presence line. set and
 * clear both reset the thumbnail cache, so a bitmap decoded for one contact is never carried over
 * to the next.
 */
package com.dalromex.vcall.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.sip.SipServersManager;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.List;

/**
 * A phone-book contact row (layout contacts_list_row): avatar, presence icon and text for app
 * users, name, the current number and the details button. The avatar is the app thumbnail of the
 * contact's app login when one was downloaded, otherwise the phone-book photo, otherwise the
 * handler's icon.
 */
public class RegularContactEntry extends ContactEntry
{
	private Contact mContact;
	private IRegularContactEntryHandler mHandler;
	
	/**
	 * Path of the last decoded app thumbnail; getAppThumbnail decodes the file again only when
	 * this path changes or the previous decode gave null.
	 */
	private String mThumbnailPath;
	private Bitmap mThumbnail;
	
	RegularContactEntry()
	{
	}
	
	void set(Contact contact, IRegularContactEntryHandler handler)
	{
		mContact = contact;
		mHandler = handler;
		mThumbnailPath = null;
		mThumbnail = null;
	}
	
	public Contact getContact()
	{
		return mContact;
	}
	
	@Override
	public IContactEntryContextMenuHandler getContextMenuHandler()
	{
		// Only a handler that also implements the menu interface gives the row a long-press menu;
		// any other handler yields null.
		return (mHandler instanceof IContactEntryContextMenuHandler) ? (IContactEntryContextMenuHandler) mHandler : null;
	}
	
	@Override
	public void onClick()
	{
		mHandler.onContactEntryClick(this);
	}
	
	@Override
	public String getName()
	{
		String name = mContact.getDisplayName();
		if (name == null)
		{
			// A contact without a display name shows its current number; Integer.MAX_VALUE as the
			// type mask admits every number type, and with no number the name is an empty string,
			// never null, so matchesFilter can lowercase it.
			Uri uri = ContactNumbers.getCurrentUri(mContact, Integer.MAX_VALUE);
			name = (uri != null) ? uri.getUriString() : "";
		}
		return name;
	}
	
	@Override
	public boolean matchesFilter(String lowerCaseFilter)
	{
		// The filter must already be lowercase; only the name and numbers are lowered here.
		if (getName().toLowerCase().contains(lowerCaseFilter))
		{
			return true;
		}
		List<Contact.Phone> phones = mContact.getPhones();
		// The loop holds the phone list's monitor, so it excludes any other code synchronizing on
		// the same list while iterating.
		synchronized (phones)
		{
			for (Contact.Phone phone : phones)
			{
				String number = phone.getUri().getUriString();
				if (number != null && number.toLowerCase().contains(lowerCaseFilter))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean hasNumberTypes(int typesMask)
	{
		return ContactNumbers.getNumbersCount(mContact, typesMask) > 0;
	}
	
	@Override
	public boolean isAppContact()
	{
		return getAppLogin() != null;
	}
	
	/**
	 * The app login of the first phone known as an app number (through the sync manager's cache),
	 * or null.
	 */
	private String getAppLogin()
	{
		try
		{
			SipContactsSynchronizationManager csm = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			String login = csm.containsVippieNumberCached(mContact.getPhones());
			// An empty login counts as none, so isAppContact and the avatar and presence code only
			// ever see a non-empty login or null.
			return StringUtils.isNullOrEmpty(login) ? null : login;
		}
		catch (Exception e)
		{
			// Any failure reaching the sync manager counts as no login, so the row draws as a
			// plain phone-book contact.
			Log.w("RegularContactEntry: app login lookup failed: " + e);
			return null;
		}
	}
	
	@Override
	public int getViewType()
	{
		return VIEW_TYPE_REGULAR;
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			view = inflater.inflate(R.layout.contacts_list_row, parent, false);
		}
		
		TextView name = (TextView) view.findViewById(R.id.contacts_row_name);
		TextView number = (TextView) view.findViewById(R.id.contacts_row_number);
		ImageView avatar = (ImageView) view.findViewById(R.id.contacts_row_icon_type);
		ImageView status = (ImageView) view.findViewById(R.id.contacts_row_status_icon);
		TextView presence = (TextView) view.findViewById(R.id.contacts_row_presence);
		ImageView button = (ImageView) view.findViewById(R.id.contacts_actions);
		View buttonArea = view.findViewById(R.id.contacts_actions_clicable);
		
		name.setText(getName());
		// The number view, like the other views checked for null below, is filled only when the
		// inflated layout has it.
		if (number != null)
		{
			Uri uri = ContactNumbers.getCurrentUri(mContact, Integer.MAX_VALUE);
			number.setText(uri != null ? uri.getUriString() : "");
		}
		
		// Looked up once per draw and passed to both helpers, so avatar and presence agree on
		// whether this is an app user.
		String login = getAppLogin();
		setupAvatar(avatar, login);
		setupPresence(status, presence, login);
		
		// One listener serves both the icon and its larger clickable area, each reporting the same
		// contact to the handler.
		View.OnClickListener buttonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mHandler.onContactButtonClick(mContact);
			}
		};
		if (button != null)
		{
			button.setImageResource(mHandler.getIconButtonIconForContact(mContact));
			button.setOnClickListener(buttonListener);
		}
		if (buttonArea != null)
		{
			buttonArea.setOnClickListener(buttonListener);
		}
		return view;
	}
	
	private void setupAvatar(ImageView avatar, String login)
	{
		if (avatar == null)
		{
			return;
		}
		Bitmap bitmap = null;
		// When the handler does not support avatars, its icon is shown even if a thumbnail or
		// photo exists.
		if (mHandler.isAvatarSupported(mContact))
		{
			bitmap = getAppThumbnail(login);
			if (bitmap == null)
			{
				bitmap = mHandler.getAvatarBitmap(mContact);
			}
		}
		if (bitmap != null)
		{
			avatar.setImageBitmap(bitmap);
		}
		else
		{
			avatar.setImageResource(mHandler.getIconForContact(mContact));
		}
	}
	
	/**
	 * The decoded thumbnail is kept while the file name the avatar manager gives stays the same.
	 */
	private Bitmap getAppThumbnail(String login)
	{
		if (login == null)
		{
			return null;
		}
		AvatarManager avatarManager = VippieApplication.getSipManager().getAvatarsManager();
		String fileName = avatarManager.getThumbnailFilename(login);
		// A file name equal to the text "null" means the login has no thumbnail.
		if ("null".equals(fileName))
		{
			return null;
		}
		String path = AvatarManager.AVATARS_DIR + fileName;
		// Example: drawing the same contact twice with file name "a.png" decodes once; a new file
		// name, or an earlier decode that returned null, decodes again.
		if (!path.equals(mThumbnailPath) || mThumbnail == null)
		{
			mThumbnailPath = path;
			mThumbnail = BitmapFactory.decodeFile(path);
		}
		return mThumbnail;
	}
	
	private void setupPresence(ImageView status, TextView presence, String login)
	{
		boolean showStatus = false;
		boolean showText = false;
		if (login != null && mHandler.isPresenceSupported(mContact))
		{
			ISipPresenceManager manager = VippieApplication.getSipManager().getPresenceManager();
			// Presence is keyed by a SIP URI built from the login and the server SipServersManager
			// picks for that login.
			SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");
			ISipPresenceManager.PresenceInfo info = manager.getPresenceInfo(sipUri);
			if (info != null)
			{
				if (status != null)
				{
					status.setImageResource(info.getSipPresenceIconResource());
					showStatus = true;
				}
				String text = info.getPresenceText();
				// "?" stands for no text, as in the message threads list.
				if (presence != null && !StringUtils.isNullOrEmptyWhenTrimmed(text) && !text.equals("?"))
				{
					presence.setText(text);
					showText = true;
				}
			}
		}
		// Visibility is set even when no presence was found, so a recycled row never keeps a
		// previous contact's status or text.
		if (status != null)
		{
			status.setVisibility(showStatus ? View.VISIBLE : View.GONE);
		}
		if (presence != null)
		{
			presence.setVisibility(showText ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	void clear()
	{
		// Drops all references so the entry no longer holds a contact, handler or decoded bitmap.
		mContact = null;
		mHandler = null;
		mThumbnailPath = null;
		mThumbnail = null;
	}
}
