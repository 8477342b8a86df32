/*
 * Checks TunnelHandler's failover through the settings. With tunnels t1;t2;t3 and current index 2,
 * a failure sets the use-next flag and stores a report naming t3. The next tunnelConfig moves to
 * (2 + 1) mod 3 = 0 and clears the flag. A second tunnelConfig, with the flag now false, leaves
 * the index at 0.
 */
package com.dalromex.vcall.features.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.settings.SettingsEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failed connection moves the next registration to the next tunnel, the last one back to the first. */
@RunWith(RobolectricTestRunner.class)
public class TunnelHandlerTest {

	@Test
	public void aFailureIsReportedAndTheNextConfigTakesTheNextTunnelWrappingAround() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_tunnel_ids", "t1;t2;t3");
		editor.setSetting("settings_key_tunnel_current", 2);
		editor.commit();
		TunnelHandler handler = new TunnelHandler();

		handler.tunnelConnectionFailed();
		assertTrue(editor.get("settings_key_tunnel_use_next").getValueBoolean());
		assertTrue(editor.get("settings_key_complex_connection_info").getValue().contains("\"t3\""));

		handler.tunnelConfig();
		assertEquals(0, editor.get("settings_key_tunnel_current").getValueInt());
		assertFalse(editor.get("settings_key_tunnel_use_next").getValueBoolean());
		handler.tunnelConfig();
		assertEquals(0, editor.get("settings_key_tunnel_current").getValueInt());
	}
}
