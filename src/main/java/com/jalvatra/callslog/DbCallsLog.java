/*
 * Every public fetch and remove builds its WHERE clause through Selection and then goes through
 * the private query or delete helper; getNumbers, removeGroup and remove by entry write their own
 * clauses. query turns each row into a CallsLogEntry with its id set from the id column, and dates
 * are stored and read back with the same text pattern in formatDate and parseDate. Inserts and
 * deletes both post a notification to the main looper, so listeners run after the write has
 * returned, even when no row changed.
 */
package com.jalvatra.callslog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calls log on the SQLite table calllog (id, number, type, duration in seconds, display_name,
 * date as "yyyy-MM-dd HH:mm:ss"). Entries come newest first. A fetch that finds no row returns
 * null. A null number in fetch and remove means every number. "Incoming" covers incoming and
 * missed calls, "outgoing" covers outgoing and failed ones. Listeners are called on the main
 * thread after each change.
 */
public class DbCallsLog implements CallsLog {

	private static final String TABLE = "calllog";
	private static final String KEY_ID = "id";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_DISPLAY_NAME = "display_name";
	private static final String KEY_DATE = "date";
	private static final String[] COLUMNS = { KEY_ID, KEY_NUMBER, KEY_TYPE, KEY_DURATION, KEY_DISPLAY_NAME, KEY_DATE };
	/**
	 * Newest date first; among entries with the same date, the higher id comes first.
	 */
	private static final String ORDER = KEY_DATE + " DESC, " + KEY_ID + " DESC";

