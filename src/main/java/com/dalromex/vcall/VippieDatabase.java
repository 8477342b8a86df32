package com.dalromex.vcall;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvatra.util.Log;

/**
 * Vippie database implementation, provides creation and access to database used in Vippie project.
 * 
 */
public class VippieDatabase extends SQLiteOpenHelper {
	/**
	 *  Table for storing call list data. 
	 */
	public static final String TABLE_CALLLOG = "calllog";
	public static final String KEY_CALLOG_ID = "id";
	public static final String KEY_CALLOG_NUMBER = "number";
	public static final String KEY_CALLOG_TYPE = "type";
	public static final String KEY_CALLOG_DURATION = "duration";
	public static final String KEY_CALLOG_DISPLAY_NAME = "display_name";
	public static final String KEY_CALLOG_DATE = "date";
	
	/**
	 *  Table for storing messages.
	 */
	public static final String TABLE_MESSAGES = "messages";
	public static final String KEY_MESSAGE_ID = "id";
	public static final String KEY_MESSAGE_ADDR = "address";
	public static final String KEY_MESSAGE_DATE = "date";
	public static final String KEY_MESSAGE_BODY = "body";
	public static final String KEY_MESSAGE_STATUS = "status";
	public static final String KEY_MESSAGE_FOLDER = "folder";
	public static final String KEY_MESSAGE_ATT_TYPE = "att_type";
	public static final String KEY_MESSAGE_DELIVERY_CONFIRMATION_ID = "delivery_conf_id";
	public static final String KEY_MESSAGE_LOGIN = "login";
	
	/**
	 *  Table for detected Vippie numbers.
	 */
	public static final String TABLE_VIPPIE_NUMBERS = "vippie_numbers";
	public static final String KEY_NUMBERS_ID = "id";
	public static final String KEY_NUMBERS_PHONE_NUMBER = "phone_number";
	public static final String KEY_NUMBERS_VIPPIE_NUMBER = "vippie_number";
	public static final String KEY_NUMBERS_MARK = "vippie_mark";
	public static final String KEY_NUMBERS_VIPPIE_ID = "vippie_id";
	public static final String KEY_NUMBERS_OS = "vippie_os";
	
	/**
	 *  Table for storing detected Vippie contacts. 
	 */
	public static final String TABLE_CONTACTS = "contacts";
	public static final String KEY_CONTACTS_KEY = "key";
	public static final String KEY_CONTACTS_NUMBER = "sip_number";
	public static final String KEY_CONTACTS_LOGIN = "sip_login";
	
	/**
	 *  Table for storing contacts' avatars.
	 */
	public static final String TABLE_VIPPIE_AVATARS = "vippie_avatars";
	public static final String KEY_AVATAR_ID = "id";
	public static final String KEY_AVATAR_VIPPIE_LOGIN = "vippie_login";
	public static final String KEY_AVATAR_LAST_CHANGE = "avatar_last_change";
	public static final String KEY_AVATAR_THUMBNAIL_FILENAME = "avatar_thumbnail_fialename";
	public static final String KEY_AVATAR_FILENAME = "avatar_filename";
	public static final String KEY_AVATAR_DOWNLOADED = "downloaded";
	
	/** 
	 * Table for storing XMPP messages
	 */
        public static final String TABLE_XMPP_MESSAGES = "xmpp_messages";
        
	/** 
	 * Table for storing XMPP contacts.
	 */
        public static final String TABLE_XMPP_CONTACTS = "xmpp_contacts";
        
	public static final String KEY_XMPP_CONTACT_ID = "id";
        public static final String KEY_XMPP_CONTACT_JID = "jid";
        public static final String KEY_XMPP_CONTACT_NAME = "name";
        public static final String KEY_XMPP_CONTACT_LAST_PRESENCE_STATUS = "last_presence_status";
        
