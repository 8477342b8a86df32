package com.dalromex.vcall.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.util.IImageRepository;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The contacts repository on the Android phone book (ContactsProvider). A contact carries its
 * phone numbers; a full fetch (onlySimple false) adds its SIP addresses and Jabber ids. Numbers
 * that are app ids (they start with a letter) get type Contact.Phone.TYPE_VIPPIE_ID. Between
 * open and close, a change of the phone book clears the cache and is reported to the listeners.
 * Photos load on a worker thread; the callback gets them on that thread. getInstance opens the
 * repository when it creates it.
 */
public class ContactsRepositoryImpl implements ContactsRepository
{
	private static ContactsRepositoryImpl sInstance;
	
	private static final String[] DATA_PROJECTION = new String[] {
		Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA5
	};
	
	private final Context mContext;
	private final ContentResolver mResolver;
	private final List<ContactsChangeListener> mListeners = new ArrayList<ContactsChangeListener>();
	private final ContentObserver mObserver;
	private boolean mOpened;
	
	private Contact[] mCache;
	
	private final Map<Long, Bitmap> mPhotos = new HashMap<Long, Bitmap>();
	private final Set<Long> mPhotosMissing = new HashSet<Long>();
	private final Set<Long> mPhotosRequested = new HashSet<Long>();
	private HandlerThread mPhotoThread;
	private Handler mPhotoHandler;
	
