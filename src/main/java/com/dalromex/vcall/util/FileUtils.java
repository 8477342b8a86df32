/*
 * Writes a set of files into one zip archive, and closes streams that may be null while only
 * logging close failures. zipfiles copies each file through one shared 2048-byte buffer into an
 * entry named by its absolute path. It logs rather than throws any exception, and its finally
 * block closes whatever streams remain.
 */
package com.dalromex.vcall.util;

import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	/**
	 * Size of both the shared copy buffer and each input stream's buffer.
	 */
	final static int BUFFER = 2048;

	public static void zipfiles(Set<File> toZip, String zipFileName) {
		BufferedInputStream origin = null;
		FileOutputStream dest = null;
		ZipOutputStream out = null;
		try {
	         dest = new FileOutputStream(zipFileName);
	         out = new ZipOutputStream(new BufferedOutputStream(dest));
	         byte data[] = new byte[BUFFER];

	         for(File file : toZip) {
	        	 Log.d(String.format("FileUtils Zipping file: %s into: %s", file.getAbsoluteFile(), zipFileName));
	        	 FileInputStream fi = new FileInputStream(file);
		         origin = new BufferedInputStream(fi, BUFFER);
	            // Entry names are full absolute paths, so the archive keeps each file's directory
	            // structure.
	            ZipEntry entry = new ZipEntry(file.getAbsolutePath()); 
	            out.putNextEntry(entry);
	            int count;
	            while ((count = origin.read(data, 0, BUFFER)) != -1) {
	            	out.write(data, 0, count);
	            }
	             origin.close();
	         }

	         // Closing here finishes the archive before the success message. The finally block
	         // repeats the closes for the error path.
	         out.close();
	         Log.d("FileUtils Zipping finished");
		} catch (Exception e) {
			Log.e("FileUtils exception during zipping files", e);
		} finally {
			closeQuietly(origin);
			closeQuietly(out);
			closeQuietly(dest);
		}

	}

	/**
	 * Closes a stream that may be null; a failure to close is only logged.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			Log.e("FileUtils exception while closing stream", e);
		}
	}

}
