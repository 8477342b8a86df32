/*
 * Sends the SoapAction from getRequest through ksoap2 on a background thread and passes a
 * SoapActionResponse to onResponseResult on the UI thread. An optional progress dialog is shown
 * before the call and dismissed after it. A Handler message cancels the task after 30 seconds. In
 * that case onCancelled dismisses the dialog and shows a server-error alert instead of delivering
 * a result.
 */
package com.dalromex.vcall.http;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dalromex.vcall.R;
import com.jalvatra.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapRequestAsyncTask extends AsyncTask<Void, Void, SoapActionResponse> {
	private ProgressDialog progressDialog;
	private final static int CONNECTION_TIMEOUT = 30000;
	private final static int MSG_STOP = 0;
	protected Context mContext;
	private boolean mHasShowProgressDialog;
		
	/**
	 * Bound to the Looper of the constructing thread, so the task must be created on a thread with
	 * a Looper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP:
				// cancel(true) interrupts the worker; on a task that has already finished the
				// attempt fails, so a late message is harmless.
				if (!isCancelled()) {
					cancel(true);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
		
	/**
	 * The context is used to show the progress dialog and the timeout alert, so it must be able to
	 * show dialogs.
	 */
	public SoapRequestAsyncTask(Context context, boolean showProgressDialog) {
		mContext = context;
		mHasShowProgressDialog = showProgressDialog;
	}
	
	
	@Override
	protected void onPreExecute() {
		if(mHasShowProgressDialog) {
			progressDialog = ProgressDialog.show(mContext, 
					null, 
					mContext.getResources().getText(R.string.callback_message_connecting));
		}
	}

	@Override
	protected SoapActionResponse doInBackground(Void... params) {
		// The 30-second timer starts with the background work and is not removed when the call
		// finishes.
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);
		SoapActionResponse response;
		SoapAction soapAction = getRequest();
		try {
			SoapSerializationEnvelope envelope;
			
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

			// dotNet = true switches ksoap2 to the serialization style that .NET web services
			// expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(soapAction.getRequest());
			HttpTransportSE androidHttpTransport = new HttpTransportSE(soapAction.getUrl());
			androidHttpTransport.call(soapAction.getAction(), envelope);
			// The reply is passed on unparsed; this class does not apply the action's
			// parseResponse.
			SoapObject resultsRequestSOAP = (SoapObject) envelope.getResponse();			
			response = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_OK, resultsRequestSOAP, null);			
			
		} catch (IOException ioe) {
			Log.w("IOStream problem with connection to remote server", ioe);
			response = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, ioe);	
		} catch (XmlPullParserException e) {
			Log.w("XmlPullParserException problem with connection to remote server", e);
			response = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, e);
		}
		
		return response;
	}
	
	public abstract SoapAction getRequest();

	@Override
	protected void onPostExecute(SoapActionResponse response) {
		if(mHasShowProgressDialog) {
			progressDialog.dismiss();
		}
		onResponseResult(response);
	}
	
	public abstract void onResponseResult(SoapActionResponse response);
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(mHasShowProgressDialog) {
			progressDialog.dismiss();
		}
		connectionTimeoutAlert();
	}
	
	
	/**
	 * Shows an error title and server-error message with an OK button that only closes the alert.
	 */
	private void connectionTimeoutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.regstate_error_title);
		builder.setMessage(R.string.regstate_server_error);
		builder.setPositiveButton(R.string.callback_message_ok, null);
		builder.show();
	}
}
