/*
 * Runs one HTTP request, described by the IHttpAction from getAction, on a background thread and
 * hands the resulting HttpActionResponse to onResponseResult. Before the request, onPreExecute can
 * show a global progress dialog. doInBackground builds a GET or POST request, stores the
 * getCredential credentials for the request host, and adds an interceptor that sends Basic auth on
 * the first request. It then executes the request, reads the body and turns the outcome into a
 * response object; every exception ends in a FAIL response, and the client is shut down in
 * finally. onPostExecute dismisses the dialog and then calls onResponseResult.
 */
package com.dalromex.vcall.http;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.HttpActionResponse.Status;
import com.dalromex.vcall.util.GlobalDialog;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public abstract class HttpRequestAsyncTask extends AsyncTask<Void, Void, HttpActionResponse> {
	
	/**
	 * Set only by the boolean constructor; the no-argument constructor leaves the dialog off.
	 */
	private boolean mShowProgressDialog = false;
	/**
	 * Stays null until onPreExecute shows a dialog, and the null check there keeps a repeated call
	 * from opening a second one.
	 */
	private ProgressDialogCreator mProgressDialog = null;
	
	public HttpRequestAsyncTask(){
		
	}
	
	public HttpRequestAsyncTask(boolean showProgressDialog){
		mShowProgressDialog = showProgressDialog;
	}

	@Override
	protected void onPreExecute() {
		if(mShowProgressDialog && mProgressDialog == null){
			mProgressDialog = new ProgressDialogCreator();			
			GlobalDialog.show(mProgressDialog);
		}
	}
	
	/**
	 * Reads the user name and password from settings on each call; subclasses override this to
	 * authenticate differently.
	 */
	protected UsernamePasswordCredentials getCredential(){
		String authUserName = VippieApplication.getSettings().getUserName();
		String password = VippieApplication.getSettings().getPassword();
		return new UsernamePasswordCredentials(authUserName, password);
	}
	
	@Override
	protected HttpActionResponse doInBackground(Void... params) {
		HttpActionResponse actionResponse;
		DefaultHttpClient client = null;
		try {
			IHttpAction action = getAction();
			HttpRequestBase httpRequest = buildHttpRequest(action);
			client = FastPostHttp.getNewHttpClient();
			// The credentials are scoped to the request's host on any port, so the interceptor's
			// lookup by host and actual port finds them.
			client.getCredentialsProvider().setCredentials(new AuthScope(httpRequest.getURI().getHost(), AuthScope.ANY_PORT), getCredential());

			// Index 0 puts this interceptor at the front of the client's request interceptor list.
			client.addRequestInterceptor(new BasicHttpRequestInterceptor(), 0);
			HttpResponse connectionResponse = client.execute(httpRequest);
			
			StatusLine status = connectionResponse.getStatusLine();
			int statusCode = status.getStatusCode();
			// The body is read before the status is checked, so the log line below includes the
			// body of failed responses too.
			String responseBody = getBodyResponse(connectionResponse);
			Log.v(String.format("Action:%s|Url:%s|Status:%s|Response:%s", ((HttpAction)action).name(), action.getUrl(), statusCode, responseBody));
		
			// Only exactly 200 is handed to the action for parsing; any other code, for example
			// 204 or 401, becomes FAIL with the http_connection_failed string.
			switch(statusCode) {
				case 200:
					actionResponse = action.getActionResponse(responseBody); 
					break;
				default:
					actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, R.string.http_connection_failed,null);
					break;
			}
		} catch(IllegalStateException ex) {
			// This also covers the IllegalStateException that buildHttpRequest throws when the
			// request cannot be built.
			Log.w("Http: Problem with Http connection", ex);
			actionResponse = new HttpActionResponse(
					HttpActionResponse.Status.FAIL,
					"Problems with connection to server",
					ex);
		} catch (ClientProtocolException ex) {
			Log.w("Http: Problem with Http connection", ex);
			actionResponse = new HttpActionResponse(
					HttpActionResponse.Status.FAIL,
					"Problems with connection to server",
					ex);
		} 	catch (IOException ex) {
			Log.w("Http: Problem with parsing IOStreams", ex);
			actionResponse = new HttpActionResponse(
					HttpActionResponse.Status.FAIL,
					"Problems with connection to server",
					ex);
		} catch(Exception ex) {
			// Catch-all, so no exception escapes to AsyncTask and a response object is always
			// returned.
			Log.e("Http: Unknow error", ex);
			actionResponse = new HttpActionResponse(
					HttpActionResponse.Status.FAIL,
					"Unknown error",
					ex);
		} finally {
			// client is still null if the failure happened before the client was created, for
			// example in buildHttpRequest.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return actionResponse;
	}

	/**
	 * Runs the pre-step and the request on the calling thread and returns the response directly;
	 * onPostExecute is not called, so onResponseResult is not invoked.
	 */
	public HttpActionResponse runInSyncMode(Void...args){
		onPreExecute();
		return doInBackground(args);
	}
	
	/**
	 * The URL goes through StringUtils escaping, and a POST gets an entity only when the action
	 * supplies a body. Any exception, including one from a null method, is wrapped in
	 * IllegalStateException.
	 */
	public HttpRequestBase buildHttpRequest(IHttpAction action){
		try{
			HttpUriRequest request = null;
			switch(action.getHttpMethod()) {
				case GET: {
					request = new HttpGet(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));	
					break;
				}
				case POST:{
					HttpPost rpost = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
					if(action.getRequestBody() != null) {
						rpost.setEntity(action.getRequestBody());
					}
					request = rpost;
					break;
				}			
			}
			return (HttpRequestBase) request;
		}
		catch (Exception e) {
			Log.w("HttpRequestAsyncTask Cannot parse url", e);	
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Before each request, if no auth scheme is chosen yet, it installs BasicScheme with the
	 * stored credentials, so the Authorization header goes out without waiting for a 401
	 * challenge.
	 */
	class BasicHttpRequestInterceptor implements HttpRequestInterceptor {
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            AuthState authState = (AuthState)context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            CredentialsProvider credsProvider = (CredentialsProvider)
                    context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost)context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

            // If not auth scheme has been initialized yet
            if (authState.getAuthScheme() == null) {
                // getPort() is -1 when the URL has no explicit port; the ANY_PORT scope registered
                // in doInBackground matches either way.
                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                // Obtain credentials matching the target host
                Credentials creds = credsProvider.getCredentials(authScope);
                // If found, generate BasicScheme preemptively
                if (creds != null) {
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }
            }
        }
    }
	
	@Override
	protected void onPostExecute(HttpActionResponse response) {
		
		// Dismisses only when this task created the dialog in onPreExecute.
		if(mShowProgressDialog && mProgressDialog != null){
			mProgressDialog.dismiss();			
		}
		onResponseResult(response);
	}

	public abstract void onResponseResult(HttpActionResponse response);

	public abstract IHttpAction getAction();
	
	/**
	 * readLine drops line terminators, so a body "a\nb" comes back as "ab". The stream is decoded
	 * with the platform default charset.
	 */
	private String getBodyResponse(HttpResponse response) throws IOException{
		HttpEntity responseEntity = response.getEntity();
		InputStream response_str = responseEntity.getContent();
		StringBuffer response_xml = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(response_str));
		String line;
		while ((line = in.readLine()) != null) {
			response_xml.append(line);
		}
		
		return response_xml.toString();
	}
	
	/**
	 * Caches the dialog, so repeated create calls from GlobalDialog return the same non-cancelable
	 * instance.
	 */
	private class ProgressDialogCreator implements GlobalDialog.IDialogCreator{
		
		private ProgressDialog mProgressDialog;

		@Override
		public Dialog create(Context context) {	
			
			if(mProgressDialog == null){
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setMessage(context.getString(R.string.callback_status_connecting));
				mProgressDialog.setCancelable(false);	
			}
			return mProgressDialog;
		}

		@Override
		public DialogInterface.OnDismissListener getUsedDismissListener() {			
			return null;
		}
		
		/**
		 * Dismissal is best effort: any exception, such as one from a window that no longer
		 * exists, is only logged.
		 */
		public void dismiss(){
			if(mProgressDialog != null){
				try{
					mProgressDialog.dismiss();
				}catch(Exception ex){
					Log.w("Dismissing log progress dialog failed");
				}
			}
		}		
	}
}
