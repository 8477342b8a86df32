/*
 * Checks the dial pad's collect-logs menu item. It must start a chooser around a send intent to
 * the expected log recipient, and that intent's stream must be a zip holding the app's log file
 * with the line written when the application initialized.
 */
package com.dalromex.vcall.dialer;

import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The dial pad's "send logs": the log the app stored since its start, zipped, to an e-mail app. */
@RunWith(RobolectricTestRunner.class)
public class CollectLogsTest {

	@Test
	public void theStoredLogIsZippedAndHandedToAnEmailApp() throws Exception {
		MoreMenu.registeredUser("15550107");
		Activity dialpad = ((TabActivity) Launcher.launch()).getLocalActivityManager().getActivity("TAB_DIALPAD");

		// Selects the menu item directly, without opening the menu.
		shadowOf(dialpad).clickMenuItem(R.id.dialer_menu_collect_logs);

		// A one-element array lets the wait's lambda keep the intent it took, since a lambda can
		// only capture an effectively final local.
		Intent[] chooser = new Intent[1];
		waitUntil("the e-mail app", () -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// The started intent is a chooser, and the send intent sits inside it under EXTRA_INTENT.
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "logs@voipservice.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		ZipFile zip = new ZipFile(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		String log = null;
		// Reads the entry whose name ends in vcall.log; if several match, the last one read wins.
		for (ZipEntry entry : Collections.list(zip.entries())) {
			if (entry.getName().endsWith("vcall.log")) {
				log = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		zip.close();
		assertTrue(log, log.contains("VippieApplication initialized"));
	}
}
