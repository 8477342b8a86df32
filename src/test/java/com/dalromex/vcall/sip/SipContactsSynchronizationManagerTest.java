package com.dalromex.vcall.sip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.AppUsers;
import com.dalromex.vcall.contacts.ContactsActivityTest;
import com.dalromex.vcall.registration.Screens;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone book the server holds follows the phone's once the app has started and registered. */
@RunWith(RobolectricTestRunner.class)
public class SipContactsSynchronizationManagerTest {

	private Map<Long, JSONObject> mServerBook;

	@Before
	public void registeredUserWithContacts() {
		new ContactsActivityTest().registeredUserWithContacts();
		mServerBook = Launcher.webService().account("48500100100").contacts.phoneBook;
	}

	/** The start, which uploads the whole phone book once SIP registration is done and keeps what it sent. */
	private void started(int contacts) {
		MoreMenu.launchRegistered();
		File sent = new File(RuntimeEnvironment.getApplication().getFilesDir(), SipContactsSynchronizationManager.contactsFile);
		Screens.waitUntil("the full upload", () -> mServerBook.size() == contacts && sent.exists());
	}

	@Test
	public void theUploadSendsNumbersInTheServiceFormAndIdsAsUsersAndTellsWhichAreUsers() throws Exception {
		AppUsers.registerId("annakowal", "anna@mail.example");
		ContactsActivityTest.addContact("Anna Kowal", "annakowal");
		ContactsActivityTest.addContact("Emergency", "112");
		ContactsActivityTest.addContact(null, "+48 600 100 900");
		// a contact without a name, and one without a number of the service's length, are left out
		started(3);

		String uploaded = mServerBook.values().toString();
		assertTrue(uploaded, uploaded.contains("\"number\":48600100200") && uploaded.contains("\"name\":\"annakowal\""));
		assertFalse(uploaded, uploaded.contains("Emergency") || uploaded.contains("48600100900"));
		Screens.waitUntil("Anna's ID marked as a user's", () -> VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager().isVippieNumber("annakowal"));
	}

	@Test
	public void aContactDeletedFromThePhoneBookIsRemovedOnTheServer() {
		started(2);
		long jan = mServerBook.keySet().iterator().next();
		RuntimeEnvironment.getApplication().getContentResolver().delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, jan),
				null, null);
		// the change reaches the app on the main thread, a frame later when a layout is pending; its check CHECK_DELAY after
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * SipContactsSynchronizationManager.CHECK_DELAY));
		Screens.waitUntil("the removal", () -> mServerBook.size() == 1);
		assertFalse(mServerBook.containsKey(jan));
	}

	@Test
	public void aVerifyTheServerDisagreesWithSendsThePhoneBookAgain() {
		started(2);
		synchronized (Launcher.webService()) {
			mServerBook.clear();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SipContactsSynchronizationManager.VERIFY_DELAY));
		Screens.waitUntil("the full upload after the verify", () -> mServerBook.size() == 2);
	}
}
