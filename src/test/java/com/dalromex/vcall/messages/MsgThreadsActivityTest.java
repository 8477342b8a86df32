/*
 * Drives the messages tab from a registered start. It waits for the empty-list note, then feeds
 * three incoming SIP text messages through the wrapper's delivery hook: one from bob and two from
 * the OLA address. It checks that the threads list folds them into two rows, newest first, each
 * with a count, a preview and a date. It then deletes the second row through the context-menu
 * handler and its confirmation dialog, and polls until the adapter shrinks.
 */
package com.dalromex.vcall.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.registration.Screens;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The messages tab from the app's start: one row per conversation, and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class MsgThreadsActivityTest {

	@Before
	public void registeredUser() {
		// Borrows the registration set-up of the other messages test by calling its @Before method
		// directly on a new instance of that test.
		new MessagesActivityTest().registeredUser();
	}

	@Test
	public void theMessagesTabListsOneRowPerConversationAndDeletesOne() {
		MsgThreadsActivity threads = MessagesActivityTest.threadsTab();
		// Waiting for the empty-list note first means the tab has loaded before any message
		// arrives, so the later row count starts from an empty list.
		Screens.waitUntil("the empty list's note", () -> threads.findViewById(R.id.messages_threads_empty_section).isShown());

		// Each body starts with an ID mark. The row label "bob (1)" is polled for rather than
		// asserted at once, because waitForText keeps checking until the row appears.
		PJSIPWrapper.deliverIncomingMessage("\"bob\" <sip:bob@sip.provider.example>", "text/plain", "~[ID:000001]Lunch?", "b-1");
		MessagesActivityTest.waitForText(threads, "bob (1)");
		PJSIPWrapper.deliverIncomingMessage(MessagesActivityTest.OLA, "text/plain", "~[ID:000002]Hi", "o-1");
		PJSIPWrapper.deliverIncomingMessage(MessagesActivityTest.OLA, "text/plain", "~[ID:000003]See you :-)", "o-2");
		// "ola (2)" shows that both messages from the same address fold into one row carrying a
		// count of two.
		MessagesActivityTest.waitForText(threads, "ola (2)");
		System.out.println(Launcher.describe(threads));

		ListView list = (ListView) threads.findViewById(R.id.messages_threads_list);
		assertEquals(2, list.getAdapter().getCount());
		// Child 0 is the thread with the latest message, so ola's row comes before bob's.
		View newest = list.getChildAt(0);
		assertEquals("ola (2)", text(newest, R.id.messages_threads_list_row_address));
		Spanned preview = (Spanned) ((TextView) newest.findViewById(R.id.messages_threads_list_row_thumbnail)).getText();
		assertTrue(preview.toString(), preview.toString().startsWith("See you "));
		// The trailing ":-)" of the last message is drawn as exactly one ImageSpan, which is why
		// only the "See you " prefix of the text is compared.
		assertEquals(1, preview.getSpans(0, preview.length(), ImageSpan.class).length);
		assertTrue(text(newest, R.id.messages_threads_list_row_date).length() > 0);
		assertEquals(View.GONE, threads.findViewById(R.id.messages_threads_empty_section).getVisibility());

		// Calls the handler directly with a fake menu item whose menu info points at row 1
		// (bob's), in place of a real long press on the list.
		threads.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 0);
			}
		});
		// The handler only asks for confirmation. Nothing is deleted until the positive button is
		// clicked and the main looper has been idled.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The count is polled for a drop from 2 to 1 rather than asserted right after the click.
		com.dalromex.vcall.registration.Screens.waitUntil("bob's thread deleted", () -> list.getAdapter().getCount() == 1);
		assertTrue(!Launcher.describe(threads).contains("bob"));
	}

	/**
	 * Reads a row's text view as a plain string, so any spans are dropped.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
