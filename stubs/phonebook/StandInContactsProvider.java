/*
 * Stand-in for the phone's own contacts provider (authority com.android.contacts), which Robolectric lacks. It is
 * not part of the app: the start (Launcher) and the tests register it as the phone would have it. It keeps the
 * ContactsContract tables the app reads and writes (contacts, raw_contacts, data, phone_lookup, a contact's photo)
 * in an in-memory SQLite database, stores what is inserted and answers queries from that. One raw contact makes one
 * contact (contact_id = the raw contact's _id); a StructuredName row gives the contact its display name, also when
 * the row is updated.
 * insertFromIntent does what the phone's contacts app does with an Insert intent when the user saves it.
 */
package phonebook;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class StandInContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, RAW_CONTACTS = 4, RAW_CONTACT = 5,
			DATA = 6, DATA_ROW = 7, PHONE_LOOKUP = 8;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ROW);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		}
		mDb.execSQL(data.append(')').toString());
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " display_name TEXT, account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
		mDb.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, display_name AS display_name_alt,"
				+ " (SELECT COUNT(*) > 0 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
				+ Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r WHERE deleted = 0");
		mDb.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, r.display_name AS display_name"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// the phone's provider collates names by locale; plain SQLite has no LOCALIZED collation
		String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				return mDb.query("contacts", projection, selection, args, null, null, order);
			case CONTACT:
				return mDb.query("contacts", projection, where("_id", selection), withId(args, uri), null, null, order);
			case CONTACT_PHOTO:
				return mDb.query("data_view", projection, "contact_id = ? AND mimetype = ?", new String[] {
						uri.getPathSegments().get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null, null, null);
			case RAW_CONTACTS:
				return mDb.query("raw_contacts", projection, selection, args, null, null, order);
			case RAW_CONTACT:
				return mDb.query("raw_contacts", projection, where("_id", selection), withId(args, uri), null, null, order);
			case DATA:
				return mDb.query("data_view", projection, selection, args, null, null, order);
			case DATA_ROW:
				return mDb.query("data_view", projection, where("_id", selection), withId(args, uri), null, null, order);
			case PHONE_LOOKUP:
				return lookup(uri.getLastPathSegment(), projection);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The contacts that have a phone number equal to the given one (as the phone compares numbers). */
	private Cursor lookup(String number, String[] projection) {
		String[] columns = projection != null ? projection
				: new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER };
		MatrixCursor result = new MatrixCursor(columns);
		List<Long> found = new ArrayList<Long>();
		Cursor phones = mDb.query("data_view", new String[] { "contact_id", "display_name", "data1" }, "mimetype = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
		try {
			while (phones.moveToNext()) {
				if (found.contains(phones.getLong(0)) || !PhoneNumberUtils.compare(number, phones.getString(2))) {
					continue;
				}
				found.add(phones.getLong(0));
				MatrixCursor.RowBuilder row = result.newRow();
				for (String column : columns) {
					row.add(PhoneLookup._ID.equals(column) || PhoneLookup.CONTACT_ID.equals(column) ? phones.getLong(0)
							: PhoneLookup.DISPLAY_NAME.equals(column) ? phones.getString(1)
							: PhoneLookup.NUMBER.equals(column) ? phones.getString(2) : null);
				}
			}
		} finally {
			phones.close();
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				id = mDb.insert("raw_contacts", "display_name", values);
				mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
				break;
			case DATA:
				id = mDb.insert("data", null, values);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
					mDb.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
							new Object[] { values.getAsString(StructuredName.DISPLAY_NAME), values.getAsLong(Data.RAW_CONTACT_ID) });
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int count;
		switch (MATCHER.match(uri)) {
			case CONTACT:
			case RAW_CONTACT:
				String id = uri.getLastPathSegment();
				mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", new String[] { id });
				count = mDb.delete("raw_contacts", "contact_id = ?", new String[] { id });
				break;
			case DATA:
				count = mDb.delete("data", "_id IN (SELECT _id FROM data_view" + (selection == null ? "" : " WHERE " + selection)
						+ ")", args);
				break;
			case DATA_ROW:
				count = mDb.delete("data", where("_id", selection), withId(args, uri));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			changed();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int count;
		switch (MATCHER.match(uri)) {
			case DATA:
				count = mDb.update("data", values, "_id IN (SELECT _id FROM data_view" + (selection == null ? "" : " WHERE "
						+ selection) + ")", args);
				break;
			case DATA_ROW:
				count = mDb.update("data", values, where("_id", selection), withId(args, uri));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			// as the phone's provider does, a contact's display name follows its name row
			mDb.execSQL("UPDATE raw_contacts SET display_name = (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id"
					+ " AND mimetype = ?) WHERE _id IN (SELECT raw_contact_id FROM data WHERE mimetype = ?)",
					new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE });
			changed();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
			case CONTACT:
				return Contacts.CONTENT_ITEM_TYPE;
			case CONTACTS:
				return Contacts.CONTENT_TYPE;
			default:
				return null;
		}
	}

	/** The caller's selection, then the row's id: withId puts the id after the caller's arguments. */
	private static String where(String column, String selection) {
		return (selection == null ? "" : "(" + selection + ") AND ") + column + " = ?";
	}

	private static String[] withId(String[] args, Uri uri) {
		String[] all = new String[(args == null ? 0 : args.length) + 1];
		if (args != null) {
			System.arraycopy(args, 0, all, 0, args.length);
		}
		all[all.length - 1] = String.valueOf(ContentUris.parseId(uri));
		return all;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
	}

	/**
	 * What the phone's contacts app does when the user saves the contact an Insert intent opened: a new contact with
	 * the intent's name, phones (with their types; a type given as a label becomes a custom phone) and IM handle.
	 * Returns the new contact's uri, which that app hands back as the result's data.
	 */
	public static Uri insertFromIntent(android.content.ContentResolver resolver, Intent intent) {
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		String name = intent.getStringExtra(Insert.NAME);
		if (name != null) {
			ContentValues values = row(raw, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, name);
			resolver.insert(Data.CONTENT_URI, values);
		}
		String[][] phones = { { Insert.PHONE, Insert.PHONE_TYPE }, { Insert.SECONDARY_PHONE, Insert.SECONDARY_PHONE_TYPE },
				{ Insert.TERTIARY_PHONE, Insert.TERTIARY_PHONE_TYPE } };
		for (String[] phone : phones) {
			if (intent.getStringExtra(phone[0]) == null) {
				continue;
			}
			ContentValues values = row(raw, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, intent.getStringExtra(phone[0]));
			Object type = intent.getExtras().get(phone[1]);
			if (type instanceof Integer) {
				values.put(Phone.TYPE, (Integer) type);
			} else {
				values.put(Phone.TYPE, Phone.TYPE_CUSTOM);
				values.put(Phone.LABEL, type == null ? null : type.toString());
			}
			resolver.insert(Data.CONTENT_URI, values);
		}
		if (intent.getStringExtra(Insert.IM_HANDLE) != null) {
			ContentValues values = row(raw, Im.CONTENT_ITEM_TYPE);
			values.put(Im.DATA, intent.getStringExtra(Insert.IM_HANDLE));
			values.put(Im.PROTOCOL, intent.getIntExtra(Insert.IM_PROTOCOL, Im.PROTOCOL_JABBER));
			resolver.insert(Data.CONTENT_URI, values);
		}
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, raw);
	}

	private static ContentValues row(long rawContactId, String mimeType) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, mimeType);
		return values;
	}
}
