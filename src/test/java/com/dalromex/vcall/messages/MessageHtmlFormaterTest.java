/*
 * Checks formatAsHtml: HTML-special characters are escaped, newlines become <br/>, each emoticon
 * code becomes an img tag whose src is the escaped code, the longest matching code wins, and null
 * gives "".
 */
package com.dalromex.vcall.messages;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageHtmlFormaterTest {

	@Test
	public void escapesTextAndTurnsEmoticonsIntoImages() {
		assertEquals("a &lt;b&gt; &amp; <img src=\":-)\"><br/>x",
				MessageHtmlFormater.formatAsHtml("a <b> & :-)\nx"));
	}

	@Test
	public void takesTheLongestCodeAndEscapesCodesInTheSource() {
		// ">:-)" is one code, not ">" followed by ":-)"; "<3" is a code holding a "<"
		assertEquals("<img src=\"&gt;:-)\"><img src=\"&lt;3\">", MessageHtmlFormater.formatAsHtml(">:-)<3"));
	}

	@Test
	public void nullGivesEmptyText() {
		assertEquals("", MessageHtmlFormater.formatAsHtml(null));
	}
}
