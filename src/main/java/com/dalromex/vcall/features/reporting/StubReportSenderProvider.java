/*
 * Sends nothing but reports success, so ReportsManager drops each due report.
 */
package com.dalromex.vcall.features.reporting;

public class StubReportSenderProvider implements IReportSenderProvider{

	@Override
	public boolean sendReport(Report report) {
		return true;
	}

}
