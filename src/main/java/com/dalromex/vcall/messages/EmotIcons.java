/*
 * Defines the emoticon table, pairing each typed string with a drawable resource, and builds a
 * lookup map and one combined regex from it when the class loads. EmotIconsImageGetter resolves
 * strings through getEmotIconResId, and ALL_EMOT_STRINGS_PATTERN finds runs of emoticons in text.
 * Several strings share one icon, e.g. ":-)" and ":)".
 */
package com.dalromex.vcall.messages;

import com.dalromex.vcall.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class EmotIcons {
	
	/**
	 * Array order matters for the pattern: at a given start position the alternatives are tried in
	 * this order, so where one string is a prefix of another, the entry listed first wins.
	 */
	private static final Entry[] sEmotIcons;
	/**
	 * Maps each emot string to its icon id; the strings are the keys, so a repeated string would
	 * keep only its last entry's id.
	 */
	private static final Map<String, Integer> EMOT_STRING_MAPPINGS;
	/**
	 * Matches one or more emoticons in a row as a single match, but group 1 holds only the last of
	 * them, e.g. ":-):(" matches whole and group(1) is ":(".
	 */
	public static final Pattern ALL_EMOT_STRINGS_PATTERN;
	
	static {
		
        sEmotIcons = new Entry[] {
        	new Entry("<lol>", R.drawable.ic_emot_1),
        	new Entry("<LOL>", R.drawable.ic_emot_1),
        	new Entry(";-)", R.drawable.ic_emot_2),
        	new Entry(";)", R.drawable.ic_emot_2),
        	new Entry("8-)", R.drawable.ic_emot_3),
        	new Entry("8)", R.drawable.ic_emot_3),
        	new Entry("<bigeyes>", R.drawable.ic_emot_3),
        	new Entry(";-P", R.drawable.ic_emot_4),
        	new Entry(";P", R.drawable.ic_emot_4),
        	new Entry(";-p", R.drawable.ic_emot_4),
        	new Entry(";p", R.drawable.ic_emot_4),
        	new Entry(";-D", R.drawable.ic_emot_5),
        	new Entry(";D", R.drawable.ic_emot_5),
        	new Entry(";-d", R.drawable.ic_emot_5),
        	new Entry(";d", R.drawable.ic_emot_5),
        	new Entry("B-|", R.drawable.ic_emot_6),
        	new Entry("B|", R.drawable.ic_emot_6),
        	new Entry("B-D", R.drawable.ic_emot_7),
        	new Entry("BD", R.drawable.ic_emot_7),
        	new Entry(":-o", R.drawable.ic_emot_8),
        	new Entry(":o", R.drawable.ic_emot_8),
        	new Entry(":-O", R.drawable.ic_emot_8),
        	new Entry(":O", R.drawable.ic_emot_8),
        	new Entry("O.o", R.drawable.ic_emot_9),
        	new Entry("o.O", R.drawable.ic_emot_9),
        	new Entry("X-D", R.drawable.ic_emot_10),
        	new Entry("XD", R.drawable.ic_emot_10),
        	new Entry("x-D", R.drawable.ic_emot_10),
        	new Entry("xD", R.drawable.ic_emot_10),
        	new Entry(":-*", R.drawable.ic_emot_11),
        	new Entry(":*", R.drawable.ic_emot_11),
        	new Entry(":-@", R.drawable.ic_emot_12),
        	new Entry(":@", R.drawable.ic_emot_12),
        	new Entry("<love>", R.drawable.ic_emot_13),
        	new Entry("($)", R.drawable.ic_emot_14),
        	new Entry("<dollars>", R.drawable.ic_emot_14),
        	new Entry("(*)", R.drawable.ic_emot_15),
        	new Entry("<stars>", R.drawable.ic_emot_15),
        	new Entry(">:o", R.drawable.ic_emot_16),
        	new Entry(">:-o", R.drawable.ic_emot_16),
        	new Entry(">:O", R.drawable.ic_emot_16),
        	new Entry(">:-O", R.drawable.ic_emot_16),
        	new Entry("B->", R.drawable.ic_emot_17),
        	new Entry("B>", R.drawable.ic_emot_17),
        	new Entry("=P", R.drawable.ic_emot_18),	
        	new Entry("=p", R.drawable.ic_emot_18),	
        	new Entry("<3", R.drawable.ic_emot_19),
        	new Entry("<hearts>", R.drawable.ic_emot_19),
        	new Entry(":-)", R.drawable.ic_emot_20),
        	new Entry(":)", R.drawable.ic_emot_20),
        	new Entry("<omg>", R.drawable.ic_emot_21),
        	new Entry(":-(", R.drawable.ic_emot_22),
        	new Entry(":(", R.drawable.ic_emot_22),
        	new Entry("<smoking>", R.drawable.ic_emot_23),
        	new Entry(":'-(", R.drawable.ic_emot_24),
        	new Entry(":'(", R.drawable.ic_emot_24),
        	new Entry(":-x", R.drawable.ic_emot_25),
        	new Entry(":x", R.drawable.ic_emot_25),
        	new Entry(":-X", R.drawable.ic_emot_25),
        	new Entry(":X", R.drawable.ic_emot_25),
        	new Entry("=D", R.drawable.ic_emot_26),
        	new Entry(">:-)", R.drawable.ic_emot_27),
        	new Entry(">:)", R.drawable.ic_emot_27),
        	new Entry(":-|", R.drawable.ic_emot_28),
        	new Entry(":|", R.drawable.ic_emot_28),
        	new Entry(":-P", R.drawable.ic_emot_29),
        	new Entry(":P", R.drawable.ic_emot_29),
        	new Entry(":-p", R.drawable.ic_emot_29),
        	new Entry(":p", R.drawable.ic_emot_29),
        	new Entry("8-*", R.drawable.ic_emot_30),
        	new Entry("8*", R.drawable.ic_emot_30),
        	new Entry("<search>", R.drawable.ic_emot_31),
        	new Entry("B-)", R.drawable.ic_emot_32),
        	new Entry("B)", R.drawable.ic_emot_32),
        	new Entry(":-<", R.drawable.ic_emot_33),
        	new Entry(":<", R.drawable.ic_emot_33),
        	new Entry(">:-D", R.drawable.ic_emot_34),
        	new Entry(">:D", R.drawable.ic_emot_34),
        	new Entry(":-D", R.drawable.ic_emot_35),
        	new Entry(":D", R.drawable.ic_emot_35),
        	new Entry("<ayfkm>", R.drawable.ic_emot_36),
        	new Entry("$-D", R.drawable.ic_emot_37),
        	new Entry("|-O", R.drawable.ic_emot_38),
        	new Entry("|O", R.drawable.ic_emot_38),
        	new Entry("<tired>", R.drawable.ic_emot_38),
        	new Entry(":->", R.drawable.ic_emot_39),
        	new Entry(":>", R.drawable.ic_emot_39),
        	new Entry("<mustage>", R.drawable.ic_emot_40),
        };
        
        // Both builders read sEmotIcons, so they must run after the array above is assigned.
        EMOT_STRING_MAPPINGS = createEmotStringsMapping();
        ALL_EMOT_STRINGS_PATTERN = createAllEmotStringsPattern();
	}
	
	private static Map<String, Integer> createEmotStringsMapping() {
		
		Map<String, Integer> mappings = new HashMap<String, Integer>(sEmotIcons.length);
		
		for (Entry entry : sEmotIcons) {
			mappings.put(entry.emotString(), entry.iconResId());
		}
		
		return mappings;
	}
	
	/**
	 * Joins each entry's regex source as "(?:...)" with "|" and wraps the lot in "(...)+", e.g.
	 * "((?:\Q<lol>\E)|(?:\Q<LOL>\E)|...)+"; the non-capturing groups keep each alternative whole.
	 */
	private static Pattern createAllEmotStringsPattern() {
		
		StringBuffer pattern = new StringBuffer(512);
		pattern.append("(");
		
		final int lastEntryIndex = sEmotIcons.length - 1;
		for (int i = 0; i <= lastEntryIndex; i++) {
			
			Entry entry = sEmotIcons[i];
			pattern.append(String.format("(?:%s)", entry.regexPattern().pattern()));
			
			if (i < lastEntryIndex)
				pattern.append("|");
		}
		
		pattern.append(")+");
		
		return Pattern.compile(pattern.toString());
	}
	
	/**
	 * The lookup is exact and case-sensitive, e.g. "<Lol>" is not found; an unknown string throws
	 * IllegalArgumentException, which EmotIconsImageGetter catches.
	 */
	public synchronized static int getEmotIconResId(String strRepresentation) {
		
		if (!EMOT_STRING_MAPPINGS.containsKey(strRepresentation))
			throw new IllegalArgumentException("Icon not found for emot string: " + strRepresentation);
		
		return EMOT_STRING_MAPPINGS.get(strRepresentation);
	}
	
	/**
	 * Returns the array itself, so a caller writing into it changes the shared table, though not
	 * the map and pattern already built from it.
	 */
	public synchronized static Entry[] getEmotIcons() {
		return sEmotIcons;
	}
	
	/**
	 * One emoticon: its text, its drawable id and a compiled regex that finds it.
	 */
	public static class Entry {
		
		private String mEmotString;
		private int mEmotIconResId;
		private Pattern mRegexPattern;
		
		/**
		 * Quotes the text between \Q and \E so that characters like ")", "*", "|" and "$" match
		 * literally.
		 */
		public Entry(String emotString, int emotIconResId) {
			
			this(emotString, emotIconResId, String.format("\\Q%s\\E", emotString));
		}
		
		/**
		 * Takes the caller's own regex; an invalid one makes Pattern.compile throw
		 * PatternSyntaxException.
		 */
		public Entry(String emotString, int emotIconResId, String regexPattern) {
			mEmotString = emotString;
			mEmotIconResId = emotIconResId;
			mRegexPattern = Pattern.compile(regexPattern);
		}
		
		public String emotString() {
			return mEmotString;
		}
		
		public int iconResId() {
			return mEmotIconResId;
		}
		
		/**
		 * Returns the emoticon text, so an Entry prints as its emoticon.
		 */
		@Override
		public String toString() {
			return mEmotString;
		}
		
		public Pattern regexPattern() {
			return mRegexPattern;
		}
	}
}
