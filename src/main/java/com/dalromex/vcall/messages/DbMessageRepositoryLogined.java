/*
 * Rekeys the base repository by the login column: the single-string fetch, both removes and the
 * thread listing match on login instead of address. Add, modify and the id lookups stay as
 * inherited.
 */
package com.dalromex.vcall.messages;

import android.database.Cursor;

import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Log;

import java.util.Vector;

public abstract class DbMessageRepositoryLogined extends DbMessageRepositoryOld {
	
	public Vector<Message> fetch(String tag) {
		
		String where = String.format("%s = ?", "login");
		String[] whereArgs = new String[] {tag};
		
		return fetch(where, whereArgs);
	}
	
	/**
	 * Deletes every row whose login equals the login of the thread's last message; a null login
	 * deletes nothing.
	 */
	public void remove(MessagesThread thread) {
		
		String tag = thread.getLastMessage().getLogin();
		if (tag != null) {
			String whereClause = String.format("%s = ?", "login");
			String[] whereArgs = new String[] {tag}; 
			mDb.delete(getTableName(), whereClause, whereArgs);
		}
	}
	
	/**
	 * Deletes all rows that share this message's login, not just this message's row.
	 */
	public void remove(Message message) {
		
		String tag = message.getLogin();
		if (tag != null) {
			String whereClause = String.format("%s = ?", "login");
			String[] whereArgs = new String[] {tag}; 
			mDb.delete(getTableName(), whereClause, whereArgs);
		}
	}
	
	/**
	 * One grouped query yields a row per distinct login, then each login runs its own fetch(tag),
	 * so n logins cost n+1 queries.
	 */
	public Vector<MessagesThread> fetchThreads() {
		
		long now = System.currentTimeMillis();
				
		Cursor c = mDb.query(
				true, // distinct
				getTableName(), // table name 
				ALL_COLUMNS, // columns
				null, // where query
				null, // where args
				"login", // group by
				null, // where having
				"date desc", // order by
				null // limit
				);
		
		Vector<MessagesThread> entries = new Vector<MessagesThread>(c.getCount());
		while (c.moveToNext()) {
			
			String tag = c.getString(INDEX_LOGIN);
			if (tag != null)
				entries.add(new MessagesThread(fetch(tag), getMessagesType()));
		}
		
		c.close();
					
		Log.i("DbMessageRepository: fetching threads took: " + (System.currentTimeMillis() - now) + "ms");
		
		return entries;
	}
}
