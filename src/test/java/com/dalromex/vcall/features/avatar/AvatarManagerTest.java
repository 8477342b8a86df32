/*
 * Checks that an avatar kept by the web service reaches the device in two ways. The user search
 * downloads the full avatar. A presence update carrying an avatar change time downloads the
 * contact's thumbnail. Setup reuses ContactsActivityTest's registered user with contacts, adds an
 * account for one contact's number and stores an 8×8 PNG on it. Both tests poll with
 * Screens.waitUntil until AvatarManager reports a file, then compare its bytes with that PNG.
 */
package com.dalromex.vcall.features.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactsActivity;
import com.dalromex.vcall.contacts.ContactsActivityTest;
import com.dalromex.vcall.features.search.UserAddActivityTest;
import com.dalromex.vcall.registration.Screens;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.StandInWebService;

/** Avatars of users come from the server: in the user search, and as contacts' thumbnails when presence tells a change. */
@RunWith(RobolectricTestRunner.class)
public class AvatarManagerTest {

	private StandInWebService.Account mEwa;
	private byte[] mImage;

	/** Ewa, one of the contacts, is a user with an avatar. */
	@Before
	public void aUserWithAnAvatar() throws Exception {
		new ContactsActivityTest().registeredUserWithContacts();
		mEwa = Launcher.webService().addAccount("48600100300", "secret");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		mImage = png.toByteArray();
		// Both fields are set inside one block synchronized on the web service object, so code
		// that locks the same object sees them set together.
		synchronized (Launcher.webService()) {
			mEwa.contacts.avatar = mImage;
			mEwa.contacts.avatarChange = "2026-12-17T10:00:00";
		}
	}

	@Test
	public void theSearchDownloadsTheAvatarOfTheUserFound() throws Exception {
		UserAddActivityTest.search("+48 600 100 300");
		AvatarManager avatars = VippieApplication.getSipManager().getAvatarsManager();
		// The wait treats the text "null" as not downloaded yet and ends once a real path is
		// reported.
		Screens.waitUntil("the avatar downloaded", () -> !"null".equals(avatars.getAvatarFullPath(mEwa.login)));
		assertArrayEquals(mImage, Files.readAllBytes(new File(avatars.getAvatarFullPath(mEwa.login)).toPath()));
	}

	@Test
	public void aPresenceTellingAnAvatarChangeDownloadsTheContactsThumbnail() throws Exception {
		ContactsActivity tab = ContactsActivityTest.contactsTab();
		// The presence is sent only after contacts synchronization has marked the number as a
		// user's.
		Screens.waitUntil("Ewa's number marked as a user's", () -> VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager().isVippieNumber("48600100300"));

		// The alc element carries the same change time that setup stored on the account, which
		// getAvatarLastChange must then report.
		PJSIPWrapper.deliverPresence("sip:" + mEwa.login + "@sip.provider.example", 2,
				"<text>Hello</text><alc>2026-12-17T10:00:00</alc>");
		AvatarManager avatars = VippieApplication.getSipManager().getAvatarsManager();
		Screens.waitUntil("the thumbnail downloaded", () -> !"null".equals(avatars.getThumbnailFilename(mEwa.login)));
		assertEquals("2026-12-17T10:00:00", avatars.getAvatarLastChange(mEwa.login));
		// The thumbnail name is relative to AVATARS_DIR, so the full path is built by
		// concatenation.
		assertArrayEquals(mImage, Files.readAllBytes(new File(AvatarManager.AVATARS_DIR
				+ avatars.getThumbnailFilename(mEwa.login)).toPath()));
	}
}
