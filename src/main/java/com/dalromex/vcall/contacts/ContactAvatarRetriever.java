package com.dalromex.vcall.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.util.IImageRepository;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

/**
 * Loads the avatar of a call participant, given its uri (the display name: a number or an app
 * login), on a worker thread: the downloaded app avatar of the login when there is one, otherwise
 * the phone-book photo of the contact. The bitmap is applied on the given handler's thread, only
 * while the activity is not finishing, the retriever is not destroyed and the validator (if any)
 * still accepts the uri. Nothing is applied when no avatar is found.
 */
public class ContactAvatarRetriever {

	public interface IUriValidator {
		boolean isUriValid(String uri);
	}

	private HandlerThread mThread;
	private Handler mWorker;
	private volatile boolean mDestroyed;

	public ContactAvatarRetriever() {
	}

	public void loadAvatar(String uri, IUriValidator validator, ImageView view, Activity activity, Handler handler) {
		load(uri, new Target(uri, validator, view, null, activity, handler));
	}

	public void loadAvatar(String uri, IUriValidator validator, ContactAvatarHolder holder, Activity activity,
			Handler handler) {
		load(uri, new Target(uri, validator, null, holder, activity, handler));
	}

	/**
	 * Stops the worker; loads still running deliver nothing.
	 */
	public synchronized void destroy() {
		mDestroyed = true;
		if (mThread != null) {
			mThread.quit();
			mThread = null;
			mWorker = null;
		}
	}

	private synchronized void load(final String uri, final Target target) {
		if (mDestroyed || StringUtils.isNullOrEmptyWhenTrimmed(uri)) {
			return;
		}
		if (mWorker == null) {
			mThread = new HandlerThread("ContactAvatarRetriever");
			mThread.start();
			mWorker = new Handler(mThread.getLooper());
		}
		mWorker.post(new Runnable() {

			@Override
			public void run() {
				retrieve(uri, target);
			}
		});
	}

	private void retrieve(String uri, final Target target) {
		try {
			Bitmap bitmap = loadAppAvatar(uri);
			if (bitmap != null) {
				target.deliver(bitmap);
				return;
			}
			Contact contact = VippieApplication.getContactsRepository().fetch(uri, true);
			if (contact != null && contact.getId() >= 0) {
				bitmap = VippieApplication.getContactsRepository().getContactPhoto(contact,
						new IImageRepository.IImageRepositoryCallback<Contact>() {

							@Override
							public void onImageReady(Contact key, Bitmap photo) {
								target.deliver(photo);
							}
						});
				target.deliver(bitmap);
			}
		} catch (Exception e) {
			Log.w("ContactAvatarRetriever: loading avatar for " + uri + " failed: " + e);
		}
	}

	/**
	 * The uri is the app login itself or a number the contacts sync knows a login for.
	 */
	private Bitmap loadAppAvatar(String uri) {
		String login = uri;
		if (!SipContactsSynchronizationManager.isVippieId(uri)) {
			String number = SipContactsSynchronizationManager.prepareNumber(uri);
			String found = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
					.getVippieLoginForNumber(number);
			if (!StringUtils.isNullOrEmpty(found)) {
				login = found;
			}
		}
		AvatarManager avatarManager = VippieApplication.getSipManager().getAvatarsManager();
		String path = avatarManager.getAvatarFullPath(login);
		Bitmap bitmap = "null".equals(path) ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			String thumbnail = avatarManager.getThumbnailFilename(login);
			if (!"null".equals(thumbnail)) {
				bitmap = BitmapFactory.decodeFile(AvatarManager.AVATARS_DIR + thumbnail);
			}
		}
		return bitmap;
	}

	private class Target {
		private final String mUri;
		private final IUriValidator mValidator;
		private final ImageView mView;
		private final ContactAvatarHolder mHolder;
		private final Activity mActivity;
		private final Handler mHandler;

		Target(String uri, IUriValidator validator, ImageView view, ContactAvatarHolder holder, Activity activity,
				Handler handler) {
			mUri = uri;
			mValidator = validator;
			mView = view;
			mHolder = holder;
			mActivity = activity;
			mHandler = handler;
		}

		void deliver(final Bitmap bitmap) {
			if (bitmap == null || mDestroyed) {
				return;
			}
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mDestroyed || (mActivity != null && mActivity.isFinishing())) {
						return;
					}
					if (mValidator != null && !mValidator.isUriValid(mUri)) {
						return;
					}
					if (mView != null) {
						mView.setImageBitmap(bitmap);
					} else if (mHolder != null) {
						mHolder.onAvatar(mUri, bitmap);
					}
				}
			});
		}
	}
}
