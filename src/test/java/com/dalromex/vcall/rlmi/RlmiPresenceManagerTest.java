/*
 * Drives the app's SIP presence handling under Robolectric with a registered user whose presence
 * note is set before each test. The first test checks that registration publishes the stored note
 * and subscribes the buddy list, then follows one incoming presence into the calls-log row icon.
 * The second test builds list NOTIFY bodies with listNotify, feeds them in through
 * deliverListNotify and reads the result with presenceOf. It covers full and partial lists, a
 * single presence outside any list, dropping resources a full list leaves out, and everyone going
 * offline on unregistering.
 */
package com.dalromex.vcall.rlmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.profile.MyProfileActivity;
import com.dalromex.vcall.registration.Screens;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Presence over SIP: the own presence published and the buddy list subscribed once registered, others' presence shown. */
@RunWith(RobolectricTestRunner.class)
public class RlmiPresenceManagerTest {

	/**
	 * Shared by the body builder and the Content-Type in deliverListNotify; the two must match or
	 * the body cannot be split into its parts.
	 */
	private static final String BOUNDARY = "rlmi-boundary";

	@Before
	public void registeredUser() {
		// Every test runs as this number, and the buddy list URI in listNotify is built from it;
		// the note set next is what the first test expects to see published.
		MoreMenu.registeredUser("15550100");
		VippieApplication.getSettings().setSipPresenceStatus("At work");
	}

	/** A list NOTIFY as the server sends it: the RLMI list, then a PIDF document for each resource (user, basic, note). */
	static String listNotify(boolean fullState, String... resources) {
		StringBuilder list = new StringBuilder();
		StringBuilder documents = new StringBuilder();
		// resources is read as consecutive triples of user, basic status and note text, so
		// ("15550177", "open", "Here") gives one resource; a length not divisible by three throws
		// on the missing element.
		for (int i = 0; i < resources.length; i += 3) {
			String uri = "sip:" + resources[i] + "@sip.example";
			// The cid equals the Content-ID of this resource's PIDF part below, which ties the
			// list entry to its document.
			list.append("<resource uri=\"").append(uri).append("\"><instance id=\"").append(i)
					.append("\" state=\"active\" cid=\"").append(resources[i]).append("@sip.example\"/></resource>");
			// The entity URI adds a ";transport=tcp" parameter, so it differs from the resource
			// URI in the list.
			documents.append("--" + BOUNDARY + "\r\nContent-Type: application/pidf+xml;charset=\"UTF-8\"\r\nContent-ID: <")
					.append(resources[i]).append("@sip.example>\r\n\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
					.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"").append(uri)
					.append(";transport=tcp\"><tuple id=\"t1\"><status><basic>").append(resources[i + 1])
					.append("</basic></status></tuple><note><alc></alc><text>").append(resources[i + 2])
					.append("</text></note></presence>\r\n");
		}
		// fullState marks the list as complete or as a partial update; the body ends with the
		// closing "--boundary--" delimiter.
		return "--" + BOUNDARY + "\r\nContent-Type: application/rlmi+xml;charset=\"UTF-8\"\r\n\r\n"
				+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?><list xmlns=\"urn:ietf:params:xml:ns:rlmi\" "
				+ "uri=\"sip:15550100-buddies@sip.example\" version=\"1\" fullState=\"" + fullState + "\">" + list
				+ "</list>\r\n" + documents + "--" + BOUNDARY + "--\r\n";
	}

	static void deliverListNotify(String body) {
		// Declares the body as multipart/related with an RLMI root part and the shared boundary,
		// as the header of a list NOTIFY would.
		PJSIPWrapper.deliverRlmiNotify("multipart/related;type=\"application/rlmi+xml\";boundary=\"" + BOUNDARY + "\"", body);
	}

	static ISipPresenceManager.PresenceInfo presenceOf(String user) {
		// The URI uses the same host as listNotify, so entries delivered there are found here.
		return VippieApplication.getSipManager().getPresenceManager().getPresenceInfo(SipUri.create(user, "sip.example", "", ""));
	}

