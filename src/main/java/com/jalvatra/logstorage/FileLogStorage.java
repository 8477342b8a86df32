/*
 * Keeps log entries on disk as part files inside one directory. Entries first collect in a
 * LogCache. Each time it fills (100 entries by default) or is flushed, the batch is written on the
 * single executor thread to a new part file named after the current time in milliseconds, that
 * part is added to a sorted set, and a size check may queue a cleanup that deletes parts in set
 * order. Readers get one stream over every part through requestLogInputStream, which also runs on
 * the executor. The object lock guards the part set, the cleanup flag and task submission.
 */
package com.jalvatra.logstorage;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * File log storage implementation.
 * Write operations run on a single thread executor, in the order they were submitted.
 */
public class FileLogStorage implements ILogStorage {

	public static final int DEFAULT_CACHE_FLUSH_COUNT = 100;
	/**
	 * Measured in bytes, because getLogSize sums File.length: cleanup starts above 1000 * 1024 =
	 * 1024000 bytes and trims until the total is below 800 * 1024 = 819200.
	 */
	public static final int DEFAULT_LOG_AFTER_CLEANUP_SIZE = 800 * 1024;
	public static final int DEFAULT_LOG_CLEANUP_TRIGGER_SIZE = 1000 * 1024;
	public static final ILogFormatter DEFAULT_LOG_FORMATTER = new DefaultLogFormatter();
	
	private File mLogDir;
	private LogCache mCache;
	private SortedSet<LogPartFile> mLogPartFiles;
	private ILogFormatter mFormatter;
	private final ExecutorService mExecutor;
	private long mLogCleanupTriggerSize;
	private long mLogAfterCleanupSize;
	/**
	 * True from the moment a cleanup is queued until that task's finally block runs, so at most
	 * one cleanup waits on the executor at a time.
	 */
	private boolean mLogCleanScheduled;
	
	/**
	 * The executor and default limits are set before init, which can throw LogException when the
	 * directory is unusable; the cache is built last.
	 */
	public FileLogStorage(String logDirPath) throws LogException {
		mLogPartFiles = new TreeSet<LogPartFile>();
		mFormatter = DEFAULT_LOG_FORMATTER;
		mExecutor = Executors.newSingleThreadExecutor(); 
		mLogCleanupTriggerSize = DEFAULT_LOG_CLEANUP_TRIGGER_SIZE;
		mLogAfterCleanupSize = DEFAULT_LOG_AFTER_CLEANUP_SIZE;
		init(logDirPath);
		initializeCache();
	}
	
	/**
	 * Public and callable again; a repeated call points mLogDir at the new path and adds that
	 * directory's parts to the set without clearing the ones already there.
	 */
	public void init(String logDirPath) throws LogException {
		createWorkDir(logDirPath);
		addExistingLogPartFiles();
	}
	
	private void initializeCache() {
		mCache = new LogCache(DEFAULT_CACHE_FLUSH_COUNT);
		mCache.setListener(mCacheListener);		
	}
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * initializeCache hands it to the cache.
	 */
	private ICacheListener mCacheListener = new ICacheListener() {
		@Override
		public void onCacheFlushed(final ILogCache cache, final LogEntriesCollection entries) {			
			// The flush can happen on any thread that logs, so only the submission happens here,
			// and all file work stays on the executor in flush order.
			submitToExecute(new Runnable() {				
				@Override
				public void run() {
					try {
						final LogPartFile newPart = createNewLogPartFile();
						// mFormatter is read when the batch is written, so a formatter set later
						// still applies to batches flushed earlier that have not yet been written.
						newPart.write(entries, mFormatter);
						addLogPartFile(newPart);
						// Runs after the new part is added, so the size check covers the file just
						// written.
						scheduleLogCleanupIfNeeded();
					} catch (LogException e) {
						Log.e("Could not write log entries: " + e);
					}
				}
			});
		}
	};
	
