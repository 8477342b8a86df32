/*
 * Covers the voicemail screens opened from the more tab. VoicemailBox holds the server's messages,
 * and MainVoicemailActivity.VoiceMessagesList is the static list the app fills from them. Both are
 * static, so the before-hook clears them and registers a fresh account. Each test leaves one
 * message after launch and waits for the list before opening the screen, so counts and rows are
 * already there.
 */
package com.dalromex.vcall.features.voicemail;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.text;
import static com.dalromex.vcall.registration.Screens.type;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.jalvatra.pjsipwrapper.VoicemailBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.StandInWebService;

/** Voicemail from the "more" tab: counts, settings on vm.ashx, and the list the SIP server sends. */
@RunWith(RobolectricTestRunner.class)
public class MainVoicemailActivityTest {

	private StandInWebService.Account mAccount;

	@Before
	public void emptyBox() {
		VoicemailBox.clear();
		MainVoicemailActivity.VoiceMessagesList.clear();
		mAccount = MoreMenu.registeredUser("15550101");
	}

	@Test
	public void countsComeFromTheServerAndTheChangedSettingsAreSavedOnBack() {
		Activity tabs = MoreMenu.launchRegistered();
		// The message is left after launch, so it reaches the app through the running session.
		VoicemailBox.leave("15550177", "Ann", 12);
		waitUntil("the voicemail list", () -> MainVoicemailActivity.VoiceMessagesList.size() == 1);

		Activity voicemail = MoreMenu.open(tabs, R.id.more_voicemail_click_receiver);
		ToggleButton toggle = (ToggleButton) voicemail.findViewById(R.id.voicemail_toggle_btn);
		// the toggle starts off; vm.ashx says on
		waitUntil("the settings from vm.ashx", () -> toggle.isChecked());
		// One new and no unheard messages, from the single message just left.
		assertEquals("1/0", text(voicemail, R.id.voicemail_text_new_unheard_count));
		assertEquals("0", text(voicemail, R.id.voicemail_text_old_count));

		type(voicemail, R.id.voicemail_send_mail, "me@mail.example");
		// Going back saves the changed settings; isFinishing shows the save has completed and the
		// screen is closing.
		voicemail.onBackPressed();
		waitUntil("the saved settings", () -> voicemail.isFinishing());
		assertEquals("me@mail.example", mAccount.voicemailEmail);
		assertEquals("0", mAccount.voicemailMode);
	}

	@Test
	public void openingTheNewMessagesMarksThemUnheardPlayingMakesThemOldAndDeleteRemovesThem() {
		Activity tabs = MoreMenu.launchRegistered();
		VoicemailBox.leave("15550177", "Ann", 12);
		waitUntil("the voicemail list", () -> MainVoicemailActivity.VoiceMessagesList.size() == 1);
		Activity voicemail = MoreMenu.open(tabs, R.id.more_voicemail_click_receiver);

		click(voicemail, R.id.voicemail_new_unheard_row);
		Activity newList = MoreMenu.next(voicemail);
		// Index 3 of a box entry holds its state: "1" once the new list is opened, "2" after
		// playing.
		waitUntil("marked unheard", () -> "1".equals(VoicemailBox.messages().get(0)[3]));
		ListView rows = ((VoicemailList) newList).getListView();
		assertEquals(1, rows.getAdapter().getCount());
		// Clicking the row view for position 0 plays that message.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		waitUntil("played", () -> "2".equals(VoicemailBox.messages().get(0)[3]));

		click(voicemail, R.id.voicemail_old);
		Activity oldList = MoreMenu.next(voicemail);
		ListView oldRows = ((VoicemailList) oldList).getListView();
		assertEquals(1, oldRows.getAdapter().getCount());
		// Delete mode must be on before the row's remove button is used.
		click(oldList, R.id.voicemail_delete);
		oldRows.getAdapter().getView(0, null, oldRows).findViewById(R.id.voicemail_remove).performClick();
		waitUntil("deleted", () -> VoicemailBox.messages().isEmpty());
		assertEquals(0, oldRows.getAdapter().getCount());
		// With its only message gone, the old list shows its empty text.
		assertEquals(oldList.getString(R.string.voicemail_old_none), text(oldList, R.id.voicemail_list_empty_msg));
	}
}
