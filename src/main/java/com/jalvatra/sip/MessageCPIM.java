/*
 * Unwraps incoming message/cpim bodies and builds outgoing ones. handleContent splits the body on
 * CRLF and reads header lines until parseHeader rejects one. It keeps the inner content type,
 * sender and timestamp, joins the remaining lines as the body, and passes a new Message back to
 * ContentTypeHandler so it is dispatched again by its inner type. generate writes the reverse
 * layout: headers, a blank line, then the text.
 */
package com.jalvatra.sip;

import com.dalromex.vcall.util.DateAndTimeFormater;
import com.dalromex.vcall.util.SafeSimpleDateFormat;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MessageCPIM implements ContentType {
	public static final String CONTENT_TYPE = "message/cpim";

	//For reading message/cpim messages
	private static class Header {
		String header;
		String value;
	}

	private static final String HEADER_FROM = "From";
	private static final String HEADER_TO = "To";
	private static final String HEADER_CTYPE = "content-type";
	private static final String HEADER_DATETIME = "DateTime";

	/**
	 * The trailing space in the pattern makes the formatted text twenty characters long, so index
	 * 19 exists for generate to overwrite with 'Z'.
	 */
	private SafeSimpleDateFormat dateFormat = new SafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss ");

	@Override
	public void handleContent(ISipManager sipManager, ISipMessagesManager.Message message) {
		String contentType = null;
		SipUri from = null;
		String body = null;
		Date dateTime = null;
		boolean headerReading = true;
		String[] lines = message.getBody().split("\r\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (headerReading) {
				Header header = parseHeader(line);
				if (header != null) {
					// The content type is matched without regard to case, while From and DateTime
					// must match exactly.
					if (header.header.compareToIgnoreCase(HEADER_CTYPE) == 0) {
						contentType = header.value;
					} else if (header.header.equals(HEADER_FROM)) {
						from = SipUri.parse(header.value);
					}

					if (header.header.equals(HEADER_DATETIME)) {

						try {
							// Replace the 'T' and 'Z' markers with spaces before parsing
							char[] dateTimeChar = new char[header.value.length()];
							header.value.getChars(0, header.value.length(), dateTimeChar, 0);
							// Index 10 separates date and time, and index 19 follows the seconds.
							// A value shorter than twenty characters throws here, and the catch
							// falls back to the current time.
							dateTimeChar[10] = ' ';
							dateTimeChar[19] = ' ';
							dateTime = DateAndTimeFormater.parseToDate(new String(dateTimeChar), TimeZone.getDefault());
						} catch (Exception e) {
							Log.e(e);
							dateTime = Calendar.getInstance().getTime();
						}
					}
				} else {
					// body starts empty here; if every line parses as a header, it is set empty
					// after the loop.
					headerReading = false;
					body = "";
				}
			} else {            	
				// Every line except the last gets a line feed, so CRLF separators become LF and no
				// newline trails the body.
				if (!(i < lines.length - 1)) {
					body += line;
				} else {
					body += line + "\n";
				}
			}
		}

		if (body == null) {
			body = "";
		}

		// The id is left null, and a null dateTime makes the Message constructor use the current
		// time.
		ISipMessagesManager.Message cpimMessage = new ISipMessagesManager.Message(contentType, from, null, body, dateTime);
		ContentTypeHandler.handleContent(sipManager, cpimMessage);
	}

	private static Header parseHeader(String headerLine) {
		Header header = null;

		// An empty line, such as the blank separator, or a line without a colon returns null. That
		// ends header reading without the line being added to the body.
		if (headerLine.length() == 0) {
			return header;
		}

		int x = headerLine.indexOf(':');
		if (x < 0) 
		{
			return header;
		}

		header = new Header();
		header.header = headerLine.substring(0, x);
		header.value = headerLine.substring(x + 1, headerLine.length()).trim();
		return header;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	public ISipMessagesManager.Message generate(SipUri to, SipUri from, Date dateTime, String message) {
		String body= "";
		if (to != null)
			body += "To: " + to.getUriStringWithScheme() + "\r\n";
		if (from != null)
			body += "From: " + from.getUriStringWithScheme() + "\r\n";
		if (dateTime != null){
			String dateString = dateFormat.format(dateTime);
			char[] dateTimeChar = new char[dateString.length()];
			dateString.getChars(0, dateString.length(), dateTimeChar, 0);
			dateTimeChar[10] = 'T';
			dateTimeChar[19] = 'Z';
			body += "DateTime: " + new String(dateTimeChar) + "\r\n";
		}
		body += "content-type: text/plain\r\n";
		body += "\r\n";
		body += message; 

		return new ISipMessagesManager.Message(CONTENT_TYPE, to, null, body);
	}
}
