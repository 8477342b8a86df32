/*
 * Follows one DID number through its life on DidActivity against the web service. An order is
 * refused for low balance, then an order succeeds and lists the number. One removal keeps it to
 * the end of the paid period, and a second deletes it. Each dialog is answered through answer,
 * which waits for an AlertDialog with the exact message before pressing a button. Rows are read
 * from the first child of the numbers list through rowText, and results are checked both on screen
 * and in the account's profile on the service.
 */
package com.dalromex.vcall.features.did;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.waitForToast;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.features.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInWebService.Account;

/** A registered user buys a DID number (refused while the balance is too low), keeps it to the period's end, then removes it. */
@RunWith(RobolectricTestRunner.class)
public class DidActivityTest {

	@Test
	public void aNumberIsBoughtWhenFundsAllowThenKeptToThePeriodsEndAndRemoved() {
		Account account = SignedInUser.register("48601000101");
		Activity tabs = Launcher.launch();
		Activity did = Launcher.start(new Intent(tabs, DidActivity.class));

		// Waits for the enabled order button and a selected area together, since the confirmation
		// message below names the area.
		waitUntil("the order form", () -> did.findViewById(R.id.order).isEnabled()
				&& ((Spinner) did.findViewById(R.id.area_spinner)).getSelectedItem() != null);
		// With no numbers yet, the numbers section is hidden.
		assertEquals(View.GONE, did.findViewById(R.id.numbers_section).getVisibility());
		click(did, R.id.order);
		answer("Order a VCall number in Germany, Berlin, for 1 months at $4.0?", DialogInterface.BUTTON_POSITIVE);
		waitForToast("Your balance is too low for this number.");

		account.balance = 10;
		click(did, R.id.order);
		answer("Order a VCall number in Germany, Berlin, for 1 months at $4.0?", DialogInterface.BUTTON_POSITIVE);
		waitUntil("the number listed", () -> did.findViewById(R.id.numbers_section).getVisibility() == View.VISIBLE);
		// The number is read from the account's first DID entry under "pn", so the toast and row
		// checks follow whatever number the service assigned.
		String number = account.profile.dids.get(0).optString("pn");
		assertEquals("Your new number: " + number, ShadowToast.getTextOfLatestToast());
		assertEquals(4.0, account.balance, 0.001);
		assertEquals(number, rowText(did, R.id.row_text));
		assertEquals("Next payment:", rowText(did, R.id.row_description));

		// The neutral button keeps the number until its period ends: the row then reads "Expires:"
		// and the service entry's ds field becomes "c".
		removeFirstNumber(did, DialogInterface.BUTTON_NEUTRAL);
		waitUntil("the number kept to the period's end", () -> "Expires:".equals(rowText(did, R.id.row_description)));
		assertEquals("c", account.profile.dids.get(0).optString("ds"));

		// The positive button removes the number at once, emptying the list and bringing the buy
		// form back.
		removeFirstNumber(did, DialogInterface.BUTTON_POSITIVE);
		waitUntil("the buy form again", () -> did.findViewById(R.id.numbers_section).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, did.findViewById(R.id.buy_section).getVisibility());
		assertEquals(0, account.profile.dids.size());
	}

	/** Edit, then the delete icon of the first number, then the given button of the dialog that asks how. */
	private static void removeFirstNumber(Activity did, int button) {
		click(did, R.id.number_edit);
		row(did).findViewById(R.id.row_edit).performClick();
		// Idling runs the tap so the question dialog exists before answer looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		// The question quotes the number in the first row, so the message is built from that row
		// while it still shows.
		answer("Remove the VCall number " + rowText(did, R.id.row_text) + " now, or keep it until its paid period ends?", button);
		waitForToast("The number is removed.");
	}

	private static void answer(String message, int button) {
		waitUntil("dialog \"" + message + "\"", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into "null", which never matches, instead of
			// throwing inside the wait.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling lets the button's click handler and the work it posts run before the caller
		// checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(Activity did) {
		return ((ViewGroup) did.findViewById(R.id.numbers_list)).getChildAt(0);
	}

	private static String rowText(Activity did, int id) {
		View row = row(did);
		// Returns null when the list has no rows, so a wait can keep polling while the list is
		// still empty.
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}
}
