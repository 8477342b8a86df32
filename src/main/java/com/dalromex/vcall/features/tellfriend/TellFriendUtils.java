package com.dalromex.vcall.features.tellfriend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalromex.vcall.R;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;


/**
 * Sends the invitation to the app through the other apps of the phone: the messaging app, an
 * e-mail app, Facebook and Twitter. Each method only starts the other app with the text filled in;
 * the user sends it from there.
 */
public class TellFriendUtils {

	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final String FACEBOOK_SHARE_URL = "https://www.facebook.com/sharer/sharer.php?u=";
	private static final String TWITTER_SHARE_URL = "https://twitter.com/intent/tweet?text=";

	private Activity mActivity;

	public TellFriendUtils(Activity activity) {
		mActivity = activity;
	}

	public void tellBySms() {
		tellBySms(null);
	}

	/**
	 * Opens the messaging app with the invitation; a null number leaves the recipient to the user.
	 */
	public void tellBySms(String number) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		if (number != null) {
			sendIntent.putExtra("address", number);
		}
		sendIntent.putExtra("sms_body", getInviteText());
		sendIntent.setType("vnd.android-dir/mms-sms");
		start(sendIntent);
	}

	public void tellByEmail() {
		tellByEmail(null);
	}

	/**
	 * Lets the user pick an e-mail app; a null address leaves the recipient to the user.
	 */
	public void tellByEmail(String address) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		if (address != null) {
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				String.format(mActivity.getString(R.string.tell_friends_email_title), mActivity.getString(R.string.app_name)));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getInviteText());
		start(Intent.createChooser(sendIntent, mActivity.getString(R.string.more_tell_friends)));
	}

	/**
	 * Shares the app's website: in the Facebook app when it is installed, otherwise on the
	 * Facebook web page.
	 */
	public void tellByFacebook() {
		String link = mActivity.getString(R.string.dialer_website);
		shareWith(FACEBOOK_PACKAGE, link, FACEBOOK_SHARE_URL + StringUtils.urlEncode(link));
	}

	/**
	 * Tweets the invitation: in the Twitter app when it is installed, otherwise on the Twitter web
	 * page.
	 */
	public void tellByTwitter() {
		String text = getInviteText();
		shareWith(TWITTER_PACKAGE, text, TWITTER_SHARE_URL + StringUtils.urlEncode(text));
	}

	private void shareWith(String appPackage, String text, String webUrl) {
		Intent appIntent = new Intent(Intent.ACTION_SEND);
		appIntent.setType("text/plain");
		appIntent.setPackage(appPackage);
		appIntent.putExtra(Intent.EXTRA_TEXT, text);
		if (appIntent.resolveActivity(mActivity.getPackageManager()) != null) {
			start(appIntent);
		} else {
			start(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		}
	}

	private String getInviteText() {
		return String.format(mActivity.getString(R.string.contact_sms_invite_text), mActivity.getString(R.string.app_name),
				mActivity.getString(R.string.dialer_get_vippie));
	}

	/**
	 * A phone without an app for the intent is only logged.
	 */
	private void start(Intent intent) {
		try {
			mActivity.startActivity(intent);
		} catch (Exception e) {
			Log.w("TellFriendUtils: cannot start " + intent + ": " + e);
		}
	}
}