	/** Starts the app and waits for its SIP registration (the platform runs the service the app starts). */
	@Test
	public void onRegistrationTheNoteIsPublishedAndTheCallsLogShowsWhoIsOnline() {
		Activity tabs = MoreMenu.launchRegistered();
		// A missed call from 15550177 gives the calls log a row for the user whose presence
		// arrives later.
		VippieApplication.getCallLog().add(SipUri.create("15550177", "sip.example", "15550177", ""),
				CallsLogEntry.Type.MISSED, 0, new Date());
		// The published value is a leading code, a colon, then the note wrapped in alc and text
		// elements; the wait ends once registration has published the stored note.
		Screens.waitUntil("the own presence published",
				() -> "2:<alc></alc><text>At work</text>".equals(PJSIPWrapper.getPublishedPresence()));
		// A new note is published at once with the same prefix and wrapping, which is why the next
		// assertion needs no wait.
		MyProfileActivity.publishNote("Out to lunch");
		assertEquals("the note as typed, as on registration", "2:<alc></alc><text>Out to lunch</text>",
				PJSIPWrapper.getPublishedPresence());
		// The subscription is matched only on the user's number followed by "-buddies", whatever
		// the host is.
		assertTrue(PJSIPWrapper.getSubscribedLists().toString(),
				PJSIPWrapper.getSubscribedLists().stream().anyMatch(l -> l.startsWith("sip:15550100-buddies@")));

		((TabActivity) tabs).getTabHost().setCurrentTab(3);
		Activity callsLog = ((TabActivity) tabs).getLocalActivityManager().getActivity("TAB_CALLSLOG");
		ListView list = (ListView) callsLog.findViewById(android.R.id.list);
		Screens.waitUntil("the calls log row", () -> list.getChildCount() > 0);
		ImageView status = (ImageView) list.getChildAt(0).findViewById(R.id.calls_log_row_status_icon);
		// Before any presence arrives, the row shows the gray status icon.
		assertEquals(R.drawable.ic_status_gray, shadowOf(status.getDrawable()).getCreatedFromResId());

		// A full list with 15550177 open and a note; the row should turn green, and the note
		// becomes the presence text.
		deliverListNotify(listNotify(true, "15550177", "open", "In the office"));

		Screens.waitUntil("the row showing 15550177 online", () -> shadowOf(((ImageView) list.getChildAt(0)
				.findViewById(R.id.calls_log_row_status_icon)).getDrawable()).getCreatedFromResId() == R.drawable.ic_status_green);
		assertEquals("In the office", presenceOf("15550177").getPresenceText());
	}

	@Test
	public void listNotifiesGiveEachResourceItsPresencePartlyOrInFullAndLosingTheRegistrationTakesAllOffline() throws Exception {
		MoreMenu.launchRegistered();

		// 15550177 is open and 15550188 has basic "push", which is read as PRESENCE_STATUS_PUSH.
		deliverListNotify(listNotify(true, "15550177", "open", "Here", "15550188", "push", ""));
		Screens.waitUntil("15550177 online", () -> presenceOf("15550177").getPresenceStatus() == ISipPresenceManager.PRESENCE_STATUS_ONLINE);
		assertEquals(ISipPresenceManager.PRESENCE_STATUS_PUSH, presenceOf("15550188").getPresenceStatus());
		// A partial list that names only 15550188 sets it online and leaves 15550177 online, as
		// the next assertion checks.
		deliverListNotify(listNotify(false, "15550188", "open", ""));
		Screens.waitUntil("15550188 online", () -> presenceOf("15550188").getPresenceStatus() == ISipPresenceManager.PRESENCE_STATUS_ONLINE);
		assertEquals(ISipPresenceManager.PRESENCE_STATUS_ONLINE, presenceOf("15550177").getPresenceStatus());

		// A single presence outside any list; only the content of the text element becomes the
		// presence text, not the alc content.
		PJSIPWrapper.deliverPresence("sip:15550199@sip.example", ISipPresenceManager.PRESENCE_STATUS_ONLINE, "<alc>17</alc><text>Busy day</text>");
		Screens.waitUntil("15550199 online", () -> presenceOf("15550199").getPresenceStatus() == ISipPresenceManager.PRESENCE_STATUS_ONLINE);
		assertEquals("Busy day", presenceOf("15550199").getPresenceText());

		// A full list without 15550177 takes it offline, while 15550188, still listed, stays
		// online.
		deliverListNotify(listNotify(true, "15550188", "open", ""));
		Screens.waitUntil("15550177 no longer listed", () -> presenceOf("15550177").getPresenceStatus() == ISipPresenceManager.PRESENCE_STATUS_OFFLINE);
		assertEquals(ISipPresenceManager.PRESENCE_STATUS_ONLINE, presenceOf("15550188").getPresenceStatus());

		// Unregistering takes every entry offline; 15550188, online until now, is the one watched.
		VippieApplication.getSipManager().unregister();
		Screens.waitUntil("all offline", () -> presenceOf("15550188").getPresenceStatus() == ISipPresenceManager.PRESENCE_STATUS_OFFLINE);
	}
}
