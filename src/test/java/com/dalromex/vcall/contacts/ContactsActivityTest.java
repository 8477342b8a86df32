package com.dalromex.vcall.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.registration.Screens;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;

import phonebook.StandInContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	/** A registered user whose phone book holds two contacts. */
	@Before
	public void registeredUserWithContacts() {
		// The sync test reads the server phone book of this account, 48500100100.
		MoreMenu.registeredUser("48500100100");
		addContact("Jan Kowalski", "+48 600 100 200");
		addContact("Ewa Nowak", "+48 600 100 300");
	}

	/** Saves a contact as the phone's contacts app does. */
	public static void addContact(String name, String mobile) {
		Launcher.phoneBook();
		StandInContactsProvider.insertFromIntent(RuntimeEnvironment.getApplication().getContentResolver(), new Intent()
				.putExtra(Insert.NAME, name).putExtra(Insert.PHONE, mobile).putExtra(Insert.PHONE_TYPE, Phone.TYPE_MOBILE));
	}

	/** The app started from the launcher and registered, on its contacts tab with the list loaded. */
	public static ContactsActivity contactsTab() {
		TabActivity tabs = (TabActivity) MoreMenu.launchRegistered();
		// Tab 0 is the contacts tab, fetched by its TAB_CONTACTS id.
		tabs.getTabHost().setCurrentTab(0);
		ContactsActivity screen = (ContactsActivity) tabs.getLocalActivityManager().getActivity("TAB_CONTACTS");
		ListView list = ((ContactsList) screen.findViewById(R.id.contacts_list)).getList();
		Screens.waitUntil("the list's rows", () -> list.getChildCount() > 0);
		return screen;
	}

	@Test
	public void theContactsTabListsThePhoneBookAndFiltersItByText() {
		ContactsActivity screen = contactsTab();
		String shown = Launcher.describe(screen);
		System.out.println(shown);
		// The number is listed without its spaces.
		assertTrue(shown, shown.contains("Jan Kowalski") && shown.contains("+48600100200") && shown.contains("Ewa Nowak"));
		assertTrue(screen.findViewById(R.id.contacts_filter_all).isSelected());

		// The lower-case "kowal" still matches "Kowalski".
		Screens.type(screen, R.id.contacts_search, "kowal");
		Screens.waitUntil("the filtered list", () -> !Launcher.describe(screen).contains("Ewa Nowak"));
		assertTrue(Launcher.describe(screen).contains("Jan Kowalski"));
	}

	@Test
	public void theAppFilterListsTheContactsTheSyncFoundToBeUsers() {
		// Only Ewa's number gets an account, so the users filter keeps her and drops Jan.
		Launcher.webService().addAccount("48600100300", "secret");
		ContactsActivity screen = contactsTab();
		Screens.waitUntil("Ewa's number marked as a user's", () -> VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager().isVippieNumber("48600100300"));

		Screens.click(screen, R.id.contacts_filter_vippie);
		Screens.waitUntil("the users alone", () -> !shows(screen, "Jan Kowalski") && shows(screen, "Ewa Nowak"));
		assertTrue(screen.findViewById(R.id.contacts_filter_vippie).isSelected());
	}

	@Test
	public void aContactSavedInThePhonesContactsAppIsListedAndSynced() {
		Map<Long, JSONObject> serverBook = Launcher.webService().account("48500100100").contacts.phoneBook;
		ContactsActivity screen = contactsTab();
		// The first sync uploads both contacts into a map keyed by contact id.
		Screens.waitUntil("the full upload", () -> serverBook.size() == 2);

		Screens.click(screen, R.id.contacts_add);
		// The add button opens a popup whose item starts the contacts app's insert screen for a
		// result.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.contacts_activity_add_to_navite_phonebook).performClick();
		Intent insert = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Insert.ACTION, insert.getAction());
		// the user fills the new contact in and saves it
		Uri saved = StandInContactsProvider.insertFromIntent(screen.getContentResolver(), new Intent(insert)
				.putExtra(Insert.NAME, "Piotr Lis").putExtra(Insert.PHONE, "0048 600 100 400"));
		shadowOf(screen).receiveResult(insert, Activity.RESULT_OK, new Intent().setData(saved));

		Screens.waitUntil("the new contact listed", () -> shows(screen, "Piotr Lis"));
		// Moving the looper on by CHECK_DELAY lets the sync's delayed check run, and the upload of
		// the third contact is then awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SipContactsSynchronizationManager.CHECK_DELAY));
		Screens.waitUntil("the update sent", () -> serverBook.size() == 3);
		// The saved number "0048 600 100 400" arrives on the server as 48600100400.
		assertTrue(serverBook.get(ContentUris.parseId(saved)).toString().contains("48600100400"));
	}

	@Test
	public void theContextMenuOpensTheEditorAndDeletesAContactAfterConfirming() {
		ContactsActivity screen = contactsTab();
		contextMenu(screen, "Jan Kowalski", screen.getString(R.string.menu_edit));
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The contact id comes from the edit intent's URI.
		long jan = ContentUris.parseId(edit.getData());
		// the user renames him in the phone's contacts app, which saves the name row
		ContentValues name = new ContentValues();
		name.put(StructuredName.DISPLAY_NAME, "Jan Lis");
		screen.getContentResolver().update(Data.CONTENT_URI, name, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] { String.valueOf(jan), StructuredName.CONTENT_ITEM_TYPE });
		// The tab shows the new name without being restarted.
		Screens.waitUntil("the new name listed", () -> shows(screen, "Jan Lis") && !shows(screen, "Jan Kowalski"));

		contextMenu(screen, "Jan Lis", screen.getString(R.string.menu_delete));
		// The confirmation is the delete message formatted with the contact's name.
		Screens.confirm(screen.getString(R.string.contact_delete_confirmation_dialog_content, "Jan Lis"));
		Screens.waitUntil("Jan gone from the list", () -> !shows(screen, "Jan Lis") && shows(screen, "Ewa Nowak"));
		// After the delete, the repository holds no contact under Jan's id.
		assertEquals(null, VippieApplication.getContactsRepository().fetch(jan, true));
	}

	/** A long press on the row that shows the name, then a tap on the context menu's item. */
	static void contextMenu(ContactsActivity screen, String name, String item) {
		ListView list = ((ContactsList) screen.findViewById(R.id.contacts_list)).getList();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), name)) {
				// The long click opens the menu as an AlertDialog, and its items are compared by
				// their string value.
				list.getChildAt(i).performLongClick();
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
				for (int k = 0; k < menu.getListView().getAdapter().getCount(); k++) {
					if (item.equals(String.valueOf(menu.getListView().getAdapter().getItem(k)))) {
						shadowOf(menu).clickOnItem(k);
						shadowOf(Looper.getMainLooper()).idle();
						return;
					}
				}
				throw new AssertionError(item + " not in the menu");
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static boolean shows(android.app.Activity screen, String text) {
		return Launcher.describe(screen).contains(text);
	}

	/**
	 * A TextView matches on exact text, a ViewGroup matches when any descendant does, and any
	 * other view does not match.
	 */
	static boolean shows(android.view.View row, String text) {
		return row instanceof android.widget.TextView ? ((android.widget.TextView) row).getText().toString().equals(text)
				: row instanceof android.view.ViewGroup && java.util.stream.IntStream.range(0, ((android.view.ViewGroup) row)
						.getChildCount()).anyMatch(i -> shows(((android.view.ViewGroup) row).getChildAt(i), text));
	}
}
