/*
 * Defines each server call the app makes as an enum constant that supplies the URL, the HTTP
 * method and the request body, and turns the raw response text into an HttpActionResponse. Some
 * constants keep state in their own fields: setUrl or setRequestBody stores values that getUrl,
 * getRequestBody or getHttpMethod read later, so those calls must come first. Each constant is a
 * single shared instance, so that state is shared by every user of it. Parsers either pass the
 * body through unchanged or read JSON or XML, and JSON errors become a FAIL response through
 * getErrorResponse.
 */
package com.dalromex.vcall.http;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.HttpActionResponse.Status;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public enum HttpAction implements IHttpAction
{
	GooglePaymentId
	{

		@Override
		public String getUrl()
		{
			return String.format("%s%s", "https://shop.provider.example/osand/", "StartAndroidTransaction.ashx");
		}

		@Override
		public HttpActionResponse getActionResponse(String responseBody)
		{
			HttpActionResponse response = null;
			try
			{
				JSONObject jObj = new JSONObject(responseBody);

				// Checks the status field first; a non-zero or missing status ends in FAIL with
				// the missing-transaction text.
				response = getStatusFromResponse(name(), jObj , R.string.billing_missing_transaction_id);
				
				if (Status.OK.equals(response.getStatus())) {
					// optString gives "" for a missing nonce, which the empty check turns into
					// FAIL; on success the transaction id is the single result.
					String transactionId = jObj.optString("nonce");
					
					boolean isNotNull = transactionId != null;
					boolean isNotEmpty = !"".equals(transactionId);
					
					if (isNotNull & isNotEmpty)
					{						
						response = new HttpActionResponse(Status.OK, new String[] {transactionId} );
						
					} else {
						response = new HttpActionResponse(Status.FAIL, R.string.billing_missing_transaction_id, null );						
					}					
				}
				
			} catch (JSONException ex)
			{
				response = getErrorResponse(ex);
			}

			return response;
		}

		private StringEntity mRequestBody;

		@Override
		public void setRequestBody(String... params)
		{
			try
			{
				// Sets an empty body, ignoring its arguments.
				mRequestBody = new StringEntity("");
			} catch (UnsupportedEncodingException e)
			{
				Log.e(e);
			}

		}

		public StringEntity getRequestBody()
		{
			return mRequestBody;
		}

		public HttpMethod getHttpMethod()
		{
			return HttpMethod.GET;
		}

		@Override
		public void setUrl(String... params) { }
	},

	GooglePaymentFinalize
	{


		@Override
		public String getUrl()
		{
			return String.format("%s%s", "https://shop.provider.example/osand/", "FinalizeAndroidTransaction.ashx");
		}

		@Override
		public HttpActionResponse getActionResponse(String responseBody)
		{
			HttpActionResponse response = null;
			try
			{

				// Expects a JSON array whose elements become the results in order; a body that is
				// not a JSON array gives the FAIL from getErrorResponse.
				JSONArray respBody = new JSONArray(responseBody);
				String[] results = new String[respBody.length()];

				for (int i=0; i < respBody.length(); i++)
				{
					results[i] = respBody.getString(i);
				}				
				
				response = new HttpActionResponse(Status.OK, results);				

			} catch (JSONException ex)
			{
				response = getErrorResponse(ex);
			}

			return response;
		}

		private StringEntity mRequestBody;

		@Override
		public void setRequestBody(String... params)
		{
			// params must hold at least two values, the original purchase JSON and then its
			// signature, sent as plainData and encryptedData in one JSON object.
			String originalJson = params[0];
			String signature = params[1];
			JSONObject request = new JSONObject();

			try
			{
				request.put("plainData", originalJson);
				request.put("encryptedData", signature);

				// If building the entity fails, mRequestBody keeps the value from an earlier call,
				// or null before any.
				mRequestBody = new StringEntity(request.toString());
			} catch (JSONException e) 
			{
				Log.e("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e(e);
			}

		}

		public StringEntity getRequestBody()
		{
			return mRequestBody;
		}

		public HttpMethod getHttpMethod()
		{
			return HttpMethod.POST;
		}

		@Override
		public void setUrl(String... params) { }
	},

	AmazonPayment
	{


		@Override public String getUrl() {
			return String.format("%s%s",  "https://shop.provider.example/osand/", "Amazon.finalize");
		}

		@Override
		public HttpActionResponse getActionResponse(String responseBody)
		{
			HttpActionResponse response = null;
			try
			{

				JSONObject jObj = new JSONObject(responseBody);

				// Both keys are required; a missing one throws and yields the generic parse FAIL.
				String status = jObj.getString("status");
				String verificationMessage = jObj.getString("message");

				// Only status "0" is success, and the message then becomes the single result; any
				// other status gives VERIFICATION_FAIL with the message as reason text.
				if ( "0".equals(status)) {
					response = new HttpActionResponse(Status.OK, new String[] {verificationMessage});					
				} else {
					response = new HttpActionResponse(Status.VERIFICATION_FAIL, verificationMessage, null);
				}


			} catch (JSONException ex)
			{
				response = getErrorResponse(ex);
			}

			return response;
		}

		private StringEntity mRequestBody;

		@Override
		public void setRequestBody(String... params)
		{
			// params[0] is the user id and params[1] the purchase token.
			String userID   = params[0];
			String purchaseToken = params[1];
			JSONObject request = new JSONObject();

			try
			{
				request.put("purchaseToken", purchaseToken);
				request.put("userId", userID);

				mRequestBody = new StringEntity(request.toString());
			} catch (JSONException e) 
			{
				Log.e("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e(e);
			}

		}

		public StringEntity getRequestBody()
		{
			return mRequestBody;
		}

		public HttpMethod getHttpMethod()
		{
			return HttpMethod.POST;
		}

		@Override
		public void setUrl(String... params) { }
	},

	Balance {
		private String balanceUrl;
		private boolean isGet = false;

        @Override
        public String getUrl()
        {
            // Must run before getRequestBody and getHttpMethod, because it sets isGet, which they
            // read; until then isGet is false and POST is chosen.
            AndroidSettings s = VippieApplication.getSettings();
            String umobileUser = s.getUserName();
            String umobilePass = s.getPassword();
            
           
            balanceUrl = s.getEditor().get("settings_key_balance_url").getValue();
            // The method is chosen from the raw setting before substitution: a template containing
            // ? is fetched with GET, one without is POSTed with the form body.
            isGet = balanceUrl.contains("?");
            
            // Placeholders are replaced by URL-encoded values, so characters such as & or spaces
            // in the credentials stay inside their query values.
            balanceUrl = balanceUrl.replace("@user@", StringUtils.urlEncode(umobileUser));
            balanceUrl = balanceUrl.replace("@password@", StringUtils.urlEncode(umobilePass));

            return balanceUrl;
                
        }

		@Override public HttpActionResponse getActionResponse(String responseBody)
		{
			return new HttpActionResponse(Status.OK, new String[] { responseBody });
		}

		@Override public void setRequestBody(String... params) {}

		@Override
		public StringEntity getRequestBody() {
			// Only the POST case has a body, the form pin=<user name> and f=getClientBalance; GET
			// returns null.
			if (!isGet) {
				String userName = VippieApplication.getSettings().getUserName();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
				nvps.add(new BasicNameValuePair("pin", userName));
				nvps.add(new BasicNameValuePair("f", "getClientBalance"));
				try
				{
					return new UrlEncodedFormEntity(nvps);
				} catch (UnsupportedEncodingException e)
				{
					Log.e("Cannot create Entity", e);
				}
			}
			return null;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return isGet? HttpMethod.GET : HttpMethod.POST;
		}

		@Override
		public void setUrl(String... params) {}
	},

	/**
	 * Fixed endpoint posted with no body; the response text is passed through as the single
	 * result.
	 */
	ResellerBalance {

		@Override
		public void setUrl(String... params) {}

		@Override
		public String getUrl()
		{
			return "https://billing.provider.example/balance.ashx";
		}

		@Override
		public HttpActionResponse getActionResponse(String responseBody)
		{
			return new HttpActionResponse(Status.OK, new String[] { responseBody });
		}

		@Override
		public void setRequestBody(String... params) {}

		@Override
		public StringEntity getRequestBody() { return null;	}

		@Override
		public HttpMethod getHttpMethod() {	return HttpMethod.POST;	}		
	},

	/**
	 * Fixed endpoint posted with no body; the response text comes back unchanged as the single
	 * result.
	 */
	ResellerCheckRate {

		@Override
		public void setUrl(String... params) { }

		@Override
		public String getUrl()
		{			
			return "https://billing.provider.example/rates.ashx";
		}

		@Override
		public HttpActionResponse getActionResponse(String responseBody) 
		{
			return new HttpActionResponse(Status.OK, new String[] { responseBody });			
		}

		@Override
		public void setRequestBody(String... params) { }

		@Override
		public StringEntity getRequestBody() {	return null; }

		@Override
		public HttpMethod getHttpMethod() {	return HttpMethod.POST;	}
		
	},	

	CheckRate
	{
		// Empty until setUrl runs, so getUrl returns "" before that.
		private String mUrl = "";

		
		public void setUrl(String... params) {
			// Needs at least one argument, the prefix; a call with none throws
			// ArrayIndexOutOfBoundsException.
			String prefix = params[0];
			
			AndroidSettings s = VippieApplication.getSettings();
			
			String urlTmp = "https://billing.provider.example";
			urlTmp = urlTmp.replace("@user@", s.getUserName());
			urlTmp = urlTmp.replace("@password@", s.getPassword());
			urlTmp = urlTmp.replace("@prefix@", prefix);
			mUrl = urlTmp;
			
		}
		
		public String getUrl() {
			return mUrl;
		}

		
		public HttpActionResponse getActionResponse(String responseBody)
		{
			// Reads key=value; pairs from plain text: for "destination=Poland;rate=0.05;" the
			// results are {"Poland", "0.05"}, and a missing key gives null in its slot while the
			// status stays OK.
			String destination = getValue(responseBody, "destination=", ";");
			String rate = getValue(responseBody, "rate=", ";");

			return new HttpActionResponse(Status.OK, new String[] { destination, rate });
		}

		public void setRequestBody(String... params)
		{			
		}

		public StringEntity getRequestBody()
		{
			return null;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}
				
	},

	Login
	{

		// Uses only the first element of each tag; address and port are required, while the two
		// tunnel ports may be null in the results, ordered address, port, tunnel port, tunnel
		// remote port.
		public HttpActionResponse getActionResponse(String responseBody)
		{
			HttpActionResponse response = null;
			try
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DTDs so the response cannot pull in external entities
				try
				{
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e)
				{
					// Fallback for parsers without that feature: DTDs are then allowed but entity
					// references are not expanded.
					dbf.setExpandEntityReferences(false);
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(responseBody));

				String serverAddress = null; 
				String serverPort = null;
				String tunnelPort = null;
				String tunnelRemotePort = null;

				Document doc = db.parse(is);
				NodeList nl;

				nl = doc.getElementsByTagName("address");

				if (nl.getLength() > 0)
				{
					serverAddress = nl.item(0).getTextContent();
				}

				nl = doc.getElementsByTagName("port");

				if (nl.getLength() > 0)
				{
					serverPort = nl.item(0).getTextContent();
				}
				
				nl = doc.getElementsByTagName("new_tunnel_port");

				if (nl.getLength() > 0)
				{
					tunnelPort = nl.item(0).getTextContent();
				}				
				

				nl = doc.getElementsByTagName("sip_new_tunnel_remote_port");

				if (nl.getLength() > 0)
				{
					tunnelRemotePort = nl.item(0).getTextContent();
				}					
				
				

				if (serverAddress != null && serverPort != null)
				{
					Log.d(String.format("HttpResponseBodyFromXmlParser: Server address corectly parsed from http response: %s:%s", serverAddress, serverPort));

					response = new HttpActionResponse(Status.OK, new String[] { serverAddress, serverPort, tunnelPort, tunnelRemotePort });
				} else
				{
					String msg = "HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address";
					Log.d(msg);
					response = new HttpActionResponse(Status.FAIL, msg, new IllegalArgumentException(msg));
				}
			} catch (Exception ex)
			{
				// Any failure, including malformed XML, becomes FAIL carrying the exception.
				String msg = "HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response";
				Log.e(msg, ex);
				response = new HttpActionResponse(Status.FAIL, msg, ex);
			}
			return response;
		}

		public void setRequestBody(String... params)
		{
		}

		public StringEntity getRequestBody()
		{
			return null;
		}
		
		public String getUrl() {
			return "";
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}

		@Override
		public void setUrl(String... params) {
			
		}

	},
	
	/**
	 * Pass-through action with an empty URL and GET; the body comes back unchanged as the single
	 * result.
	 */
	CallThru
	{
		
		public void setUrl(String... params) {}
		
		public String getUrl() { return ""; }

		public HttpActionResponse getActionResponse(String responseBody)
		{	
			return new HttpActionResponse(Status.OK, new String[] { responseBody });
		}

		public void setRequestBody(String... params) {}

		public StringEntity getRequestBody() { return null;	}

		@Override public HttpMethod getHttpMethod() { return HttpMethod.GET; }
				
	},
	
	COMMON_GET {

		private String mUrl;
		
		public void setUrl(String... params) {
			// The URL is the first argument as given; setUrl must run before getUrl, which
			// otherwise returns null.
			mUrl = params[0];
		}

		public String getUrl() {	return mUrl;	}

		public HttpActionResponse getActionResponse(String responseBody) {
			return new HttpActionResponse(Status.OK, new String[] { responseBody });
		}

		public void setRequestBody(String... params) {}

		public StringEntity getRequestBody() {	return null; }

		@Override public HttpMethod getHttpMethod() { return HttpMethod.GET; }
		
	},

	RegisterLoginPass
	{
		// Set by setRequestBody and sent by getRequestBody as the form fields un and up; both are
		// null until setRequestBody runs.
		private String mUser;	
		private String mPass;
		
		public void setUrl(String... params)
		{
			
		}
	
		public String getUrl()
		{			
			return "https://billing.provider.example/authorize.ashx";
		}
	
		public HttpActionResponse getActionResponse(String responseBody)
		{
			HttpActionResponse response = null;
			try
			{
				JSONObject jObj = new JSONObject(responseBody);

				String l = jObj.getString("l");
				String p = jObj.getString("p");
				

				// An empty l or p gives VERIFICATION_FAIL, while a missing key throws and gives
				// the generic FAIL; on success the results are {l, p}.
				if ( "".equals(l) || "".equals(p)) {
					String msg = "Incorrect user/pass";
					response = new HttpActionResponse(Status.VERIFICATION_FAIL, msg, null );				
				} else {
					response = new HttpActionResponse(Status.OK, new String[] {l,p} );
				}
								
			} catch (JSONException ex)
			{
				response = getErrorResponse(ex);
			}

			return response;
		}
	
		public void setRequestBody(String... params)
		{
			mUser = params[0];
			mPass = params[1];
		}
	
		public StringEntity getRequestBody()
		{
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
			nvps.add(new BasicNameValuePair("un", mUser));
			nvps.add(new BasicNameValuePair("up", mPass));
			UrlEncodedFormEntity result = null;
			try
			{
				result = new UrlEncodedFormEntity(nvps);
			} catch (UnsupportedEncodingException e)
			{
				Log.e("Cannot create Entity", e);
			}
			return result;
		}
	
		public HttpMethod getHttpMethod()
		{
			return HttpMethod.POST;
		}
	};

	/**
	 * Returns the text between the first beginValue and the next endValue after it, or null if
	 * either is absent. For "destination=Poland;rate=0.05;" and "rate=": i1 = 19, n = 5, i2 = 28,
	 * giving substring(24, 28) = "0.05".
	 */
	private static String getValue(String source, String beginValue, String endValue)
	{
		int i1 = source.indexOf(beginValue);

		if (i1 < 0) return null;

		int i2 = source.indexOf(endValue, i1);
		int n = beginValue.length();

		// Also catches indexOf returning -1; an end marker right at the value start (i2 == i1 + n)
		// passes and yields "".
		if (i2 < i1 + n) return null;

		return source.substring(i1 + n, i2);
	}
	
	/**
	 * A status of "0" maps to OK with an empty result array, anything else to FAIL with the given
	 * string-resource id; optString yields "" for a missing status, so that fails too.
	 */
	private static HttpActionResponse getStatusFromResponse(String methodName, JSONObject jObj, int resourceTextFailId)
	{
		HttpActionResponse response = null;
		
		String status = jObj.optString("status");
		String verificationMessage = jObj.optString("message");

		if ( "0".equals(status)) {
			
			String logMsg = String.format("HttpAction.%s Status: %s, Message: %s", methodName, status, verificationMessage);
			Log.d(logMsg);
			response = new HttpActionResponse(Status.OK, new String[] {});					
		} else {

			String logMsg = String.format("HttpAction.%s Status: %s, Message: %s", methodName, status, verificationMessage);
			Log.w(logMsg);
			response = new HttpActionResponse(Status.FAIL, resourceTextFailId, null);
			return response;				
		}
		return response;
	}
	
	
	/**
	 * Shared FAIL response for JSON parse errors, with a fixed reason text and the exception
	 * attached.
	 */
	private static HttpActionResponse getErrorResponse(JSONException ex)
	{
		String msg = "HTTP: Problem with parsing json reqest";
		Log.e(msg, ex);
		HttpActionResponse response = new HttpActionResponse(Status.FAIL, msg, ex);
		return response;
	}
	

}
