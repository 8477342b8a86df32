/*
 * Drives the recharge screen through the tab UI under Robolectric. Before each test a registered
 * account is given a 7.50 balance. topUp opens the more tab's popup and follows its top-up entry
 * to RechargeActivity, and the tests then wait on its views as the web service and store answers
 * arrive. The purchase test depends on the static MarketBillingService.sPaid, which decides
 * whether the store pays and is reset after every test. storeAnswered scans the broadcast intents
 * for the store's response, and row joins a rate row's two text views.
 */
package com.dalromex.vcall.features.recharge;

import static com.dalromex.vcall.registration.Screens.text;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.registration.Screens;
import com.dalromex.vcall.widget.LinearListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.StandInWebService;

/** A registered user opens "top up" from the more menu: the balance, the shop's amounts, a purchase, the rates. */
@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {
	private static final String LOGIN = "15550142";

	private StandInWebService.Account mAccount;

	@Before
	public void registeredUser() {
		// The account returned for this login is kept so its balance can be seeded here and read
		// back after a paid purchase; 7.5 is expected on screen as "7.50 USD".
		mAccount = MoreMenu.registeredUser(LOGIN);
		mAccount.balance = 7.5;
	}

	@After
	public void unpaid() {
		// sPaid is static, so resetting it keeps the unpaid default for the next test whatever
		// order the tests run in.
		MarketBillingService.sPaid = false;
	}

	@Test
	public void anUnpaidPurchaseLeavesTheBalanceAndAPaidOneAddsItsAmount() {
		Activity tabs = MoreMenu.launchRegistered();
		// The dial pad is fetched as a child activity of the tab host by its tag, so its views can
		// be read without clicking its tab.
		Activity dialpad = ((TabActivity) tabs).getLocalActivityManager().getActivity("TAB_DIALPAD");
		Screens.tap(dialpad, R.id.dialpad_btn_balance);
		// The balance button starts a request whose answer arrives later, so the test polls the
		// status view until it shows the seeded amount.
		waitUntil("the balance on the dial pad", () -> "7.50 USD".equals(text(dialpad, R.id.status_account)));
		Activity recharge = topUp(tabs);
		assertEquals("7.50 USD", text(recharge, R.id.recharge_balance));
		LinearListView amounts = (LinearListView) recharge.findViewById(R.id.recharge_list);
		// The shop's amounts load asynchronously; three rows are expected, the first showing $5.
		waitUntil("the shop's amounts", () -> amounts.getChildCount() == 3);
		assertEquals("$5", ((TextView) amounts.getChildAt(0).findViewById(R.id.recharge_row_value)).getText().toString());

		amounts.getChildAt(0).performClick();
		// Response code 1 is the unpaid answer; idling the main looper then lets the activity
		// handle it before the balance is checked unchanged.
		waitUntil("the store's answer", () -> storeAnswered(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("7.50 USD", text(recharge, R.id.recharge_balance));

		// With sPaid set, the second row pays and the balance goes from 7.50 to 7.50 + 10 = 17.50,
		// both on screen and on the account.
		MarketBillingService.sPaid = true;
		amounts.getChildAt(1).performClick();
		waitUntil("the balance after paying 10", () -> "17.50 USD".equals(text(recharge, R.id.recharge_balance)));
		// A delta of 0 works because 17.5 is exact in binary floating point.
		assertEquals(17.5, mAccount.balance, 0);
	}

	@Test
	public void aCountryChosenListsItsCallAndSmsRates() {
		Activity recharge = topUp(MoreMenu.launchRegistered());
		Spinner countries = (Spinner) recharge.findViewById(R.id.rates_country_spiner);
		// The country is chosen by its index in the countries_list resource, so the test depends
		// on that exact label.
		countries.setSelection(Arrays.asList(recharge.getResources().getStringArray(R.array.countries_list)).indexOf("Poland (+48) [PL]"));
		// Spinner selection callbacks are posted to the main looper, so it is idled before the
		// rate lists are read.
		shadowOf(Looper.getMainLooper()).idle();

		LinearListView calls = (LinearListView) recharge.findViewById(R.id.rates_cr);
		LinearListView sms = (LinearListView) recharge.findViewById(R.id.rates_sr);
		// Three call rows and one SMS row are awaited; only the first two call rows are checked.
		waitUntil("the rates of Poland", () -> calls.getChildCount() == 3 && sms.getChildCount() == 1);
		assertEquals("Poland $0.02", row(calls, 0));
		assertEquals("Poland Mobile $0.09", row(calls, 1));
		assertEquals("Poland $0.05", row(sms, 0));
		// isShown is true only when the view and all its ancestors are visible.
		assertTrue(recharge.findViewById(R.id.rates_call_rates).isShown() && recharge.findViewById(R.id.rates_sms_rates).isShown());
	}

	private static String row(LinearListView list, int position) {
		View row = list.getChildAt(position);
		// Country and rate are joined with one space, e.g. "Poland" and "$0.02" give "Poland
		// $0.02".
		return ((TextView) row.findViewById(R.id.rate_row_country)).getText() + " " + ((TextView) row.findViewById(R.id.rate_row_rate)).getText();
	}

	/** The more menu's "top up" on the tabs. */
	private static Activity topUp(Activity tabs) {
		((TabActivity) tabs).getTabHost().getTabWidget().getChildAt(4).performClick();
		// Idling lets the tab click show its popup before the latest popup window is read.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.more_top_up_click_receiver).performClick();
		Activity recharge = Launcher.follow(tabs);
		// The activity reached from the tabs must be RechargeActivity before it is handed to the
		// test.
		assertEquals(RechargeActivity.class, recharge.getClass());
		return recharge;
	}

	/** Whether the store answered a purchase request with this response code (1 = the user did not pay). */
	private static boolean storeAnswered(int responseCode) {
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The -1 default means intents without a response_code extra never match the
			// non-negative codes passed in.
			if ("com.android.vending.billing.RESPONSE_CODE".equals(sent.getAction()) && sent.getIntExtra("response_code", -1) == responseCode) {
				return true;
			}
		}
		return false;
	}
}
