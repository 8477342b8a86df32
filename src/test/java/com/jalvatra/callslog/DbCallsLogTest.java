/*
 * Runs DbCallsLog against an in-memory SQLite database, made fresh for each test with the app's
 * own call-log table, and adds calls one minute apart. The numbers helper reduces each entry to
 * number/type. The assertions then show that INCOMING, OUTGOING, MISSED and FAILED are stored as 0
 * to 3 and that fetches return the newest call first. They also show that missed calls count as
 * incoming, failed ones count as outgoing, and a query with no rows answers null, not an empty
 * array.
 */
package com.jalvatra.callslog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dalromex.vcall.VippieDatabase;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DbCallsLogTest {

	private SQLiteDatabase mDb;
	private DbCallsLog mLog;

	@Before
	public void setUp() {
		// Passing null to create opens a database that lives only in memory and is gone once
		// closed.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL(VippieDatabase.DATABASE_CREATE_CALLLOG_TABLE);
		mLog = new DbCallsLog(mDb);
	}

	@After
	public void tearDown() {
		mDb.close();
	}

	private void add(String login, int type, int duration, long time) {
		mLog.add(SipUri.create(login, "sip.example", "name " + login, ""), type, duration, new Date(time));
	}

	private static String[] numbers(CallsLogEntry[] entries) {
		String[] result = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			result[i] = entries[i].getNumber() + "/" + entries[i].getType();
		}
		return result;
	}

	@Test
	public void keepsCallsNewestFirstAndSplitsDirections() {
		final int[] changes = new int[1];
		mLog.registerListener(new CallsLog.OnCallLogChangeListener() {
			@Override
			public void onCallLogChanged() {
				changes[0]++;
			}
		});
		add("alice", CallsLogEntry.Type.INCOMING, 30, 1000000000000L);
		add("bob", CallsLogEntry.Type.OUTGOING, 5, 1000000060000L);
		add("alice", CallsLogEntry.Type.MISSED, 0, 1000000120000L);
		add("alice", CallsLogEntry.Type.FAILED, 0, 1000000180000L);
		// Change listeners are told through the main looper, so the looper must run before the
		// four additions can be counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, changes[0]);

		CallsLogEntry[] all = mLog.fetch();
		assertArrayEquals(new String[] { "alice/3", "alice/2", "bob/1", "alice/0" }, numbers(all));
		assertEquals("name bob", all[2].getDisplayname());
		assertEquals(new Date(1000000060000L), all[2].getDate());

		assertArrayEquals(new String[] { "alice/2", "alice/0" }, numbers(mLog.fetchIncomingByNumber("alice")));
		assertArrayEquals(new String[] { "alice/3" }, numbers(mLog.fetchOutgoingByNumber("alice")));
		assertArrayEquals(new String[] { "alice/2" }, numbers(mLog.fetch(CallsLogEntry.Type.MISSED, null)));
		// Gives one entry per number, namely its newest call.
		assertArrayEquals(new String[] { "alice/3", "bob/1" }, numbers(mLog.getNumbers()));
	}

	@Test
	public void removesByFilterAndGroupAndAnswersNullWhenEmpty() {
		add("alice", CallsLogEntry.Type.INCOMING, 30, 1000000000000L);
		add("alice", CallsLogEntry.Type.INCOMING, 40, 1000000060000L);
		add("bob", CallsLogEntry.Type.MISSED, 0, 1000000120000L);
		add("carol", CallsLogEntry.Type.OUTGOING, 10, 1000000180000L);

		mLog.remove(CallsLogEntry.Type.MISSED, null);
		assertNull(mLog.fetch("bob"));

		CallsLogEntry[] alice = mLog.fetch("alice");
		// The group is built on the first entry from both ids, and removeGroup then deletes every
		// id in it.
		alice[0].addIdToGroup(alice[0].getId());
		alice[0].addIdToGroup(alice[1].getId());
		mLog.removeGroup(alice[0]);
		assertNull(mLog.fetch("alice"));
		assertArrayEquals(new String[] { "carol/1" }, numbers(mLog.fetch()));

		// The cast picks the String overload, and a null number removes every call.
		mLog.remove((String) null);
		assertNull(mLog.fetch());
	}
}
