/*
 * Fetches each given URL in turn on a background thread and returns the bodies it could read, as
 * strings, in request order. A URL that throws IOException is logged and skipped, so the list can
 * be shorter than the input. A delayed Handler message posted when the work starts cancels the
 * task after 30 seconds.
 */
package com.dalromex.vcall.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class SimpleHttpConnectionAsync extends AsyncTask<URL, Void, List<String>>{
	
	private final static int CONNECTION_TIMEOUT = 30000;
	private final static int MSG_STOP = 1;
	
	
	/**
	 * Handler() binds to the Looper of the thread that constructs the task, so construction needs
	 * a thread with a Looper, such as the main thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP:
				// cancel(true) also interrupts the worker; once the task has finished the cancel
				// attempt fails, so a late message does nothing.
				if (!isCancelled()) {
					cancel(true);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected List<String> doInBackground(URL... params) {
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);
		List<String> responseBodyList = new ArrayList<String>();
		for(URL url : params) {
			
			InputStream urlStream = null;
			try {
				URLConnection connection = url.openConnection();
				urlStream = connection.getInputStream();
				responseBodyList.add(StringUtils.convertStreamToString(urlStream));
				Log.d("Response correclty parsed from URL: "+url.toString());
			} catch (IOException ex) {
				Log.e("responseBodyList: Problems with Http connection to URL: "+url, ex);					
			} finally {
				try {
					if(urlStream != null) {
						urlStream.close();
					}
				}  catch (IOException ioex) {
					Log.e(ioex);
				}
			}
		}
		return responseBodyList;
	}
}
