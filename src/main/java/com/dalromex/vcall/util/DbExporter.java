/*
 * Copies the app's database file from the data directory to a new timestamped .sqlite file on
 * external storage. dump only logs when external storage is not writable. It creates the target
 * file even if the source database is missing, leaving it empty in that case. It catches every
 * exception and prints its stack trace, so callers never see a failure.
 */
package com.dalromex.vcall.util;

import android.os.Environment;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

public final class DbExporter {
	
	private static final String OUTPUT_FILE_DATE_FORMAT = "yyyy.MM.dd_HH.mm.ss";
	private static final String DUMP_FILE_EXTENSION = ".sqlite";
	private static final int STRINGBUFFER_SIZE = 100;

	private DbExporter() {
	}
	
	/**
	 * The class's simple name is used only as a tag in the backup file name.
	 */
	public static void dump(Class<?> cls) {
		try {
			Date date = new Date(System.currentTimeMillis());
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
	
			String currentDBPath = "/data/com.dalromex.vcall/databases/data";
			Log.d("Exporting database: " + currentDBPath);
			if (sd.canWrite()) {
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(generateFileName(date, cls.getSimpleName()));
	
				// The target is created before the source is checked, so an empty file remains
				// when the database does not exist.
				if (!backupDB.exists()) {
					backupDB.createNewFile();
				}
	
				if (currentDB.exists()) {					
					FileChannel src = null;
					FileChannel dst = null;
					
					try {
						src = new FileInputStream(currentDB).getChannel(); 
						dst = new FileOutputStream(backupDB).getChannel();
						// Copies the whole source file in one call, starting at position 0 of the
						// source.
						dst.transferFrom(src, 0, src.size());
					} finally {
						src.close();
						dst.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.d("Exporting database finished!");
		}
	}
	
	/**
	 * Builds a path of the form external storage/yyyy.MM.dd_HH.mm.ss.tag.sqlite from the current
	 * time, with English date symbols set on the formatter.
	 */
	private static String generateFileName(Date date, String tag) {
		SafeSimpleDateFormat df = new SafeSimpleDateFormat(OUTPUT_FILE_DATE_FORMAT);
		DateFormatSymbols enFormatSymbols = new DateFormatSymbols(Locale.ENGLISH);
		df.setDateFormatSymbols(enFormatSymbols);
		
		Date currDate = new Date(System.currentTimeMillis());
		
		StringBuffer buffer = new StringBuffer(STRINGBUFFER_SIZE);
		buffer.append(Environment.getExternalStorageDirectory() + "/");
		buffer.append(df.format(currDate));
		buffer.append(".").append(tag).append(DUMP_FILE_EXTENSION);
		
		return buffer.toString();
	}
}
