/*
 * Keeps the failed-connection reports in one settings entry as a JSON array, and each call reads,
 * changes and writes back the whole set. A failure is stored only when no equal report is present.
 * A success removes the equal report and tries to send each remaining one that has been failing
 * for over 24 hours. Sending goes through the IReportSenderProvider from the features manager, and
 * only reports it accepts leave storage. Membership depends on Report's equality, since the
 * reports live in a HashSet.
 */
package com.dalromex.vcall.features.reporting;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.settings.SettingsEditor;
import com.jalvatra.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class for handling success and failure for SIP etc connections. Failed connections are stored in settings,
 * a successful connection clears its entry.
 * 
 */
public class ReportsManager {

	/**
	 * One hour in milliseconds; the threshold below is 24 × 3,600,000 = 86,400,000 ms.
	 */
	public static final long HOUR = 3600000L;

	/**
	 * How long service is unavaiable to send report.
	 */
	public static final long SEND_REPORT_WHEN_UNAVAIABLE_AFTER_IN_MS = 24 * HOUR;

	/**
	 * Reports a successful connection to the service described by the report.
	 * @param report
	 */
	public void reportSuccesConnection(Report report) {

		try {
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			// An empty stored value yields an empty set, so the first call works before anything
			// has been saved.
			Set<Report> reports = deserialiseStoredReports(editor.get("settings_key_complex_connection_info")
					.getValue());
			if (reports.contains(report)) {
				Log.d(String.format("ReportsManager Connected succesfull to service [%s] with IP [%s]. Clearing its history report",
						report.getType(), report.getIp()));
				reports.remove(report);
			} else {
				Log.d(String.format("ReportsManager Connected succesfull to service [%s] with IP [%s]",
						report.getType(), report.getIp()));
			}

			if (!reports.isEmpty()) { // send reports that we can now since there is a connection
				sendFailedConnectionReports(reports);
			}

			// Written back even when nothing changed; sent reports were removed from this same
			// set, so only unsent ones are saved.
			editor.get("settings_key_complex_connection_info").setValue(serialiseReports(reports));
			editor.commit();

		} catch (JSONException jex) {
			// A parse or serialise failure skips the write, leaving the stored value as it was.
			Log.w("ReportsManager.reportSuccesConnection Problem with serialise/deserialise object from settings: settings_key_complex_connection_info",
					jex);
		}
	}

	public void reportFailedConnection(Report newReport) {
		try {
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			Set<Report> reports = deserialiseStoredReports(editor.get("settings_key_complex_connection_info")
					.getValue());

			// When an equal report is already stored, the stored one and its date are left
			// untouched.
			if (!reports.contains(newReport)) { // insert new report only once, even without date. HashSet - we're
												// checking with equal!!!
				Log.d(String.format("ReportsManager Set unavaiable service [%s] with IP [%s] with date [%s]",
						newReport.getType(), newReport.getIp(), new Date(newReport.getDate()).toString()));

				reports.add(newReport);
				editor.get("settings_key_complex_connection_info").setValue(serialiseReports(reports));
				editor.commit();
			}
		} catch (JSONException jex) {
			Log.w("ReportsManager.reportFailedConnection Problem with serialise/deserialise object from settings: settings_key_complex_connection_info",
					jex);
		}
	}

	private void sendFailedConnectionReports(Set<Report> reportsToSend) {

		// Example: a report dated 25 hours ago gives 25 h > 24 h and is sent; one dated 23 hours
		// ago is only logged and kept. Exactly 24 hours is not enough, since the test is strict.
		long currentTime = System.currentTimeMillis();
		IReportSenderProvider senderProvider = VippieApplication.getFeaturesManager().getReportSenderProvider();
		for (Iterator<Report> iterator = reportsToSend.iterator(); iterator.hasNext();) {

			Report dbReport = iterator.next();

			if ((currentTime - dbReport.getDate()) > SEND_REPORT_WHEN_UNAVAIABLE_AFTER_IN_MS) {
				Log.d(String.format(
						"ReportsManager Service [%s] with IP [%s] is unavaiable since [%s]. Sending report",
						dbReport.getType(), dbReport.getIp(), new Date(dbReport.getDate()).toString()));
				// A false result keeps the report for a later successful connection; removing
				// through the iterator avoids ConcurrentModificationException.
				if (senderProvider.sendReport(dbReport)) {
					iterator.remove(); // remove iterator when report was sent.
				}
			} else {
				Log.d(String.format(
						"ReportsManager Still unavaiable service [%s] with IP [%s] since [%s]",
						dbReport.getType(), dbReport.getIp(), new Date(dbReport.getDate()).toString()));
			}
		}
	}

	private String serialiseReports(Set<Report> reports) throws JSONException {
		JSONArray array = new JSONArray();
		for (Report rep : reports) {
			array.put(rep.serialise());
		}
		return array.toString();
	}

	private Set<Report> deserialiseStoredReports(String serialisedStrings) throws JSONException {
		// deserialise what is stored
		Set<Report> reports = new HashSet<Report>();
		// Each array entry must be a JSON object, otherwise getJSONObject throws and the caller
		// gives up; equal reports collapse into one in the HashSet.
		if (!"".equals(serialisedStrings)) {
			JSONArray array = new JSONArray(serialisedStrings);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj != null) {
					Report rep = Report.deserialise(obj);
					reports.add(rep);
				}
			}
		}
		return reports;
	}
}
