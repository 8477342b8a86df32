/*
 * Attaches media to a conversation that ola opened, then checks what is uploaded, stored and sent.
 * MediaStoreFake, registered under the authority "media", answers each content Uri with the file
 * path in its "path" query parameter, so gallery and camera results can point at temp files. Each
 * test taps an attachments popup item, answers the started activity's request (directly or after
 * driving the crop, recorder or map screen), and matches the outgoing SIP text's mark, "~[ATT
 * n:'name']" or "~[LOC J:'...']". The last test checks that failed uploads are stored unsent and
 * no attachment mark goes out.
 */
package com.dalromex.vcall.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.attachment.AttachmentManager;
import com.dalromex.vcall.features.geolocation.MapActivity;
import com.google.android.gms.maps.model.LatLng;
import com.dalromex.vcall.registration.Screens;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Attachments of a conversation from the app's start: a picture, an audio recording and a video, uploaded and sent. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAttachmentsTest {

	/** The phone's media store: the file path of each content Uri the camera or gallery hands back. */
	public static class MediaStoreFake extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A single DATA column, the column from which a file path is read for a media Uri.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// One row: the path carried in the Uri's query; projection, selection and sort order
			// are ignored.
			cursor.addRow(new Object[] { uri.getQueryParameter("path") });
			return cursor;
		}

		/**
		 * The remaining operations return null or 0 without touching any data.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void registeredUser() {
		// Reuses the other test class's setup through a fresh instance of it.
		new MessagesActivityTest().registeredUser();
		Robolectric.setupContentProvider(MediaStoreFake.class, "media");
	}

	private static MessagesActivity olasThread() {
		return MessagesActivityTest.olasThread(MessagesActivityTest.threadsTab(), "Send me something");
	}

	/** Taps an item of the attachments popup. */
	private static void attach(MessagesActivity conversation, int item) {
		Screens.click(conversation, R.id.btn_message_add_att);
		// The popup is waited for until it exists and is showing before its item is tapped.
		Screens.waitUntil("the attachments popup", () -> conversation.mAttachmentsActionsPw != null && conversation.mAttachmentsActionsPw.isShowing());
		conversation.mAttachmentsActionsPw.getContentView().findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The media store's Uri of a new file with the given content. */
	private static Uri mediaFile(String suffix, byte[] content) throws IOException {
		File file = File.createTempFile("media", suffix);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		// The path is encoded so it survives as one query value, e.g. "/tmp/media1.png" becomes
		// "%2Ftmp%2Fmedia1.png".
		return Uri.parse("content://media/external/file?path=" + Uri.encode(file.getPath()));
	}

	/** Hands the activity's request the given result, as the activity it started does when it ends. */
	private static ShadowActivity.IntentForResult answer(Activity screen, int resultCode, Intent data) {
		// get, not peek, removes the request from the queue, so the next answer handles the next
		// request.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, resultCode, data);
		// Idling runs work the result handler posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	@Test
	public void aPictureFromTheGalleryIsCroppedUploadedAndSentAndAReceivedOneIsDownloaded() throws IOException {
		MessagesActivity conversation = olasThread();
		attach(conversation, R.id.messages_attachment_gallery);
		// a 40x30 PNG from the gallery
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		answer(conversation, Activity.RESULT_OK, new Intent().setData(mediaFile(".png", png.toByteArray())));

		// peek leaves the crop request queued, so the later answer consumes it with the crop
		// screen's result.
		ShadowActivity.IntentForResult crop = shadowOf(conversation).peekNextStartedActivityForResult();
		Activity cropScreen = Launcher.start(crop.intent);
		Screens.click(cropScreen, R.id.save);
		answer(conversation, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

		// A picture is type 0 and goes out named with digits and ".jpg" even though the gallery
		// gave a PNG; the digits are captured.
		String id = MessagesActivityTest.sent("^sip:ola@\\S+ text/plain ~\\[ID:\\w+\\]~\\[ATT 0:'(\\d+)\\.jpg'\\]$");
		MessagesActivityTest.waitForText(conversation, conversation.getString(R.string.image_attachment));

		// ola sends it back: it is shown as a picture to download, and the download brings the uploaded file
		String received = AttachmentManager.ATTACHMENTS_DIR + id + ".jpg";
		// Removing any leftover file makes the length check below wait for a fresh download.
		new File(received).delete();
		PJSIPWrapper.deliverIncomingMessage(MessagesActivityTest.OLA, "text/plain", "~[ID:f0f0f0]~[ATT 0:'" + id + ".jpg']", "m-9");
		// A received row shows the sender, then the attachment label indented on the next line.
		MessagesActivityTest.waitForText(conversation, "ola\n  " + conversation.getString(R.string.image_attachment));
		View row = conversation.getListView().getChildAt(conversation.getListView().getChildCount() - 1);
		row.findViewById(R.id.messages_list_row_attachment_download).performClick();
		Screens.waitUntil("the download", () -> new File(received).length() > 0);
		// Index 1 of ola's messages is the picture sent above (0 is ola's first text); the
		// download must match its file's size.
		assertEquals(new File(AttachmentManager.getAttachmentPath(VippieApplication.getMessagesRepository().fetch(0, "ola").get(1).getBody())).length(),
				new File(received).length());
	}

	@Test
	public void anAudioRecordingIsUploadedAndSent() throws IOException {
		MessagesActivity conversation = olasThread();
		attach(conversation, R.id.messages_attachment_record_audio);
		// peek keeps the recorder's request queued for answer.
		ShadowActivity.IntentForResult record = shadowOf(conversation).peekNextStartedActivityForResult();
		Activity recorder = Launcher.start(record.intent);
		assertEquals(recorder.getString(R.string.recording), Screens.text(recorder, R.id.timer));
		// the microphone's recording
		String path = record.intent.getStringExtra("fileSavePath");
		FileOutputStream out = new FileOutputStream(path);
		out.write(new byte[] { 1, 2, 3, 4, 5 });
		out.close();
		Screens.click(recorder, R.id.btn_stop);
		Screens.click(recorder, R.id.btn_stop);
		answer(conversation, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

		// Audio goes out as type 2 with a ".3gp" name.
		MessagesActivityTest.sent("^sip:ola@\\S+ text/plain ~\\[ID:\\w+\\]~\\[ATT 2:'\\d+\\.3gp'\\]$");
		MessagesActivityTest.waitForText(conversation, conversation.getString(R.string.audio_attachment));
	}

	@Test
	public void aVideoIsCopiedUploadedAndSent() throws IOException {
		MessagesActivity conversation = olasThread();
		attach(conversation, R.id.messages_attachment_record_video);
		// The video's content Uri is the result itself; no screen sits between.
		answer(conversation, Activity.RESULT_OK, new Intent().setData(mediaFile(".mp4", new byte[] { 9, 8, 7 })));

		// Video goes out as type 1 with a ".mp4" name.
		MessagesActivityTest.sent("^sip:ola@\\S+ text/plain ~\\[ID:\\w+\\]~\\[ATT 1:'\\d+\\.mp4'\\]$");
		MessagesActivityTest.waitForText(conversation, conversation.getString(R.string.video_attachment));
	}
	@Test
	public void aPlacePickedOnTheMapIsSentAsLocation() {
		MessagesActivity conversation = olasThread();
		attach(conversation, R.id.messages_attachment_send_locations);
		ShadowActivity.IntentForResult pick = shadowOf(conversation).peekNextStartedActivityForResult();
		MapActivity map = (MapActivity) Launcher.start(pick.intent);
		// a long press on the map puts the marker there
		map.onMapLongClick(new LatLng(52.23, 21.01));
		Screens.click(map, R.id.map_goButton);
		answer(conversation, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

		// A location is marked "LOC J" with a payload of Base64 characters.
		MessagesActivityTest.sent("^sip:ola@\\S+ text/plain ~\\[ID:\\w+\\]~\\[LOC J:'[A-Za-z0-9+/=]+'\\]$");
		MessagesActivityTest.waitForText(conversation, conversation.getString(R.string.msg_threads_gps_thumbnail));
	}
	@Test
	public void anAttachmentThatCannotBeUploadedStaysNotSent() throws IOException {
		MessagesActivity conversation = olasThread();
		attach(conversation, R.id.messages_attachment_record_audio);
		ShadowActivity.IntentForResult record = shadowOf(conversation).peekNextStartedActivityForResult();
		Activity recorder = Launcher.start(record.intent);
		// the microphone gave no file
		Screens.click(recorder, R.id.btn_stop);
		Screens.click(recorder, R.id.btn_stop);
		answer(conversation, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

		// The failure shows as the row's delivery mark made visible on the second row.
		Screens.waitUntil("the failure mark", () -> conversation.getListView().getChildCount() == 2 && conversation.getListView()
				.getChildAt(1).findViewById(R.id.messages_message_delivered).getVisibility() == View.VISIBLE);
		assertTrue(!VippieApplication.getMessagesRepository().fetch(0, "ola").get(1).isSent());
		// nor one the provider refuses: the password was changed there since the app signed in
		Launcher.webService().account("15550100").password = "changed elsewhere";
		// A video this time, with the account's stored password changed.
		attach(conversation, R.id.messages_attachment_record_video);
		answer(conversation, Activity.RESULT_OK, new Intent().setData(mediaFile(".mp4", new byte[] { 9, 8, 7 })));
		Screens.waitUntil("the second failure mark", () -> Launcher.describe(conversation).contains(conversation.getString(
				R.string.video_attachment)) && conversation.getListView().getChildAt(conversation.getListView().getChildCount() - 1)
						.findViewById(R.id.messages_message_delivered).getVisibility() == View.VISIBLE);
		// Index 2 of ola's messages is the video.
		assertTrue(!VippieApplication.getMessagesRepository().fetch(0, "ola").get(2).isSent());
		// Neither failed attachment produced an outgoing mark.
		for (String sent : PJSIPWrapper.SENT) {
			assertTrue(sent, !sent.contains("~[ATT"));
		}
	}
}
