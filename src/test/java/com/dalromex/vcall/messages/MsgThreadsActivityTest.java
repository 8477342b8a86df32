package com.dalromex.vcall.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.registration.Screens;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.messages.widget.MessageThreadsList;
import com.jalvatra.messages.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MsgThreadsActivityTest {

	@Test
	public void theMessagesTabListsTheStoredThreads() throws InterruptedException {
		VippieApplication.init();
		VippieApplication.getMessagesRepository().add(AndroidMessage.createNewIncoming(Message.Type.SMS, "ola", "ola",
				"See you at the station at six", new Date(), -1), true);

		MsgThreadsActivity screen = Robolectric.buildActivity(MsgThreadsActivity.class).setup().get();
		MessageThreadsList list = (MessageThreadsList) screen.findViewById(R.id.messages_threads_list);
		Screens.waitUntil("the list's rows", () -> list.getChildCount() > 0);

		String shown = Launcher.describe(screen);
		System.out.println(shown);
		assertTrue(shown, shown.contains("ola (1)"));
		assertTrue(shown, shown.contains("See you at the station at six"));
		assertEquals(View.GONE, screen.findViewById(R.id.messages_threads_empty_section).getVisibility());
	}
}
