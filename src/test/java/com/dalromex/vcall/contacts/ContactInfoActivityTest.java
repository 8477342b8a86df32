package com.dalromex.vcall.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.callslog.CallsLogActivity;
import com.dalromex.vcall.messages.MessagesActivity;
import com.dalromex.vcall.registration.Screens;
import com.dalromex.vcall.widget.LinearListView;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.SipUri;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.StandInWebService;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoActivityTest {

	private StandInWebService.Account mEwa;

	@Before
	public void registeredUserWithContacts() {
		// Reuses ContactsActivityTest's setup: a registered user with Jan and Ewa in the phone
		// book.
		new ContactsActivityTest().registeredUserWithContacts();
		// An account for Ewa's number is what lets the sync mark her as a user.
		mEwa = Launcher.webService().addAccount("48600100300", "secret");
	}

	/** Taps the row of the contacts tab that shows the name and returns the details screen it opens. */
	static ContactInfoActivity details(ContactsActivity tab, String name) {
		ListView list = ((ContactsList) tab.findViewById(R.id.contacts_list)).getList();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (ContactsActivityTest.shows(list.getChildAt(i), name)) {
				// The click passes the row's own position and id. Idling lets the started activity
				// exist before follow looks for it.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return (ContactInfoActivity) Launcher.follow(tab);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void theDetailsOfAUserOfferFreeCallsAndChat() {
		ContactsActivity tab = ContactsActivityTest.contactsTab();
		// The free-call row depends on the sync having marked the number, so the test waits for it
		// first.
		Screens.waitUntil("Ewa's number marked as a user's", () -> VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager().isVippieNumber("48600100300"));

		ContactInfoActivity screen = details(tab, "Ewa Nowak");
		System.out.println(Launcher.describe(screen));
		assertEquals("Ewa Nowak", Screens.text(screen, R.id.contact_info_name));
		// The number is shown without its spaces.
		assertEquals("+48600100300", Screens.text(screen, R.id.contacts_info_numbers_number));
		assertTrue(screen.findViewById(R.id.vippie_freecall_row).isShown());

		Screens.click(screen, R.id.vippie_freesms);
		Intent chat = Screens.started(screen, MessagesActivity.class);
		assertEquals(mEwa.login, chat.getStringExtra("EXTRA_LOGIN"));
	}

	@Test
	public void theDetailsOfOtherContactsOfferPaidCallsTheirRateAndAnSmsInvite() {
		ContactInfoActivity screen = details(ContactsActivityTest.contactsTab(), "Jan Kowalski");
		assertEquals("+48600100200", Screens.text(screen, R.id.contacts_info_numbers_number));
		// Jan's number has no account, so he gets the international call row, the invite and the
		// rate check instead of the free call.
		assertFalse(screen.findViewById(R.id.vippie_freecall_row).isShown());
		assertTrue(screen.findViewById(R.id.contact_int_call_row).isShown());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.contact_info_invite_section).getVisibility());
		Screens.click(screen, R.id.contact_info_invite_btn);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		// The invite goes to the platform's SMS app through the mms-sms type, with the number in
		// "address" and the app's invite text in "sms_body".
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("+48600100200", sms.getStringExtra("address"));
		assertTrue(sms.getStringExtra("sms_body").contains(screen.getString(R.string.dialer_get_vippie)));

		Screens.click(screen, R.id.call_checkrate_check);
		Screens.waitUntil("the call rate", () -> screen.findViewById(R.id.call_rate).isShown());
		assertEquals("$0.09", Screens.text(screen, R.id.call_rate));
	}

	@Test
	public void aRateTheServiceRefusesGivesTheCheckButtonBack() {
		// 112 is a number the service refuses a rate for.
		ContactsActivityTest.addContact("Emergency", "112");
		ContactInfoActivity screen = details(ContactsActivityTest.contactsTab(), "Emergency");
		Screens.click(screen, R.id.call_checkrate_check);
		// Child 1 of the switcher shows while the rate is asked for. The refusal brings child 0,
		// the check button, back and leaves the rate hidden.
		assertEquals(1, ((ViewSwitcher) screen.findViewById(R.id.call_checkrate_check)).getDisplayedChild());
		Screens.waitUntil("the check button", () -> ((ViewSwitcher) screen.findViewById(R.id.call_checkrate_check)).getDisplayedChild() == 0);
		assertFalse(screen.findViewById(R.id.call_rate).isShown());
	}

	@Test
	public void aNumberChangedInThePhonesContactsAppIsShownOnReturn() {
		ContactInfoActivity screen = details(ContactsActivityTest.contactsTab(), "Jan Kowalski");
		assertEquals("+48600100200", Screens.text(screen, R.id.contacts_info_numbers_number));
		Screens.click(screen, R.id.contact_edit);
		Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// the user changes the number in the phone's contacts app and saves it
		ContentValues number = new ContentValues();
		number.put(Phone.NUMBER, "+48 600 100 222");
		// The contact id comes from the edit intent's URI, and only that contact's phone rows are
		// changed.
		screen.getContentResolver().update(Data.CONTENT_URI, number, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] { String.valueOf(ContentUris.parseId(edit.getData())), Phone.CONTENT_ITEM_TYPE });
		// Handing RESULT_OK back from the editor makes the screen show the stored number again.
		shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("+48600100222", Screens.text(screen, R.id.contacts_info_numbers_number));
	}

	@Test
	public void theDetailsOfACallListTheContactsCallsAndRemoveOneInEditing() {
		TabActivity tabs = (TabActivity) MoreMenu.launchRegistered();
		// A 75-second incoming call from Jan's number is logged before the calls log tab is
		// opened.
		VippieApplication.getCallLog().add(SipUri.create("48600100200", "sip.provider.example", "Jan Kowalski", ""),
				CallsLogEntry.Type.INCOMING, 75, new Date());
		tabs.getTabHost().setCurrentTab(3);
		CallsLogActivity log = (CallsLogActivity) tabs.getLocalActivityManager().getActivity("TAB_CALLSLOG");
		ListView calls = log.getListView();
		Screens.waitUntil("the call listed", () -> calls.getChildCount() > 0);
		calls.performItemClick(calls.getChildAt(0), 0, calls.getItemIdAtPosition(0));
		ContactInfoActivity screen = (ContactInfoActivity) Launcher.follow(log);

		assertEquals("Jan Kowalski", Screens.text(screen, R.id.contact_info_name));
		LinearListView incoming = (LinearListView) screen.findViewById(R.id.contact_callog_incoming);
		Screens.waitUntil("the incoming call", () -> incoming.getChildCount() == 1);
		// A call's remove button shows only after the edit button is tapped.
		assertFalse(incoming.getChildAt(0).findViewById(R.id.calllog_remove_ib).isShown());
		Screens.click(screen, R.id.edit_calllog);
		View remove = incoming.getChildAt(0).findViewById(R.id.calllog_remove_ib);
		assertTrue(remove.isShown());
		remove.performClick();
		// Removing the only incoming call leaves none for the number, so the fetch gives null.
		Screens.waitUntil("the call removed", () -> VippieApplication.getCallLog().fetchIncomingByNumber("48600100200") == null);
	}
}
