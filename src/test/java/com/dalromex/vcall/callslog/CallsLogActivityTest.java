package com.dalromex.vcall.callslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.registration.Screens;
import com.dalromex.vcall.VippieApplication;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CallsLogActivityTest {

	@Test
	public void theCallsTabListsTheCallsTheLogHolds() throws InterruptedException {
		VippieApplication.init();
		VippieApplication.getCallLog().add(SipUri.create("int0048600100300", "sip.example", "0048600100300", ""),
				CallsLogEntry.Type.MISSED, 0, new Date());

		CallsLogActivity screen = Robolectric.buildActivity(CallsLogActivity.class).setup().get();
		ListView list = screen.getListView();
		Screens.waitUntil("the list's rows", () -> list.getChildCount() > 0);

		String shown = Launcher.describe(screen);
		System.out.println(shown);
		assertTrue(shown, shown.contains("0048600100300"));
		assertEquals(View.GONE, screen.findViewById(R.id.calllog_message).getVisibility());
		assertTrue(screen.findViewById(R.id.call_log_filter_in_out).isSelected());
	}
}
