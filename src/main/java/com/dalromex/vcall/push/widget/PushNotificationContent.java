/*
 * Abstract base for the push notification views. Each subclass supplies a layout id and a way to
 * fill itself from an intent, and this class inflates that layout into itself and resolves caller
 * avatars. The avatar lookup tries a downloaded thumbnail for the caller's login first, then the
 * device contact photo, then a default icon.
 */
package com.dalromex.vcall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.util.IImageRepository;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;

public abstract class PushNotificationContent extends RelativeLayout {
	/**
	 * Passed to the contacts repository when asking for a photo. Its body is empty, so only a
	 * photo returned directly by getContactPhoto reaches the view.
	 */
	IImageRepository.IImageRepositoryCallback<Contact> mImageReadyCallback = new IImageRepository.IImageRepositoryCallback<Contact>() {

		@Override
		public void onImageReady(Contact id, Bitmap bitmap) {
			
		}
		
	};
	public PushNotificationContent(Context context) {
		super(context);

		init(context);
	}

	public PushNotificationContent(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public PushNotificationContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * Called from every constructor, so getNotificationLayout runs before the subclass constructor
	 * body and field initialisers. Implementations must return a value that needs no subclass
	 * state, as the constant ids here do.
	 */
	private void init(Context context) {
		final LayoutInflater layoutInflater = LayoutInflater.from(context);

		layoutInflater.inflate(getNotificationLayout(), this);
	}
	
	protected void setAvatar(ImageView avatarView, String displayname) {
		//try to get thumbnail from sip manager
		String vippieLogin = VippieApplication.getSipManager().getSipContactsSynchronizationManager().getVippieLoginForNumber(displayname);
		// The avatars manager is asked for the login's thumbnail file name, and the string "null"
		// means there is none. Otherwise the file is decoded from a fixed path built from the
		// login, and a failed decode falls back to the contact photo.
		if(!"null".equals(VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename(vippieLogin)))
		{
			Bitmap avatar = BitmapFactory.decodeFile("/sdcard/Vippie/avatars/"+vippieLogin+"_thumbnail.jpg");
			if(avatar != null)
				avatarView.setImageBitmap(avatar);
			else
				setNativeAvatarIcon(avatarView, displayname);
		} else {
			setNativeAvatarIcon(avatarView, displayname);
		}
	}
	
	private void setNativeAvatarIcon(ImageView avatarIcon, String display_name) {
		Contact contact = getContactFromDisplayname(display_name);
		Bitmap image = VippieApplication.getContactsRepository().getContactPhoto(contact, mImageReadyCallback);
		if(image != null)
		{
			//set contact image
			avatarIcon.setImageBitmap(image);
		}
		else
		{
			//set default avatar
			int resId = getDefaultAvatar();	
			avatarIcon.setImageResource(resId);
		}
	}
	
	private Contact getContactFromDisplayname(String display_name) {
		Contact contact = null;
		ContactsRepository repo = VippieApplication.getContactsRepository();
		// A null name yields a null contact without querying the repository, and that null is
		// passed on to getContactPhoto.
		if(display_name != null)
			contact = repo.fetch(display_name,true);
		return contact;
	}
	
	/**
	 * Public and non-final, so a subclass can substitute its own fallback icon.
	 */
	public int getDefaultAvatar() {
		return R.drawable.ic_list_contact;
	}
	
	protected abstract int getNotificationLayout();

	public abstract void setNotificationContentFromIntent(Intent intent);
}
