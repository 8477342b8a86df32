/*
 * Runs the user search screen against StandInWebService and the phone book under Robolectric. Each
 * test starts from the contacts test's registered user with contacts; search opens the screen from
 * the contacts tab's add popup and submits text. Tests then wait for the found, invite or results
 * views. createAdamNowy fills the name fields and chooses the phone book in the create dialog,
 * returning the insert intent. The listener test reads the rate handler's private listener set
 * through reflection.
 */
package com.dalromex.vcall.features.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.Intents.Insert;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.AppUsers;
import com.dalromex.vcall.contacts.ContactsActivity;
import com.dalromex.vcall.contacts.ContactsActivityTest;
import com.dalromex.vcall.registration.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import phonebook.StandInContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class UserAddActivityTest {

	@Before
	public void registeredUserWithContacts() {
		// Borrows the contacts test's setup so both classes start from the same registered user
		// and phone book.
		new ContactsActivityTest().registeredUserWithContacts();
	}

	/** The user search, opened from the contacts tab's add popup. */
	public static UserAddActivity search(String text) {
		ContactsActivity tab = ContactsActivityTest.contactsTab();
		Screens.click(tab, R.id.contacts_add);
		// The latest popup window is the one the add button just showed.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.contacts_activity_show_user_add_activity).performClick();
		UserAddActivity screen = (UserAddActivity) Launcher.follow(tab);
		Screens.type(screen, R.id.search_text, text);
		Screens.click(screen, R.id.search_btn);
		return screen;
	}

	@Test
	public void aUserFoundByNumberIsAddedToThePhoneBook() {
		// The account is stored as plain digits, so the spaced "+48 600 100 500" must be
		// normalised to be found.
		Launcher.webService().addAccount("48600100500", "secret");
		UserAddActivity screen = search("+48 600 100 500");
		Screens.waitUntil("the user found", () -> screen.findViewById(R.id.found_user_info).isShown());
		assertEquals(screen.getString(R.string.add_found_free), Screens.text(screen, R.id.search_msg));

		Intent insert = createAdamNowy(screen);
		assertEquals("Adam Nowy", insert.getStringExtra(Insert.NAME));
		// "+48 600 100 500" reaches the intent as "0048600100500": the + becomes 00 and the spaces
		// are removed.
		assertEquals("0048600100500", insert.getStringExtra(Insert.PHONE));
		// Inserts the row as the contacts app would and delivers RESULT_OK, so the screen's result
		// handling runs before the repository is read.
		StandInContactsProvider.insertFromIntent(screen.getContentResolver(), insert);
		shadowOf(screen).receiveResult(insert, Activity.RESULT_OK, null);

		assertTrue(VippieApplication.getContactsRepository().fetch("0048600100500", true).getDisplayName().equals("Adam Nowy"));
	}

	@Test
	public void anEmailNotFoundIsOfferedAnInvite() {
		UserAddActivity screen = search("nobody@mail.example");
		Screens.waitUntil("the invite", () -> screen.findViewById(R.id.invite_section).isShown());
		// The message is the string resource formatted with the app name.
		assertEquals(String.format(screen.getString(R.string.add_not_found_invite_email), screen.getString(R.string.app_name)),
				Screens.text(screen, R.id.search_msg));
	}

	@Test
	public void aNumberNotFoundIsOfferedItsRatesAndAnSmsInvite() {
		UserAddActivity screen = search("0048600100999");
		Screens.waitUntil("the invite", () -> screen.findViewById(R.id.invite_section).isShown());
		assertEquals(String.format(screen.getString(R.string.add_not_found_invite_number), screen.getString(R.string.app_name)),
				Screens.text(screen, R.id.search_msg));
		// Rates come from a separate check after the invite is shown, so the text view is polled
		// until it has content.
		Screens.waitUntil("the rates", () -> Screens.text(screen, R.id.rates).length() > 0);
		assertEquals("Call -0.09$/minute\nSMS -0.05$", Screens.text(screen, R.id.rates));

		Screens.click(screen, R.id.invite_btn);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		// The invite is an SMS intent addressed to the searched number.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("0048600100999", sms.getStringExtra("address"));
	}

	@Test
	public void aNumberNotFoundIsAddedToThePhoneBookUnderTheNamesTyped() {
		UserAddActivity screen = search("+48 600 100 999");
		Screens.waitUntil("the invite", () -> screen.findViewById(R.id.invite_section).isShown());

		Intent insert = createAdamNowy(screen);
		assertEquals("Adam Nowy", insert.getStringExtra(Insert.NAME));
		assertEquals("0048600100999", insert.getStringExtra(Insert.PHONE));
	}

	@Test
	public void aSearchAgainForTheNumberReplacesTheRateListenerAndClosingTheScreenRemovesIt() {
		UserAddActivity screen = search("0048600100999");
		Screens.waitUntil("the rates", () -> Screens.text(screen, R.id.rates).length() > 0);
		// The set object is kept, so later size reads see the handler's additions and removals as
		// long as the field is not replaced.
		Set<?> listeners = ReflectionHelpers.getField(VippieApplication.getFeaturesManager().getCheckRateHandler(), "mListeners");
		int afterOneSearch = listeners.size();
		Screens.type(screen, R.id.first_name_val, "Adam");
		Screens.click(screen, R.id.search_btn);
		// The second search clears the typed first name, so an empty field shows it has run.
		Screens.waitUntil("the second search's rate check", () -> Screens.text(screen, R.id.first_name_val).isEmpty());
		// An unchanged count means the second search replaced its listener instead of adding
		// another.
		assertEquals(afterOneSearch, listeners.size());
		// performDestroy runs the activity's destroy path, which must drop its listener, one fewer
		// than before.
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performDestroy");
		assertEquals(afterOneSearch - 1, listeners.size());
	}

	/** Types the names Adam Nowy, taps create, picks the phone book and returns its insert intent. */
	private static Intent createAdamNowy(UserAddActivity screen) {
		Screens.type(screen, R.id.first_name_val, "Adam");
		Screens.type(screen, R.id.last_name_val, "Nowy");
		Screens.click(screen, R.id.create);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the choice dialog is the phone book; idling lets its click handler start the
		// insert activity.
		shadowOf(choice).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	@Test
	public void anIdNotFoundListsTheUsersWhoseIdHoldsIt() {
		// "kowal" is not a whole id, so the screen lists the ids that contain it, and "annakowal"
		// must come first.
		AppUsers.registerId("annakowal", "anna@mail.example");
		UserAddActivity screen = search("kowal");
		ListView hits = (ListView) screen.findViewById(R.id.search_results_list);
		Screens.waitUntil("the similar users", () -> hits.getAdapter().getCount() > 0);
		assertEquals("annakowal", ((FoundUser) hits.getAdapter().getItem(0)).getUserName());
		assertEquals(screen.getString(R.string.add_no_match), Screens.text(screen, R.id.search_msg));
	}
}
