package com.dalromex.vcall.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalromex.vcall.R;

/**
 * Shows one web page (e.g. the legal terms) inside the application. The address comes from the
 * start intent, set with setWebViewUri.
 */
public class SimpleWebView extends Activity {

	private static final String EXTRA_WEB_VIEW_URI = "web_view_uri";

	public static void setWebViewUri(Intent intent, String uri) {
		intent.putExtra(EXTRA_WEB_VIEW_URI, uri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		String uri = getIntent().getStringExtra(EXTRA_WEB_VIEW_URI);
		WebView webView = (WebView) findViewById(R.id.web_view_screen);
		// Links open in this view rather than in the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(uri);
	}
}
