/*
 * Exercises the tell-a-friend screen, opened through MoreMenu for a registered StandInWebService
 * account. The switcher's second child shows once the promo text arrives, with an invite link
 * ending in the login. Each share button is checked by the intent it starts. The recommender tests
 * play the contact picker by delivering a Uri as its result, then check what the account recorded
 * and that the who-invites row can no longer be tapped.
 */
package com.dalromex.vcall.features.tellfriend;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.text;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.contacts.ContactsActivityPopup;
import com.dalromex.vcall.registration.Screens;
import com.jalvatra.util.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.StandInWebService;

/** Tell a friend from the "more" tab: the provider's promo text, the four ways to share, and who invited the user. */
@RunWith(RobolectricTestRunner.class)
public class TellFriendActivityTest {

	@Test
	public void thePromoTextArrivesAndEachButtonHandsTheInvitationToAnotherApp() {
		StandInWebService.Account me = MoreMenu.registeredUser("15550102");
		Activity tell = MoreMenu.open(MoreMenu.launchRegistered(), R.id.more_tell_friends_click_receiver);

		waitUntil("the promo text", () -> ((ViewSwitcher) tell.findViewById(R.id.tell_get_dolars_switcher)).getDisplayedChild() == 1);
		// endsWith is used because the link follows other promo text in the same view.
		assertTrue(text(tell, R.id.tell_url_get_dolars).endsWith("https://www.voipservice.example/i/" + me.login));

		click(tell, R.id.tell_sms);
		Intent sms = shadowOf(tell).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS body carries the provider's general get link.
		assertTrue(sms.getStringExtra("sms_body").contains("https://www.voipservice.example/get"));
		click(tell, R.id.tell_mail);
		// The mail button starts a chooser; the mail intent itself sits in its EXTRA_INTENT.
		Intent mail = shadowOf(tell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		// neither app is installed: their web pages
		click(tell, R.id.tell_facebook);
		assertEquals("www.facebook.com", shadowOf(tell).getNextStartedActivity().getData().getHost());
		click(tell, R.id.tell_twitter);
		assertEquals("twitter.com", shadowOf(tell).getNextStartedActivity().getData().getHost());
	}

	@Test
	public void thePickedContactBecomesTheRecommender() {
		StandInWebService.Account me = MoreMenu.registeredUser("15550103");
		// The friend needs an account so the picked number can be accepted as recommender.
		addFriend("4915550199");
		Activity tell = MoreMenu.open(MoreMenu.launchRegistered(), R.id.more_tell_friends_click_receiver);

		pick(tell, "+4915550199");

		waitUntil("the recommender", () -> text(tell, R.id.tell_who_invites_text).endsWith("4915550199"));
		// The number was picked with a leading + and is recorded without it, under type pn.
		assertEquals("pn", me.recommenderType);
		assertEquals("4915550199", me.recommenderValue);
		assertFalse(tell.findViewById(R.id.tell_who_invites).isClickable());
	}

	@Test
	public void aPickedAppIdIsSetAsTheRecommendersId() {
		StandInWebService.Account me = MoreMenu.registeredUser("15550110");
		// The friend's account is given the app id that the pick below sends.
		Launcher.webService().addAccount("4915550197", "other").userId = "friendid";
		Activity tell = MoreMenu.open(MoreMenu.launchRegistered(), R.id.more_tell_friends_click_receiver);

		pick(tell, "friendid");

		waitUntil("the recommender", () -> !tell.findViewById(R.id.tell_who_invites).isClickable());
		// An app id is recorded under type un instead of pn.
		assertEquals("un", me.recommenderType);
		assertEquals("friendid", me.recommenderValue);
	}

	@Test
	public void aRecommenderSetMeanwhileIsKeptAndPickingStops() {
		StandInWebService.Account me = MoreMenu.registeredUser("15550104");
		addFriend("4915550198");
		Activity tell = MoreMenu.open(MoreMenu.launchRegistered(), R.id.more_tell_friends_click_receiver);
		waitUntil("the promo text", () -> ((ViewSwitcher) tell.findViewById(R.id.tell_get_dolars_switcher)).getDisplayedChild() == 1);
		// Setting a recommender on the account after the screen has loaded means the server
		// already has one when the pick is sent.
		me.recommenderType = "un";
		me.recommenderValue = "friendid";

		pick(tell, "+4915550198");

		// The icon turning invisible marks the refused pick; the earlier recommender stays and the
		// row stops being clickable.
		waitUntil("426, already set", () -> tell.findViewById(R.id.tell_who_invites_icon).getVisibility() == View.INVISIBLE);
		assertEquals("friendid", me.recommenderValue);
		assertFalse(tell.findViewById(R.id.tell_who_invites).isClickable());
	}

	/** Another account of the provider, with this number. */
	private static void addFriend(String number) {
		Launcher.webService().addAccount(number, "other");
	}

	/** Taps "who invited you" and returns the number from the contact picker, as the picker does. */
	private static void pick(Activity tell, String number) {
		click(tell, R.id.tell_who_invites);
		// The tap must start the ContactsActivityPopup picker; its intent is reused to deliver the
		// result.
		Intent picker = Screens.started(tell, ContactsActivityPopup.class);
		// The picker's answer is a Uri under the "uri" extra, built from the typed number and an
		// empty second part.
		shadowOf(tell).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("uri", new Uri(number, "")));
	}
}
