package com.dalromex.vcall.features.avatar;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.VippieDatabase;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.util.LooperCreator;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Avatars of app users. Thumbnails of the contacts' app logins are kept in AVATARS_DIR as
 * "<login>_thumbnail.jpg", full avatars as "<login>.jpg", search result thumbnails in
 * AVATARS_DIR/temp/. Table vippie_avatars keeps per login the server's avatar last change, the
 * file names and whether the full avatar was downloaded ("1").
 * 
 * Server (AVATAR_LINK, form posts with the user's "l" and "p"):
 * m=alc, u=[JSON array of logins] answers [{"u": login, "alc": last change}] for the users that
 * have an avatar; m=thumb or m=full, u=login answers the JPEG in base64, "" when there is none.
 * 
 * check, handleCheckByLogin and getMyAvatar run on the manager's worker thread; getAvatar and
 * getTempThumbnailAvatar download on the caller's thread. Listeners are called on the thread
 * that downloaded.
 */
public class AvatarManager implements ISipManager.SipManagerListener {

	public static final String AVATARS_DIR = "/sdcard/Vippie/avatars/";
	private static final String TEMP_DIR = AVATARS_DIR + "temp/";

	private static final String AVATAR_LINK = "https://api.service.example/avatar.ashx";
	private static final String METHOD_ALC = "alc";
	private static final String METHOD_THUMBNAIL = "thumb";
	private static final String METHOD_FULL = "full";

	private static final String TABLE = VippieDatabase.TABLE_VIPPIE_AVATARS;
	private static final String KEY_LOGIN = VippieDatabase.KEY_AVATAR_VIPPIE_LOGIN;
	private static final String KEY_LAST_CHANGE = VippieDatabase.KEY_AVATAR_LAST_CHANGE;
	private static final String KEY_THUMBNAIL = VippieDatabase.KEY_AVATAR_THUMBNAIL_FILENAME;
	private static final String KEY_FILENAME = VippieDatabase.KEY_AVATAR_FILENAME;
	private static final String KEY_DOWNLOADED = VippieDatabase.KEY_AVATAR_DOWNLOADED;

	private final List<IAvatarListener> mListeners = new CopyOnWriteArrayList<IAvatarListener>();
	private LooperCreator mLooperCreator;
	private Handler mWorker;
	private boolean mCheckedSinceOpen;

	public AvatarManager() {
	}

	public synchronized void open() {
		if (mWorker == null) {
			mLooperCreator = new LooperCreator();
			mWorker = new Handler(mLooperCreator.getLooper());
		}
		mCheckedSinceOpen = false;
	}

	public synchronized void close() {
		if (mWorker != null) {
			mWorker.getLooper().quit();
			mWorker = null;
			mLooperCreator = null;
		}
	}

	public void addAvatarListener(IAvatarListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeAvatarListener(IAvatarListener listener) {
		mListeners.remove(listener);
	}

	// stored avatars

	/**
	 * @return the thumbnail's file name in AVATARS_DIR, or the string "null" when there is none
	 */
	public String getThumbnailFilename(String login) {
		String value = readColumn(login, KEY_THUMBNAIL);
		return value != null ? value : "null";
	}

	/**
	 * @return the full path of the downloaded full avatar, or the string "null" when there is none
	 */
	public String getAvatarFullPath(String login) {
		SQLiteDatabase db = VippieDatabase.getDatabase();
		if (db == null || login == null) {
			return "null";
		}
		String path = "null";
		Cursor cursor = db.query(TABLE, new String[] { KEY_FILENAME, KEY_DOWNLOADED }, KEY_LOGIN + " = ?",
				new String[] { login }, null, null, null);
		try {
			if (cursor.moveToFirst() && cursor.getString(0) != null && "1".equals(cursor.getString(1))) {
				path = AVATARS_DIR + cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return path;
	}

	/**
	 * @return the server's last avatar change kept for the login, "" when none is kept
	 */
	public String getAvatarLastChange(String login) {
		String value = readColumn(login, KEY_LAST_CHANGE);
		return value != null ? value : "";
	}

	/**
	 * @return the user's downloaded full avatar, or null
	 */
	public static Bitmap loadAvatarImageBitmap(String user) {
		if (StringUtils.isNullOrEmpty(user)) {
			return null;
		}
		return BitmapFactory.decodeFile(AVATARS_DIR + getFullFileName(user));
	}

	public static String getTempThumbnailPath(String login) {
		return TEMP_DIR + getThumbnailFileName(login);
	}

	private static String getThumbnailFileName(String login) {
		return login + "_thumbnail.jpg";
	}

	private static String getFullFileName(String login) {
		return login + ".jpg";
	}

	private String readColumn(String login, String column) {
		SQLiteDatabase db = VippieDatabase.getDatabase();
		if (db == null || login == null) {
			return null;
		}
		Cursor cursor = db.query(TABLE, new String[] { column }, KEY_LOGIN + " = ?", new String[] { login }, null,
				null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	// downloads

	/**
	 * Downloads the full avatar of a user (on the caller's thread).
	 */
	public void getAvatar(String login) {
		if (downloadFull(login)) {
			for (IAvatarListener listener : mListeners) {
				listener.onNewAvatarDownloaded(login);
			}
		}
	}

	/**
	 * Downloads the thumbnail of a search result to the temp folder (on the caller's thread).
	 */
	public void getTempThumbnailAvatar(String login) {
		byte[] image = request(METHOD_THUMBNAIL, login);
		if (image != null) {
			writeFile(getTempThumbnailPath(login), image);
		}
	}

	/**
	 * Downloads the own full avatar in the background, then calls onMyProfileAvatarDownloaded.
	 */
	public void getMyAvatar() {
		post(new Runnable() {

			@Override
			public void run() {
				String me = VippieApplication.getSettings().getUserName();
				if (!StringUtils.isNullOrEmpty(me) && downloadFull(me)) {
					for (IAvatarListener listener : mListeners) {
						listener.onMyProfileAvatarDownloaded();
					}
				}
			}
		});
	}

	/**
	 * Asks the server for the avatar changes of every app login among the contacts and downloads
	 * the thumbnails that changed, in the background.
	 */
	public void check() {
		post(new Runnable() {

			@Override
			public void run() {
				checkLogins(getContactLogins());
			}
		});
	}

	/**
	 * As check, for one login.
	 */
	public void handleCheckByLogin(final String login) {
		post(new Runnable() {

			@Override
			public void run() {
				List<String> logins = new ArrayList<String>(1);
				logins.add(login);
				checkLogins(logins);
			}
		});
	}

	private synchronized void post(Runnable task) {
		if (mWorker == null) {
			Log.w("AvatarManager: not open, request dropped");
			return;
		}
		mWorker.post(task);
	}

	private List<String> getContactLogins() {
		List<String> logins = new ArrayList<String>();
		SQLiteDatabase db = VippieDatabase.getDatabase();
		if (db == null) {
			return logins;
		}
		Cursor cursor = db.query(true, VippieDatabase.TABLE_VIPPIE_NUMBERS, new String[] { VippieDatabase.KEY_NUMBERS_VIPPIE_NUMBER }, null, null, null, null,
				null, null);
		try {
			while (cursor.moveToNext()) {
				String login = cursor.getString(0);
				if (!StringUtils.isNullOrEmpty(login)) {
					logins.add(login);
				}
			}
		} finally {
			cursor.close();
		}
		return logins;
	}

	/**
	 * A login whose last change differs from the kept one gets its thumbnail downloaded; its full
	 * avatar then counts as not downloaded.
	 */
	void checkLogins(List<String> logins) {
		if (logins.isEmpty()) {
			return;
		}
		String answer = postForm(METHOD_ALC, new JSONArray(logins).toString());
		if (StringUtils.isNullOrEmpty(answer)) {
			return;
		}
		try {
			JSONArray changes = new JSONArray(answer);
			for (int i = 0; i < changes.length(); i++) {
				JSONObject change = changes.getJSONObject(i);
				String login = change.getString("u");
				String alc = change.optString("alc", "");
				if (!StringUtils.isNullOrEmpty(alc) && !alc.equals(getAvatarLastChange(login))) {
					downloadThumbnail(login, alc);
				}
			}
		} catch (JSONException e) {
			Log.e("AvatarManager: bad avatar check answer", e);
		}
	}

	private void downloadThumbnail(String login, String alc) {
		byte[] image = request(METHOD_THUMBNAIL, login);
		if (image == null || !writeFile(AVATARS_DIR + getThumbnailFileName(login), image)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(KEY_LAST_CHANGE, alc);
		values.put(KEY_THUMBNAIL, getThumbnailFileName(login));
		values.put(KEY_DOWNLOADED, "0");
		store(login, values);
		for (IAvatarListener listener : mListeners) {
			listener.onNewAvatarThumbnailDownloaded(login);
		}
	}

	private boolean downloadFull(String login) {
		byte[] image = request(METHOD_FULL, login);
		if (image == null || !writeFile(AVATARS_DIR + getFullFileName(login), image)) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(KEY_FILENAME, getFullFileName(login));
		values.put(KEY_DOWNLOADED, "1");
		store(login, values);
		return true;
	}

	/**
	 * Updates the login's row, or inserts one (with an empty last change when none is given).
	 */
	private void store(String login, ContentValues values) {
		SQLiteDatabase db = VippieDatabase.getDatabase();
		if (db == null) {
			return;
		}
		int updated = db.update(TABLE, values, KEY_LOGIN + " = ?", new String[] { login });
		if (updated == 0) {
			values.put(KEY_LOGIN, login);
			if (!values.containsKey(KEY_LAST_CHANGE)) {
				values.put(KEY_LAST_CHANGE, "");
			}
			db.insert(TABLE, null, values);
		}
	}

	/**
	 * @return the decoded image, or null when the server has none or the request failed
	 */
	private byte[] request(String method, String login) {
		String answer = postForm(method, login);
		if (StringUtils.isNullOrEmptyWhenTrimmed(answer)) {
			return null;
		}
		try {
			return Base64.decode(answer.trim(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			Log.e("AvatarManager: bad image for " + login, e);
			return null;
		}
	}

	private String postForm(String method, String users) {
		Settings settings = VippieApplication.getSettings();
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("l", settings.getUserName()));
		params.add(new BasicNameValuePair("p", settings.getPassword()));
		params.add(new BasicNameValuePair("m", method));
		params.add(new BasicNameValuePair("u", users));
		try {
			return new FastPostHttp().request(params, AVATAR_LINK);
		} catch (Exception e) {
			Log.e("AvatarManager: request " + method + " failed", e);
			return null;
		}
	}

	private static boolean writeFile(String path, byte[] data) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			Log.e("AvatarManager: cannot write " + path, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w("AvatarManager: closing " + path + ": " + e);
				}
			}
		}
	}

	// SipManagerListener

	@Override
	public void onOpen(ISipManager sipManager) {
	}

	@Override
	public void onReady(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	/**
	 * The first successful registration after open checks the contacts' avatars.
	 */
	@Override
	public void onRegistrationResult(ISipManager sipManager, int registrationStatus, int lastStatus, String[] uri) {
		if (registrationStatus == AbstractSipManager.REGISTRATION_STATUS_OK && !mCheckedSinceOpen) {
			mCheckedSinceOpen = true;
			check();
		}
	}

	@Override
	public void onClose(ISipManager sipManager) {
	}
}