        public static final String[] KEYS_XMPP_CONTACT = new String[] {
            KEY_XMPP_CONTACT_ID, KEY_XMPP_CONTACT_JID, KEY_XMPP_CONTACT_NAME, KEY_XMPP_CONTACT_LAST_PRESENCE_STATUS
        };
        
	private static final String DATABASE_NAME = "data";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade. Each new version needs its own step in
	 * applyDatabaseUpgrades, or existing installs keep the older schema.
	 */
	private static final int DATABASE_VERSION = 13;
	
	/* CREATE */
	public static final String DATABASE_CREATE_CALLLOG_TABLE = "CREATE TABLE calllog (id integer primary key autoincrement, number text not null, type integer, duration integer, display_name text not null, date text);";
	public static final String DATABASE_CREATE_MESSAGE_TABLE = "CREATE TABLE messages (id integer primary key autoincrement, address text not null, body text, status text, date date text, folder text, att_type text, delivery_conf_id text, login text not null);";
        /**
         * IF NOT EXISTS lets both the upgrade step and createTables run this even when the table
         * is already there.
         */
        public static final String DATABASE_CREATE_XMPP_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS xmpp_messages (id integer primary key autoincrement, address text not null, body text, status text, date date text, folder text, att_type text);";
        public static final String DATABASE_CREATE_XMPP_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS xmpp_contacts (id integer primary key autoincrement, jid text unique not null, name text, last_presence_status text);";
	public static final String DATABASE_CREATE_NUMBERS_TABLE = "CREATE TABLE vippie_numbers (id integer primary key autoincrement, phone_number text not null, vippie_number text not null, vippie_mark integer, vippie_id integer, vippie_os text);";
	/**
	 * The table has no primary key, so the schema allows duplicate keys.
	 */
	public static final String DATABASE_CREATE_CONTACTS_TABLE = "CREATE TABLE contacts (key text not null, sip_number text, sip_login text);";
	public static final String DATABASE_CREATE_AVATART_TABLE = "CREATE TABLE vippie_avatars (id integer primary key autoincrement, vippie_login text not null, avatar_last_change text not null, avatar_thumbnail_fialename text, avatar_filename text, downloaded text);";
	
	/* UPDATES */
	public static final String DATABASE_ALTER_MESSAGE_TABLE_ADD_LOGIN = "ALTER TABLE messages ADD COLUMN login text not null default ''"; 
	
	/** Instance of {@link SQLiteDatabase} used by application through this helper class. */
	private static SQLiteDatabase mDb = null;
	
	/**
	 * Private, so only open() creates the helper, and the process shares one static handle.
	 */
	private VippieDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(String.format("VippieDatabase - onUpgrade: %d -> %d", oldVersion, newVersion));

