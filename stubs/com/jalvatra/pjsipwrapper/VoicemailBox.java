/*
 * Part of the SIP stack stand-in (PJSIPWrapper): the provider's voicemail box. The app reaches it with the siplink
 * commands it sends in MESSAGEs to the "siplink" user: VOICEMAIL_MESSAGES is answered with a MESSAGE listing the
 * messages (the XML the app parses), VOICEMAIL_SET_TYPE and VOICEMAIL_DELETE change the box. leave() plays a caller
 * leaving a message: the box keeps it and sends the message-waiting NOTIFY with the new counts; a call to
 * "950msg" + id plays the message and makes it old.
 */
package com.jalvatra.pjsipwrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class VoicemailBox {

	private static final String COMMAND = "SIPLINK_COMMAND ";
	private static final int TYPE_OLD = 2;

	/** One message: id, caller number, caller name, type (0 new, 1 unheard, 2 old), start (UTC), seconds. */
	private static final List<String[]> sMessages = new ArrayList<String[]>();
	private static int sNextId = 1;

	private VoicemailBox() {
	}

	/** A caller leaves a message of the given length; returns its id. */
	public static int leave(String callerNumber, String callerName, int seconds) {
		int id;
		synchronized (sMessages) {
			id = sNextId++;
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			sMessages.add(new String[] { String.valueOf(id), callerNumber, callerName, "0", utc.format(new Date()),
					String.valueOf(seconds) });
		}
		notifyCounts();
		return id;
	}

	/** The messages left, as the box's list (ids, types). */
	public static List<String[]> messages() {
		synchronized (sMessages) {
			return new ArrayList<String[]>(sMessages);
		}
	}

	/** Empties the box. */
	public static void clear() {
		synchronized (sMessages) {
			sMessages.clear();
		}
	}

	/** The reply body to a siplink command sent to the box, or null when the command asks for none. */
	static String command(String text) {
		String[] words = text.trim().split("\\s+");
		if (!text.startsWith(COMMAND) || words.length < 2) {
			return null;
		}
		synchronized (sMessages) {
			if ("VOICEMAIL_MESSAGES".equals(words[1])) {
				StringBuilder xml = new StringBuilder(COMMAND + "VOICEMAIL_MESSAGES <voicemail_messages>");
				for (String[] m : sMessages) {
					xml.append("<voicemail_message><id>").append(m[0]).append("</id><caller_ani>").append(m[1])
							.append("</caller_ani><display_name>").append(m[2]).append("</display_name><message_type>")
							.append(m[3]).append("</message_type><message_start>").append(m[4])
							.append("</message_start><duration>").append(m[5]).append("</duration></voicemail_message>");
				}
				return xml.append("</voicemail_messages>").toString();
			}
			for (int i = 0; i < sMessages.size() && words.length > 2; i++) {
				if (sMessages.get(i)[0].equals(words[2])) {
					if ("VOICEMAIL_DELETE".equals(words[1])) {
						sMessages.remove(i);
					} else if ("VOICEMAIL_SET_TYPE".equals(words[1]) && words.length > 3) {
						sMessages.get(i)[3] = words[3];
					}
					break;
				}
			}
		}
		notifyCounts();
		return null;
	}

	/** A call to "950msg" + id plays that message: it becomes old. */
	static void called(String uri) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(?:sips?:)?950msg(\\d+)@").matcher(uri);
		if (m.find()) {
			command(COMMAND + "VOICEMAIL_SET_TYPE " + m.group(1) + " " + TYPE_OLD);
		}
	}

	/** The message-waiting NOTIFY: new (new and unheard) and old counts. */
	private static void notifyCounts() {
		int newCount = 0;
		int oldCount = 0;
		synchronized (sMessages) {
			for (String[] m : sMessages) {
				if (Integer.parseInt(m[3]) == TYPE_OLD) {
					oldCount++;
				} else {
					newCount++;
				}
			}
		}
		PJSIPWrapper.deliverMwi(0, "Messages-Waiting: " + (newCount > 0 ? "yes" : "no") + "\r\nVoice-Message: " + newCount
				+ "/" + oldCount);
	}
}
