/*
 * Places calls through an HTTP service that answers with small XML documents, and reports their
 * progress to registered listeners. call, hangUp and end each return at once and do their work on
 * a new thread. call either logs in or reuses the session guid kept in mGuid, and on success
 * starts a StatusChecker thread that polls getStatus every 500 ms. Every request goes through
 * execCommand, which parses the reply with ContentHandler into a ResponseSet. The guid, the cached
 * credentials and the current checker are plain fields shared by these threads, and events reach
 * listeners on whichever worker thread produced them.
 */
package com.dalromex.vcall.features.callback;

import android.content.Context;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.util.VersionManager;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class VPSCallback implements ICallbackHandler {

	public static final int TYPE_SOURCE_FIRST = 1;
	public static final int TYPE_SOURCE_DEST = 2;

	/**
	 * Numeric result and status codes the service returns in the code element, with getMessage
	 * turning each into a localized text for listeners.
	 */
	public static class CallbackCodes {

		public static final int FAILD = 101;
		public static final int REGISTERED_SUCCESSFUL = 3;
		public static final int LOGIN_INCORRECT = 2;
		public static final int OK = 100;
		public static final int HANG_UP = 4;

		public static final int NO_CHANGES = 105;
		public static final int WRONG_PARAMETERS = 104;
		public static final int LOGIN_SUCCESS = 103;
		public static final int AUTORIZATION_FAILD = 102;
		public static final int CLIENTS_CONNECTED = 9;
		public static final int BUSY = 10;
		public static final int NO_ANSWER = 11;
		public static final int CALL_REJECTED = 12;
		public static final int INSUFFICIENT_FUNDS = 16;
		public static final int CALL_ENDED_BECAUSE_OF_INSUFFICIENT_FUNDS = 17;
		public static final int WRONG_SOURCE_NUMBER = 24;
		public static final int WRONG_DESTINATION_NUMBER = 25;
		public static final int DESTINATION_IS_ALERTING = 26;
		public static final int SOURCE_IS_ALERTING = 27;
		public static final int SOURCE_CONNECTED = 28;
		public static final int DESTINATION_CONNECTED = 29;
		public static final int DESTINATION_ENDED_CALL = 30;
		public static final int SOURCE_ENDED_CALL = 31;		
		public static final int SOURCE_HAS_INSUFFICIENT_FUNDS = 32;
		public static final int DESTINATION_HAS_INSUFFICIENT_FUNDS = 33;

		/**
		 * Looks up the string resource for a code through the application context; codes without a
		 * case, such as NO_CHANGES, get the default message.
		 */
		protected static String getMessage(int code) {
			Context context = VippieApplication.getContext();
			String message;
			switch (code) {
			case FAILD:
				message = context.getResources().getString(R.string.callback_message_faild);
				break;
			case REGISTERED_SUCCESSFUL:
				message = context.getResources().getString(R.string.callback_message_registered_successful);
				break;
			case LOGIN_INCORRECT:
				message = context.getResources().getString(R.string.callback_message_login_incorrect);
				break;
			case OK:
				message = context.getResources().getString(R.string.callback_message_ok);
				break;
			case HANG_UP:
				message = context.getResources().getString(R.string.callback_message_hang_up);
				break;

			case WRONG_PARAMETERS:
				message = context.getResources().getString(R.string.callback_message_wrong_parameters);
				break;
			case LOGIN_SUCCESS:
				message = context.getResources().getString(R.string.callback_message_login_success);
				break;
			case AUTORIZATION_FAILD:
				message = context.getResources().getString(R.string.callback_message_autorization_faild);
				break;
			case CLIENTS_CONNECTED:
				message = context.getResources().getString(R.string.callback_message_clients_connected);
				break;
			case BUSY:
				message = context.getResources().getString(R.string.callback_message_busy);
				break;
			case NO_ANSWER:
				message = context.getResources().getString(R.string.callback_message_no_answer);
				break;
			case CALL_REJECTED:
				message = context.getResources().getString(R.string.callback_message_call_rejected);
				break;
			case INSUFFICIENT_FUNDS:
				message = context.getResources().getString(R.string.callback_message_insufficient_funds);
				break;
			case CALL_ENDED_BECAUSE_OF_INSUFFICIENT_FUNDS:
				message = context.getResources().getString(R.string.callback_message_call_ended_because_of_insufficient_funds);
				break;
			case WRONG_SOURCE_NUMBER:
				message = context.getResources().getString(R.string.callback_message_wrong_source_number);
				break;
			case WRONG_DESTINATION_NUMBER:
				message = context.getResources().getString(R.string.callback_message_wrong_destination_number);
				break;
			case DESTINATION_IS_ALERTING:
				message = context.getResources().getString(R.string.callback_message_destination_is_alerting);
				break;
			case SOURCE_IS_ALERTING:
				message = context.getResources().getString(R.string.callback_message_source_is_alerting);
				break;
			case SOURCE_CONNECTED:
				message = context.getResources().getString(R.string.callback_message_source_connected);
				break;
			case DESTINATION_CONNECTED:
				message = context.getResources().getString(R.string.callback_message_destination_connected);
				break;
			case DESTINATION_ENDED_CALL:
				message = context.getResources().getString(R.string.callback_message_destination_ended_call);
				break;
			case SOURCE_ENDED_CALL:
				message = context.getResources().getString(R.string.callback_message_source_ended_call);
				break;			
			case SOURCE_HAS_INSUFFICIENT_FUNDS:
				message = context.getResources().getString(R.string.callback_message_source_has_insufficient_funds);
				break;
			case DESTINATION_HAS_INSUFFICIENT_FUNDS:
				message = context.getResources().getString(R.string.callback_message_destination_has_insufficient_funds);
				break;				
			default:
				message = context.getResources().getString(R.string.callback_message_default);
			}
			return message;
		}
	}

	private static final int CONNECTION_TIMEOUT = 5 * 1000; // 5 seconds
	/**
	 * Base address with a query already opened; the compose methods append their parameters
	 * straight after it.
	 */
	private final String mCallbackUrl;
	/**
	 * Session id from the service; non-null means logged in, and it is what connect, getStatus,
	 * hangUp and end requests carry.
	 */
	private String mGuid;
	/**
	 * Copy-on-write set, so the event loops can iterate while other threads register or
	 * unregister; adding the same listener twice keeps one entry.
	 */
	private CopyOnWriteArraySet<ICallbackListener> mListeners;
	/**
	 * Credentials of the last call, compared on the next call to decide whether the session must
	 * be replaced.
	 */
	private String mUserName;
	private String mPassword;
	/**
	 * Poller of the current call; replaced on each successful call and told to stop by hang-up,
	 * end and error.
	 */
	private StatusChecker mStatusChecker;

	// constructor

	public VPSCallback(){
		Log.d("VPSCallback: <init>");
		this.mListeners = new CopyOnWriteArraySet<ICallbackListener>();
		// The fallback is built from the SIP server setting and ends in '?', so the first appended
		// parameter needs no separator.
		this.mCallbackUrl = VersionManager.CALLBACK_URL != null ? VersionManager.CALLBACK_URL : 
			"https://"+VippieApplication.getSettings().getSipServer()+"/vsservices/callback.aspx?";
	}
	

	public void registerListener(ICallbackListener listener) {
		// Null listeners are ignored rather than stored.
		if (listener != null)
			mListeners.add(listener);
	}

	public void unregisterListener(ICallbackListener listener) {
		if (listener != null)
			mListeners.remove(listener);
	}

	public void call(final String userName,final String password, final String srcNumber, final String dstNumber,final int type){
		// Returns at once; the work runs on a new thread, and the outcome arrives only through
		// listener events.
		Log.i("Callback: call srcNumber="+srcNumber+" dstNumber="+dstNumber+" type="+type);
		(new Thread() {

			@Override
			public void run() {
				URL url;
				ResponseSet rs;
				boolean changed=false;
				// Any change in user name or password forces a fresh login, so the guid of the old
				// login is not reused.
				if(mUserName==null || !mUserName.equals(userName)){
					mUserName=userName;
					changed=true;
				}
				if(mPassword==null || !mPassword.equals(password)){
					mPassword=password;
					changed=true;
				}
				// Example: on the first call mGuid is null, so login-and-call is sent; a second
				// call with the same credentials reuses the guid and sends only a connect. A stale
				// session is ended synchronously first, which clears mGuid so that
				// composeLoginAndCallUrl will build a URL.
				if(mGuid==null || changed){
					if(mGuid!=null)
						endSession();
					url = composeLoginAndCallUrl(userName, password, srcNumber, dstNumber, type);
				}
				else{
					url = composeConnectUrl(srcNumber, dstNumber, type);
				}				
				if (url == null){
					onCallError(null);
					return;
				}
					
				rs = execCommand(url);
				Log.i("Callback: Call: " + rs);
				if (rs == null){
					onCallError(null);
					return;
				}else{
					// Only a login reply supplies the guid; on the connect path the existing guid
					// is kept.
					if(mGuid==null)
						mGuid=rs.guid;
					// LOGIN_SUCCESS (103) and OK (100) mean success; any other code, e.g.
					// WRONG_PARAMETERS (104), becomes an error event carrying that code's
					// localized message.
					if (rs.code != CallbackCodes.LOGIN_SUCCESS && rs.code != CallbackCodes.OK){
						onCallError(CallbackCodes.getMessage(rs.code));
					}else{						
						onCallStarted();
						// Polling starts only after listeners have seen onCallStarted; the new
						// checker replaces the field, so later stops reach this one.
						mStatusChecker=new StatusChecker();
						(new Thread(mStatusChecker)).start();
						return;
					}
				}
				
			}

		}).start();
		
	}

	/**
	 * Sends hangUp for the current guid on a new thread; the reply is only logged, and the session
	 * stays open, so a later call with the same credentials goes through connect.
	 */
	public void hangUp() {
		(new Thread() {

			@Override
			public void run() {
				URL url = composeHangUpUrl();
				if (url == null){
					onCallError(null);
					return;
				}

				ResponseSet rs = execCommand(url);
				Log.i("Callback: HangUp: " + rs);
				// stop only clears a flag; the checker exits at its next wake-up.
				mStatusChecker.stop();
				mStatusChecker=null;
				onCallHangUp();
			}
		}).start();
	}
	
	/**
	 * Lets the status checker and clients close the session without blocking the thread that asks.
	 */
	public void end() {
		(new Thread() {

			@Override
			public void run() {
				endSession();
			}
		}).start();
	}

	/**
	 * Ends the session on the calling thread, so a new login can follow it.
	 */
	private void endSession() {
		URL url = composeEndUrl();
		if (url == null){
			onCallError(null);					
			return;
		}

		ResponseSet rs = execCommand(url);
		Log.i("Callback: End: " + rs);
		// The guid is cleared whatever the reply says, so isLogedin turns false and the next call
		// logs in again.
		mGuid=null;
		onCallEnd();
	}
	
	public boolean isLogedin() {
		return (mGuid!=null);
	}

	// event handlers plugged into client
	private void onStatusChanged(int code, String text) {
		// Each event method notifies every listener on the current worker thread, so listener code
		// runs off the thread that called call, hangUp or end.
		Log.v("Callback: onStatusChanged: code=" + code + " message="+text);
		for (ICallbackListener l : mListeners) {
			l.onStatusChanged(code, text);
		}
	}

	private void onCallStarted() {
		Log.v("Callback: onCallStarted");
		for (ICallbackListener l : mListeners) {
			l.onCallStarted();
		}
	}
	
	private void onCallHangUp() {
		Log.v("Callback: onCallHangUp");
		for (ICallbackListener l : mListeners) {
			l.onCallHangUp();
		}
	}
	
	private void onCallEnd() {
		Log.v("Callback: onCallEnd");
		// Stopping the checker before notifying keeps it from polling a session that is over.
		if(mStatusChecker!=null){
			mStatusChecker.stop();
		}
		for (ICallbackListener l : mListeners) {
			l.onCallEnd();
		}
	}	

	private void onCallError(String message) {
		// message is null when no request could be built or no valid reply came back; otherwise it
		// is the localized text of the reply code.
		Log.v("Callback: onCallError");
		if(mStatusChecker!=null){
			mStatusChecker.stop();
		}
		for (ICallbackListener l : mListeners) {
			l.onCallError(message);
		}
	}	
	
	// request execution
	private ResponseSet execCommand(URL url) {
		// Fetches the URL and parses the XML reply. Any failure (connection, timeout, malformed
		// XML, non-numeric code) is logged, and the result is then whatever the handler collected,
		// which is null unless a nonzero code was parsed.
		ContentHandler contentHandler = new ContentHandler();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// localName, which the handler compares, is set only by a namespace-aware parser
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities from the server response
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// A parser that lacks these features still runs; the failure is only logged.
				Log.e(e);
			}
			xr.setContentHandler(contentHandler);
				URLConnection conn = url.openConnection();
				// Both connect and read are bounded, so a silent server cannot hold a worker or
				// the poller indefinitely.
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				InputStream in = conn.getInputStream();
				try {
					xr.parse(new InputSource(in));
				} finally {
					// The stream is closed even when parsing throws.
					in.close();
				}
		} catch (IOException e) {
			Log.e(e);
		} catch (Exception e) {
			Log.e(e);
		}
		return contentHandler.getParsedData();
	}

	
	// composing url
	private URL composeLoginAndCallUrl(String userName, String password, String srcNumber, String dstNumber, int type){		
		// Builds a URL only when no guid exists; otherwise it returns null, which the caller
		// reports as an error. Every user-supplied value is URL-encoded.
		URL url = null;
		try {
			if (mGuid == null)
				url = new URL(mCallbackUrl + "login=" + StringUtils.urlEncode(userName) + "&password=" + StringUtils.urlEncode(password) + "&dest=" + StringUtils.urlEncode(dstNumber) + "&source=" + StringUtils.urlEncode(srcNumber) + "&type=" + type);
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		// the password is masked in the log
		Log.v("Callback: Login URL: " + (url == null ? null : url.toString().replace("&password=" + StringUtils.urlEncode(password), "&password=***")));
		return url;
	}

	private URL composeConnectUrl(String srcNumber, String dstNumber, int type) {		
		// Needs an existing guid and returns null without one; the guid is inserted as received
		// from the server.
		URL url = null;
		try {
			if (mGuid != null)
				url = new URL(mCallbackUrl + "guid=" + mGuid + "&cmd=connect&source=" + StringUtils.urlEncode(srcNumber) + "&dest=" + StringUtils.urlEncode(dstNumber) + "&type=" + type);
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		Log.v("Callback: Connect URL: " + url);
		return url;
	}
	
	private URL composeGetStatusUrl() {
		// Returns null without a guid, which ends the polling loop.
		URL url = null;
		try {
			if (mGuid != null)
				url = new URL(mCallbackUrl + "guid=" + mGuid + "&cmd=getStatus");
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		Log.v("Callback: GetStatus URL: " + url);
		return url;
	}
	
	private URL composeHangUpUrl() {
		// Returns null without a guid, which hangUp reports as an error.
		URL url = null;
		try {
			if (mGuid != null)
				url = new URL(mCallbackUrl + "guid=" + mGuid + "&cmd=hangUp");
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		Log.v("Callback: HangUp URL: " + url);
		return url;
	}
	
	private URL composeEndUrl() {
		// Returns null without a guid, which endSession reports as an error.
		URL url = null;
		try {
			if (mGuid != null)
				url = new URL(mCallbackUrl + "guid=" + mGuid + "&cmd=end");
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		Log.v("Callback: End URL: " + url);
		return url;
	}
	
	private class StatusChecker implements Runnable{

		/**
		 * Volatile, so a stop() from another thread is seen by the polling loop.
		 */
		private volatile boolean mRun;
		
		@Override
		public void run() {
			URL url;
			ResponseSet rs;
			int code;
			String message;
			mRun=true;
			// Each pass sleeps 500 ms first, so the first status request goes out half a second
			// after the call started and a stop takes effect at the next wake-up.
			while(true) {
				try {
					final int SLEEP = 500;
					Thread.sleep(SLEEP );
				} catch (InterruptedException e) {
					// An interrupt only shortens the sleep; the loop then checks mRun as usual.
					Log.e(e);
				}
				if(!mRun)
					return;
				url = composeGetStatusUrl();
				if (url == null){
					Log.e("Callback: StatusChecker: unexpected thread exit: url==null");
					// Clearing mRun and continuing sends control back through the sleep to the
					// mRun check, which returns.
					mRun=false;
					onCallError(null);
					continue;
				}
				rs = execCommand(url);
				Log.i("Callback: getStatus: " + rs);
				if (rs == null){
					Log.e("Callback: StatusChecker: unexpected thread exit: rs==null");
					mRun=false;
					onCallError(null);
					continue;
				}
				code = rs.code;
				// NO_CHANGES (105) is ignored. LOGIN_INCORRECT and HANG_UP are terminal: listeners
				// get the status, polling stops and the session is ended on another thread via
				// end(). Every other code, e.g. BUSY (10), is forwarded as a status change and
				// polling continues.
				switch (code) {
				case CallbackCodes.LOGIN_INCORRECT:
				case CallbackCodes.HANG_UP:
					message = CallbackCodes.getMessage(rs.code);
					onStatusChanged(code, message);
					mRun=false;
					end();
					break;
				case CallbackCodes.NO_CHANGES:
					break;
				default:
					message = CallbackCodes.getMessage(rs.code);
					onStatusChanged(code, message);
				}
			}
		}
		
		public void stop(){
			mRun=false;
		}
		
	}
	
	/**
	 * Fields of one reply; code 0 means no code element was read.
	 */
	private static class ResponseSet {
		public int code;
		public String text;
		public String accountState;
		public String guid;

		@Override
		public String toString() {
			return "code=" + code + " text=\"" + text + "\"" + " accountState=" + accountState + " guid=" + guid;
		}
	}

	/**
	 * Collects the text of the code, text, account_state and guid elements into a ResponseSet;
	 * elements are matched by local name, and nesting is not tracked.
	 */
	public static class ContentHandler extends DefaultHandler{

		private ResponseSet responseSet;
		
		private boolean in_codetag = false;
		private boolean in_accstatetag = false;
		private boolean in_guidtag = false;
		private boolean in_texttag = false;
		private final StringBuilder buffer = new StringBuilder();
		
		@Override
		public void startDocument() {
			// Created at document start; if the stream never opens, this never runs and
			// getParsedData yields null.
			responseSet = new ResponseSet();
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			// The buffer is cleared at every element start, so only text after the last opening
			// tag reaches endElement.
			this.buffer.setLength(0);
			if (localName.equals("code")) {
				this.in_codetag = true;
			} else if (localName.equals("text")) {
				this.in_texttag = true;
			} else if (localName.equals("account_state")) {
				this.in_accstatetag = true;
			} else if (localName.equals("guid")) {
				this.in_guidtag = true;
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) {
			if (localName.equals("code")) {
				this.in_codetag = false;
				// A non-numeric code throws NumberFormatException, which aborts the parse and is
				// caught in execCommand.
				this.responseSet.code=Integer.parseInt(this.buffer.toString().trim());
			} else if (localName.equals("text")) {
				this.in_texttag = false;
				this.responseSet.text=this.buffer.toString().trim();
			} else if (localName.equals("account_state")) {
				this.in_accstatetag = false;
				this.responseSet.accountState=this.buffer.toString().trim();
			} else if (localName.equals("guid")) {
				this.in_guidtag  = false;
				this.responseSet.guid=this.buffer.toString().trim();
			}
		}

		@Override
		public void characters(char ch[], int start, int length) {
			// Text outside the four tracked elements is dropped; characters may arrive in several
			// chunks, hence appending.
			if (this.in_codetag || this.in_texttag || this.in_guidtag || this.in_accstatetag) {
				this.buffer.append(ch, start, length);
			}
		}
		
		public ResponseSet getParsedData() {
			// Example: a reply with a code element of 100 gives a ResponseSet with code 100; a
			// reply with no code element leaves code at 0 and gives null, as does a parse that
			// never started.
			return this.responseSet != null && this.responseSet.code != 0 ? this.responseSet : null;
		}
		
	}
	
}