	private LogPartFile createNewLogPartFile() throws LogException {
		long timestamp = new Date().getTime();		
		String fileName = String.valueOf(timestamp);
		String filePath = mLogDir.getAbsolutePath() + File.separator + fileName;		
		return new LogPartFile(new File(filePath));		
	}
	
	/**
	 * Takes a snapshot of the current parts, so later writes do not appear in an already-opened
	 * stream.
	 */
	public synchronized InputStream getLogInputStream() throws LogException {
		final LogPartFile[] parts = getLogPartFiles();
		return new LogPartFilesInputStream(parts);
	}
	
	private synchronized void addLogPartFile(LogPartFile part) {
		Log.v("Added new log part file: " + part);
		mLogPartFiles.add(part);
	}
	
	private synchronized void removeLogPartFile(LogPartFile part) {
		mLogPartFiles.remove(part);
		Log.v("Removed log part file: " + part);
	}
	
	/**
	 * Copies the set into an array under the lock, so cleanup and streaming can loop over it
	 * without holding the lock.
	 */
	private synchronized LogPartFile[] getLogPartFiles() {
		int count = mLogPartFiles.size();
		int idx = 0;
		LogPartFile[] parts = new LogPartFile[count];		
		for (Iterator<LogPartFile> iter = mLogPartFiles.iterator(); iter.hasNext();) {
			LogPartFile next = iter.next();			
			parts[idx++] = next;			
		}
		return parts;
	}
	
	/**
	 * A LogException is passed on unchanged, while any other failure from the file checks or
	 * mkdirs is wrapped in a new LogException.
	 */
	private void createWorkDir(String logDirPath) throws LogException {		
		try {
			final File workDir = new File(logDirPath);
			if (workDir.exists()) {
				if (workDir.isDirectory()) {
					mLogDir = workDir;
				} else {
					throw new LogException("Provided path does not point to a directory: " + logDirPath);
				}
			} else {
				final boolean dirCreated = workDir.mkdirs();
				if (dirCreated) {
					mLogDir = workDir;
				} else {
					throw new LogException("Could not create working directory: " + logDirPath);
				}				
			}
		} catch (LogException e) {
			throw e;
		} catch (Exception e) {
			throw new LogException("Unexpected exception while creating working directory", e);
		}		
	}
	
	/**
	 * Adds parts left in the directory from earlier runs, so they are streamed and counted toward
	 * cleanup.
	 */
	private void addExistingLogPartFiles() {
		final File[] files = mLogDir.listFiles();
		for (File f : files) {
			LogPartFile file = null;
			if (LogPartFile.isLogPartFile(f)) {
				try {
					file = new LogPartFile(f);
				} catch (LogException e) {
					Log.w("");
				}
				mLogPartFiles.add(file);
			}
		}
	}
	
	//
	// ILogStorage
	//
	
	@Override
	public void addEntry(long timestamp, int level, String tag, String msg) {
		// Runs on the caller's thread; when this entry fills the cache, the flush only queues a
		// write task.
		mCache.add(timestamp, level, tag, msg);		
	}

	@Override
	public void setEntryFormatter(ILogFormatter formatter) {
		// Passing null restores the default formatter rather than leaving entries without one.
		mFormatter = formatter == null ? DEFAULT_LOG_FORMATTER : formatter;
	}
	
	/**
	 * Queued behind every write submitted before it, so the stream includes batches flushed before
	 * the request. On success the handler owns the stream and must close it; if the handler
	 * throws, the stream is closed here.
	 */
	@Override
	public synchronized void requestLogInputStream(final ILogInputStreamHandler handler) {
		submitToExecute(new Runnable() {
			
			@Override
			public void run() {
				try {
					final InputStream is = getLogInputStream();
					try {
						handler.onLogInputStream(FileLogStorage.this, is);
					} catch (Exception e) {
						Log.w("Uncaught error in log input stream handler: " + e);
						try {
							is.close();
						} catch (Exception ce) {
							Log.w("Could not close input stream");
						}
					}
				} catch (LogException e) {
					Log.e("Could not get input stream from write manager: " + e);
					handler.onLogInputStreamException(FileLogStorage.this, e);
				}
			}
		});
	}
	
