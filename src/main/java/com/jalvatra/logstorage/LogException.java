/*
 * Checked exception for log storage failures, carrying a message and optionally its cause.
 */
package com.jalvatra.logstorage;

public class LogException extends Exception {

	private static final long serialVersionUID = 1L;

	public LogException(String message) {
		super(message);
	}

	public LogException(String message, Throwable cause) {
		super(message, cause);
	}
}
