package com.dalromex.vcall.callslog;

import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactInfoActivity;
import com.dalromex.vcall.dialer.CallTest;
import com.dalromex.vcall.messages.MessagesActivity;
import com.dalromex.vcall.registration.Screens;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The calls log tab, filled by calls made and received on the SIP stack stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsLogActivityTest {

	@Before
	public void registeredUser() {
		// Every test runs as a registered user set up through MoreMenu.
		MoreMenu.registeredUser("15550100");
	}

	@Test
	public void endedCallsAreListedNewestFirstWithNeighboursOfOneNumberGrouped() {
		CallsLogActivity log = callsLogTab(calls());
		System.out.println(Launcher.describe(log));

		// calls() logs 5550 twice, then 15550188, then Alice. Newest first, this gives Alice, then
		// 15550188, then both 5550 calls merged into one row marked "(2)".
		assertArrayEquals(new String[] { "Alice", "15550188", "5550 (2)" }, names(log));
		assertEquals(View.GONE, log.findViewById(R.id.calllog_message).getVisibility());
		// The grouped row's entry carries the ids of both calls it stands for.
		assertEquals(2, ((CallsLogEntry) log.getListAdapter().getItem(2)).getIdsGroup().size());
	}

	@Test
	public void theFiltersShowTheirCallsAndTheLogOfOneNumberShowsItsDurations() {
		CallsLogActivity log = callsLogTab(calls());

		options(log, R.string.menu_view);
		// Choice 1 of the view dialog leaves the 15550188 call alone, and choice 2 leaves the
		// grouped 5550 calls alone.
		chooseShown(log, 1, new String[] { "15550188" });
		options(log, R.string.menu_view);
		chooseShown(log, 2, new String[] { "5550 (2)" });
		Screens.click(log, R.id.call_log_filter_missed);
		shown(log, new String[] { "Alice" });
		assertTrue(log.findViewById(R.id.call_log_filter_missed).isSelected());
		// The item with id 1 is hidden under the missed filter and shows again under in/out below.
		assertFalse(options(log).findItem(1).isVisible()); // no total of missed calls

		Screens.click(log, R.id.call_log_filter_in_out);
		shown(log, new String[] { "Alice", "15550188", "5550 (2)" });
		assertTrue(options(log).findItem(1).isVisible());

		// A log opened with EXTRA_NUMBER lists that number's calls alone and puts the number in
		// the message view.
		Intent oneNumber = new Intent(log, CallsLogActivity.class).putExtra(CallsLogActivity.EXTRA_NUMBER, "5550");
		CallsLogActivity numberLog = (CallsLogActivity) Launcher.start(oneNumber);
		shown(numberLog, new String[] { "5550 (2)" });
		assertEquals("5550", Screens.text(numberLog, R.id.calllog_message));
		// In the one-number log the row's number view holds a duration in mm:ss; these calls last
		// under ten seconds.
		assertTrue(((TextView) numberLog.getListView().getChildAt(0).findViewById(R.id.calllog_row_number)).getText()
				.toString().matches("00:0\\d"));
	}

	@Test
	public void fromARowTheNumberIsCalledBackItsDetailsOpenAMessageIsWrittenAndItIsAddedToThePhoneBook() {
		TabActivity tabs = calls();
		CallsLogActivity log = callsLogTab(tabs);

		// Before the new call, row 2 is the grouped 5550 row.
		contextMenu(log, 2, R.string.menu_call);
		shadowOf(latestAlert()).clickOnItem(0); // audio
		// follow returns the call activity the tabs started.
		Activity calling = Launcher.follow(tabs);
		waitUntil("the answer", () -> calling.findViewById(R.id.active_call_time) != null
				&& calling.findViewById(R.id.active_call_time).isShown());
		CallTest.hangUp(calling);
		// The new 5550 call gets its own row at the top, because the Alice and 15550188 rows lie
		// between it and the older 5550 pair.
		shown(log, new String[] { "5550", "Alice", "15550188", "5550 (2)" });

		// Row 1 is now Alice's missed call, so the details get her login, her name and that
		// entry's single id.
		shadowOf(log.getListView()).performItemClick(1);
		Intent details = Screens.started(log, ContactInfoActivity.class);
		assertTrue(details.getBooleanExtra(ContactInfoActivity.EXTRA_SHOW_CALL_LOG, false));
		assertEquals("15550177", details.getStringExtra(ContactInfoActivity.EXTRA_CALL_LOG_LOGIN));
		assertEquals("Alice", details.getStringExtra(ContactInfoActivity.EXTRA_CALL_LOG_DISPLAYNAME));
		assertArrayEquals(new long[] { entry(log, 1).getId() },
				details.getLongArrayExtra(ContactInfoActivity.EXTRA_CALL_LOG_IDS));
		// Row 3's avatar opens the details of the whole group, with both of its ids.
		log.getListView().getChildAt(3).findViewById(R.id.calls_log_row_avatar).performClick();
		assertEquals(2, Screens.started(log, ContactInfoActivity.class)
				.getLongArrayExtra(ContactInfoActivity.EXTRA_CALL_LOG_IDS).length);

		// After the new call, row 2 is the 15550188 row.
		contextMenu(log, 2, R.string.menu_send_msg);
		Screens.started(log, MessagesActivity.class);

		contextMenu(log, 2, R.string.menu_add_to_phonebook);
		shadowOf(latestAlert()).clickOnItem(0); // a new contact
		Intent insert = shadowOf(log).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		// The number passed to the contacts app is the row's login with 00 in front.
		assertEquals("0015550188", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void anEntryAGroupAndTheFilteredLogAreDeleted() {
		CallsLogActivity log = callsLogTab(calls());

		// Deleting on the grouped row leaves a plain 5550 row, so one of its two calls is gone.
		contextMenu(log, 2, R.string.menu_delete);
		shown(log, new String[] { "Alice", "15550188", "5550" });
		// Row 0 is Alice; delete all removes her row.
		contextMenu(log, 0, R.string.menu_delete_all);
		shown(log, new String[] { "15550188", "5550" });

		options(log, R.string.menu_view);
		chooseShown(log, 2, new String[] { "5550" });
		// Deleting all under a filter asks for confirmation. It empties the filtered list and
		// shows the empty-list message, while the 15550188 call outside the filter remains.
		options(log, R.string.menu_delete_all);
		Screens.dialog(log.getString(R.string.calllog_confimr_delete_all)).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		waitUntil("the empty list", () -> log.getListView().getChildCount() == 0
				&& log.getString(R.string.calllog_empty_list).equals(Screens.text(log, R.id.calllog_message)));
		Screens.click(log, R.id.call_log_filter_in_out);
		shown(log, new String[] { "15550188" });
	}

	/** Only neighbours with one number are grouped; the total duration counts each call of a group. */
	@Test
	public void neighboursAreGroupedAndTheTotalDurationCountsEveryCall() {
		// The entries are added once the tabs are up, timed 40, 30, 20 and 10 seconds back.
		TabActivity tabs = (TabActivity) Launcher.launch();
		long now = System.currentTimeMillis();
		add("ann", 60, now - 40000);
		add("ann", 5, now - 30000);
		add("bob", 0, now - 20000);
		add("ann", 3725, now - 10000);
		CallsLogActivity log = callsLogTab(tabs);

		// Newest first: the 3725-second ann call, then bob, then the two older ann calls grouped,
		// because bob separates them from the newest one.
		shown(log, new String[] { "ann", "bob", "ann (2)" });
		options(log, R.string.menu_total_duration);
		// 60 + 5 + 0 + 3725 = 3790 seconds, that is 1 h 3 min 10 s.
		assertEquals("01:03:10", String.valueOf(shadowOf(latestAlert()).getMessage()));
	}

	private static void add(String login, int duration, long time) {
		VippieApplication.getCallLog().add(SipUri.create(login, "sip.example", "", ""), CallsLogEntry.Type.OUTGOING,
				duration, new Date(time));
	}

	/** The tabs of a registered user who called 5550 twice, answered 15550188, then missed Alice. */
	private static TabActivity calls() {
		TabActivity tabs = (TabActivity) MoreMenu.launchRegistered();
		// Dials 5550 from the dialpad and hangs up, twice.
		CallTest.hangUp(CallTest.dial(tabs, R.id.dialpad_btn_5, R.id.dialpad_btn_5, R.id.dialpad_btn_5, R.id.dialpad_btn_0));
		CallTest.hangUp(CallTest.dial(tabs, R.id.dialpad_btn_5, R.id.dialpad_btn_5, R.id.dialpad_btn_5, R.id.dialpad_btn_0));

		// 15550188 calls in without a display name; the call is accepted, and hung up once the
		// answer shows.
		PJSIPWrapper.deliverIncomingCall("<sip:15550188@sip.example>", false);
		Activity answered = CallTest.ringing(tabs);
		answered.findViewById(R.id.call_incoming_accept).performClick();
		waitUntil("the answer", () -> answered.findViewById(R.id.active_call_time) != null
				&& answered.findViewById(R.id.active_call_time).isShown());
		CallTest.hangUp(answered);

		// The caller gives Alice's call up with SIP status 487 before it is answered, so it is
		// logged as missed.
		int missed = PJSIPWrapper.deliverIncomingCall("\"Alice\" <sip:15550177@sip.example>", false);
		Activity ringing = CallTest.ringing(tabs);
		PJSIPWrapper.deliverHangup(missed, 487);
		waitUntil("the caller to give up", ringing::isFinishing);
		// Waiting for four entries means every caller of calls() sees all the calls in the log.
		waitUntil("four calls logged", () -> VippieApplication.getCallLog().fetch() != null
				&& VippieApplication.getCallLog().fetch().length == 4);
		return tabs;
	}

	private static CallsLogActivity callsLogTab(TabActivity tabs) {
		// Tab 3 is the calls log. Idling the main looper lets TabHost start the child activity
		// before it is looked up by its tag.
		tabs.getTabHost().setCurrentTab(3);
		shadowOf(Looper.getMainLooper()).idle();
		return (CallsLogActivity) tabs.getLocalActivityManager().getActivity("TAB_CALLSLOG");
	}

	private static CallsLogEntry entry(CallsLogActivity log, int position) {
		return (CallsLogEntry) log.getListAdapter().getItem(position);
	}

	private static String[] names(CallsLogActivity log) {
		ListView list = log.getListView();
		// Only the rows the ListView has laid out as children are read.
		String[] names = new String[list.getChildCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.calllog_row_name)).getText().toString();
		}
		return names;
	}

	/** Waits until the list's rows show these names. */
	private static void shown(CallsLogActivity log, String[] expected) {
		// Polling gives rows that load after a change time to appear.
		waitUntil("the rows " + String.join(", ", expected), () -> Arrays.equals(expected, names(log)));
	}

	/** Picks a choice of the view dialog and waits for its rows. */
	private static void chooseShown(CallsLogActivity log, int choice, String[] expected) {
		shadowOf(latestAlert()).clickOnItem(choice);
		shown(log, expected);
	}

	/** The options menu, as the menu key builds it. */
	private static RoboMenu options(CallsLogActivity log) {
		// A fresh menu goes through both create and prepare, so the visibility set while preparing
		// is seen.
		RoboMenu menu = new RoboMenu(log);
		log.onCreateOptionsMenu(menu);
		log.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Taps the options menu's item with this label. */
	private static void options(CallsLogActivity log, int label) {
		RoboMenu menu = options(log);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items are matched by title, and a hidden item counts as missing.
			if (log.getString(label).equals(item.getTitle().toString()) && item.isVisible()) {
				// Idling after the selection lets any dialog it opens show before latestAlert
				// looks for it.
				log.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no option " + log.getString(label));
	}

	/** A long press on the row opens its context menu; the item with this label is tapped. */
	private static void contextMenu(CallsLogActivity log, int position, int label) {
		ListView list = log.getListView();
		waitUntil("the row laid out", () -> list.getChildAt(position) != null);
		// The assert fails when no context menu opens for the row.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = latestAlert();
		// The context menu shows as an AlertDialog whose adapter items are MenuItems.
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (log.getString(label).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + log.getString(label));
	}

	private static AlertDialog latestAlert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog back, skipping dismissed dialogs and dialogs that are not
		// alerts.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
				return (AlertDialog) shown.get(i);
			}
		}
		throw new AssertionError("no dialog shows");
	}
}
