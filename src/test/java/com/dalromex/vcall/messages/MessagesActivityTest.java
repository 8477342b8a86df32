/*
 * Drives the messaging screens from the app's launch: Launcher starts the app, SIP registration is
 * awaited, and the messages tab is selected. Outgoing SIP traffic is read from PJSIPWrapper.SENT,
 * whose entries the patterns match as "uri content-type body", and incoming traffic is injected
 * through deliverIncomingMessage and deliverInfo. The helpers are static so the attachments tests
 * reuse them: threadsTab yields the tab, olasThread opens a conversation after a first message
 * from ola, sent waits for an outgoing request and extracts from it, waitForText polls the
 * screen's description, and menu fires a row's context-menu item. registeredUser runs before each
 * test.
 */
package com.dalromex.vcall.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactsActivity;
import com.dalromex.vcall.contacts.ContactsActivityPopup;
import com.dalromex.vcall.registration.Screens;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Conversations from the app's start: sending, receiving, the typing indicator and the message actions. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

	/**
	 * A From-style value with display name and SIP URI; screens show the sender by its user part,
	 * "ola".
	 */
	static final String OLA = "\"ola\" <sip:ola@sip.provider.example>";

	@Before
	public void registeredUser() {
		// The INFO delivered in typingGoesBothWaysOverSipInfo is addressed to this same number.
		MoreMenu.registeredUser("15550100");
	}

	/** The messages tab of the app started from the launcher, once SIP registration is done. */
	static MsgThreadsActivity threadsTab() {
		TabActivity tabs = (TabActivity) Launcher.launch();
		// startServices sits inside the polled condition, so it is called again on each poll until
		// the SIP manager reports registration.
		Screens.waitUntil("SIP registration", () -> {
			Launcher.startServices();
			return VippieApplication.getSipManager().isRegistered();
		});
		// Tab index 1 is the messages tab; idling the main looper lets that tab's activity be
		// created before it is looked up by the tag "TAB_MESSAGES".
		tabs.getTabHost().setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		return (MsgThreadsActivity) tabs.getLocalActivityManager().getActivity("TAB_MESSAGES");
	}

	/** The activity a tab's screen started (tab screens start through the tabs activity). */
	static Activity started(Activity tab) {
		Intent next = shadowOf(tab).getNextStartedActivity();
		// Null means the tab's own shadow recorded no start, so the intent is taken from the
		// parent tabs activity.
		if (next == null) {
			next = shadowOf(tab.getParent()).getNextStartedActivity();
		}
		return Launcher.start(next);
	}

	/** The last MESSAGE or INFO that went out matching the pattern; its first group. */
	static String sent(String pattern) {
		Pattern p = Pattern.compile(pattern);
		// Polls until any SENT entry matches, then the loop below returns the match from the
		// earliest matching entry in SENT's order.
		Screens.waitUntil("a SIP request matching " + pattern, () -> {
			for (String s : PJSIPWrapper.SENT) {
				if (p.matcher(s).find()) {
					return true;
				}
			}
			return false;
		});
		for (String s : PJSIPWrapper.SENT) {
			Matcher m = p.matcher(s);
			if (m.find()) {
				// With a capture group its first group is returned, e.g. the id from
				// "~\\[ID:(\\w+)\\]"; without one, the whole match.
				return m.groupCount() > 0 ? m.group(1) : m.group();
			}
		}
		return null;
	}

	static void waitForText(Activity screen, String text) {
		try {
			// Rethrows with the screen's description appended so a timeout shows what was on
			// screen.
			Screens.waitUntil("\"" + text + "\"", () -> Launcher.describe(screen).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " on " + Launcher.describe(screen));
		}
	}

	/** A conversation opened from the messages tab's thread of ola, who wrote first. */
	static MessagesActivity olasThread(MsgThreadsActivity threads, String olasText) {
		// The incoming text carries an id mark; the threads list is then expected to show ola's
		// row as "ola (1)".
		PJSIPWrapper.deliverIncomingMessage(OLA, "text/plain", "~[ID:a1b2c3]" + olasText, "m-1");
		waitForText(threads, "ola (1)");
		ListView list = (ListView) threads.findViewById(R.id.messages_threads_list);
		// Position 0 is the only thread, ola's.
		list.performItemClick(list.getChildAt(0), 0, 0);
		MessagesActivity conversation = (MessagesActivity) started(threads);
		waitForText(conversation, olasText);
		return conversation;
	}

	@Test
	public void aNewMessageGoesOutAsSipMessageAndIsShownSentThenDelivered() {
		MsgThreadsActivity threads = threadsTab();
		Screens.click(threads, R.id.btn_messages_new);
		MessagesActivity conversation = (MessagesActivity) started(threads);
		// A new conversation has no recipient yet, so the recipient input panel is shown.
		assertTrue(conversation.findViewById(R.id.contact_input_panel).isShown());

		// the recipient picked from the contacts
		Screens.click(conversation, R.id.btn_pick_contact);
		ShadowActivity.IntentForResult pick = shadowOf(conversation).getNextStartedActivityForResult();
		assertEquals(ContactsActivityPopup.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(conversation).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(ContactsActivity.KEY_URI, SipUri.create("ola", "", "Ola", "")));
		// The picked contact's SIP URI fills the recipient field with its user part.
		assertEquals("ola", Screens.text(conversation, R.id.edt_recipient_number));
		Screens.type(conversation, R.id.edt_message_content, "Hi ~ see you");
		Screens.click(conversation, R.id.btn_message_send);

		// The typed "~" goes out doubled as "~~" behind a generated id mark; the captured group is
		// that id.
		String id = sent("^sip:ola@\\S+ text/plain ~\\[ID:(\\w+)\\]Hi ~~ see you$");
		// The conversation shows the text as typed, with a single tilde.
		waitForText(conversation, "Hi ~ see you");
		assertEquals("", Screens.text(conversation, R.id.edt_message_content));
		// the stack's 200 ends the sending indicator
		Screens.waitUntil("the message sent", () -> conversation.getListView().getChildCount() == 1
				&& conversation.getListView().getChildAt(0).findViewById(R.id.messages_list_row_sending).getVisibility() == View.GONE);
		assertTrue(Launcher.describe(conversation), Launcher.describe(conversation).contains("ola"));

		// A receipt "~[CONF:id]" carrying the sent message's id marks it delivered, shown with the
		// read-status text.
		PJSIPWrapper.deliverIncomingMessage(OLA, "text/plain", "~[CONF:" + id + "]", "m-2");
		waitForText(conversation, conversation.getString(R.string.messages_read_status));
		System.out.println(Launcher.describe(conversation));
	}

	@Test
	public void aMessageToTheNumberOfNoUserGoesOutBareThroughTheGatewayWithoutAttachments() {
		MsgThreadsActivity threads = threadsTab();
		Screens.click(threads, R.id.btn_messages_new);
		MessagesActivity conversation = (MessagesActivity) started(threads);
		Screens.type(conversation, R.id.edt_recipient_number, "+48 600 100 300");
		Screens.type(conversation, R.id.edt_message_content, "Hi ~");
		Screens.click(conversation, R.id.btn_message_send);
		// "+48 600 100 300" goes out as "int48600100300": plus replaced by "int", spaces dropped,
		// and the text carries no id mark and keeps its single tilde.
		sent("^sip:int48600100300@\\S+ text/plain Hi ~$");

		// For this recipient the attachments button only shows a toast naming the app.
		Screens.click(conversation, R.id.btn_message_add_att);
		assertEquals(conversation.getString(R.string.message_not_vippie, conversation.getString(R.string.app_name)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReceivedMessageIsStoredNotifiedConfirmedAndShown() {
		MsgThreadsActivity threads = threadsTab();
		PJSIPWrapper.deliverIncomingMessage(OLA, "text/plain", "~[ID:a1b2c3]See you at six", "m-1");
		waitForText(threads, "ola (1)");
		assertTrue(Launcher.describe(threads).contains("See you at six"));
		// The receipt returned for an incoming message carries the sender's id: "~[CONF:a1b2c3]".
		sent("^sip:ola@\\S+ text/plain ~\\[CONF:a1b2c3\\]$");
		NotificationManager notifications = (NotificationManager) threads.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's text is the message without its id mark.
		assertEquals("See you at six", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));

		ListView list = (ListView) threads.findViewById(R.id.messages_threads_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		MessagesActivity conversation = (MessagesActivity) started(threads);
		waitForText(conversation, "See you at six");
		// Opening the conversation removes the notification.
		assertEquals(0, shadowOf(notifications).size());

		// A message arriving while the conversation is open is shown in it directly.
		PJSIPWrapper.deliverIncomingMessage(OLA, "text/plain", "~[ID:d4e5f6]Running late", "m-3");
		waitForText(conversation, "Running late");
		System.out.println(Launcher.describe(conversation));
	}

	@Test
	public void aCpimWrappedMessageWithAnEmptyTextLeavesTheNextOneShown() {
		MsgThreadsActivity threads = threadsTab();
		String headers = "From: sip:ola@sip.provider.example\r\ncontent-type: text/plain\r\n\r\n";
		// A CPIM body is headers, a blank line, then the inner text; here the inner text is empty,
		// and the next message must still be shown.
		PJSIPWrapper.deliverIncomingMessage(OLA, "message/cpim", headers, "m-1");
		PJSIPWrapper.deliverIncomingMessage(OLA, "message/cpim", headers + "~[ID:a1b2c3]See you at six", "m-2");
		waitForText(threads, "See you at six");
	}

	@Test
	public void aBlankTextFromTheKeyboardsSendKeyIsNeitherStoredNorSent() {
		MessagesActivity conversation = olasThread(threadsTab(), "Hello");
		Screens.type(conversation, R.id.edt_message_content, "   ");
		((TextView) conversation.findViewById(R.id.edt_message_content)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		shadowOf(Looper.getMainLooper()).idle();
		// Only ola's first message is stored; the blank one was dropped.
		assertEquals(1, VippieApplication.getMessagesRepository().fetch(0).size());
		// No outgoing text message with an id mark was sent.
		assertTrue(PJSIPWrapper.SENT.toString(), PJSIPWrapper.SENT.stream().noneMatch(s -> s.contains("text/plain ~[ID:")));
	}

	@Test
	public void typingGoesBothWaysOverSipInfo() {
		MessagesActivity conversation = olasThread(threadsTab(), "Hello");

		// Focusing the input sends a typing-start INFO to ola.
		conversation.findViewById(R.id.edt_message_content).requestFocus();
		sent("^sip:ola@\\S+ info/typing\\+xml .*<typing_state>start</typing_state>");

		// A full INFO request with start line and Content-Type, while the stop below carries only
		// a From header; both forms are expected to be handled.
		PJSIPWrapper.deliverInfo("INFO sip:15550100@sip.provider.example SIP/2.0\r\nFrom: \"ola\" <sip:ola@sip.provider.example>\r\n"
				+ "Content-Type: info/typing+xml\r\n\r\n" + MessagesActivity.TYPING_START);
		waitForText(conversation, "ola " + conversation.getString(R.string.message_typing));
		PJSIPWrapper.deliverInfo("From: \"ola\" <sip:ola@sip.provider.example>\r\n\r\n" + MessagesActivity.TYPING_STOP);
		Screens.waitUntil("typing stopped", () -> !Launcher.describe(conversation).contains(conversation.getString(R.string.message_typing)));
	}

	@Test
	public void aMessageIsResentCopiedDeletedAndTheThreadCleared() {
		MessagesActivity conversation = olasThread(threadsTab(), "Hello");
		Screens.type(conversation, R.id.edt_message_content, "Ping");
		Screens.click(conversation, R.id.btn_message_send);
		String id = sent("text/plain ~\\[ID:(\\w+)\\]Ping$");
		waitForText(conversation, "Ping");
		ListView list = conversation.getListView();
		Screens.waitUntil("both messages listed", () -> list.getAdapter().getCount() == 2);

		// Clearing SENT makes the resent message the only match, and its id must equal the first
		// send's id.
		PJSIPWrapper.SENT.clear();
		// Item 1 on row 1 (Ping) resends, item 4 on it copies, and item 2 on row 0 (ola's Hello)
		// deletes.
		menu(conversation, 1, 1);
		assertEquals(id, sent("text/plain ~\\[ID:(\\w+)\\]Ping$"));

		menu(conversation, 1, 4);
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) conversation.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Ping", clipboard.getText().toString());

		menu(conversation, 0, 2);
		Screens.waitUntil("the message deleted", () -> list.getAdapter().getCount() == 1);

		Screens.click(conversation, R.id.activity_title_messages_options);
		// The clear action of the thread actions popup empties both the list and the stored
		// threads.
		conversation.mMessageThreadActionsPw.getContentView().findViewById(R.id.messages_thread_actions_clear).performClick();
		Screens.waitUntil("the thread cleared", () -> list.getAdapter().getCount() == 0);
		assertEquals(0, VippieApplication.getMessagesRepository().fetchThreads(0).size());
	}

	@Test
	public void emoticonsArePickedAsCodesAndShownAsImages() {
		MessagesActivity conversation = olasThread(threadsTab(), "Hello");
		Screens.click(conversation, R.id.btn_message_toggle_emot_icons_picker);
		ViewGroup picker = (ViewGroup) conversation.findViewById(R.id.emot_icons_picker);
		Screens.waitUntil("the picker's pages", () -> picker.isShown() && picker.getChildCount() > 0);
		GridView page = (GridView) picker.getChildAt(0);
		// the icon's own view (the pages are measured on the next change of the window's size)
		page.performItemClick(null, 1, 1);
		// The entry at position 1 is the one clicked; its code plus a trailing space goes into the
		// input.
		String code = ((EmotIcons.Entry) page.getAdapter().getItem(1)).emotString();
		assertEquals(code + " ", Screens.text(conversation, R.id.edt_message_content));

		Screens.click(conversation, R.id.btn_message_send);
		sent("text/plain ~\\[ID:\\w+\\]" + Pattern.quote(code + " ") + "$");
		ListView list = conversation.getListView();
		Screens.waitUntil("both messages listed", () -> list.getChildCount() == 2);
		Spanned text = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.messages_list_row_text)).getText();
		// The sent row shows the code as exactly one image span.
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
	}

	@Test
	public void backClosesTheOpenEmoticonPickerAndKeepsTheConversation() {
		MsgThreadsActivity threads = threadsTab();
		Screens.click(threads, R.id.btn_messages_new);
		MessagesActivity conversation = (MessagesActivity) started(threads);
		Screens.click(conversation, R.id.btn_message_toggle_emot_icons_picker);
		View picker = conversation.findViewById(R.id.emot_icons_picker);
		Screens.waitUntil("the picker shown", picker::isShown);

		// Back first closes the open picker and does not finish the activity.
		conversation.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(picker.isShown());
		assertFalse(conversation.isFinishing());
	}

	/** Chooses an item of the list's context menu on a row, as a long press and a tap do. */
	static void menu(MessagesActivity conversation, final int position, int item) {
		final ListView list = conversation.getListView();
		// getMenuInfo is overridden to report the row at position, as a long press would, since
		// the activity reads the row from it.
		conversation.onMenuItemSelected(0, new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, 0);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}
}
