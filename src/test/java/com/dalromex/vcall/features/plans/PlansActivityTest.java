/*
 * Follows a plan purchase on PlansActivity and PlanInfoActivity against the web service. The list
 * loads two plans, and the first opens with its price and tariffs. A purchase is refused while the
 * balance is too low, then succeeds. After the list is paused and resumed, the plan shows as
 * active and cannot be bought again. Screens.confirm and Screens.dialog answer the confirmation
 * and result dialogs, and open turns a list tap into the started plan screen.
 */
package com.dalromex.vcall.features.plans;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.confirm;
import static com.dalromex.vcall.registration.Screens.dialog;
import static com.dalromex.vcall.registration.Screens.text;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.features.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import webservice.StandInWebService.Account;

/** A registered user lists the plans, opens one, buys it once the balance allows, and cannot buy it again. */
@RunWith(RobolectricTestRunner.class)
public class PlansActivityTest {

	@Test
	public void aPlanIsBoughtWhenFundsAllowAndThenShownActive() {
		Account account = SignedInUser.register("48601000201");
		Activity tabs = Launcher.launch();
		// Built through an ActivityController rather than Launcher.start, so the test can later
		// drive pause and resume on it.
		ActivityController<PlansActivity> plans = Robolectric.buildActivity(PlansActivity.class,
				new Intent(tabs, PlansActivity.class)).setup();
		waitUntil("the plans", () -> plans.get().getListAdapter() != null);
		assertEquals(2, plans.get().getListAdapter().getCount());
		assertEquals("Europe 100", ((Plan) plans.get().getListAdapter().getItem(0)).getName());

		Activity plan = open(plans.get(), 0);
		assertEquals("Europe 100", text(plan, R.id.plan_info_name));
		assertEquals("5$", text(plan, R.id.plan_info_row_value));
		waitUntil("the plan's tariffs", () -> ((PlanInfoActivity) plan).getListAdapter() != null);
		assertEquals("Poland landline", ((PlanInfoActivity) plan).getListAdapter().getItem(0));

		// Taps the buy row; the confirmation comes first and only then does the service answer.
		click(plan, R.id.plan_info_row_buy_click_receiver);
		confirm("Please confirm");
		dialog("Your balance is too low for this plan.");

		// A balance of 20 covers the 5$ plan, leaving the 15.0 asserted below.
		account.balance = 20;
		click(plan, R.id.plan_info_row_buy_click_receiver);
		confirm("Please confirm");
		dialog("Transaction has been accomplished");
		assertEquals("This plan is active", text(plan, R.id.plan_info_buynow_text));
		assertEquals(15.0, account.balance, 0.001);

		// After a pause and resume, the list is polled until its first plan reports isActive,
		// showing that the list picks up the purchase.
		plans.pause().resume();
		waitUntil("the plan active", () -> ((Plan) plans.get().getListAdapter().getItem(0)).isActive());
		Activity active = open(plans.get(), 0);
		assertEquals("This plan is active", text(active, R.id.plan_info_buynow_text));
		// The buy area of an active plan is not clickable, so it cannot be bought a second time.
		assertFalse(active.findViewById(R.id.plan_info_row_buy_click_receiver).isClickable());
		// The service records the purchase in the account's plans map under key 1.
		assertTrue(account.profile.plans.containsKey(1));
	}

	/** Taps the plan in the list and returns the plan's screen. */
	private static Activity open(PlansActivity plans, int position) {
		// performItemClick runs the list's item click as a tap would. Robolectric records the
		// started intent instead of opening the screen, so the screen is started by hand below.
		plans.getListView().performItemClick(null, position, 0);
		Intent next = shadowOf(plans).getNextStartedActivity();
		assertEquals(PlanInfoActivity.class.getName(), next.getComponent().getClassName());
		return Launcher.start(next);
	}
}
