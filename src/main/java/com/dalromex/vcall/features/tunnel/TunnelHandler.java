/*
 * Rotates the active tunnel index kept in app settings and files a report for each tunnel
 * connection that succeeds or fails. On failure it first calls useOtherTunnelNextTime on the
 * settings and then reports. tunnelConfig checks the stored use-next flag. When the flag is set,
 * it moves the current index one step round-robin over the semicolon-separated tunnel IDs and
 * clears the flag. Each report carries the tunnel ID, the local IP and the current time in
 * milliseconds.
 */
package com.dalromex.vcall.features.tunnel;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.reporting.Report;
import com.dalromex.vcall.features.reporting.ReportsManager;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.settings.SettingsEditor;
import com.jalvatra.util.Log;

public class TunnelHandler implements ITunnelHandler
{

	/**
	 * One reports manager per handler; both the success and the failure reports go through it.
	 */
	private ReportsManager mReportsManager = new ReportsManager();
	
	@Override
	public void tunnelConfig() 
	{
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		boolean hasSwitchToNext = editor.get("settings_key_tunnel_use_next").getValueBoolean();
			
		if ( hasSwitchToNext )
		{
			// The index is taken as a position in the semicolon-separated ID list read on the next
			// line.
			int currentTunnelnr = editor.get("settings_key_tunnel_current").getValueInt();
			String tunnelIds = editor.get("settings_key_tunnel_ids").getValue();
			String[] splittedIds = tunnelIds.split(";");
			// Wraps round-robin: with IDs "a;b;c" and current index 2, (2 + 1) % 3 = 0 selects "a"
			// again.
			currentTunnelnr = (currentTunnelnr + 1) % splittedIds.length;
			editor.get("settings_key_tunnel_current").setValue(currentTunnelnr);
			editor.get("settings_key_tunnel_use_next").setValue(false);
			// Commits the new index and the cleared flag together, so the rotation happens once
			// per flag.
			editor.commit();
			Log.d(String.format("TunnelHandler Swith to use tunnel nr [%s] with ID [%s]",currentTunnelnr,splittedIds[currentTunnelnr]));
		}	
	}

	@Override
	public void tunnelConnectionSucces() 
	{
		AndroidSettings settings = VippieApplication.getSettings();
		// The report is stamped with System.currentTimeMillis at the moment of the callback.
		Report report = new Report(settings.getTunnelID(),settings.getTunnelLocalIp(),System.currentTimeMillis());
		mReportsManager.reportSuccesConnection(report);
	}

	@Override
	public void tunnelConnectionFailed() 
	{
		AndroidSettings settings = VippieApplication.getSettings();
		settings.useOtherTunnelNextTime();
		// The report is built after useOtherTunnelNextTime has been called, reading the tunnel ID
		// and IP from the same settings object.
		Report report = new Report(settings.getTunnelID(),settings.getTunnelLocalIp(),System.currentTimeMillis());
		mReportsManager.reportFailedConnection(report);
		
	}

}
