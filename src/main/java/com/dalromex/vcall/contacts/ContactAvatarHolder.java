package com.dalromex.vcall.contacts;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the avatars of call participants by uri (display name). getAvatar answers from what is
 * kept; the first miss for a uri calls onBitmapRequest once, and the loaded bitmap comes back
 * through onAvatar. Subclasses start the load in onBitmapRequest.
 */
public class ContactAvatarHolder {

	private final Map<String, Bitmap> mAvatars = new HashMap<String, Bitmap>();
	private final Set<String> mRequested = new HashSet<String>();

	/**
	 * @return the kept avatar, or null while it is not loaded or when the uri has none
	 */
	public Bitmap getAvatar(String uri) {
		boolean request;
		Bitmap avatar;
		synchronized (this) {
			avatar = mAvatars.get(uri);
			request = avatar == null && uri != null && mRequested.add(uri);
		}
		if (request) {
			onBitmapRequest(uri);
		}
		return avatar;
	}

	/**
	 * A null bitmap is not kept, so the uri stays without an avatar and is not asked for again.
	 */
	public synchronized void onAvatar(String uri, Bitmap bitmap) {
		if (bitmap != null) {
			mAvatars.put(uri, bitmap);
		}
	}

	/**
	 * Called once per uri, on the thread that asked through getAvatar.
	 */
	protected void onBitmapRequest(String uri) {
	}
}