	/**
	 * Zero-padded text in this pattern sorts the same way as the times it stands for, so ORDER can
	 * sort on the text column.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private final SQLiteDatabase mDb;
	/**
	 * Copy-on-write lets the main-thread notify loop iterate while other threads register or
	 * unregister, without locking.
	 */
	private final List<OnCallLogChangeListener> mListeners = new CopyOnWriteArrayList<OnCallLogChangeListener>();
	/**
	 * Bound to the main looper, so notifyListeners delivers on the main thread whatever thread
	 * changed the log.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public DbCallsLog(SQLiteDatabase db) {
		mDb = db;
	}

	/**
	 * The number kept is the uri's user (the login); the display name is the uri's display name,
	 * or the user when it has none.
	 */
	@Override
	public void add(SipUri number, int type, int duration, Date date) {
		String user = number.getUser();
		String displayName = number.getDisplayName();
		// A null or blank display name falls back to the user, so display_name is set whenever the
		// user is.
		if (displayName == null || displayName.trim().length() == 0) {
			displayName = user;
		}
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, user);
		values.put(KEY_TYPE, type);
		values.put(KEY_DURATION, duration);
		values.put(KEY_DISPLAY_NAME, displayName);
		// formatDate stores the current time when date is null.
		values.put(KEY_DATE, formatDate(date));
		mDb.insert(TABLE, null, values);
		notifyListeners();
	}

	@Override
	public void remove() {
		// A null where and null args make SQLite delete every row.
		delete(null, null);
	}

	@Override
	public void remove(String number) {
		// A null number adds no condition, so remove(null) also clears the whole table.
		Selection s = new Selection().number(number);
		delete(s.where(), s.args());
	}

	@Override
	public void remove(int type, String number) {
		Selection s = new Selection().types(type).number(number);
		delete(s.where(), s.args());
	}

	@Override
	public void remove(int type) {
		remove(type, null);
	}

	@Override
	public void remove(CallsLogEntry e) {
		// An entry without an id deletes nothing and notifies no listener.
		if (e.getId() != null) {
			delete(KEY_ID + " = ?", new String[] { String.valueOf(e.getId()) });
		}
	}

	/**
	 * Removes every entry grouped under e (its ids group), or e alone when it has no group.
	 */
	@Override
	public void removeGroup(CallsLogEntry e) {
		List<Long> ids = new ArrayList<Long>(e.getIdsGroup());
		// For example, an ids group [4, 7] gives "id IN (?, ?)" with args "4", "7"; an empty group
		// on an entry with id 9 gives "id IN (?)" with "9".
		if (ids.isEmpty() && e.getId() != null) {
			ids.add(e.getId());
		}
		if (ids.isEmpty()) {
			// With neither a group nor an id there is nothing to delete, and no listener is
			// notified.
			return;
		}
		StringBuilder where = new StringBuilder(KEY_ID).append(" IN (");
		String[] args = new String[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			where.append(i == 0 ? "?" : ", ?");
			args[i] = String.valueOf(ids.get(i));
		}
		where.append(')');
		delete(where.toString(), args);
	}

	@Override
	public CallsLogEntry[] fetch() {
		return query(null, null);
	}

	@Override
	public CallsLogEntry[] fetch(String number) {
		Selection s = new Selection().number(number);
		return query(s.where(), s.args());
	}

	@Override
	public CallsLogEntry[] fetch(int i, String number) {
		Selection s = new Selection().types(i).number(number);
		return query(s.where(), s.args());
	}

	@Override
	public CallsLogEntry[] fetch(int i) {
		return fetch(i, null);
	}

	@Override
	public CallsLogEntry[] fetchByTypeAndNumber(int type, String number) {
		return fetch(type, number);
	}

	@Override
	public CallsLogEntry[] fetchOutgoingByNumber(String number) {
		// With number "bob" this gives "type IN (?, ?) AND number = ?" with the two type values
		// and "bob" as args.
		Selection s = new Selection().types(CallsLogEntry.Type.OUTGOING, CallsLogEntry.Type.FAILED).number(number);
		return query(s.where(), s.args());
	}

	@Override
	public CallsLogEntry[] fetchIncomingByNumber(String number) {
		Selection s = new Selection().types(CallsLogEntry.Type.INCOMING, CallsLogEntry.Type.MISSED).number(number);
		return query(s.where(), s.args());
	}

	/**
	 * The latest entry of each number.
	 */
	@Override
	public CallsLogEntry[] getNumbers() {
		// The subquery keeps the row with the highest id for each number, and the outer query
		// sorts those rows by ORDER.
		return query(KEY_ID + " IN (SELECT MAX(" + KEY_ID + ") FROM " + TABLE + " GROUP BY " + KEY_NUMBER + ")", null);
	}

	@Override
	public void registerListener(OnCallLogChangeListener li) {
		// The contains check keeps a listener from being added twice and then notified twice per
		// change.
		if (!mListeners.contains(li)) {
			mListeners.add(li);
		}
	}

	@Override
	public void unregisterListener(OnCallLogChangeListener li) {
		mListeners.remove(li);
	}

	private void delete(String where, String[] args) {
		// delete returns the count of removed rows; listeners are notified even when that count is
		// 0.
		int count = mDb.delete(TABLE, where, args);
		Log.d("DbCallsLog removed " + count + " entries");
		notifyListeners();
	}

	private void notifyListeners() {
		// Posting instead of calling directly runs the listeners later on the main thread, after
		// this method has returned.
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				for (OnCallLogChangeListener listener : mListeners) {
					listener.onCallLogChanged();
				}
			}
		});
	}

	private CallsLogEntry[] query(String where, String[] args) {
		Cursor cursor = mDb.query(TABLE, COLUMNS, where, args, null, null, ORDER);
		try {
			if (cursor.getCount() == 0) {
				// Callers get null, not an empty array, when nothing matches.
				return null;
			}
			CallsLogEntry[] entries = new CallsLogEntry[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				// The column indexes follow COLUMNS: 0 id, 1 number, 2 type, 3 duration, 4
				// display_name, 5 date. The constructor takes the date before the display name.
				CallsLogEntry entry = new CallsLogEntry(cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
						parseDate(cursor.getString(5)), cursor.getString(4));
				// The row id is kept on the entry so remove and removeGroup can find the row
				// again.
				entry.mId = cursor.getLong(0);
				entries[i++] = entry;
			}
			return entries;
		} finally {
			// finally closes the cursor on the null return and on any exception.
			cursor.close();
		}
	}

	private static String formatDate(Date date) {
		// SimpleDateFormat is not thread-safe, so a new one is made on each call. Locale.US keeps
		// the stored digits the same whatever the device locale.
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date != null ? date : new Date());
	}

	private static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text);
		} catch (ParseException e) {
			// A stored date that cannot be parsed gives an entry with a null date instead of
			// failing the whole query.
			Log.w("DbCallsLog: bad date " + text);
			return null;
		}
	}

	/**
	 * Builds a WHERE clause with its arguments from optional type and number conditions.
	 */
	private static class Selection {
		private final StringBuilder mWhere = new StringBuilder();
		private final List<String> mArgs = new ArrayList<String>();

		Selection types(int... types) {
			and();
			mWhere.append(KEY_TYPE).append(" IN (");
			// One placeholder per type: types(1, 3) appends "type IN (?, ?)" and adds the args
			// "1", "3".
			for (int i = 0; i < types.length; i++) {
				mWhere.append(i == 0 ? "?" : ", ?");
				mArgs.add(String.valueOf(types[i]));
			}
			mWhere.append(')');
			return this;
		}

		Selection number(String number) {
			if (number != null) {
				and();
				mWhere.append(KEY_NUMBER).append(" = ?");
				mArgs.add(number);
			}
			return this;
		}

		private void and() {
			// AND goes in only after the first condition, so a single condition has no leading
			// AND.
			if (mWhere.length() > 0) {
				mWhere.append(" AND ");
			}
		}

		String where() {
			// A null where and null args mean no filter to SQLite, so an empty Selection selects
			// every row.
			return mWhere.length() > 0 ? mWhere.toString() : null;
		}

		String[] args() {
			return mArgs.isEmpty() ? null : mArgs.toArray(new String[mArgs.size()]);
		}
	}
}