		boolean recreateNeeded = false;
		/**
		 * Do not perform attempt to update so old database ({@code v < 10}).
		 */
		if (oldVersion < 10) {
			recreateNeeded = true;
		} else {
			try {
				// All upgrade steps share one transaction. If any step throws, none of them
				// commit, and the tables are dropped and rebuilt, losing stored rows.
				db.beginTransaction();
				applyDatabaseUpgrades(db, oldVersion, newVersion);
				db.setTransactionSuccessful();
				Log.i("VippieDatabase - onUpgrade successful!");
			} catch (Exception e) {
				Log.e("VippieDatabase - Error while upgrading database - recreate needed");
				recreateNeeded = true;
			} finally {
				// Ending without setTransactionSuccessful rolls back the partial upgrade.
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
		
		if (recreateNeeded) {
			recreateDatabase(db);
		}
		
	}

	/**
	 * Drop existing database tables and create new database structure.
	 * @param db {@link SQLiteDatabase} structure of which will be recreated
	 */
	private void recreateDatabase(SQLiteDatabase db) {
		Log.d("VippieDatabase - recreating database");
		dropTables(db);
		createTables(db);
	}

        // 10, 11, 12, 13  (10 -> 11, 12, 13), (11 -> 12, 13), (12 -> 13)
	
	/**
	 * Perform particular steps to bring old version of database to recent version.
	 * 
	 * @param db {@link SQLiteDatabase} structure of which will be altered
	 * @param oldVersion old version from which database will be updated
	 * @param newVersion desired final version that database structure will have
	 */
	private void applyDatabaseUpgrades(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("VippieDatabase - applying database upgrades");

		// Each step runs when the version range crosses it, in ascending order. For example, 11 to
		// 13 creates the XMPP tables and then alters messages, and 12 to 13 only alters. This step
		// drops the messages table, so its rows are lost.
		if( oldVersion <= 10 && newVersion > 10) {
			Log.v("Recreating messages table");
			db.execSQL("DROP TABLE IF EXISTS messages");
			db.execSQL(DATABASE_CREATE_MESSAGE_TABLE);
		}

		if( oldVersion <= 11 && newVersion > 11) {
			Log.v("Creating xmpp messages table");
			db.execSQL(DATABASE_CREATE_XMPP_MESSAGE_TABLE);
			
			Log.v("Creating xmpp contacts table");
			db.execSQL(DATABASE_CREATE_XMPP_CONTACTS_TABLE);
		}

		// Skipped from 10 and below, where the recreated messages table already has login.
		if( oldVersion > 10 && oldVersion <= 12 && newVersion > 12) {
			Log.v("Altering messages table");
			// In SQLite, adding a NOT NULL column needs a non-null default, so existing rows get
			// ''.
			db.execSQL(DATABASE_ALTER_MESSAGE_TABLE_ADD_LOGIN);
		}
		
	}

	/**
	 * Open the writable "data" database if it is not open yet.
	 * 
	 * @param context Android context
	 */
	public static void open(Context context) {
		// Only the first successful call opens the database, and later calls reuse it. If opening
		// fails, mDb stays null, so getDatabase returns null and the next open retries.
		if (mDb == null) {
			try {
				mDb = (new VippieDatabase(context)).getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Error getting writable database");
			}
		}
	}
	
	/**
	 * Get instance of {@link SQLiteDatabase}
	 * @return {@link SQLiteDatabase} instance if helper is open, null otherwise
	 */
	public static SQLiteDatabase getDatabase() {
		return mDb;
	}
	
	/**
	 * After release, getDatabase returns null until open is called again.
	 */
	public static void release() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * Create database tables
	 * @param db {@link SQLiteDatabase} to be used
	 */
	private void createTables(SQLiteDatabase db) {
		// The plain CREATE statements fail on existing tables, so this runs only on an empty
		// database or after dropTables. It must create every table that dropTables removes.
		db.execSQL(DATABASE_CREATE_CONTACTS_TABLE);
		db.execSQL(DATABASE_CREATE_CALLLOG_TABLE);
		db.execSQL(DATABASE_CREATE_MESSAGE_TABLE);
                db.execSQL(DATABASE_CREATE_XMPP_MESSAGE_TABLE);
                db.execSQL(DATABASE_CREATE_XMPP_CONTACTS_TABLE);
                db.execSQL(DATABASE_CREATE_NUMBERS_TABLE);
		db.execSQL(DATABASE_CREATE_AVATART_TABLE);	
	}
	
	/**
	 * Drop all tables 
	 * @param db {@link SQLiteDatabase} to be used
	 */
	private void dropTables(SQLiteDatabase db) {
		// IF EXISTS lets this run on older schemas that lack the XMPP tables.
		db.execSQL("DROP TABLE IF EXISTS contacts");
		db.execSQL("DROP TABLE IF EXISTS calllog");
		db.execSQL("DROP TABLE IF EXISTS messages");
                db.execSQL("DROP TABLE IF EXISTS xmpp_messages");
                db.execSQL("DROP TABLE IF EXISTS xmpp_contacts");
                db.execSQL("DROP TABLE IF EXISTS vippie_numbers");
		db.execSQL("DROP TABLE IF EXISTS vippie_avatars");
	}
}
