/*
 * Tests MessagesRepository on the app's SQLite database: storing outgoing and incoming messages,
 * updating them on send results and delivery receipts, grouping them into one thread per login,
 * and upgrading a database of version 10. setUp opens the shared database, empties the messages
 * table, and records each listener callback into mEvents as "changed <status>" or "message <id>"
 * so tests can count notifications. tearDown releases the database only when setUp was the one to
 * open it.
 */
package com.dalromex.vcall.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.vcall.VippieDatabase;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesRepositoryTest {

	/**
	 * One entry per listener callback, in the order they arrive.
	 */
	private final List<String> mEvents = new ArrayList<String>();
	private MessagesRepository mRepository;
	/**
	 * True when no handle existed before setUp, so tearDown releases only a handle this test
	 * opened.
	 */
	private boolean mOpenedDatabase;

	@Before
	public void setUp() {
		// The app's stores keep the database handle an earlier test of this JVM opened: reuse it, emptied.
		mOpenedDatabase = VippieDatabase.getDatabase() == null;
		VippieDatabase.open(RuntimeEnvironment.getApplication());
		// Null where-clause and arguments delete every row, so counts start from zero.
		VippieDatabase.getDatabase().delete(VippieDatabase.TABLE_MESSAGES, null, null);
		mRepository = new MessagesRepository();
		mRepository.registerListener(new IMessagesRepository.IMessagesRepositoryChangeListener() {
			@Override
			public void onMessageRepositoryChanged(int messageStatus) {
				mEvents.add("changed " + messageStatus);
			}

			@Override
			public void onMessageChanged(Message changedMessage) {
				mEvents.add("message " + changedMessage.getId());
			}
		});
	}

	@After
	public void tearDown() {
		if (mOpenedDatabase) {
			VippieDatabase.release();
		}
	}

	private Message addOutgoing(String login, String vippieConfId) {
		return mRepository.add(AndroidMessage.createNewOugoing(0, "Alice", login, "hi", new Date(), -1, vippieConfId), true);
	}

	@Test
	public void sendStatusAndDeliveryReceiptReachTheStoredMessage() {
		Message sent = addOutgoing("alice", "~[ID:ab12cd]");
		// A fresh outgoing message waits for confirmation until a send result arrives.
		assertTrue(mRepository.isWaitingForConfirmation(sent));

		// The send result is matched to the stored message by its confirmation id.
		mRepository.confirmMesssageSent("sip:alice@host", sent.getConfirmationId(), true);
		Message stored = mRepository.fetch(0, sent.getId());
		assertTrue(stored.isSent());
		assertFalse(mRepository.isWaitingForConfirmation(stored));

		// The receipt gives the bare id "ab12cd", which is matched against the mark "~[ID:ab12cd]"
		// stored with the message.
		mRepository.confirmMessageDelivered("ab12cd");
		assertTrue(mRepository.fetch(0, sent.getId()).isDelivered());
		// The add, the send result and the receipt together yield three callbacks; the first is a
		// repository change with status 0.
		assertEquals(3, mEvents.size());
		assertEquals("changed 0", mEvents.get(0));
	}

	@Test
	public void failedSendStopsWaitingAndUnknownIdsChangeNothing() {
		Message failed = addOutgoing("bob", "~[ID:000001]");
		// A failed send ends the waiting but leaves the message unsent.
		mRepository.confirmMesssageSent("", failed.getConfirmationId(), false);
		assertFalse(mRepository.fetch(0, failed.getId()).isSent());
		assertFalse(mRepository.isWaitingForConfirmation(failed));

		mEvents.clear();
		// A confirmation id of "-1" and an unknown delivery id match no message and raise no
		// callback.
		mRepository.confirmMesssageSent("sip:bob@host", "-1", true);
		mRepository.confirmMessageDelivered("nothing");
		assertTrue(mEvents.isEmpty());
	}

	@Test
	public void threadsAreOnePerLogin() {
		addOutgoing("alice", "~[ID:aaaaaa]");
		addOutgoing("bob", "~[ID:bbbbbb]");
		// An incoming message from alice joins alice's thread: two threads, and two messages for
		// alice.
		mRepository.add(AndroidMessage.createNewIncoming(0, "Alice", "alice", "hello", new Date(), -1), false);

		Vector<MessagesThread> threads = mRepository.fetchThreads(0);
		assertEquals(2, threads.size());
		assertEquals(2, mRepository.fetch(0, "alice").size());
	}

	@Test
	public void messagesAreStoredAfterTheAppUpdatesADatabaseOfVersion10() {
		// The handle is released so the database file can be deleted and rebuilt in its old form.
		VippieDatabase.release();
		Context context = RuntimeEnvironment.getApplication();
		context.deleteDatabase("data");
		// an install at database version 10: its messages table has no login yet
		SQLiteDatabase old = context.openOrCreateDatabase("data", Context.MODE_PRIVATE, null);
		old.execSQL(VippieDatabase.DATABASE_CREATE_CALLLOG_TABLE);
		// Messages table in its version 10 form, without a login column.
		old.execSQL("CREATE TABLE messages (id integer primary key autoincrement, address text not null, body text, status text, date date text, folder text, att_type text, delivery_conf_id text);");
		// Set to 10 so the next open finds an older version and upgrades it.
		old.setVersion(10);
		old.close();

		VippieDatabase.open(context);
		mRepository = new MessagesRepository();
		addOutgoing("alice", "~[ID:ab12cd]");
		// Storing and fetching by login work on the upgraded table.
		assertEquals(1, mRepository.fetch(0, "alice").size());
	}
}
