/*
 * Drives the app's calling screens under Robolectric. Each test starts from a registered user,
 * opens the tab screen, places or receives calls through the dial pad and PJSIPWrapper's deliver
 * methods, and checks the calling screen, the calls log and the SIP manager's state. dial and
 * ringing return the calling screen once it has reached a known state. Calls listens to the calls
 * manager and mirrors its call list, active call and DTMF digits, and hangUp ends the call and
 * waits for the screen to finish. State that changes after a click is polled with waitUntil
 * instead of asserted at once, and drag and frame replay a touch gesture with a fresh layout
 * between its steps.
 */
package com.dalromex.vcall.dialer;

import static com.dalromex.vcall.registration.Screens.tap;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.Main;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactsActivity;
import com.dalromex.vcall.messages.MessagesActivity;
import com.dalromex.vcall.sip.SipCall;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Calls from the dial pad and to the app, on the SIP stack stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	@Before
	public void registeredUser() {
		// Runs before each test, so every test has this number registered before it launches the
		// tab screen.
		MoreMenu.registeredUser("15550100");
	}

	@Test
	public void aDialledNumberIsCalledAnsweredAndHungUp() {
		// Keys 5, 5, 5, 0 make the number "5550" that the calling screen then shows; dial returns
		// only after the call timer is visible, so the call is already answered here.
		Activity calling = dial(MoreMenu.launchRegistered(), R.id.dialpad_btn_5, R.id.dialpad_btn_5, R.id.dialpad_btn_5, R.id.dialpad_btn_0);
		// Prints a description of the screen to the test output only; no assertion depends on it.
		System.out.println(Launcher.describe(calling));
		assertEquals("5550", text(calling, R.id.active_call_uri));

		hangUp(calling);
		// The log entry is written after the hang-up, so the test polls and treats a null fetch as
		// no entry yet before it reads element 0.
		waitUntil("the calls log entry", () -> VippieApplication.getCallLog().fetch() != null);
		assertEquals("5550", VippieApplication.getCallLog().fetch()[0].getDisplayname());
	}

	@Test
	public void inACallTheButtonsMuteHoldSpeakerSendTonesVideoAndMessage() {
		// Dials "7", and Calls follows the active call that the calls manager reports.
		Activity calling = dial(MoreMenu.launchRegistered(), R.id.dialpad_btn_7);
		Calls calls = new Calls();
		ISipAudioManager audio = VippieApplication.getSipManager().getAudioManager();

		// Mute and speaker are asserted right after their clicks, while hold and resume are polled
		// on calls.active; the second click on the same toggle undoes the first.
		calling.findViewById(R.id.active_call_toggle_mic).performClick();
		assertTrue(audio.isMicrophoneMuted());
		calling.findViewById(R.id.active_call_toggle_speaker).performClick();
		assertTrue(audio.isSpeakerEnable());
		calling.findViewById(R.id.active_call_toggle_hold).performClick();
		waitUntil("hold", () -> calls.active.isLocalHeld());
		calling.findViewById(R.id.active_call_toggle_hold).performClick();
		waitUntil("resume", () -> !calls.active.isLocalHeld());

		// The in-call dial pad must be shown before its keys are tapped; each tapped key reaches
		// onCallDTMF, which appends it, so the tones build "9#" in tap order.
		calling.findViewById(R.id.active_call_dialpad).performClick();
		assertTrue(calling.findViewById(R.id.calling_dialpad).isShown());
		tap(calling, R.id.dialpad_btn_9);
		tap(calling, R.id.dialpad_btn_hash);
		waitUntil("the tones", () -> "9#".equals(calls.digits.toString()));

		// The first click turns video on, and the wait needs both the call's flag and the visible
		// video view; the second click turns it off again, leaving the call without video for the
		// offer below.
		calling.findViewById(R.id.active_call_enable_video).performClick();
		waitUntil("the video", () -> calls.active.isVideoActive()
				&& calling.findViewById(R.id.active_call_video_content).isShown());
		calling.findViewById(R.id.active_call_enable_video).performClick();
		waitUntil("no video", () -> !calls.active.isVideoActive());
		// the far end offers video again, and it is taken
		PJSIPWrapper.deliverVideoOffer(calls.active.getId());
		// Until the offer arrives the latest dialog may be null or another dialog, so the wait
		// checks that it is showing and holds the accept button before that button is clicked.
		waitUntil("the offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.remote_video_offer_video_accept) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.remote_video_offer_video_accept).performClick();
		waitUntil("the offered video", () -> calls.active.isVideoActive());

		// The message item starts the conversation screen; getNextStartedActivity takes that
		// intent off the started queue.
		menu(calling, R.string.menu_message);
		Intent conversation = shadowOf(calling).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), conversation.getComponent().getClassName());
		hangUp(calling);
	}

	@Test
	public void anIncomingCallRingsAndIsAnsweredThenOneIsRejected() {
		Activity tabs = MoreMenu.launchRegistered();
		// The incoming call carries a quoted display name before its SIP URI, and the calling
		// screen is expected to show that name rather than the number.
		PJSIPWrapper.deliverIncomingCall("\"Alice\" <sip:15550177@sip.example>", false);
		Activity calling = ringing(tabs);
		System.out.println(Launcher.describe(calling));
		assertEquals("Alice", text(calling, R.id.call_uri));
		assertEquals(calling.getString(R.string.call_state_incoming), text(calling, R.id.call_status));

		// Accepting turns the ringing layout into the active-call layout, which the wait detects
		// by the call timer being present and shown.
		calling.findViewById(R.id.call_incoming_accept).performClick();
		waitUntil("the answer", () -> calling.findViewById(R.id.active_call_time) != null
				&& calling.findViewById(R.id.active_call_time).isShown());
		hangUp(calling);

		// A second incoming call after the first hang-up opens a new calling screen from the same
		// tab screen.
		PJSIPWrapper.deliverIncomingCall("\"Bob\" <sip:15550188@sip.example>", false);
		Activity second = ringing(tabs);
		second.findViewById(R.id.call_incoming_reject).performClick();
		waitUntil("the screen to close", second::isFinishing);
		// Both calls are logged newest first: element 0 is the rejected second call as MISSED, and
		// element 1 is the answered first call as INCOMING.
		waitUntil("both calls in the log", () -> VippieApplication.getCallLog().fetch().length == 2);
		assertEquals(CallsLogEntry.Type.MISSED, VippieApplication.getCallLog().fetch()[0].getType());
		assertEquals(CallsLogEntry.Type.INCOMING, VippieApplication.getCallLog().fetch()[1].getType());
	}

	@Test
	public void anIncomingCallFromTheAddressAlreadyOnTheLineIsRefusedWithoutRinging() {
		Activity tabs = MoreMenu.launchRegistered();
		PJSIPWrapper.deliverIncomingCall("\"Alice\" <sip:15550177@sip.example>", false);
		Activity calling = ringing(tabs);
		calling.findViewById(R.id.call_incoming_accept).performClick();
		waitUntil("the answer", () -> calling.findViewById(R.id.active_call_time) != null
				&& calling.findViewById(R.id.active_call_time).isShown());

		// deliverIncomingCall returns the call's id, so the test can watch that refused call's
		// info become empty.
		int again = PJSIPWrapper.deliverIncomingCall("\"Alice\" <sip:15550177@sip.example>", false);
		waitUntil("the second call refused", () -> PJSIPWrapper.getCallInfo(again).isEmpty());
		// asked after the refused call, the calls manager tells its calls once it handled it
		assertEquals(1, new Calls().all.length);
		// Nothing more was started from the tab screen, so the refused call never opened a ringing
		// screen; peek leaves the queue as it is.
		assertEquals(null, shadowOf(tabs).peekNextStartedActivity());
		hangUp(calling);
	}

	@Test
	public void aCallTheFarEndRefusesFailsAndCanBeRetried() {
		Activity tabs = MoreMenu.launchRegistered();
		// Follows the same steps as dial up to the audio choice but does not wait for an answer,
		// so the far end can end the call first.
		Activity dialpad = ((TabActivity) tabs).getLocalActivityManager().getActivity("TAB_DIALPAD");
		tap(dialpad, R.id.dialpad_btn_4);
		tap(dialpad, R.id.dialpad_btn_dialer_call);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity calling = Launcher.follow(tabs);
		Calls calls = new Calls();
		// The cast gives access to getId; the far end then ends the call with code 486 before the
		// test waits for any answer.
		PJSIPWrapper.deliverHangup(((SipCall) calls.active).getId(), 486);

		// The screen must show the failed state with a close button, and the newest log entry must
		// record the call as FAILED.
		waitUntil("the failure", () -> calling.getString(R.string.call_state_failed).equals(text(calling, R.id.call_status)));
		assertTrue(calling.findViewById(R.id.call_outgoing_close).isShown());
		assertEquals(CallsLogEntry.Type.FAILED, VippieApplication.getCallLog().fetch()[0].getType());
		// The failed call is kept so the wait can tell the retried call apart from it; the accept
		// button on the failed screen places the call again.
		ISipCall failed = calls.active;
		calling.findViewById(R.id.call_incoming_accept).performClick();
		waitUntil("the retried call's answer", () -> calls.active != null && calls.active != failed
				&& calls.active.isConfirmed());
	}

	@Test
	public void aPhoneCallTheAppInterceptsAsksHowAndGoesThroughTheApp() {
		MoreMenu.launchRegistered();
		// An ACTION_CALL intent for tel:5557 sent to Main opens the call mode chooser, whose title
		// shows the number taken from the URI.
		Intent phoneCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5557"));
		phoneCall.setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		Activity chooser = Launcher.follow(Launcher.start(phoneCall));
		assertEquals(NativeCallmodeActivity.class, chooser.getClass());
		assertEquals("5557", text(chooser, R.id.dialog_title));

		ListView modes = ((ListActivity) chooser).getListView();
		// After the second entry of the mode list is picked, the latest alert dialog is answered
		// with its first item, as dial does, and only then is the calling screen followed.
		shadowOf(modes).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity calling = Launcher.follow(chooser);
		assertEquals(NewCallingActivity.class, calling.getClass());
		waitUntil("the answer", () -> calling.findViewById(R.id.active_call_time) != null
				&& calling.findViewById(R.id.active_call_time).isShown());
		assertEquals("5557", text(calling, R.id.active_call_uri));
		hangUp(calling);
	}

	@Test
	public void aSecondCallIsAddedMergedSplitAndTransferred() {
		// Dials "51"; add call and transfer both open the contacts screen for a result, which pick
		// answers with a number.
		Activity calling = dial(MoreMenu.launchRegistered(), R.id.dialpad_btn_5, R.id.dialpad_btn_1);
		Calls calls = new Calls();

		menu(calling, R.string.menu_addcall);
		pick(calling, "5552");
		// The wait needs two calls, both confirmed, so the second call is answered before the
		// merge.
		waitUntil("the second call's answer", () -> calls.all.length == 2 && calls.all[0].isConfirmed()
				&& calls.all[1].isConfirmed());

		// Merge makes the active call a conference, and split leaves two calls again with an
		// active call that is not a conference.
		menu(calling, R.string.menu_merge);
		waitUntil("the conference", () -> calls.active.isConferenceCall());
		menu(calling, R.string.menu_split);
		waitUntil("the split", () -> calls.all.length == 2 && !calls.active.isConferenceCall());

		// The active call before the transfer is kept; afterwards exactly one call must remain,
		// and it must be a different call object.
		ISipCall transferred = calls.active;
		menu(calling, R.string.menu_transfer);
		pick(calling, "5553");
		waitUntil("the transferred call to end", () -> calls.all.length == 1 && calls.all[0] != transferred);
		hangUp(calling);
	}

	@Test
	public void onTheLockScreenARingingCallIsAnsweredByDraggingTheLockOntoAnswer() {
		Activity tabs = MoreMenu.launchRegistered();
		KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.KEYGUARD_SERVICE);
		// Puts the keyguard into restricted input mode, as on a locked device, so the calling
		// screen uses the lock-screen drag widget for the ringing call.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		PJSIPWrapper.deliverIncomingCall("\"Carol\" <sip:15550199@sip.example>", false);
		// Repeats the steps of ringing without its wait for the accept button; here the drag
		// widget is awaited instead.
		waitUntil("the calling screen", () -> shadowOf(tabs).peekNextStartedActivity() != null);
		Activity calling = Launcher.follow(tabs);
		Calls calls = new Calls();
		View widget = calling.findViewById(R.id.active_call_screenlock_incoming_call_operations);
		waitUntil("the drag widget", widget::isShown);
		assertEquals("Carol", text(calling, R.id.active_call_uri));
		// While the call rings on the lock screen, the end button stays hidden.
		assertFalse(calling.findViewById(R.id.active_call_end).isShown());

		// Dropping the lock view on the audio answer target answers the call, and the wait also
		// needs the widget to be hidden afterwards.
		drag(calling.findViewById(R.id.lock), calling.findViewById(R.id.call_operation_answer_audio));
		waitUntil("the answer", () -> calls.all.length == 1 && calls.all[0].isConfirmed() && !widget.isShown());
		hangUp(calling);
	}

	@Test
	public void aCallBeyondFourOrToANumberAlreadyOnTheLineIsNotPlaced() {
		Activity tabs = MoreMenu.launchRegistered();
		// dial places one call, and the loop then tries five more.
		Activity calling = dial(tabs, R.id.dialpad_btn_1);
		Calls calls = new Calls();
		int[] numbers = { R.id.dialpad_btn_2, R.id.dialpad_btn_3, R.id.dialpad_btn_4, R.id.dialpad_btn_5,
				R.id.dialpad_btn_2 };
		for (int i = 0; i < numbers.length; i++) {
			Activity dialpad = ((TabActivity) tabs).getLocalActivityManager().getActivity("TAB_DIALPAD");
			tap(dialpad, numbers[i]);
			tap(dialpad, R.id.dialpad_btn_dialer_call);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// The expected count grows by one per call up to four: i = 0, 1, 2 give 2, 3, 4, while
			// i = 3 and 4 give min(5, 4) and min(6, 4), both 4, so the fifth call and the repeated
			// key 2 both leave the count at four.
			int expected = Math.min(i + 2, 4);
			waitUntil(expected + " calls answered", () -> calls.all.length == expected && calls.all[expected - 1].isConfirmed());
		}
		// asked after the refused calls, the calls manager tells its calls once it handled them
		assertEquals(4, new Calls().all.length);
		// With four calls the in-call menu lacks the add call item but still offers merge.
		calling.findViewById(R.id.active_call_more).performClick();
		assertEquals(null, find(calling.findViewById(R.id.calling_menu_widget), calling.getString(R.string.menu_addcall)));
		assertTrue(find(calling.findViewById(R.id.calling_menu_widget), calling.getString(R.string.menu_merge)) != null);
	}

	/** A finger puts the first view down on the second, as on the touch screen. */
	private static void drag(View from, View to) {
		// Lays the tree out first, so the global rectangles read below hold current positions.
		frame(from);
		Rect start = new Rect();
		Rect end = new Rect();
		from.getGlobalVisibleRect(start);
		to.getGlobalVisibleRect(end);
		long now = SystemClock.uptimeMillis();
		// The finger goes down at the centre of the first view, moves twice to the centre of the
		// second with a layout after each move, and lifts there; every event is dispatched to the
		// first view.
		from.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY(), 0));
		for (int step = 0; step < 2; step++) {
			from.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, end.centerX(), end.centerY(), 0));
			frame(from);
		}
		from.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, end.centerX(), end.centerY(), 0));
		// Runs whatever work the gesture posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen draws its next frame: what the views moved is laid out again. */
	private static void frame(View view) {
		// Marks each ancestor for layout, stopping at the first parent that is not a View, so the
		// next layout pass does not skip any of them.
		for (ViewParent v = view.getParent(); v instanceof View; v = v.getParent()) {
			((View) v).forceLayout();
		}
		View root = view.getRootView();
		// Measures the root exactly at its current width and height and lays it out at its current
		// bounds, so only positions inside the tree can change, then runs posted work.
		root.measure(MeasureSpec.makeMeasureSpec(root.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(root.getHeight(), MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the in-call menu and taps its item with this label. */
	private static void menu(Activity calling, int label) {
		calling.findViewById(R.id.active_call_more).performClick();
		String text = calling.getString(label);
		View item = find(calling.findViewById(R.id.calling_menu_widget), text);
		// The label doubles as the failure message when no item carries it.
		assertTrue(text, item != null);
		item.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth first, the view itself before its children, and returns the first TextView
	 * whose text equals the label, or null; for a view that is not a ViewGroup the loop ends at
	 * once.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The contacts screen the call asked for answers with this number. */
	private static void pick(Activity calling, String number) {
		// Takes the next activity the calling screen started for a result, checks that it is the
		// contacts screen, answers it with RESULT_OK and the parsed number under KEY_URI, then
		// runs the posted work.
		ShadowActivity.IntentForResult asked = shadowOf(calling).getNextStartedActivityForResult();
		assertEquals(ContactsActivity.class.getName(), asked.intent.getComponent().getClassName());
		shadowOf(calling).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putExtra(ContactsActivity.KEY_URI, SipUri.parse(number)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The calling screen that an incoming call opens. */
	public static Activity ringing(Activity tabs) {
		// Waits for the tab screen to start the calling screen, follows it, and returns only once
		// the ringing call's accept button is shown.
		waitUntil("the calling screen", () -> shadowOf(tabs).peekNextStartedActivity() != null);
		Activity calling = Launcher.follow(tabs);
		assertEquals(NewCallingActivity.class, calling.getClass());
		waitUntil("the ringing call", () -> calling.findViewById(R.id.call_incoming_accept).isShown());
		return calling;
	}

	/** What the calls manager tells its listeners. */
	static class Calls extends SipCallsManagerListenerStub {
		/**
		 * Written by the calls manager's callbacks and read by waitUntil conditions; volatile
		 * makes each written value visible to the reading thread.
		 */
		volatile ISipCall active;
		/**
		 * Starts empty, so length checks work before the first report arrives.
		 */
		volatile ISipCall[] all = new ISipCall[0];
		/**
		 * Every DTMF tone reported, in order.
		 */
		final StringBuffer digits = new StringBuffer();

		Calls() {
			try {
				// Registers for later changes, then asks for the current calls, and blocks until
				// an active call is reported, so a Calls can be built only while a call exists;
				// the checked exception is rethrown unchecked, so the tests need no throws clause.
				VippieApplication.getSipManager().getCallManager().registerListener(this);
				VippieApplication.getSipManager().getCallManager().requestCalls(this);
			} catch (ISipCallsManager.SipCallsManagerException e) {
				throw new IllegalStateException(e);
			}
			waitUntil("the calls", () -> active != null);
		}

		@Override
		public void onCalls(ISipCall[] calls, ISipCall activeCall) {
			// Each report replaces the whole list and the active call.
			all = calls;
			active = activeCall;
		}

		@Override
		public void onCallDTMF(ISipCall call, String dtmf) {
			digits.append(dtmf);
		}
	}

	/** Types the keys on the dial pad tab, calls, picks an audio call and returns the calling screen once answered. */
	public static Activity dial(Activity tabs, int... keys) {
		// The dial pad is reached by its tab tag, its keys are tapped in order, and then the call
		// key is tapped.
		Activity dialpad = ((TabActivity) tabs).getLocalActivityManager().getActivity("TAB_DIALPAD");
		for (int key : keys) {
			tap(dialpad, key);
		}
		tap(dialpad, R.id.dialpad_btn_dialer_call);
		// the default call mode asks: audio
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Follows the screen the tab screen started, then waits until the call timer is shown,
		// which means the call is answered.
		Activity calling = Launcher.follow(tabs);
		assertEquals(NewCallingActivity.class, calling.getClass());
		waitUntil("the answer", () -> calling.findViewById(R.id.active_call_time) != null
				&& calling.findViewById(R.id.active_call_time).isShown());
		return calling;
	}

	public static void hangUp(Activity calling) {
		// Waits for the calling screen to finish after the end button is clicked.
		calling.findViewById(R.id.active_call_end).performClick();
		waitUntil("the screen to close", calling::isFinishing);
	}

	static String text(Activity activity, int id) {
		// Throws ClassCastException if the view with this id is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
