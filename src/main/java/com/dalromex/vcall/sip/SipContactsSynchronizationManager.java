/*
 * Keeps a remote contact-list service in step with the device address book, and tracks which phone
 * numbers and user IDs belong to service users. When SIP registration changes into the OK state,
 * init() reloads the last accepted JSON list from a private file. It then either compares that
 * list with the repository on a worker thread, or, when the file is missing or unparsable, clears
 * the vippie_numbers table and uploads everything. Repository change events are debounced through
 * mHandler and feed the same comparison, which posts partial update and remove lists and, on
 * success, saves the fresh snapshot. Pushed add and delete messages write vippie_numbers rows, an
 * in-memory set mirrors those rows, and registered listeners are told after each change.
 */
package com.dalromex.vcall.sip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.VippieDatabase;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.http.IResultSetter;
import com.dalromex.vcall.http.ThreadWithResult;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a repository change listener through open() and as a SIP manager listener.
 * mContacts holds the last list the server accepted, while the vippie_numbers table and mCache
 * hold the per-number results passed to onNewToAdd and onNewToDelete.
 */
public class SipContactsSynchronizationManager implements
		ContactsRepository.ContactsChangeListener, ISipManager.SipManagerListener
{
	/**
	 * Message codes handled by mHandler: MSG_CHECK runs the delayed change check and MSG_VERIFY
	 * the count verification.
	 */
	public final static int	MSG_CHECK	= 0;
	public final static int	MSG_VERIFY	= 1;
	/**
	 * Delay in milliseconds before a queued check runs; each new change request removes the
	 * pending one, so a burst of events within 3000 ms collapses into one check.
	 */
	public final static int	CHECK_DELAY	= 3000;
	/**
	 * Verification runs 60000 ms after it is scheduled, on the thread that owns mHandler.
	 */
	public final static int	VERIFY_DELAY = 60000;
	/**
	 * Values sent as the "sm" form field of request(), telling the service which operation the
	 * "cl" payload is for.
	 */
	private final static String LIST_PART_REMOVE = "remove";
	private final static String LIST_PART_UPDATE = "update";
	private static final String LIST_FULL_UPDATE = "full";
	private static final String LIST_VERIFY = "verify";
	private static final String LIST_FACEBOOK_SYNC = "facebook";
	private static final String LIST_GOOGLE_SYNC = "google";
	/**
	 * Name of the app-private file holding the last list the server accepted; readJsonFromFile and
	 * saveJsonToFile both use it.
	 */
	public static final String contactsFile = "vconlist";
	
	private final static String JSON_CONTACT_USERS = "users";
    private static final String JSON_CONTACT_PHONES = "phones";
	
	private VippieContactsCache mCache = new VippieContactsCache();

	/**
	 * Column positions that match the order of localProjection.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_VIPPIE_ID = 1;
	private static final int INDEX_PHONE_NUMBER = 2;
	private static final int INDEX_VIPPIE_NUMBER = 3;
	private static final int INDEX_OS = 4;
	private static final int INDEX_MARK = 5;

	/**
	 * Equals the 0 that request() returns on any exception, so verifyContacts can tell a failed
	 * post from a real server status.
	 */
	private static final int VERIFY_POST_ERROR = 0;

	/**
	 * Length bounds are exclusive: a string number passes only with 8 to 14 characters, and a
	 * parsed number only when it is above 999999 and below 999999999999999.
	 */
	public static int MAX_NUMBER_LENGTH = 15;
	public static Long MAX_NUMBER_AS_LONG = 999999999999999L;
	public static int MIN_NUMBER_LENGTH = 7;
	public static Long MIN_NUMBER_AS_LONG = 999999L;
	
	/**
	 * Written by worker threads (full update and change check) and read on the handler thread,
	 * hence volatile; it stays null until init parses the file or a full update succeeds.
	 */
	private volatile JSONArray mContacts;
	/**
	 * Set from the full-update worker thread through its result setter.
	 */
	private boolean mFullUpdateResult;
	/**
	 * Serializes requestFullUpdate with the body of each change check, so a comparison never runs
	 * while a full upload is replacing the list.
	 */
	private final Object mSyncLock = new Object();
	
	/**
	 * Copy-on-write set: notification loops iterate a snapshot, so listeners may add or remove
	 * themselves during a callback, and adding the same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<IOnSyncContactsListener> mListeners = new CopyOnWriteArraySet<IOnSyncContactsListener>();
	
	/**
	 * Shared app database; every query and write below targets its vippie_numbers table.
	 */
	private SQLiteDatabase mDb;

	private static final String[] localProjection = new String[] {
			"id",
			"vippie_id",
			"phone_number",
			"vippie_number",
			"vippie_os",
			"vippie_mark"
	};

	/**
	 * Single endpoint that every request() posts to, whatever the operation.
	 */
	private static final String	WS_PROFILE_LINK		= "https://contacts-sync.example/contacts.ashx";

	/**
	 * Keys of the per-contact JSON built by createJsonFromContact and read back by the verify
	 * counters and comparison helpers.
	 */
	private static final String	JSON_CONTACT_NAME		= "name";
	private static final String	JSON_CONTACT_NUMBER		= "number";
	private static final String	JSON_CONTACT_ID		= "id";
	private static final String	JSON_CONTACT_OS			= "os";
	private static final String	JSON_CONTACT_MARK			= "mark";
	private static final String	JSON_CONTACT_NUMBERS	= "numbers";
	private Context			mContext;
	
	/**
	 * Only stores the context and database; nothing is registered or loaded until open() is called
	 * and a registration result arrives. The mHandler field initializer runs before this body, so
	 * the Handler binds to the Looper of the constructing thread.
	 */
	public SipContactsSynchronizationManager(final Context context)
	{
		mContext = context;
		mDb = VippieDatabase.getDatabase();
		
	}
	
	/**
	 * Subscribes to repository changes; each later change reaches onContacsChanged and so the
	 * debounced check. Pair with close().
	 */
	public void open()
	{
		 Log.d("Sip contacts synchronisation: open() registering contacts listener");
		VippieApplication.getContactsRepository()
				.registerListener(SipContactsSynchronizationManager.this);
	}
	
	public void close()
	{
		VippieApplication.getContactsRepository()
				.unregisterListener(SipContactsSynchronizationManager.this);
	}
	
	/**
	 * The cache is rebuilt first so later lookups reflect the table. The result of
	 * readJsonFromFile decides the path: the "error" sentinel or text that is not a JSON array
	 * wipes vippie_numbers and starts a full upload thread; otherwise the parsed list becomes
	 * mContacts and is compared on a worker thread. Either way verification is scheduled and
	 * listeners get onSipContactsSyncInited without waiting for the worker.
	 */
	private synchronized void init()
	{
		rebuildCache();
		String json = readJsonFromFile();
		
		if(json.equals("error"))
		{
			// Clears every vippie_numbers row, then uploads every contact as if for the first
			// time.
			mDb.delete("vippie_numbers", null, null);
			Log.d("SipContactsSync: error reading contacs file, clear all vippie numebrs and do full update!");
			handleContactsFullUpdate();
		}
		else
		{
			try
			{
				// Stored before the check, so the worker, which prefers mContacts over its
				// argument, compares against this list.
				mContacts = new JSONArray(json);
				checkForChanges(mContacts);
			}
			catch (JSONException e)
			{
				Log.d("SipContactsSync: error reading contacs file, clear all vippie numebrs and do full update!", e);
				mDb.delete("vippie_numbers", null, null);
				handleContactsFullUpdate();
			}
		}
		scheduleVerifyIfNeeded();
		this.notifyContactsSyncManagerInited();
	}
	
	/**
	 * Replaces any pending verify message, so repeated calls still produce one verification 60000
	 * ms after the latest call.
	 */
	public void scheduleVerifyIfNeeded()
	{
		if(!wasVerifyDoneToday())
		{
			mHandler.removeMessages(MSG_VERIFY);
			mHandler.sendEmptyMessageDelayed(MSG_VERIFY,VERIFY_DELAY);
			Log.d("SipContactsSync: verify scheduled");
		}
		else
		{
			Log.d("SipContactsSync: verify not needed");
		}
	}
	
	/**
	 * Returns false in every case, so scheduleVerifyIfNeeded always takes the scheduling branch.
	 */
	private boolean wasVerifyDoneToday()
	{
		return false;
	}
	
	/**
	 * True when actual's year is not earlier and its day of year is later than previous's; for
	 * example day 41 against day 40 of the same year gives true, and day 40 against day 40 gives
	 * false.
	 */
	public boolean isDayAfter(final Date actual, final Date previous)
	{
		Calendar calActual = Calendar.getInstance();
		Calendar calPrevio = Calendar.getInstance();
		
		calActual.setTime(actual);
		calPrevio.setTime(previous);
		
		boolean is = calActual.get(Calendar.YEAR) >= calPrevio
				.get(Calendar.YEAR)
				&& calActual.get(Calendar.DAY_OF_YEAR) > calPrevio
						.get(Calendar.DAY_OF_YEAR);
		return is;
	}
	
	/**
	 * A number passes when it has neither "*" nor "#" and its length is 8 to 14 characters;
	 * "48123456789" (11 characters) passes, "1234567" (7) does not.
	 */
	public static boolean verifyNumber(final String phone)
	{
		return !doNumbercontainForbiddenChars(phone) && isNumberProperLength(phone);
	}

	public static boolean doNumbercontainForbiddenChars(final String phone)
	{
		return phone.contains("*") || phone.contains("#");
	}

	public static boolean isNumberProperLength(final String phone)
	{
		// Both bounds are strict, so a length equal to MIN_NUMBER_LENGTH or MAX_NUMBER_LENGTH
		// fails.
		return phone.length() > MIN_NUMBER_LENGTH && phone.length() < MAX_NUMBER_LENGTH;
	}

	public static boolean isNumberProperLength(final Long phone)
	{
		// Works on the parsed value, so leading zeros no longer count: "0012345678" parses to
		// 12345678, which passes as an 8-digit value.
		return phone > MIN_NUMBER_AS_LONG && phone < MAX_NUMBER_AS_LONG;
	}
	
	/**
	 * User IDs pass through unchanged; everything else is normalized by PhoneNumberVippie with the
	 * country code from settings, so uploads and table lookups use the same form.
	 */
	public static String prepareNumber(String toPrepare)
	{
		if(!isVippieId(toPrepare))
		{
			String userCountryCode = VippieApplication.getSettings()
					.getCoutryCode();
			toPrepare = PhoneNumberVippie.prepareNumber(toPrepare,
					userCountryCode);
		}
		return toPrepare;
	}
	
	public static boolean isVippieId(String toCheck)
	{
		// An ID starts with a letter, except text that starts with "int" followed by seven digits:
		// "alice" is an ID, "int1234567x" and "4812345" are not.
		return toCheck.matches("\\A[A-Za-z].*") && !toCheck.matches("\\Aint[0-9]{7}.*");
	}
	
	/**
	 * Holds both this object's monitor and mSyncLock while it reads the repository and posts the
	 * whole list with the "full" operation, so a running change check delays it. Only a 200 reply
	 * replaces mContacts and rewrites the file. Any other status, including the 0 from a failed
	 * post, returns false and leaves the saved list as it was.
	 */
	public synchronized boolean requestFullUpdate()
	{
		Log.e("I'm doing full update!");
		
		synchronized (mSyncLock)
		{
		JSONArray temp = getJsonFromPhone();
		if (temp != null)
		{
			int response = request(temp.toString(), LIST_FULL_UPDATE);
			Log.d("Full update sent contacts " + temp.length());
			
			if (response == 200)
			{
				mContacts = temp;
				saveJsonToFile(mContacts.toString());
				return true;
			}
			Log.d("Server response after full update: " + response);
		}
		}
		return false;
	}
	
	/**
	 * Takes a fresh snapshot of every repository contact.
	 */
	public JSONArray getJsonFromPhone()
	{
		ContactsRepository contacts = VippieApplication.getContactsRepository();
		Contact[] temp = contacts.fetch();
		
		return getJsonFromContacts(temp);
	}
  
  /**
   * Contacts that throw, such as those with an empty display name, are left out. So are those that
   * yield null because they have no valid number and no user entry, so the array can be shorter
   * than the input.
   */
  public JSONArray getJsonFromContacts(Contact[] contact)
  {
    JSONObject newObject;
    JSONArray jRootItem = new JSONArray();
    
    for (Contact c : contact)
    {
      newObject = null;  
      try
      {
        newObject = createJsonFromContact(c);
      }
      catch (JSONException e)
      {
        Log.e("SipContactSynch: error creating contact " + c.getId() );
      }
      if (newObject != null)
      {
        jRootItem.put(newObject);
      }
    }
    
    return jRootItem;
	}
	
	/**
	 * Returns the server status, or 0 on failure; callers treat only 200 as success.
	 */
	public int requestPartUpdate(JSONArray object)
	{
			int response = request(object.toString(), LIST_PART_UPDATE);
			Log.d("Server response after part update: " + response + "| Sip server registration status: "+SipManager.getInstance().isRegistered());
			return response;
	}
	
	public int requestPartDelete(JSONArray object)
	{
			int response = request(object.toString(), LIST_PART_REMOVE);
			Log.d("Server response after part delete: " + response + "| Sip server registration status: "+SipManager.getInstance().isRegistered());
			return response;
	}
	
	/**
	 * Posts login, password, list and operation as form fields and expects the body to be a
	 * decimal status code. Any exception, including a non-numeric body rejected by
	 * Integer.parseInt, is logged and yields 0.
	 */
	public static int request(final String contactList, final String method)
	{
			try
			{
				final Settings settings = VippieApplication.getSettings();
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						4);
				nameValuePairs.add(new BasicNameValuePair("l", settings
						.getUserName()));
				nameValuePairs.add(new BasicNameValuePair("p", settings
						.getPassword()));
				nameValuePairs.add(new BasicNameValuePair("cl", contactList));
				nameValuePairs.add(new BasicNameValuePair("sm", method));
				FastPostHttp http = new FastPostHttp();
				try
				{
					int result = Integer.parseInt(http.request(
							nameValuePairs, WS_PROFILE_LINK));
					return result;
				} catch (Exception e)
				{
					Log.e(e);
				}
			} catch (Exception e)
			{

				Log.e("SipContactsSynchronizationManager request error: " + e);
			}
		return 0;
	}

  /**
   * Throws when the display name is null or empty, and returns null when the contact has neither a
   * valid number nor a user entry. Otherwise the object holds id, name and whichever of numbers
   * and users is non-empty.
   */
  private JSONObject createJsonFromContact(Contact c) throws JSONException
  {
    String name = c.getDisplayName();
    
    if (StringUtils.isNullOrEmpty(name))
    {
      throw new JSONException("SipContactsSynch: name can't be empty");
    }
    
    JSONObject jContact = new JSONObject();
    boolean hasSth = false;
    jContact.put(JSON_CONTACT_ID, c.getId());
    jContact.put(JSON_CONTACT_NAME, name);
    
    JSONArray jNumbers = createJsonNumbersFromContact(c);
    if (jNumbers.length() > 0)
    {
      try
      {
        jContact.put(JSON_CONTACT_NUMBERS, jNumbers);
        hasSth = true;
      }
      catch (JSONException e)
      {
        Log.e("SipContactsSyncMgr sth failed creating object from contact",e);
      }
    }
    
    JSONArray jUsers = createJsonUsersFromContact(c);
    if(jUsers.length() > 0)
    {
      hasSth = true;
      try
      {
        jContact.put(JSON_CONTACT_USERS, jUsers);
      }
      catch (JSONException e)
      {
        Log.e("SipContactsSyncMgr sth failed creating object from contact",e);
      }
    }
    if(hasSth == false)
    {
      jContact = null;
    }
    return jContact;
  }
  
  /**
   * Turns each type-6 entry with a non-empty URI into a user object with name, os and mark. os and
   * mark come from vippie_numbers and fall back to "" and 0 when the ID has no row. A put failure
   * still appends the partly filled object.
   */
  private JSONArray createJsonUsersFromContact(Contact c)
  {
    JSONArray jUsers = new JSONArray();
    JSONObject jUser;
    
    for(Contact.Phone phone_entry : c.getPhones())
    {
      String vippieId = phone_entry.getUri().getUriString();
      if(! StringUtils.isNullOrEmpty(vippieId) )
      {
        // type 6 marks a Vippie user entry
        if(phone_entry.getType() == 6 )
        {
          jUser = new JSONObject();
          try
          {
            jUser.put(JSON_CONTACT_NAME, vippieId);
            String os = getPlatformForNumber(vippieId);
            int mark = getMarkForNumber(vippieId);
            jUser.put(JSON_CONTACT_OS, os);
            jUser.put(JSON_CONTACT_MARK, mark);
          }
          catch (JSONException e)
          {
            Log.e("SipContactsSync: error creating user jsonObject from contact" ,e);
          }
          jUsers.put(jUser);
        }
      }
    }
    return jUsers;
  }
  
  /**
   * Keeps non-type-6 entries whose URI, after normalization, has no "*" or "#", is 8 to 14
   * characters long, parses as a long and lies within the numeric bounds. The number is stored as
   * a JSON long, while os and mark are looked up by the normalized string.
   */
  private JSONArray createJsonNumbersFromContact(Contact c)
  {
    JSONArray jNumbers = new JSONArray();
    JSONObject jNumber;
    
    for(Contact.Phone phone_entry : c.getPhones())
    {
      String phone = phone_entry.getUri().getUriString();
      if(!(phone == null))
      {
        if(phone_entry.getType() != 6 )
        {
          // Checked before prepareNumber, and again inside verifyNumber after it, so the symbols
          // are refused in both the raw and the normalized form.
          if(!doNumbercontainForbiddenChars(phone))
          {
            phone = prepareNumber(phone);
			if(verifyNumber(phone))
            {
              jNumber = new JSONObject();
              try
              {
                // Text that is not a plain integer throws NumberFormatException, and the entry is
                // dropped after logging.
                final Long number = Long.parseLong(phone);
                if(isNumberProperLength(number))
                {
                  jNumber.put(JSON_CONTACT_NUMBER, number);
                  String os = getPlatformForNumber(phone);
                  int mark = getMarkForNumber(phone);
                  jNumber.put(JSON_CONTACT_OS, os);
                  jNumber.put(JSON_CONTACT_MARK, mark);
                  jNumbers.put(jNumber);
                }
                else
                {
                  // Thrown only to reach the catch below, which logs and skips this entry.
                  throw new Exception("Number "+number+" is not a proper one");
                }
              }
              catch (JSONException e)
              {
                Log.e("SipContactsSync: error creating number jsonObject from contact", e);
              } catch (NumberFormatException e)
              {
                Log.e("SipContactsSync: error creating number jsonObject from contact", e);
              } catch (Exception e)
              {
                Log.e("SipContactsSync: error creating number jsonObject from contact", e);
              }
            }
          }
        }
      }
    }
    return jNumbers;
  }
	
	/**
	 * With no saved list all five counts are 0. A status other than 200 and other than 0 is
	 * answered with a full upload. A 0 skips the upload and also leaves the verify date unsaved.
	 */
	public void verifyContacts()
	{
		int acc = 0;
		int anc = 0;
		int vcc = 0;
		int vnc = 0;
		int vuc = 0;
		
		if(mContacts != null)
		{
			// Example: two contacts, one with numbers A and B where only A has a vippie_numbers
			// row, the other with one user entry that has no row, give acc 2, anc 2, vcc 1, vnc 1,
			// vuc 1.
			acc = mContacts.length();
			anc = calculateAnc();
			vcc = calculateVcc();
			vnc = calculateVnc();
			vuc = calculateVuc();
			Log.e("SipContactsSynch: verify: acc = " + acc + " anc = "+ anc + "vcc = "+ vcc + "vnc = "+ vnc + "vuc = "+ vuc + "vippie numbers: "+getVippieNumbersCount());
		}
		int response = postVerify(acc,anc,vcc,vnc,vuc);
		if(response != 200 && response != VERIFY_POST_ERROR)
		{
			handleContactsFullUpdate();
		}
		if(response != VERIFY_POST_ERROR)
		{
			saveVerifyDate();
		}
	}
	
	private void saveVerifyDate()
	{
		final SettingsEditor settingsEditor = VippieApplication.getSettings()
				.getEditor();
		final Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		// Stored as locale-dependent text from Date.toLocaleString under the
		// "last_contacts_verify" setting and committed at once.
		settingsEditor.get("last_contacts_verify").setValue(date.toLocaleString());
		settingsEditor.commit();
	}

	/**
	 * Sends the five counts as strings in one JSON object with the "verify" operation; a JSON
	 * error returns VERIFY_POST_ERROR without posting.
	 */
	private int postVerify(int acc, int anc, int vcc, int vnc, int vuc)
	{
		JSONObject data = new JSONObject();
		int request = VERIFY_POST_ERROR;
		
	  try
	  {
		  data.put("acc", String.valueOf(acc));
		  data.put("anc", String.valueOf(anc));
		  data.put("vcc", String.valueOf(vcc));
		  data.put("vnc", String.valueOf(vnc));
		  data.put("vuc", String.valueOf(vuc));
		  request = request(data.toString(),LIST_VERIFY);
		  Log.d("SipContactsSync after verify response: "+request);
	  } catch (JSONException e)
	  {
		Log.e("SipContactsSync: problem posting verify contacts", e);
	  }
		return request;
	}

	// all number count
	private int calculateAnc()
	{
		// Sums the lengths of every numbers array; a malformed entry stops the loop and the
		// partial sum is returned.
		int anc = 0;
		try
		{
			for (int i = 0; i < mContacts.length(); i++)
			{
				final JSONObject contact = mContacts.getJSONObject(i);
				if (contact.has(JSON_CONTACT_NUMBERS))
				{
					final JSONArray numbers = contact
							.getJSONArray(JSON_CONTACT_NUMBERS);
					anc = anc + numbers.length();
				}
			}
		}
		catch (Exception e)
		{
			Log.e("SipContactsSyncManager: problem calculating anc", e);
		}
		return anc;
	}
	
	// vippie contact count
	private int calculateVcc()
	{
		// Counts each contact once even when several of its numbers or users match: the number
		// check runs first, and continue skips the user check on a hit.
		int vcc = 0;
		try
		{
			boolean isVippieContact;
			for (int i = 0; i < mContacts.length(); i++)
			{
				final JSONObject contact = mContacts.getJSONObject(i);

				isVippieContact = calculateVccByNumber(contact);
				if (isVippieContact)
				{
					vcc++;
					continue;
				}
				isVippieContact = calculateVccByUser(contact);
				if(isVippieContact)
				{
					vcc++;
					continue;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("SipContactsSyncManager: problem calculating vcc", e);
		}
		return vcc;
	}

	/**
	 * getString returns the stored long as decimal text, which is then matched against the
	 * phone_number column.
	 */
	private boolean calculateVccByNumber(JSONObject contact) throws JSONException
	{
		if(contact.has(JSON_CONTACT_NUMBERS))
		{
			final JSONArray numbers = contact
					.getJSONArray(JSON_CONTACT_NUMBERS);
			for (int k = 0; k < numbers.length(); k++)
			{
				final String number = numbers.getJSONObject(k).getString(
						JSON_CONTACT_NUMBER);
				if (isVippieNumber(number))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * User names go through the same phone_number lookup as numbers, since handleUsersArray stores
	 * user IDs in that column.
	 */
	private boolean calculateVccByUser(JSONObject contact) throws JSONException
	{
		if(contact.has(JSON_CONTACT_USERS))
		{
			final JSONArray numbers = contact.getJSONArray(JSON_CONTACT_USERS);
			for (int k = 0; k < numbers.length(); k++)
			{
				final String number = numbers.getJSONObject(k).getString(
						JSON_CONTACT_NAME);
				if (isVippieNumber(number))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	// vippie numbers count
	private int calculateVnc()
	{
		// Unlike calculateVcc, counts every matching number, so a contact with two matched numbers
		// adds 2.
		int vnc = 0;
		try
		{
			for (int i = 0; i < mContacts.length(); i++)
			{
				final JSONObject contact = mContacts.getJSONObject(i);
				if (contact.has(JSON_CONTACT_NUMBERS))
				{
					final JSONArray numbers = contact
							.getJSONArray(JSON_CONTACT_NUMBERS);
					for (int k = 0; k < numbers.length(); k++)
					{
						final String number = numbers.getJSONObject(k).getString(
								JSON_CONTACT_NUMBER);
						if (isVippieNumber(number))
						{
							vnc++;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("SipContactsSyncManager: problem calculating vcc", e);
		}
		return vnc;
	}

	//vippie users count
	private int calculateVuc()
	{
		// Counts user entries whether or not they have a row in the table.
		int vuc = 0;
		try
		{
			for (int i = 0; i < mContacts.length(); i++)
			{
				final JSONObject contact = mContacts.getJSONObject(i);
				if (contact.has(JSON_CONTACT_USERS))
				{
					final JSONArray users = contact
							.getJSONArray(JSON_CONTACT_USERS);
					vuc = vuc + users.length();
				}
			}
		}
		catch (Exception e)
		{
			Log.e("SipContactsSyncManager: problem calculating vuc", e);
		}
		return vuc;
	}
	
	/**
	 * Debounce for repository change events: pending checks are removed and a new one is queued
	 * 3000 ms ahead, so only the last event of a burst runs a check.
	 */
	public void checkForChanges()
	{
		Message msg = mHandler.obtainMessage(MSG_CHECK);
		Log.d("SipContactsSync: Removing all pending checks and asigning new one with delay of "+CHECK_DELAY);
		mHandler.removeMessages(MSG_CHECK);
		mHandler.sendMessageDelayed(msg, CHECK_DELAY);
	}
	
	/**
	 * Does nothing until init or a full update has set mContacts, so changes before then are not
	 * compared.
	 */
	public void doCheckForChanges()
	{
		if(mContacts != null)
		{
			checkForChanges(mContacts);
		}
	}
	
	/**
	 * The synchronized lock covers only the start of the worker thread; the worker runs the
	 * comparison and the posts under mSyncLock, against the latest saved list. The snapshot of
	 * repository contacts is taken once inside the worker. After a
	 * successful delete or update, that same snapshot becomes the new mContacts and file content.
	 */
	private synchronized boolean checkForChanges(final JSONArray toCheck)
	{
				// Always returns true; the outcome of the worker shows only through mContacts, the
				// file and listener callbacks.
				Log.d("SipContactsSync doing check for changes ");
			 Runnable runnable = new Runnable()
			 {

	               @Override
	               public void run()
	               {
	            	   synchronized (mSyncLock)
	            	   {
	            	   // toCheck is used only while mContacts is still null.
	            	   JSONArray current = mContacts != null ? mContacts : toCheck;
	            	   JSONArray toUpdate = new JSONArray();
	            	   JSONArray toDelete = new JSONArray();
	            	   ContactsRepository contacts = VippieApplication.getContactsRepository();
	            	   Contact[] temp = contacts.fetch();
	            	   
	          		 doContactsCheckNew(current,toUpdate,temp);
	          		 try
	          		 {
	  					Log.d("Json changes: \n "+toUpdate.toString(2));
	  				} catch (JSONException e)
	  				{
	  					e.printStackTrace();
	  				}
	          		 
	                 // Deletions are found by asking the repository for each saved id, apart from
	                 // the snapshot taken above.
	                 checkForDeleted(current, contacts, toDelete);
	                 boolean repoNeedUpdate = false;
	                 // The remove list goes out before the update list. Listeners hear "" only
	                 // after the matching rows are gone and the cache has been rebuilt.
	                 if(toDelete.length() > 0)
	                 {
	            		Log.d("I'm doing part delete, "+toDelete.toString());
	                	int response = requestPartDelete(toDelete);
	                	 if(response == 200)
	                	 {
	                		 deleteVippieContacts(toDelete);
	                		 
	         	   		     repoNeedUpdate = true;
	         	   		     notifyContactChanged("");
	                	 }
	                 }
	                 
	                 if(toUpdate.length() > 0)
	                 {
	               	    Log.d("I'm doing part update");
	                	int response = requestPartUpdate(toUpdate);
	              	   	if(response == 200)
	         	   		{
	         	   			repoNeedUpdate = true;
	         	   		}
	                 }
	         	  	
	         	   if(repoNeedUpdate)
	         	   {
	         		   mContacts = getJsonFromContacts(temp);
	         		   saveJsonToFile(mContacts.toString());
	         		   Log.d("Repo Updated");
	         	   }
	            	   }
	              }
			 };
	          // A new thread per check; checks that overlap wait on mSyncLock and run one after
	          // another.
	          new Thread(runnable).start();
	          return true;
}
  
  /**
   * Field-by-field variant: a contact missing from toCheck is added whole. Otherwise name, then
   * numbers, then users are compared, and the first difference adds the rebuilt object.
   */
  private void doContactsCheck(JSONArray toCheck, JSONArray toUpdate,
      Contact[] temp)
  {
    JSONObject contact;
    JSONObject newObject;
    Boolean needUpdate;

    for (Contact c : temp)
    {
      needUpdate = false;
      contact = getJsonContactById(c.getId(), toCheck);
      if (contact == null)
      {
        // new contact
        newObject = null;
        try
        {
          newObject = createJsonFromContact(c);
        } catch (JSONException e)
        {
          e.printStackTrace();
        }
        if (newObject != null)
        {
          toUpdate.put(newObject);
        }
      } else
      {
        try
        {
          // check if nothing changed
          if (hasNameChanged(c, contact))
          {
            needUpdate = true;
          } else if (haveNumbersChanged(c, contact))
          {
            needUpdate = true;
          } else if (hasUserChanged(c, contact))
          {
            needUpdate = true;
          }

          if (needUpdate)
          {
            newObject = createJsonFromContact(c);
            if (newObject != null)
            {
              toUpdate.put(newObject);
            }
          }
        } catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Builds the full upload object for each repository contact and adds it when its id is absent
   * from toCheck or the saved object differs by areJsonContactsEqual. Contacts that produce no
   * object add nothing to toUpdate.
   */
  private void doContactsCheckNew(JSONArray toCheck, JSONArray toUpdate,
      Contact[] temp)
  {
    JSONObject contact;
    JSONObject newContact;
    
    for (Contact c : temp)
    {
      contact = getJsonContactById(c.getId(), toCheck);
      newContact = null;
      try
      {
        newContact = createJsonFromContact(c);
      } catch (JSONException e)
      {
        Log.e("SipContacySynch: error creating contact " + c.getId(),e );
      }
      
      if(newContact != null)
      {
        if(contact == null)
        {
          // new contact
          toUpdate.put(newContact);
        }
        else
        {
          // update or the same
          // check if data the same
          try
          {
            if(! areJsonContactsEqual(newContact,contact))
            {
              // send new contact data
              toUpdate.put(newContact);
            }
          } catch (JSONException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Equal means the same name and the same count of number and user strings, with nothing left
   * after removeAll; order, os and mark are ignored. For example, numbers "1","2" against "2","1"
   * are equal, and "1","1" against "1","2" also count as equal because removeAll drops every copy
   * of "1".
   */
  private boolean areJsonContactsEqual(JSONObject a, JSONObject b) throws JSONException
  {
    ArrayList<String> dataA = new ArrayList<String>();
    ArrayList<String> dataB = new ArrayList<String>();
    String name;
    boolean equal = false;
    
    // A missing name throws, and the caller then leaves the contact out of toUpdate.
    name = a.getString("name");
    // with equal names, compare numbers and users
    if( name.equals(b.getString("name")))
    {
      loadNumbers(a,dataA);
      loadNumbers(b,dataB);
      loadUsers(a,dataA);
      loadUsers(b,dataB);
      
      if(dataA.size() == dataB.size() )
      {
        dataA.removeAll(dataB);
        if(dataA.size() <= 0)
        {
          equal = true;
        }
      } 
    }
    
    return equal;
  }

  /**
   * Appends the "name" of each user entry to the same list that loadNumbers fills, so numbers and
   * users are compared as one pool of strings.
   */
  private void loadUsers(JSONObject a, ArrayList<String> dataA) throws JSONException
  {
    JSONArray users;
    String  user;

    if (a.has("users"))
    {
      users = a.getJSONArray("users");
      for (int j = 0; j < users.length(); j++)
      {
        user = users.getJSONObject(j)
            .getString("name");
        dataA.add(user);
      }
    }
  }

  /**
   * getString renders a stored long as its decimal digits, so numbers compare as text.
   */
  private void loadNumbers(JSONObject a, ArrayList<String> dataA) throws JSONException
  {
    JSONArray numbers;
    String  number;

    if (a.has("numbers"))
    {
      numbers = a.getJSONArray("numbers");
      for (int j = 0; j < numbers.length(); j++)
      {
        number = numbers.getJSONObject(j)
            .getString("number");
        dataA.add(number);
      }
    }
  }

  /**
   * Compares the saved name with the current display name; a null display name counts as changed.
   */
  private boolean hasNameChanged(Contact c, JSONObject contact)
      throws JSONException
  {
    return !contact.getString("name")
        .equals(c.getDisplayName());
  }
  
  /**
   * Each type-6 entry overwrites needUpdate, so the result is the match outcome of the last such
   * entry. A saved object with no users array returns true at the first type-6 entry, and a
   * contact with no type-6 entries returns false.
   */
  private boolean hasUserChanged(Contact c, JSONObject contact) throws JSONException
  {
    JSONArray users;
    String user;
    boolean needUpdate = false;
    
    for (Contact.Phone phone_entry : c.getPhones())
    {
      user = phone_entry.getUri().getUriString();
      if(phone_entry.getType() != 6 )
      {
        continue;
      }
      
      if (contact.has("users"))
      {
        // compare all
        users = contact.getJSONArray("users");
        needUpdate = true;
        for (int j = 0; j < users.length(); j++)
        {
          Log.d("User from json: "+ users.getJSONObject(j)
              .getString("name") + " user from contact: " + user);
          if (users.getJSONObject(j)
              .getString("name")
              .equals(user))
          {
            needUpdate = false;
            break;
          }
        }
      }
      else
      {
        // if json does not have "users"
        needUpdate = true;
        break;
      }
    }
    return needUpdate;
  }
  
  /**
   * Returns true at the first valid non-type-6 number that is absent from the saved numbers, or at
   * once when the saved object has no numbers array; otherwise returns false.
   */
  private Boolean haveNumbersChanged(Contact c, JSONObject contact)
      throws JSONException
  {
    JSONArray numbers;
    String tempPhone;
    boolean needUpdate = false;

    for (Contact.Phone phone_entry : c.getPhones())
    {
      tempPhone = phone_entry.getUri().getUriString();
      tempPhone = prepareNumber(tempPhone);
	  if (verifyNumber(tempPhone) && !(phone_entry
	      .getType() == 6))
      {
        if (contact.has("numbers"))
        {
          numbers = contact.getJSONArray("numbers");
          needUpdate = true;
          for (int j = 0; j < numbers.length(); j++)
          {
            if (numbers.getJSONObject(j)
                .getString("number")
                .equals(tempPhone))
            {
              needUpdate = false;
              break;
            }
          }
        }
        else
        {
          // case if json does not have numbers
          needUpdate = true;
          return true;
        }
        if (needUpdate)
        {
          return needUpdate;
        }
      }
    }
    return needUpdate;
  }
  
  /**
   * Adds the id of each saved contact that fetch(id, true) no longer returns; a saved entry
   * without a readable id is logged and skipped.
   */
  private void checkForDeleted(JSONArray toCheck,
      ContactsRepository contacts, JSONArray toDelete)
  {
    for (int j = 0; j < toCheck.length(); j++)
    {
      try
      {
        if (contacts.fetch(toCheck.getJSONObject(j)
            .getLong("id"), true) == null)
        {
          // contact was deleted or filtered
          toDelete.put(toCheck.getJSONObject(j)
              .getLong("id"));
        }
      } catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }
	
	
	/**
	 * Deletes rows whose vippie_id matches each removed contact id. removeVippieNumberById leaves
	 * mCache alone, so the cache is rebuilt from the table after the loop.
	 */
	private void deleteVippieContacts(JSONArray toDelete)
	{
		for (int j = 0; j < toDelete.length(); j++)
        {
       	   try
       	   {
       		Long id = toDelete.getLong(j);
      		if(id != null)
       		{
        		  int amount = this.removeVippieNumberById(id);
        		  Log.d("SipContactsSync: removed "+amount+" rows");
       		}
       	} 
       	catch (Exception e)
       	{
       		e.printStackTrace();
       	}
       }
		rebuildCache();
	}
	   
  /**
   * Linear search by id; entries without a numeric id are skipped, and null means not found, which
   * the comparison treats as a new contact.
   */
  private JSONObject getJsonContactById(long id, JSONArray contacts)
  {
    JSONObject contact;
    for(int i = 0 ; i < contacts.length() ; i++)
    {
      try
      {
        if(contacts.getJSONObject(i).getLong("id") == id)
        {
          contact = contacts.getJSONObject(i);
          return contact;
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return null;
  }
	
	/**
	 * Replaces the file contents with the given text in the platform default charset. Returns
	 * false on any I/O failure, which leaves the caller's in-memory list ahead of the file.
	 */
	private Boolean saveJsonToFile(final String json)
	{
		try
		{
            FileOutputStream fos = mContext.openFileOutput(contactsFile, Context.MODE_PRIVATE);
            fos.write(json.getBytes());
            fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the file text, or the sentinel "error" when the file is missing or unreadable, which
	 * init answers with a full upload. The buffer is sized by available() and filled by a single
	 * read.
	 */
	private String readJsonFromFile()
	{
		String json;
		try
		{
            FileInputStream fis = mContext.openFileInput(contactsFile);
            InputStreamReader isr = new InputStreamReader(fis);
     
            char[] inputBuffer = new char[fis.available()];
             
            isr.read(inputBuffer);
             
            json = new String(inputBuffer);
             
            isr.close();
            fis.close();
		}
        catch (FileNotFoundException e)
		{
			e.printStackTrace();
            json = "error";
		}
        catch (IOException e)
		{
			e.printStackTrace();
            json = "error";
		}
        return json;
	}
	
   public void addContactListener(
            final IOnSyncContactsListener contactListener)
    {
        mListeners.add(contactListener);
    }

    public void removeContactListener(
            final IOnSyncContactsListener contactListener)
    {
        mListeners.remove(contactListener);
    }

    /**
     * Passes a login string to each listener, or "" when the change is a removal with no single
     * login.
     */
    public void notifyContactChanged(String registeredIntvippieID)
    {
        for (final IOnSyncContactsListener contactListener : mListeners)
        {
            contactListener.onSynchronizedContactsChanged(registeredIntvippieID);
        }
    }
    
    /**
     * Fired after init has started its work, and again after each successful full upload.
     */
    public void notifyContactsSyncManagerInited()
    {
        for (final IOnSyncContactsListener contactListener : mListeners)
        {
            contactListener.onSipContactsSyncInited();
        }
    }

  /**
   * Handles a pushed add message. A "phones" array takes precedence, so a message carrying both
   * arrays is read only for phones; invalid JSON is logged and ignored.
   */
  public void onNewToAdd(String response)
  {
    try
    {
      JSONObject object = new JSONObject(response);
      if(object.has("phones"))
      {
        handlePhonesArray(object);
      }
      else if(object.has("users"))
      {
        handleUsersArray(object);
      }
    }
    catch (JSONException e)
    {
      Log.d("SipContactsSynchronization: error in adding new vippie contact",e);
    }
  }

  /**
   * Each entry needs id, n, l and os; a missing key throws and stops the loop, keeping the rows
   * already written. Listeners are notified per entry with its login.
   */
  private void handlePhonesArray(JSONObject object) throws JSONException
  {
    String os;
    JSONArray phonesArray = object.getJSONArray("phones");
    for (int i = 0; i < phonesArray.length(); i++)
    {
      JSONObject phone = phonesArray.getJSONObject(i);
      int id = phone.getInt("id");
      Long number = phone.getLong("n");
      Long login = phone.getLong("l");
      os = phone.getString("os");
      addNewToDatabase(id, number, login, os);
      notifyContactChanged(String.valueOf(login));
    }
  }
  
  /**
   * Same as the phones form, but the user ID from "u" goes into the phone_number column, which is
   * why ID lookups use the same queries as numbers.
   */
  private void handleUsersArray(JSONObject object) throws JSONException
  {
    String os;
    JSONArray usersArray = object.getJSONArray("users");
    for (int i = 0; i < usersArray.length(); i++)
    {
      JSONObject user = usersArray.getJSONObject(i);
      int id = user.getInt("id");
      String vippieId = user.getString("u");
      Long login = user.getLong("l");
      os = user.getString("os");
      addNewToDatabase(id, vippieId, String.valueOf(login), os);
      notifyContactChanged(String.valueOf(login));
    }
  }
  
  private void addNewToDatabase(int id, Long number, Long login, String os)
  {
    addNewToDatabase(id,String.valueOf(number),String.valueOf(login),os);
  }
  
  /**
   * Updates when the number already has a row and inserts otherwise; mark is always 1 for pushed
   * entries.
   */
  private void addNewToDatabase(int id, String number, String login, String os)
  {
    if (isVippieNumber(number))
    {
      updateVippieNumber(number, login, 1, id, os);
    }
    else
    {
      insertVippieNumber(number, login, 1, id, os);
    }
  }
	
	/**
	 * Removes rows and cache entries by the "n" number of each entry. Listeners are told once with
	 * "" after the loop, and a malformed entry aborts the rest without notifying.
	 */
	public void onNewToDelete(String response)
	{
		JSONObject object;
		JSONArray contactsArray;
		try
		{
			object = new JSONObject(response);
			contactsArray = object.getJSONArray("phones");
			for(int i = 0 ; i < contactsArray.length() ; i++)
			{
				Long number;
				int id;
				
				id = contactsArray.getJSONObject(i).getInt("id");
				number = contactsArray.getJSONObject(i).getLong("n");
				this.removeVippieNumber(String.valueOf(number));

			}
			notifyContactChanged("");
		}
		catch (JSONException e)
		{
			Log.d("SipContactsSynchronization: error in deleting vippie contact");
			e.printStackTrace();
		}
	}
	
	@Override
	public void onContacsChanged()
	{
		// Routes every repository change through the debounced check, never straight to a worker.
		checkForChanges();
	}
	
	/**
	 * Replaces the cache with the distinct phone_number values now in the table; needed after bulk
	 * deletes that bypass the cache.
	 */
	public void rebuildCache()
	{
		 Cursor cursor = mDb.query ( true, "vippie_numbers", new String[]{"phone_number"}, null, null, null, null, null, null );
		 mCache.clear();
		 while ( cursor.moveToNext ( ) )
		 {
			 mCache.add(cursor.getString(0));
		 }
		 cursor.close();
	}
	
	
	/**
	 * Reverse lookup from login to phone number, returning "" when there is none. The argument is
	 * a LIKE pattern, so SQLite matches ASCII letters case-insensitively and treats "%" and "_" as
	 * wildcards.
	 */
	public String getNumberForVippie(String number)
	{
		String VippieNumber = "";
	    Cursor cursor =
	            mDb.query ( true, "vippie_numbers", new String[]{"phone_number"}, "vippie_number LIKE ?",
	                                new String[]{number}, null, null, null, null );
	        if(cursor.moveToFirst()){
	        	VippieNumber = cursor.getString(0);
	        	cursor.close();
	        }
	        else
	            cursor.close();
	    return VippieNumber;
	}
	
	/**
	 * Queries the table directly, so it also reflects rows deleted by id before the cache is
	 * rebuilt.
	 */
	public boolean isVippieNumber(final String number)
	{
		boolean found = true;
	  
	  Cursor cursor =
	            mDb.query ( true, "vippie_numbers", new String[]{"vippie_number"}, "phone_number LIKE ?",
	                                new String[]{number}, null, null, null, null );
	        if(cursor.moveToFirst())
	            cursor.close();
	        else
	        {
	            cursor.close();
	            found = false;
	        }
	    return found;
	}
	
	
	/**
	 * Returns the login for a number, or "" when no row matches.
	 */
	public String getVippieLoginForNumber(final String number)
	{
		String VippieNumber = "";
	    Cursor cursor =
	            mDb.query ( true, "vippie_numbers", new String[]{"vippie_number", "phone_number"}, "phone_number LIKE ?",
	                                new String[]{number}, null, null, null, null );
	        if(cursor.moveToFirst()){
	        	VippieNumber = cursor.getString(0);
	        	cursor.close();
	        }
	        else{
	            cursor.close();
	            Log.v("Vippie number for number not found");
	        }
	    return VippieNumber;
	}
	
	/**
	 * Returns 0 when the number has no row.
	 */
	public int getMarkForNumber(final String number)
	{
		int mark = 0;
	    Cursor cursor =
	            mDb.query ( true, "vippie_numbers", new String[]{"vippie_mark"}, "phone_number LIKE ?",
	                                new String[]{number}, null, null, null, null );
	        if(cursor.moveToFirst()){
	        	mark = cursor.getInt(0);
	        	cursor.close();
	        }
	        else{
	            cursor.close();
	        }
	    return mark;
	}
	
	/**
	 * Returns "" when the number has no row.
	 */
	public String getPlatformForNumber(String number)
	{
		String platform = "";
	    Cursor cursor =
	            mDb.query ( true, "vippie_numbers", new String[]{"vippie_os"}, "phone_number LIKE ?",
	                                new String[]{number}, null, null, null, null );
	        if(cursor.moveToFirst()){
	        	platform = cursor.getString(0);
	        	cursor.close();
	        }
	        else{
	            cursor.close();
	        }
	    return platform;
	}
	
	/**
	 * True only when the stored os is exactly "bb"; a missing row leaves os empty and gives false.
	 */
	public boolean isBlackBerryNumber(String number)
	{
		String os = "";
		    Cursor cursor =
		            mDb.query ( true, "vippie_numbers", new String[]{"vippie_os"}, "phone_number LIKE ?",
		                                new String[]{number}, null, null, null, null );
		        if(cursor.moveToFirst())
		        {
		        	os = cursor.getString(0);
		        }
		        cursor.close();
		    return "bb".equals(os);
	}

	
	/**
	 * Adds the row and keeps mCache in step with the table.
	 */
	private void insertVippieNumber(String number, String VippieNumber, int mark, int vippie_id, String os)
	{
			ContentValues values = new ContentValues();
	        values.put("phone_number", number);
	        values.put("vippie_number", VippieNumber);
	        values.put("vippie_mark", mark);
	        values.put("vippie_id", vippie_id);
	        values.put("vippie_os", os);
		 	 mDb.insert("vippie_numbers", null, values);
			 mCache.add(number);
	}
	
	/**
	 * Matches phone_number exactly, unlike the LIKE lookups, and falls back to insert when no row
	 * was changed.
	 */
	private void updateVippieNumber(String number, String VippieNumber, int mark, int vippie_id, String os)
	{
			ContentValues values = new ContentValues();
	        values.put("phone_number", number);
	        values.put("vippie_number", VippieNumber);
	        values.put("vippie_mark", mark);
	        values.put("vippie_id", vippie_id);
	        values.put("vippie_os", os);
	 	    if (mDb.update("vippie_numbers", values, "phone_number = ?", new String[]{number}) == 0)
	 	    {
	 	    	insertVippieNumber(number, VippieNumber, mark, vippie_id, os);
	 	    }
	}
	
	
	/**
	 * Removes from the cache first, then from the table; returns the number of rows removed.
	 */
	public int removeVippieNumber(String number)
	{
		mCache.remove(number);
		String whereClause = "phone_number LIKE ? ";
		String[] whereArgs = new String[]{number};
		final int i = mDb.delete("vippie_numbers", whereClause, whereArgs);
		
		return i;
	}
	
	/**
	 * Leaves mCache untouched; deleteVippieContacts rebuilds it afterwards.
	 */
	public int removeVippieNumberById(Long id)
	{
		String whereClause = "vippie_id LIKE ? ";
		String[] whereArgs = new String[]{String.valueOf(id)};
		final int i = mDb.delete("vippie_numbers", whereClause, whereArgs);
		
		return i;
	}
	
	// we check if any phone number should be marked as Vippie
	// contact. We use cache to save CPU time.
	public boolean hasVippieNumber(final List<Contact.Phone> list)
	{
		// Each number is normalized before the set lookup, and the first hit returns true; an
		// empty list gives false.
		for(Contact.Phone phone : list)
		{
	      String number = phone.getUri().getUriString();
	      number = prepareNumber(number);
	      if(mCache.isVippieNumber(number))
	      {
	    	  return true;
	      }
	    }
		return false;
	}
	
	/**
	 * Set membership finds the first matching phone, then the login is read from the table.
	 * Returns null when no phone is cached, and "" if the cache holds a number the table lacks.
	 */
	public String containsVippieNumberCached(final List<Contact.Phone> list)
	{
		String vippieNumber = null;
		for(Contact.Phone phone : list)
		{
	      String number = phone.getUri().getUriString();
	      number = prepareNumber(number);
	      if(mCache.isVippieNumber(number))
	      {
	    	   vippieNumber = getVippieLoginForNumber(number);
	    	   break;
	      }
	    }
		return vippieNumber;
	}
	
	public String containsVippieNumber(final List<Contact.Phone> list, boolean useCache)
	{
		// Chooses between the set-first lookup and the table-only lookup.
		return useCache ? containsVippieNumberCached(list) : containsVippieNumber(list);
	}
	
	/**
	 * Table-only variant that returns the first stored login among the phones, or null.
	 */
	public String containsVippieNumber(final List<Contact.Phone> list)
	{
		String VippieNumber;
		for(Contact.Phone phone : list)
		{
		  Cursor cursor =
		            mDb.query(true, "vippie_numbers", new String[]{"vippie_number"}, "phone_number LIKE ?",
		                                new String[]{prepareNumber(phone.getUri().getUriString())}, null, null, null, null );
	        if(cursor.moveToFirst())
	        {
	        	VippieNumber = cursor.getString(0);
	        	cursor.close();
	        	return VippieNumber;
	        }
	        else if(cursor != null)
	           cursor.close();
	    }
	  return null;
	}
	
	/**
	 * Returns the original phone objects, not the normalized numbers, for each phone whose number
	 * has a table row.
	 */
	public List<Contact.Phone> getVippiePhones(final List<Contact.Phone> list)
	{
		List<Contact.Phone> temp = new ArrayList<Contact.Phone>();
		for(Contact.Phone phone : list)
		{
	      String number = phone.getUri().getUriString();
	      number = prepareNumber(number);
	      if(isVippieNumber(number))
	      {
	    	  temp.add(phone);
	      }
	    }
		return temp;
	}
  
  /**
   * Total rows in vippie_numbers, logged next to the verify counts.
   */
  private int getVippieNumbersCount()
  {
    int vcc = 0;
    Cursor cursor = mDb.rawQuery("select count(*) from vippie_numbers", null);
    if (cursor.moveToFirst())
    {
      vcc = cursor.getInt(0);
    }
    cursor.close();
    return vcc;
  }
	
	/**
	 * Runs requestFullUpdate on its own thread and hands the boolean to the result setter
	 * installed by handleContactsFullUpdate.
	 */
	private class FullContactsUpdateThread extends ThreadWithResult
	{
		@Override
		public void run()
		{
			Boolean result = requestFullUpdate();
			setter.setResult(result);
		}
	}
	
	/**
	 * Set of phone_number values mirroring the table; its methods are synchronized because worker
	 * threads and the handler thread both use it.
	 */
	private class VippieContactsCache
	{
		private HashSet<String> mCachedVippieNumbers = new HashSet<String>();
		public VippieContactsCache()
		{
			
		}
		
		public synchronized void add(String number)
		{
			mCachedVippieNumbers.add(number);
		}
		
		public synchronized void remove(String number)
		{
			mCachedVippieNumbers.remove(number);
		}
		
		public synchronized boolean isVippieNumber(String number)
		{
			return mCachedVippieNumbers.contains(number);
		}
		
		public synchronized void clear()
		{
			mCachedVippieNumbers.clear();
		}
	}
	
	/**
	 * Starts the upload without waiting. On success listeners receive onSipContactsSyncInited; on
	 * failure nothing is reported.
	 */
	private void handleContactsFullUpdate()
	{
		IResultSetter resultSetter = new IResultSetter()
		{
			@Override
			public void setResult(Boolean result){
				mFullUpdateResult = result;
				if(mFullUpdateResult)
				{
					notifyContactsSyncManagerInited();
				}
				
			}
		};
		Log.d("SipServersManager: thread start");
		FullContactsUpdateThread thread = new FullContactsUpdateThread();
		thread.setResultSetter(resultSetter);
		
		thread.start();
	}
	
	/**
	 * Runs on the Looper of the thread that created the manager. MSG_CHECK only starts a worker,
	 * while MSG_VERIFY performs its HTTP post on this thread.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case MSG_CHECK:
					doCheckForChanges();
					break;
				case MSG_VERIFY:
					verifyContacts();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public void onOpen(ISipManager sipManager)
	{
	}
	
	@Override
	public void onClose(ISipManager sipManager)
	{
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager)
	{
		
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int result, int lastResult,
			String[] infos)
	{
		// Runs init only on a transition into REGISTRATION_STATUS_OK: a failed status followed by
		// OK triggers it, while OK after OK does not.
		if(result == AbstractSipManager.REGISTRATION_STATUS_OK && lastResult != AbstractSipManager.REGISTRATION_STATUS_OK)
		{
			Log.d("SipContactsSync: sip registration status changed from "+lastResult+ " into "+result + " so init()");
			init();
		}
	}

	@Override
	public void onReady(ISipManager sipManger)
	{
		
	}
	
  /**
   * Returns the raw URI of the first phone whose normalized number has a row, or null; the login
   * read from that row is discarded.
   */
  public String phoneForVippieNumber(List<Contact.Phone> phones)
  {
    Cursor cursor = null;
    for (Contact.Phone phone : phones)
    {
      String number = prepareNumber(phone.getUri().getUriString());
      if (number != null)
      {
        cursor =
            mDb.query(true, "vippie_numbers", new String[]
            {
              "vippie_number"
            }, "phone_number LIKE ?", new String[]
            {
              number
            }, null, null, null, null);
        if (cursor.moveToFirst())
        {
          cursor.getString(0);
          cursor.close();
          return phone.getUri().getUriString();
        }
      }
      if (cursor != null)
      {
        cursor.close();
      }
    }
    return null;
  }
}
