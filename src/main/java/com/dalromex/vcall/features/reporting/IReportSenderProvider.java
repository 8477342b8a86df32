/*
 * Sends one connection report; returning true lets ReportsManager delete it from storage.
 */
package com.dalromex.vcall.features.reporting;

public interface IReportSenderProvider {

	public boolean sendReport(Report report);
}