	public static synchronized ContactsRepositoryImpl getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new ContactsRepositoryImpl(VippieApplication.getContext());
			sInstance.open();
		}
		return sInstance;
	}
	
	private ContactsRepositoryImpl(Context context)
	{
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mResolver = mContext.getContentResolver();
		mObserver = new ContentObserver(new Handler(Looper.getMainLooper()))
		{
			@Override
			public void onChange(boolean selfChange)
			{
				onPhoneBookChanged();
			}
		};
	}
	
	@Override
	public synchronized void open()
	{
		if (!mOpened)
		{
			mResolver.registerContentObserver(Contacts.CONTENT_URI, true, mObserver);
			mOpened = true;
		}
	}
	
	@Override
	public synchronized void close()
	{
		if (mOpened)
		{
			mResolver.unregisterContentObserver(mObserver);
			mOpened = false;
		}
		if (mPhotoThread != null)
		{
			mPhotoThread.quit();
			mPhotoThread = null;
			mPhotoHandler = null;
			synchronized (mPhotos)
			{
				mPhotosRequested.clear();
			}
		}
	}
	
	private void onPhoneBookChanged()
	{
		clearCache();
		synchronized (mPhotos)
		{
			mPhotos.clear();
			mPhotosMissing.clear();
		}
		ContactsChangeListener[] listeners;
		synchronized (mListeners)
		{
			listeners = mListeners.toArray(new ContactsChangeListener[mListeners.size()]);
		}
		for (ContactsChangeListener listener : listeners)
		{
			listener.onContacsChanged();
		}
	}
	
	@Override
	public void registerListener(ContactsChangeListener listener)
	{
		synchronized (mListeners)
		{
			if (!mListeners.contains(listener))
			{
				mListeners.add(listener);
			}
		}
	}
	
	@Override
	public void unregisterListener(ContactsChangeListener listener)
	{
		synchronized (mListeners)
		{
			mListeners.remove(listener);
		}
	}
	
	// fetching
	
	/**
	 * Every contact with at least one number, SIP address or Jabber id, sorted by name.
	 */
	@Override
	public Contact[] fetch()
	{
		Contact[] cached = mCache;
		if (cached != null)
		{
			return cached;
		}
		Map<Long, AndroidContact> contacts = queryData(null, null, false);
		return contacts.values().toArray(new Contact[contacts.size()]);
	}
	
	@Override
	public void cache()
	{
		mCache = null;
		Map<Long, AndroidContact> contacts = queryData(null, null, false);
		mCache = contacts.values().toArray(new Contact[contacts.size()]);
	}
	
	@Override
	public boolean isCached()
	{
		return mCache != null;
	}
	
	@Override
	public void clearCache()
	{
		mCache = null;
	}
	
	/**
	 * @return the contact, or null when the phone book has no contact with this id
	 */
	@Override
	public Contact fetch(long id, boolean onlySimple)
	{
		String name = null;
		boolean found = false;
		Cursor cursor = mResolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
				new String[] { Contacts.DISPLAY_NAME }, null, null, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					found = true;
					name = cursor.getString(0);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		if (!found)
		{
			return null;
		}
		Map<Long, AndroidContact> contacts = queryData(Data.CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, onlySimple);
		AndroidContact contact = contacts.get(id);
		if (contact == null)
		{
			contact = new AndroidContact(id, name);
		}
		return contact;
	}
	
	/**
	 * Looks the text up as a phone number, then (for an app login) as the phone number the sync
	 * manager knows for it, then as a display name. Never null: when nothing matches, the result
	 * is a contact with id Contact.ID_INVALID, no name, and the text as its only number (no number
	 * when the text is blank or no address).
	 */
	@Override
	public Contact fetch(String uri, boolean onlySimple)
	{
		if (StringUtils.isNullOrEmptyWhenTrimmed(uri))
		{
			return new AndroidContact();
		}
		long id = lookupByNumber(uri);
		if (id < 0)
		{
			String number = getNumberForAppLogin(uri);
			if (!StringUtils.isNullOrEmpty(number))
			{
				id = lookupByNumber(number);
			}
		}
		if (id < 0)
		{
			id = lookupByName(uri);
		}
		Contact contact = (id >= 0) ? fetch(id, onlySimple) : null;
		if (contact == null)
		{
			try
			{
				contact = new Contact(uri, null);
			}
			catch (RuntimeException e)
			{
				// text that is no address at all: a contact without numbers
				contact = new AndroidContact();
			}
		}
		return contact;
	}
	
	private String getNumberForAppLogin(String login)
	{
		try
		{
			SipContactsSynchronizationManager csm = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			return csm.getNumberForVippie(login);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	private long lookupByNumber(String number)
	{
		Uri lookupUri;
		try
		{
			lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		}
		catch (Exception e)
		{
			return Contact.ID_INVALID;
		}
		return firstId(mResolver.query(lookupUri, new String[] { PhoneLookup._ID }, null, null, null));
	}
	
	private long lookupByName(String name)
	{
		return firstId(mResolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
				Contacts.DISPLAY_NAME + " = ?", new String[] { name }, null));
	}

	/**
	 * The id in the first row of the cursor, which it closes; ID_INVALID for none.
	 */
	private static long firstId(Cursor cursor)
	{
		long id = Contact.ID_INVALID;
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					id = cursor.getLong(0);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return id;
	}
	
	/**
	 * Reads phone rows (and, unless onlySimple, SIP address and Jabber rows) into contacts keyed
	 * by contact id, in display name order.
	 */
	private Map<Long, AndroidContact> queryData(String selection, String[] selectionArgs, boolean onlySimple)
	{
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		where.append('(').append(Data.MIMETYPE).append(" = ?");
		args.add(Phone.CONTENT_ITEM_TYPE);
		if (!onlySimple)
		{
			where.append(" OR ").append(Data.MIMETYPE).append(" = ?");
			args.add(SipAddress.CONTENT_ITEM_TYPE);
			where.append(" OR (").append(Data.MIMETYPE).append(" = ? AND ").append(Im.PROTOCOL).append(" = ?)");
			args.add(Im.CONTENT_ITEM_TYPE);
			args.add(String.valueOf(Im.PROTOCOL_JABBER));
		}
		where.append(')');
		if (selection != null)
		{
			where.append(" AND (").append(selection).append(')');
			for (String arg : selectionArgs)
			{
				args.add(arg);
			}
		}
		
		Map<Long, AndroidContact> contacts = new LinkedHashMap<Long, AndroidContact>();
		Cursor cursor = mResolver.query(Data.CONTENT_URI, DATA_PROJECTION, where.toString(),
				args.toArray(new String[args.size()]), Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (cursor == null)
		{
			return contacts;
		}
		try
		{
			while (cursor.moveToNext())
			{
				long id = cursor.getLong(0);
				String number = cursor.getString(3);
				if (StringUtils.isNullOrEmptyWhenTrimmed(number))
				{
					continue;
				}
				AndroidContact contact = contacts.get(id);
				if (contact == null)
				{
					contact = new AndroidContact(id, cursor.getString(1));
					contacts.put(id, contact);
				}
				String mimeType = cursor.getString(2);
				int type = getPhoneType(mimeType, cursor.getInt(4), number);
				number = number.trim();
				// Phone book numbers keep their formatting ("+48 600-100-200"); only the dialable
				// characters make the number.
				if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && type != Contact.Phone.TYPE_VIPPIE_ID)
				{
					number = PhoneNumberUtils.stripSeparators(number);
				}
				try
				{
					AndroidContact.addPhone(contact, number, type);
				}
				catch (RuntimeException e)
				{
					Log.w("ContactsRepositoryImpl: skipping number " + number + ": " + e);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ContactsRepositoryImpl: error reading contacts", e);
		}
		finally
		{
			cursor.close();
		}
		return contacts;
	}
	
	private static int getPhoneType(String mimeType, int androidType, String number)
	{
		if (SipAddress.CONTENT_ITEM_TYPE.equals(mimeType))
		{
			return Contact.Phone.TYPE_SIP_URI;
		}
		if (Im.CONTENT_ITEM_TYPE.equals(mimeType))
		{
			return Contact.Phone.TYPE_XMPP;
		}
		if (SipContactsSynchronizationManager.isVippieId(number.trim()))
		{
			return Contact.Phone.TYPE_VIPPIE_ID;
		}
		switch (androidType)
		{
			case Phone.TYPE_HOME:
				return Contact.Phone.TYPE_HOME;
			case Phone.TYPE_MOBILE:
				return Contact.Phone.TYPE_MOBILE;
			case Phone.TYPE_WORK:
				return Contact.Phone.TYPE_WORK;
			default:
				return Contact.Phone.TYPE_OTHER;
		}
	}
	
	/**
	 * The contact with the highest id, which is the one added last; null for an empty phone book.
	 */
	@Override
	public Contact getLastAddedContact()
	{
		long id = Contact.ID_INVALID;
		Cursor cursor = mResolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, null, null,
				Contacts._ID + " DESC");
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					id = cursor.getLong(0);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return (id >= 0) ? fetch(id, false) : null;
	}
	
	// changes
	
	/**
	 * Writes the contact's SIP address (Contact.getSipUri) to the phone book, replacing the ones
	 * it had; a contact without a SIP uri loses its SIP addresses. Unsaved contacts are skipped.
	 */
	@Override
	public void saveContact(Contact contact)
	{
		if (contact == null || contact.getId() < 0)
		{
			return;
		}
		String id = String.valueOf(contact.getId());
		long rawContactId = -1;
		Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + " = ?", new String[] { id }, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					rawContactId = cursor.getLong(0);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		if (rawContactId < 0)
		{
			Log.w("ContactsRepositoryImpl: no raw contact for " + contact);
			return;
		}
		mResolver.delete(Data.CONTENT_URI, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] { id, SipAddress.CONTENT_ITEM_TYPE });
		if (contact.getSipUri() != null)
		{
			ContentValues values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE);
			values.put(SipAddress.SIP_ADDRESS, contact.getSipUri().getUriString());
			values.put(SipAddress.TYPE, SipAddress.TYPE_OTHER);
			mResolver.insert(Data.CONTENT_URI, values);
		}
	}
	
	@Override
	public boolean delete(Contact c)
	{
		if (c.getId() < 0)
		{
			return false;
		}
		return mResolver.delete(getContactUri(c), null, null) > 0;
	}
	
	private static Uri getContactUri(Contact c)
	{
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getId());
	}
	
	// intents
	
	@Override
	public Intent requestView(Contact c)
	{
		return new Intent(Intent.ACTION_VIEW, getContactUri(c));
	}
	
	@Override
	public Intent requestEdit(Contact c)
	{
		return new Intent(Intent.ACTION_EDIT, getContactUri(c));
	}
	
	@Override
	public Intent requestAddNew()
	{
		return new Intent(ContactsContract.Intents.Insert.ACTION, Contacts.CONTENT_URI);
	}
	
	@Override
	public Intent requestPick()
	{
		return new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
	}
	
	/**
	 * Maps the INTENT_INSERT_* names to the platform's insert extras; other names come back
	 * unchanged.
	 */
	@Override
	public String getIntentInsertIdentifier(String name)
	{
		if (INTENT_INSERT_NAME.equals(name))
		{
			return ContactsContract.Intents.Insert.NAME;
		}
		if (INTENT_INSERT_PHONE.equals(name))
		{
			return ContactsContract.Intents.Insert.PHONE;
		}
		if (INTENT_INSERT_EMAIL.equals(name))
		{
			return ContactsContract.Intents.Insert.EMAIL;
		}
		if (INTENT_INSERT_IM_PROTOCOL.equals(name))
		{
			return ContactsContract.Intents.Insert.IM_PROTOCOL;
		}
		if (INTENT_INSERT_IM_HANDLE.equals(name))
		{
			return ContactsContract.Intents.Insert.IM_HANDLE;
		}
		return name;
	}
	
	/**
	 * Maps a value name (IM_PROTOCOL_JABBER) to its CommonDataKinds value; -1 for unknown names.
	 */
	@Override
	public int getCommonDataKindsValues(String mimeType)
	{
		if (IM_PROTOCOL_JABBER.equals(mimeType))
		{
			return Im.PROTOCOL_JABBER;
		}
		return -1;
	}
	
	// photos
	
	@Override
	public Bitmap getContactPhoto(final Contact contact, final IImageRepository.IImageRepositoryCallback<Contact> callback)
	{
		if (contact == null || contact.getId() < 0)
		{
			return null;
		}
		final long id = contact.getId();
		synchronized (mPhotos)
		{
			Bitmap bitmap = mPhotos.get(id);
			if (bitmap != null || mPhotosMissing.contains(id) || !mPhotosRequested.add(id))
			{
				return bitmap;
			}
		}
		postPhotoLoad(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap bitmap = loadPhoto(id);
				if (callback != null)
				{
					callback.onImageReady(contact, bitmap);
				}
			}
		});
		return null;
	}
	
	/**
	 * The photo of the contact that owns the phone's number.
	 */
	@Override
	public Bitmap getContactPhoto(final Contact.Phone phone, final IImageRepository.IImageRepositoryCallback<Contact.Phone> callback)
	{
		if (phone == null)
		{
			return null;
		}
		postPhotoLoad(new Runnable()
		{
			@Override
			public void run()
			{
				long id = lookupByNumber(phone.getUri().getUriString());
				Bitmap bitmap = (id >= 0) ? loadPhoto(id) : null;
				if (callback != null)
				{
					callback.onImageReady(phone, bitmap);
				}
			}
		});
		return null;
	}
	
	private synchronized void postPhotoLoad(Runnable task)
	{
		if (mPhotoHandler == null)
		{
			mPhotoThread = new HandlerThread("ContactPhotos");
			mPhotoThread.start();
			mPhotoHandler = new Handler(mPhotoThread.getLooper());
		}
		mPhotoHandler.post(task);
	}
	
	private Bitmap loadPhoto(long id)
	{
		synchronized (mPhotos)
		{
			Bitmap cached = mPhotos.get(id);
			if (cached != null || mPhotosMissing.contains(id))
			{
				mPhotosRequested.remove(id);
				return cached;
			}
		}
		Bitmap bitmap = null;
		try
		{
			InputStream in = Contacts.openContactPhotoInputStream(mResolver, ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
			if (in != null)
			{
				try
				{
					bitmap = BitmapFactory.decodeStream(in);
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			Log.w("ContactsRepositoryImpl: photo load failed for " + id + ": " + e);
		}
		synchronized (mPhotos)
		{
			mPhotosRequested.remove(id);
			if (bitmap != null)
			{
				mPhotos.put(id, bitmap);
			}
			else
			{
				mPhotosMissing.add(id);
			}
		}
		return bitmap;
	}
}
