/*
 * Checks AttachmentManager's static helpers. One message body marks an attachment, and its type,
 * file path and id are read back out of it. Text and location bodies are rejected, local ids
 * increase, and a file is copied into a folder that does not exist yet.
 */
package com.dalromex.vcall.features.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class AttachmentManagerTest {

	@Test
	public void attachmentMarkRoundTrip() {
		String body = AttachmentManager.buildAttMessage(1387270000000L, 2, ".3gp");
		assertEquals("~[ATT 2:'1387270000000.3gp']", body);
		assertEquals(2, AttachmentManager.getAttMessageType(body));
		assertEquals("/sdcard/Vippie/attachments/1387270000000.3gp", AttachmentManager.getAttachmentPath(body));
		// The id is the file name in the path without its extension, so it matches the first
		// argument given to buildAttMessage.
		assertEquals("1387270000000", AttachmentManager.parseAttachmentIdFromPath(AttachmentManager.getAttachmentPath(body)));
	}

	@Test
	public void textAndLocationAreNoAttachments() {
		// A body that carries the mark only after other text counts as no attachment (-1), just
		// like a location mark.
		assertEquals(-1, AttachmentManager.getAttMessageType("hello ~~[ATT 0:'1.jpg']"));
		assertEquals(-1, AttachmentManager.getAttMessageType("~[LOC J:'e30=']"));
		assertNull(AttachmentManager.getAttachmentPath("hello"));
	}

	@Test
	public void localIdsIncrease() {
		long first = AttachmentManager.generateLocalAttId();
		assertTrue(AttachmentManager.generateLocalAttId() > first);
	}

	@Test
	public void copiesIntoANewFolderAndReportsAMissingSource() throws Exception {
		// createTempFile followed by delete gives a unique path that does not exist. That path
		// serves as a folder copyFile must create, together with its sub folder, while the source
		// file sits beside it.
		File dir = File.createTempFile("att", "");
		dir.delete();
		File from = new File(dir.getParentFile(), dir.getName() + ".src");
		FileOutputStream out = new FileOutputStream(from);
		out.write(new byte[] {1, 2, 3});
		out.close();

		File to = new File(dir, "sub/1.mp4");
		assertTrue(AttachmentManager.copyFile(from.getPath(), to.getPath()));
		assertEquals(3, to.length());
		// A missing source makes copyFile return false rather than throw.
		assertFalse(AttachmentManager.copyFile(new File(dir, "missing").getPath(), to.getPath()));
	}
}
