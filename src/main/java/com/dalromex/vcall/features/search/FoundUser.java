package com.dalromex.vcall.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.avatar.AvatarManager;

import org.json.JSONObject;

/**
 * One user of a search answer: {"l": login, "fn", "ln", "em", "pn", "un", "os", "co", "ci",
 * "fe": "1" when the user has an avatar file, "ts"}. A missing or null field reads as null, a
 * missing login as -1.
 */
public class FoundUser {

	private final long mLogin;
	private final String mFirstName;
	private final String mLastName;
	private final String mEmail;
	private final String mPhoneNumber;
	private final String mUserName;
	private final String mCountry;
	private final String mCity;
	private final boolean mFileExist;

	public FoundUser(JSONObject json) {
		mLogin = json.isNull("l") ? -1 : json.optLong("l", -1);
		mFirstName = getString(json, "fn");
		mLastName = getString(json, "ln");
		mEmail = getString(json, "em");
		mPhoneNumber = getString(json, "pn");
		mUserName = getString(json, "un");
		mCountry = getString(json, "co");
		mCity = getString(json, "ci");
		mFileExist = "1".equals(getString(json, "fe"));
	}

	private static String getString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key, null);
	}

	/**
	 * @return the login, -1 (or 0) when there is none
	 */
	public long getLogin() {
		return mLogin;
	}

	public boolean isFileExist() {
		return mFileExist;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getCity() {
		return mCity;
	}

	/**
	 * Shows the downloaded avatar of the user, else its downloaded search thumbnail, else the
	 * default contact icon.
	 */
	public void loadAvatar(Context context, ImageView view) {
		Bitmap bitmap = null;
		if (mFileExist && mLogin > 0) {
			String login = String.valueOf(mLogin);
			String path = VippieApplication.getSipManager().getAvatarsManager().getAvatarFullPath(login);
			if (!"null".equals(path)) {
				bitmap = BitmapFactory.decodeFile(path);
			}
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile(AvatarManager.getTempThumbnailPath(login));
			}
		}
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_list_contact));
		}
	}
}
