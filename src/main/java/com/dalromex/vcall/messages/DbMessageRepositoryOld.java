/*
 * Stores messages in one SQLite table whose name, address prefix and message type come from
 * subclasses; mDb is obtained in the constructor. Writes go through add and modify, which store
 * the address as given. Every read ends in fetch(where, whereArgs), which turns each row into a
 * message through loadEntry. Address lookups and deletes match both the prefixed and unprefixed
 * form, since either may be stored, and fetchThreads builds one MessagesThread per distinct
 * address.
 */
package com.dalromex.vcall.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.vcall.VippieDatabase;
import com.dalromex.vcall.util.SafeSimpleDateFormat;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public abstract class DbMessageRepositoryOld {
	
	/**
	 * The order must match the INDEX_ constants below, because loadEntry reads columns by
	 * position.
	 */
	protected static final String[] ALL_COLUMNS = new String[] {"id", "address", 
		"login", "body", "status", "date", 
		"folder", "att_type", "delivery_conf_id"};
	
	protected static final int INDEX_ID = 0;
	protected static final int INDEX_ADDR = 1;
	protected static final int INDEX_LOGIN = 2;
	protected static final int INDEX_BODY = 3;
	protected static final int INDEX_STATUS = 4;
	protected static final int INDEX_DATE = 5;
	protected static final int INDEX_FOLDER = 6;
	protected static final int INDEX_TYPE = 7;
	protected static final int INDEX_DELIVERY_ID = 8;
	
	/**
	 * Dates are stored as text in this pattern; its fixed-width, year-first layout makes text
	 * order equal time order, which the "date asc" and "date desc" sorts rely on.
	 */
	private final SafeSimpleDateFormat mDateFormat = new SafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected abstract String getTableName();
	
	protected abstract String getAddressPrefix();
	
	protected abstract int getMessagesType();
	
	protected SQLiteDatabase mDb;
	
	/**
	 * e.g. with prefix "sip", "sip:bob@host" gives "bob@host"; a string without the prefix comes
	 * back unchanged.
	 */
	protected String getAddressWithoutPrefix(String address) {
		String prefix = getAddressPrefix() + ":";
		if (address.startsWith(prefix))
			return address.substring(prefix.length());
		else
			return address;
	}
	
	/**
	 * The inverse: "bob@host" gives "sip:bob@host", and an already prefixed string is returned
	 * unchanged.
	 */
	protected String getAddressWithPrefix(String address) {
		String prefix = getAddressPrefix() + ":";
		if (!address.startsWith(prefix))
			return String.format("%s%s", prefix, address);
		else
			return address;
	}
	
	protected DbMessageRepositoryOld() {
		mDb = VippieDatabase.getDatabase();				
	}
	
	/**
	 * Inserts a new row and writes the new row id into the same message object;
	 * SQLiteDatabase.insert returns -1 on failure, so the id is then -1. The folder column is not
	 * written.
	 */
	public Message add(Message message) {

		ContentValues v = new ContentValues();

		v.put("address", message.getAddress()); // NOTE: address is NOT trimmed of prefix
		v.put("login", message.getLogin());
		v.put("body", message.getBody());
		v.put("status", message.getStatus());
		v.put("date", mDateFormat.format(message.getDate()));
		v.put("att_type", message.getAttachmentType());
		v.put("delivery_conf_id", message.getRawVippieIDid());
		
		long rowId = mDb.insert(getTableName(), null, v);

		message.setId(rowId);
		return message;
	}
	
	/**
	 * Rewrites every column except date and folder on the row whose id matches; returns the number
	 * of rows updated, which is 0 for a null message or an unknown id.
	 */
	public int modify(Message message) {
		
		if (message != null) {
			
			ContentValues v = new ContentValues();
	
			v.put("address", message.getAddress()); // NOTE: address is NOT trimmed of prefix
			v.put("login", message.getLogin());
			v.put("body", message.getBody());
			v.put("status", message.getStatus());
			v.put("att_type", message.getAttachmentType());
			v.put("delivery_conf_id", message.getRawVippieIDid());
			
			int rows = mDb.update(getTableName(), v, "id = ?", new String[] {String.valueOf(message.getId())});
			return rows;
		}
		
		return 0;
	}
	
	public Vector<Message> fetch() {
		return fetch(null, null);
	}

	/**
	 * Returns the message only on exactly one hit, and null when no row has this id.
	 */
	public Message fetch(long id) {
		String where = "id = ?";
		String[] whereArgs = new String[] {String.valueOf(id)};
		
		Vector<Message> messages = fetch(where, whereArgs);
		if (messages.size() == 1)
			return messages.get(0);
		else
			return null;
	}
	
	/**
	 * Because add keeps the address as given, both stored forms are queried, e.g. "bob@host" with
	 * prefix "sip" matches rows holding "bob@host" or "sip:bob@host".
	 */
	public Vector<Message> fetch(String address) {
					
		String where = String.format("%s = ? OR %s = ?", "address", "address");
		String[] whereArgs = new String[] {getAddressWithoutPrefix(address), getAddressWithPrefix(address)};
		
		return fetch(where, whereArgs);
	}
	
	/**
	 * Clears every message by dropping and recreating the table; the recreated schema must keep
	 * the column names listed in ALL_COLUMNS.
	 */
	public void remove() {
		mDb.execSQL("DROP TABLE IF EXISTS " + getTableName());
		mDb.execSQL("CREATE TABLE " + getTableName() + " (id integer primary key autoincrement, address text not null, body text, status text, date date text, folder text, att_type text, delivery_conf_id text, login text not null);");
	}
	
	public void remove(long id) {
		
		String whereClause = "id = ?";
		String[] whereArgs = new String[] {String.valueOf(id)}; 
		mDb.delete(getTableName(), whereClause, whereArgs);
	}
	
	/**
	 * Deletes all rows for the thread's address in either form; a null address deletes nothing.
	 */
	public void remove(MessagesThread thread) {
		
		String address = thread.getAddress();
		if (address != null) {
			String whereClause = String.format("%s = ? OR %s = ?", "address", "address");
			String[] whereArgs = new String[] {getAddressWithoutPrefix(address), getAddressWithPrefix(address)}; 
			mDb.delete(getTableName(), whereClause, whereArgs);
		}
	}
	
	/**
	 * Deletes every message that shares this message's address, not just this message's row.
	 */
	public void remove(Message message) {
		
		String address = message.getAddress();
		if (address != null) {
			String whereClause = String.format("%s = ? OR %s = ?", "address", "address");
			String[] whereArgs = new String[] {getAddressWithoutPrefix(address), getAddressWithPrefix(address)}; 
			mDb.delete(getTableName(), whereClause, whereArgs);
		}
	}
	
	/**
	 * A grouped query yields one row per distinct stored address, then each address runs
	 * fetch(address), so n addresses take n+1 queries.
	 */
	public Vector<MessagesThread> fetchThreads() {
		
		long now = System.currentTimeMillis();
				
		Cursor c = mDb.query(
				true, // distinct
				getTableName(), // table name 
				ALL_COLUMNS, // columns
				null, // where query
				null, // where args
				"address", // group by
				null, // where having
				"date desc", // order by
				null // limit
				);
		
		Vector<MessagesThread> entries = new Vector<MessagesThread>(c.getCount());
		while (c.moveToNext()) {
			
			String address = c.getString(INDEX_ADDR);
			if (address != null)
				entries.add(new MessagesThread(fetch(address), getMessagesType()));
		}
		
		c.close();
					
		Log.i("DbMessageRepository: fetching threads took: " + (System.currentTimeMillis() - now) + "ms");
		
		return entries;
	}
	
	/**
	 * LIKE treats "%" and "_" in conf_id as wildcards; with no ordering, the first matching row is
	 * returned, or null when none match.
	 */
	public Message fetchMessageForDeliveryConfirmation(String conf_id) {
		
		Message message = null;
		
		Cursor c = mDb.query(
				true, // distinct
				getTableName(), // table name  
				ALL_COLUMNS, // columns
				"delivery_conf_id LIKE ?", // where query
				new String[] {conf_id}, // where args
				null, // group by
				null, // where having
				null, // order by
				null // limit
				);

		if(c.moveToFirst()) {
			
			message = loadEntry(c);
		}
		
		c.close();
		
		return message;
	}
	
	/**
	 * Null where and args select every row; rows come back oldest first, each built by loadEntry,
	 * and the timing is logged on each call.
	 */
	protected Vector<Message> fetch(String where, String[] whereArgs) {
		
		long now = System.currentTimeMillis();
				
		Cursor c = mDb.query(
				true, // distinct
				getTableName(), // table name 
				ALL_COLUMNS, // columns
				where, // where query
				whereArgs, // where args
				null, // group by
				null, // where having
				"date asc", // order by
				null // limit
				);
		
		Vector<Message> messages = new Vector<Message>(c.getCount());

		while (c.moveToNext())
			messages.add(loadEntry(c));
		
		c.close();
					
		Log.v(String.format("DbMessageRepository: fetching %s : %s - %d ms", where, Arrays.toString(whereArgs), (System.currentTimeMillis() - now)));
		
		return messages;
	}
	
	private Message loadEntry(Cursor c) {
		
		Date date = null;
		// A date that fails to parse is logged and left null rather than failing the whole fetch.
		try {
			date = mDateFormat.parse(c.getString(INDEX_DATE));
		} catch (ParseException e) {
			Log.e(e);
		}
		
		// The column holds the raw id; the message carries it as its "~[ID:..]" mark, which add and
		// modify reduce to the raw id again. No id gives "".
		String deliveryId = c.getString(INDEX_DELIVERY_ID);
		String vippieConfId = (deliveryId == null || deliveryId.length() == 0) ? "" : Message.createOnOutgoingMessageConfirmationId(deliveryId);
		
		Message message = new AndroidMessage(
				c.getLong(INDEX_ID),
				getMessagesType(),
				c.getString(INDEX_ADDR),
				c.getString(INDEX_LOGIN),
				c.getString(INDEX_BODY),
				date,
				c.getInt(INDEX_STATUS),
				c.getString(INDEX_FOLDER),
				c.getInt(INDEX_TYPE),
				vippieConfId);

		return message;
	}
}
