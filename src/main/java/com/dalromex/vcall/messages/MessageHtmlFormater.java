package com.dalromex.vcall.messages;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns message text into the HTML that Html.fromHtml shows with an EmotIconsImageGetter: the text
 * is HTML-escaped, line breaks become <br/>, and every emoticon code becomes <img src="code">
 * (the image getter takes the src as the code).
 */
public class MessageHtmlFormater {

	/**
	 * One code per match. Longer codes are tried first, so ">:-)" is not read as ">" and ":-)".
	 */
	private static final Pattern SINGLE_EMOT_PATTERN = createSingleEmotPattern();

	private static Pattern createSingleEmotPattern() {
		EmotIcons.Entry[] entries = EmotIcons.getEmotIcons().clone();
		Arrays.sort(entries, new Comparator<EmotIcons.Entry>() {
			@Override
			public int compare(EmotIcons.Entry a, EmotIcons.Entry b) {
				return b.emotString().length() - a.emotString().length();
			}
		});

		StringBuilder pattern = new StringBuilder(512);
		for (int i = 0; i < entries.length; i++) {
			if (i > 0) {
				pattern.append('|');
			}
			pattern.append(entries[i].regexPattern().pattern());
		}
		return Pattern.compile(pattern.toString());
	}

	public static String formatAsHtml(String text) {
		if (text == null) {
			return "";
		}

		StringBuilder html = new StringBuilder(text.length() + 32);
		Matcher matcher = SINGLE_EMOT_PATTERN.matcher(text);
		int last = 0;
		while (matcher.find()) {
			appendEscaped(html, text, last, matcher.start());
			html.append("<img src=\"");
			appendEscaped(html, matcher.group(), 0, matcher.group().length());
			html.append("\">");
			last = matcher.end();
		}
		appendEscaped(html, text, last, text.length());

		return html.toString();
	}

	private static void appendEscaped(StringBuilder out, String text, int start, int end) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			case '\n':
				out.append("<br/>");
				break;
			case '\r':
				break;
			default:
				out.append(c);
				break;
			}
		}
	}
}
