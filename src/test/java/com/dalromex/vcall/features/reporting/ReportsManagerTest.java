/*
 * Tests connection-failure reports kept as a JSON array in the setting
 * settings_key_complex_connection_info. The helpers read that setting and build expected arrays
 * from Report.serialise, so comparisons are exact strings and depend on order. One test launches
 * the registered app with the next-tunnel flag set and checks the stored list afterwards; the
 * other sends repeated failures straight to ReportsManager.
 */
package com.dalromex.vcall.features.reporting;

import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.settings.SettingsEditor;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connection reports kept in the settings: stored on failure, cleared or sent when the SIP server is reached. */
@RunWith(RobolectricTestRunner.class)
public class ReportsManagerTest {

	/**
	 * Ages are built from ReportsManager's own hour, so a 25-hour report is older than a day by
	 * its measure.
	 */
	private static final long HOUR = ReportsManager.HOUR;

	private static SettingsEditor editor() {
		return VippieApplication.getSettings().getEditor();
	}

	private static String stored() {
		return editor().get("settings_key_complex_connection_info").getValue();
	}

	private static String reports(Report... reports) throws JSONException {
		JSONArray array = new JSONArray();
		for (Report r : reports) {
			array.put(r.serialise());
		}
		return array.toString();
	}

	@Test
	public void registeringOnTheNextTunnelClearsItsFailureAndSendsTheFailuresOlderThanADay() throws Exception {
		MoreMenu.registeredUser("15550108");
		long now = System.currentTimeMillis();
		// Tunnel ids and local addresses are matched by position in the ';'-separated lists: t1
		// with a.example, t2 with b.example.
		editor().setSetting("settings_key_tunnel_ids", "t1;t2");
		editor().setSetting("settings_key_sip_tunnel_local_id", "a.example;b.example");
		editor().setSetting("settings_key_tunnel_use_next", true);
		// Reports are 30, 25 and 1 hour old; t9 has no tunnel in the configured list.
		editor().setSetting("settings_key_complex_connection_info", reports(new Report("t2", "b.example", now - 30 * HOUR),
				new Report("t1", "a.example", now - 25 * HOUR), new Report("t9", "c.example", now - HOUR)));
		editor().commit();

		MoreMenu.launchRegistered();

		// Handling runs after launch, so the test waits for all three changes before asserting.
		waitUntil("the reports handled", () -> stored().contains("t9") && !stored().contains("t1")
				&& !editor().get("settings_key_tunnel_use_next").getValueBoolean());
		// Only t9's one-hour-old report remains: t2's is cleared as its tunnel becomes current,
		// and t1's is older than a day.
		assertEquals(reports(new Report("t9", "c.example", now - HOUR)), stored());
		// Index 1 is t2 in the "t1;t2" list.
		assertEquals(1, editor().get("settings_key_tunnel_current").getValueInt());
		assertEquals(false, editor().get("settings_key_tunnel_use_next").getValueBoolean());
	}

	@Test
	public void aFailureIsStoredOnceWithTheDateOfTheFirst() throws Exception {
		ReportsManager manager = new ReportsManager();
		manager.reportFailedConnection(new Report("t1", "a.example", 1000));
		// The repeat has the same tunnel and address, so it is not stored again and the date stays
		// 1000; the third differs in address and is added, making two entries.
		manager.reportFailedConnection(new Report("t1", "a.example", 2000));
		manager.reportFailedConnection(new Report("t1", "b.example", 3000));

		JSONArray array = new JSONArray(stored());
		assertEquals(2, array.length());
		for (int i = 0; i < array.length(); i++) {
			Report r = Report.deserialise(array.getJSONObject(i));
			// The array order is not assumed; each entry's expected date is picked by its address.
			assertEquals("a.example".equals(r.getIp()) ? 1000 : 3000, r.getDate());
		}
	}
}
