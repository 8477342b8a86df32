/*
 * Sends one form-encoded HTTP POST through Apache HttpClient and returns the response body as
 * text. request() builds the post in the shared mPost field and fills it in a fixed order:
 * User-Agent, the device name and id headers, the Authorization header from the overridable
 * setPostAuthorizationHeader, the caller's headers, then the optional form body. It runs the post
 * on a client freshly built by getNewHttpClient, decodes the entity, and shuts that client's
 * connections down. The header and body helpers all act on mPost, so they only make sense while
 * request() is building a post.
 */
package com.dalromex.vcall.http;

import android.os.Build;

import com.dalromex.vcall.registration.DeviceId;
import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.util.Base64;

public class FastPostHttp {
	
	
	/**
	 * The post being built; request() replaces it on every call, and subclasses write to it from
	 * their header overrides.
	 */
	protected HttpPost mPost = null;
	

	public String request(List<NameValuePair> nvps, String requestLink) {
		return request(nvps, requestLink, null);
	}

		
	public String request(List<NameValuePair> nvps, String requestLink, ArrayList<FastPostHttpHeader> params) {
		// Stays null when the URL cannot be turned into an HttpPost; once the post exists, a
		// failed send returns "" instead.
		String responseBody = null;
		BasicResponseHandler responseHandler = new BasicResponseHandler();
		mPost = null;
		try {
			mPost = new HttpPost(requestLink);
		} catch (Exception e) {
			Log.e(e);
		}

		// A new client for every call; its connection manager is shut down below even when no post
		// was built.
		DefaultHttpClient mHttpClient = getNewHttpClient();

		if (mPost != null) {

			String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
			
			// setHeader replaces a header while the later custom headers use addHeader, so a
			// caller header with the same name is sent alongside these, not instead of them.
			mPost.setHeader("User-Agent", userAgent);
			addVippieHeaders();
			setPostAuthorizationHeader();
			
			setCustomHeaders(params);
			
			if ( nvps != null ) {
				setNameValuePairs(nvps);
			}
			
			
			responseBody = "";
			try {				
				
				Log.e("FastPostHttp post: " + printHeaders());
				HttpResponse res = mHttpClient.execute(mPost);

				HttpEntity resEntity = res.getEntity();
				Header charset = res.getFirstHeader("charset");
				// The charset comes from a response header literally named charset, else UTF-8;
				// EntityUtils uses this fallback only when the entity's Content-Type names no
				// charset.
				String charsetStr = charset == null ? HTTP.UTF_8 : charset.getValue();
				responseBody = resEntity == null ? "" : EntityUtils.toString(
						resEntity, charsetStr);

			} catch (HttpResponseException ex) {
				Log.e("FastPostHttp HttpResponse error", ex);
			} catch (Exception e) {
				Log.e(e);
			}
		}

		mHttpClient.getConnectionManager().shutdown();
		return responseBody;
	}
	
	
	private String printHeaders()
	{
		StringBuilder sb = new StringBuilder(100);
		Header[] list = mPost.getAllHeaders();
		
		for (int i = 0; i < list.length; i++)
		{
			// Credentials are kept out of the log
			if ("Authorization".equalsIgnoreCase(list[i].getName()))
			{
				continue;
			}
			sb.append(list[i].toString());
			sb.append("\n");
		}	

		return sb.toString();
		
	}
	
	
    
    public static final String DEVICE_NAME_HEADER = "X-VIPPIE-DEVICE-NAME";
    public static final String DEVICE_ID_HEADER = "X-VIPPIE-DEVICE-ID";
    
	protected void addVippieHeaders()
    {
    	mPost.addHeader(DEVICE_NAME_HEADER, Build.MODEL);
    	mPost.addHeader(DEVICE_ID_HEADER, DeviceId.getDeviceIdSipInstanceLikeFormat());
    }
	    	
    

	protected void setNameValuePairs(List<NameValuePair> nvps) {
		try {
			// Replaces any earlier body; with UTF-8 the encoding exception is not expected, and if
			// it happens the post goes out without a body.
			mPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	private void setCustomHeaders(ArrayList<FastPostHttpHeader> ccHttpFastPostParams)
	{
		if (ccHttpFastPostParams != null)
		{
			for (FastPostHttpHeader httpFastPostParam : ccHttpFastPostParams)
			{
				// Null entries are skipped, as is a null list above.
				if (httpFastPostParam != null)
				{
					mPost.addHeader(httpFastPostParam.name, httpFastPostParam.value);					
				}
			}
			
		}
	}
	


	protected void setPostAuthorizationHeader() {
		// Fixed credentials sent Base64-encoded as HTTP Basic auth; FastPostHttpUserAuth overrides
		// this with the stored account.
		String base = "API_USER:API_PASSWORD";
		mPost.setHeader("Authorization", "Basic "	+ Base64.encodeBytes(base.getBytes()));
	}
	
	 public static DefaultHttpClient getNewHttpClient() {
	        try {
	            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	            trustStore.load(null, null);

	            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	            		 
	            HttpParams params = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		        // Both values are milliseconds: 30*1000 gives 30 seconds to connect and 30 seconds
		        // of socket inactivity while reading.
		        HttpConnectionParams.setConnectionTimeout(params, 30*1000);
		        HttpConnectionParams.setSoTimeout(params, 30*1000);		        

	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            registry.register(new Scheme("https", sf, 443));	            
	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	            
	                        
	            return new DefaultHttpClient(ccm, params);
	        } catch (Exception e) {
	          // Any failure above falls back to a plain client without these timeouts or protocol
	          // settings.
	          return new DefaultHttpClient();
	        }
	    }
	
}
