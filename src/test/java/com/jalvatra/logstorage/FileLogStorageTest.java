/*
 * Writes numbered entries through a FileLogStorage in a temporary folder and reads them back as
 * one text through its asynchronous input-stream request. Entries wait in a cache and reach disk
 * as part files, one per full batch, until flush writes the remainder. A second storage opened on
 * the same folder and the size-based cleanup are both judged by the text read back.
 */
package com.jalvatra.logstorage;

import static org.junit.Assert.assertEquals;

import com.dalromex.vcall.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLogStorageTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** Every entry becomes its message: ten characters and a newline, 1,100 bytes a part file. */
	private static final ILogFormatter MSG_ONLY = new ILogFormatter() {
		@Override
		public String format(long timestamp, int level, String tag, String msg) {
			return msg;
		}
	};

	/**
	 * Blocks the test thread until the callback answers or ten seconds pass, and returns null on a
	 * timeout. Read errors come back as text so that the comparing assertion shows them.
	 */
	private String readLog(ILogStorage storage) throws Exception {
		final String[] text = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		storage.requestLogInputStream(new ILogInputStreamHandler() {
			@Override
			public void onLogInputStream(ILogStorage s, InputStream is) {
				try {
					text[0] = StringUtils.convertStreamToString(is);
				} catch (Exception e) {
					text[0] = "error " + e;
				}
				done.countDown();
			}

			@Override
			public void onLogInputStreamException(ILogStorage s, LogException e) {
				text[0] = "error " + e;
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
		return text[0];
	}

	private static String entries(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			// Builds the expected text, which is each ten-character message followed by the
			// newline the stored log carries after it.
			sb.append(String.format("entry%05d\n", i));
		}
		return sb.toString();
	}

	@Test
	public void entriesGoThroughTheCacheIntoPartFilesAndComeBackAsOneStream() throws Exception {
		File dir = new File(mFolder.getRoot(), "logs");
		FileLogStorage storage = new FileLogStorage(dir.getPath());
		storage.setEntryFormatter(MSG_ONLY);
		for (int i = 0; i < 250; i++) {
			storage.addEntry(i, 3, "tag", String.format("entry%05d", i));
			if (i % FileLogStorage.DEFAULT_CACHE_FLUSH_COUNT == 0) {
				Thread.sleep(5); // part files are named by the millisecond
			}
		}
		assertEquals("only full batches are written before a flush", entries(0, 200), readLog(storage));
		storage.flush();
		assertEquals(entries(0, 250), readLog(storage));
		// 250 entries of eleven bytes give 2,750 bytes, and the three files are the two full
		// batches plus the part that flush wrote for the last 50 entries.
		assertEquals(2750, storage.getLogSize());
		assertEquals(3, dir.listFiles().length);

		// a new storage on the same folder takes the existing parts back in time order
		storage.close();
		assertEquals(entries(0, 250), readLog(new FileLogStorage(dir.getPath())));
	}

	@Test
	public void cleanupDeletesTheOldestPartsUntilTheLogIsUnderTheTarget() throws Exception {
		FileLogStorage storage = new FileLogStorage(mFolder.getRoot().getPath());
		storage.setEntryFormatter(MSG_ONLY);
		storage.setLogCleanup(2500, 2000);
		for (int i = 0; i < 300; i++) {
			storage.addEntry(i, 3, "tag", String.format("entry%05d", i));
			if (i % FileLogStorage.DEFAULT_CACHE_FLUSH_COUNT == 0) {
				Thread.sleep(5);
			}
		}
		readLog(storage); // the cleanup is queued behind this request
		// Three parts of 1,100 bytes make 3,300, which is over the first limit of 2,500. Removing
		// the oldest part leaves 2,200, still over 2,000, and removing the next leaves 1,100, so
		// only entries 200 to 299 remain.
		assertEquals(entries(200, 300), readLog(storage));
		assertEquals(1100, storage.getLogSize());
	}

	@Test
	public void aPathThatIsAFileIsRefused() throws Exception {
		File file = mFolder.newFile("12345");
		try {
			new FileLogStorage(file.getPath());
			org.junit.Assert.fail();
		} catch (LogException expected) {
		}
	}
}
