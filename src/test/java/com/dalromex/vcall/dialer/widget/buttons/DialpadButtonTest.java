/*
 * Drives dial pad buttons through their touch callbacks (actionDown, actionUp, actionLongClick)
 * against one shared TextView and checks the text they leave in it. A tap appends a button's first
 * character and a long press its second. A button with a single character declines the long press.
 * The backspace button deletes one character per tap and clears everything on a long press.
 */
package com.dalromex.vcall.dialer.widget.buttons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialpadButtonTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void tapTypesTheFirstCharacterAndLongPressTheSecondOnly() {
		TextView number = new TextView(mContext);
		DialpadButton zero = new DialpadButton(mContext);
		zero.setTextView(number);
		// The third character "-" is never typed by these calls; only the first two can be reached
		// through a tap and a long press.
		zero.setCharacters(new String[] { "0", "+", "-" });

		zero.actionDown();
		zero.actionUp();
		zero.actionDown();
		assertTrue(zero.actionLongClick());
		// The up after an accepted long press adds nothing, so the text is "0+" rather than "0+0".
		zero.actionUp();
		assertEquals("0+", number.getText().toString());

		DialpadButton one = new DialpadButton(mContext);
		one.setTextView(number);
		one.setCharacters(new String[] { "1" });
		one.actionDown();
		// One character: the long press is left to the dial pad (voicemail).
		assertFalse(one.actionLongClick());
		one.actionUp();
		assertEquals("0+1", number.getText().toString());
	}

	@Test
	public void backspaceRemovesTheLastCharacterAndLongPressClears() {
		TextView number = new TextView(mContext);
		number.setText("123");
		BackspaceButton backspace = new BackspaceButton(mContext);
		backspace.setTextView(number);

		backspace.actionDown();
		backspace.actionUp();
		assertEquals("12", number.getText().toString());

		backspace.actionDown();
		assertTrue(backspace.actionLongClick());
		backspace.actionUp();
		assertEquals("", number.getText().toString());

		// A tap on text that is already empty leaves it empty instead of failing.
		backspace.actionDown();
		backspace.actionUp();
		assertEquals("", number.getText().toString());
	}
}