	@Override
	public void close() {
		// Flushing before shutdown queues the last batch, and shutdown still runs already-queued
		// tasks, so that batch is written; submissions after this are rejected and only logged.
		mCache.flush();
		shutdownExecutor();
	}

	@Override
	public void flush() {
		mCache.flush();		
	}	
	
	@Override
	public long getLogSize() {
		return getLogDirSize(mLogDir);
	}
	
	/**
	 * Reads the directory on every call and counts only files that LogPartFile.isLogPartFile
	 * accepts.
	 */
	public static long getLogDirSize(File logDir) {
		long size = 0L;		
		final File[] files = logDir.listFiles();
		for (File f : files) {
			if (LogPartFile.isLogPartFile(f)) {
				size += f.length();
			}
		}		
		return size;
	}
	
	@Override
	public void setLogCleanup(long cleanupTriggerSize, long afterCleanupSize) {
		mLogCleanupTriggerSize = cleanupTriggerSize;
		mLogAfterCleanupSize = afterCleanupSize;
	}
	
	private void scheduleLogCleanupIfNeeded() {
		if (isCleanupEnabled()) {
			// The flag check and the scheduling happen under one lock, so two write tasks
			// finishing close together cannot queue two cleanups.
			synchronized (this) {
				if (!isCleanupScheduled()) {
					final long currentSize = getLogSize();
					if (currentSize > mLogCleanupTriggerSize) {
						scheduleLogCleanup();
					}
				}
			}							
		}
	}
	
	private boolean isCleanupEnabled() {
		return mLogCleanupTriggerSize > 0L;
	}
	
	private boolean isCleanupScheduled() {
		return mLogCleanScheduled;
	}
	
	/**
	 * For example, at 1100 KB total with 300 KB parts, deleting the first part leaves exactly 800
	 * KB, which is not below 800 KB, so a second part goes and the loop stops at 500 KB.
	 */
	private synchronized void scheduleLogCleanup() {
		mLogCleanScheduled = true;
		submitToExecute(new Runnable() {
			
			@Override
			public void run() {				
				try {
					long size = getLogDirSize(mLogDir);
					LogPartFile[] parts = getLogPartFiles();
					// delete oldest parts first until the size drops below the target
					for (LogPartFile logPartFile : parts) {
						removeLogPartFile(logPartFile);
						// The part's size is subtracted before the delete is tried, so a part
						// whose delete fails still counts as freed in this pass.
						size = size - logPartFile.size();
						try {
							logPartFile.delete();
						} catch (Exception e) {
							Log.w("Log part file delete error: " + e);
						}
						
						if (size < mLogAfterCleanupSize) {
							break;
						}
					}					
				} catch (Exception e) {
					Log.e("Log cleanup error: " + e);
				} finally {
					// The flag is cleared in finally under the same lock, so a failed cleanup does
					// not block later ones.
					synchronized (FileLogStorage.this) {
						mLogCleanScheduled = false;
					}					
				}				
			}
		});
	}
	
	/**
	 * Synchronized with shutdownExecutor; a task rejected after shutdown is logged rather than
	 * thrown, which keeps logging calls from failing after close.
	 */
	private synchronized void submitToExecute(Runnable r) {
		try {
			mExecutor.submit(r);
		} catch (Exception e) {
			Log.w("FileLogStorage submitted task rejected - executor shutdown: " + mExecutor.isShutdown());		
		}
	}
	
	private synchronized void shutdownExecutor() {
		try {
			mExecutor.shutdown();
		} catch (Exception e) {
			Log.w("FileLogStorage executor shutdown error: " + e);
			e.printStackTrace();
		}		
	}
	
}
