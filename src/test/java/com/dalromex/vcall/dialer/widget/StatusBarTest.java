/*
 * Builds StatusBar directly and checks that its texts land in the views with the expected ids and
 * that the presence icon follows the state id passed to setStatusIcon.
 */
package com.dalromex.vcall.dialer.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.dalromex.vcall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {

	@Test
	public void inflatesItsLayoutWithThePinnedIdsAndShowsTheState() {
		StatusBar bar = new StatusBar(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		// Nothing inflates the bar here, so onFinishInflate is called by hand to load its layout.
		bar.onFinishInflate();

		bar.setRegisterStateText(R.string.account_registered);
		bar.setAccountStateText("alice");
		bar.setStatusIcon(R.string.account_registered);

		// The expected text is the registered string from the default resources.
		assertEquals("Registered", ((TextView) bar.findViewById(R.id.status_register)).getText().toString());
		assertEquals("alice", ((TextView) bar.findViewById(R.id.status_account)).getText().toString());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.status_vippie_presence_icon).getVisibility());
		// A zero state id hides the icon as INVISIBLE rather than GONE, so it keeps its space in
		// the layout.
		bar.setStatusIcon(0);
		assertEquals(View.INVISIBLE, bar.findViewById(R.id.status_vippie_presence_icon).getVisibility());
	}
}
