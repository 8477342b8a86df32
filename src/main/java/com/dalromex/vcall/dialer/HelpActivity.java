/*
 * Binds the help screen's rows. The FAQ link opens in the app's own web view, feedback opens its
 * screen, and the social links go to whatever app handles ACTION_VIEW.
 */
package com.dalromex.vcall.dialer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.jalvatra.util.Log;

/**
 * Help screen: the FAQ page, the feedback form and the app's Facebook and Twitter pages.
 */
public class HelpActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		findViewById(R.id.help_faq_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HelpActivity.this, SimpleWebView.class);
				// The URL travels as an intent extra set through SimpleWebView's helper, which
				// reads it back on create.
				SimpleWebView.setWebViewUri(intent, getString(R.string.help_link_faq));
				startActivity(intent);
			}
		});

		findViewById(R.id.help_feedback_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HelpActivity.this, FeedbackActivity.class));
			}
		});

		// One listener serves both the icon and the text, so tapping either opens the same link.
		View.OnClickListener facebook = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink(getString(R.string.help_link_facebook));
			}
		};
		findViewById(R.id.help_icon_fb).setOnClickListener(facebook);
		findViewById(R.id.help_facebook_text).setOnClickListener(facebook);

		View.OnClickListener twitter = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink(getString(R.string.help_link_twitter));
			}
		};
		findViewById(R.id.help_icon_twitter).setOnClickListener(twitter);
		findViewById(R.id.help_twitter_text).setOnClickListener(twitter);
	}

	private void openLink(String link) {
		// If no app can view the link, the exception is caught and logged, so the tap does nothing
		// instead of ending the activity with an error.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		} catch (ActivityNotFoundException e) {
			Log.w("HelpActivity no application to open " + link);
		}
	}
}
