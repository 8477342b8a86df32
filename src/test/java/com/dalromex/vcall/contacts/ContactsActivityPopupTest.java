/*
 * Tests the contacts screens started as pickers, on a phone book where the sync has found that
 * Ewa, and not Jan, has an account. listed checks that a popup picker shows Ewa and leaves Jan
 * out. A share sent to Main, a phone-number pick and a transfer pick are each started through
 * Launcher. The tests then check the chat intent or the result intent that carries the contact
 * chosen.
 */
package com.dalromex.vcall.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.Main;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.messages.MessagesActivity;
import com.dalromex.vcall.registration.Screens;
import com.jalvatra.util.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.StandInWebService;

/** The contacts list as a picker for other screens: share, pick a number, the number a call is transferred to. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityPopupTest {

	private StandInWebService.Account mEwa;

	/** The app has run once, and the sync found Ewa to be a user. */
	@Before
	public void runningWithAUserAmongTheContacts() {
		new ContactsActivityTest().registeredUserWithContacts();
		// The account is added before the contacts tab first opens, and the wait below holds until
		// her number is marked.
		mEwa = Launcher.webService().addAccount("48600100300", "secret");
		ContactsActivityTest.contactsTab();
		Screens.waitUntil("Ewa's number marked as a user's", () -> VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager().isVippieNumber("48600100300"));
	}

	private static ContactsActivityPopup listed(Activity screen) {
		ContactsActivityPopup popup = (ContactsActivityPopup) screen;
		ListView list = ((ContactsList) popup.findViewById(R.id.contacts_list)).getList();
		Screens.waitUntil("the list's rows", () -> list.getChildCount() > 0);
		// These pickers list only contacts found to be users, so Jan is absent.
		assertTrue(ContactsActivityTest.shows(popup, "Ewa Nowak"));
		assertFalse(ContactsActivityTest.shows(popup, "Jan Kowalski"));
		return popup;
	}

	@Test
	public void textSharedWithTheAppGoesToTheChatOfTheUserPicked() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at 8")
				.setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		// Main passes the share on, and follow returns the picker it starts.
		ContactsActivityPopup picker = listed(Launcher.follow(Launcher.start(share)));

		ContactInfoActivity details = ContactInfoActivityTest.details(picker, "Ewa Nowak");
		assertTrue(details instanceof ContactInfoActivityPopup);
		// The share button opens Ewa's chat with the shared text in it.
		Screens.click(details, R.id.vippie_share_image);
		Intent chat = Screens.started(details, MessagesActivity.class);
		assertEquals(mEwa.login, chat.getStringExtra("EXTRA_LOGIN"));
		assertEquals("See you at 8", chat.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aNumberPickerReturnsTheNumberOfTheUserPicked() {
		// as the tell-a-friend screen asks who invited the user
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), ContactsActivityPopup.class);
		// Type filter 1 gives the users-only list that listed expects.
		ContactsActivity.setTypeFilter(pick, 1);
		ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER, pick);
		ContactsActivityPopup picker = listed(Launcher.start(pick));

		ListView list = ((ContactsList) picker.findViewById(R.id.contacts_list)).getList();
		// In pick mode the row's actions view is gone, and tapping the row returns its number at
		// once.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.contacts_actions_clicable).getVisibility());
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// The picker finishes with RESULT_OK and the number as a Uri under KEY_URI.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Uri picked = shadowOf(picker).getResultIntent().getParcelableExtra(ContactsActivity.KEY_URI);
		assertEquals("+48600100300", picked.getUser());
	}

	@Test
	public void aTransferPickHandsTheNumberChosenInTheDetailsBackToTheCall() {
		// as the active call screen asks for the number to transfer to
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class);
		ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_TRANSFER, pick);
		ContactsActivity list = (ContactsActivity) Launcher.start(pick);
		Screens.waitUntil("the list's rows", () -> ContactsActivityTest.shows(list, "Jan Kowalski"));

		ContactInfoActivity details = ContactInfoActivityTest.details(list, "Jan Kowalski");
		// The list finishes as soon as it opens the details. The details carry
		// FLAG_ACTIVITY_FORWARD_RESULT, so their result reaches whoever started the list.
		assertTrue(list.isFinishing());
		assertTrue((details.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Screens.click(details, R.id.contact_int_call);
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		Uri picked = shadowOf(details).getResultIntent().getParcelableExtra(ContactsActivity.KEY_URI);
		// The international call button returns the number's digits prefixed with "int": "+48 600
		// 100 200" gives "int48600100200".
		assertEquals("int48600100200", picked.getUser());
	}
}
