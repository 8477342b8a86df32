/*
 * Bridges SIP text messages and SIP INFO bodies between the service's broadcasts and the app.
 * Incoming broadcasts land in MessagesReceiver, which either dispatches a new message by content
 * type, records send confirmations in the repository, or extracts a display name and XML from an
 * INFO body and fans them out to the info listeners. Outgoing messages and INFO requests get the
 * proxy host filled in when the URI has none and go through SipManager.getService(). onNewMessage
 * runs the confirmation exchange: a confirmation marks an outgoing message delivered, while a
 * message carrying an id is answered with a confirmation before being stored and notified.
 */
package com.dalromex.vcall.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.attachment.AttachmentManager;
import com.dalromex.vcall.features.voicemail.MainVoicemailActivity;
import com.dalromex.vcall.messages.AndroidMessage;
import com.dalromex.vcall.util.NotificationHelper;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.sip.AbstractSipMessagesManager;
import com.jalvatra.sip.ContentTypeHandler;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class SipMessagesManager extends AbstractSipMessagesManager implements
		ISipPresenceManager.ISipPresenceListener {

	/**
	 * Reaches the manager through the application singleton rather than holding one; the three
	 * actions are tested independently of each other.
	 */
	public static class MessagesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalromex.vcall.MESSAGE_RECEIVED".equals(action)) {
				String from = intent.getStringExtra("EXTRA_MESSAGE_FROM");
				String contentType = intent.getStringExtra(
						"EXTRA_CONTENT_TYPE");
				String body = intent.getStringExtra("EXTRA_MESSAGE_BODY");
				String id = intent.getStringExtra("EXTRA_MESSAGE_ID");
				Log.i("Message Received: form=" + from + " content-type: "
						+ contentType + " body: " + body + " messageId=" + id);
				ISipManager sipManager = VippieApplication.getSipManager();
				SipMessagesManager massagesManager = (SipMessagesManager) sipManager.getMassagesManager();
				ISipMessagesManager.Message message = new ISipMessagesManager.Message(contentType,
						SipUri.parse(from), id, body);
				ContentTypeHandler.handleContent(VippieApplication.getSipManager(), message);
				// The body also goes to the voicemail parser for every received message, whatever
				// its content type.
				MainVoicemailActivity.parse(body);
			}
			if ("com.dalromex.vcall.MESSAGE_SEND_STATUS".equals(action)) {
				String to = intent.getStringExtra("EXTRA_MESSAGE_TO");
				String confirmationId = intent.getStringExtra(
						"EXTRA_MESSAGE_CONFIRMATION_ID");
				// Defaults to -1 when the extra is missing, which falls into the failure branch;
				// only 2xx codes, e.g. 200 or 202, count as sent.
				int status = intent.getIntExtra("EXTRA_STATUS", -1);
				IMessagesRepository repo = VippieApplication.getMessagesRepository();
				if (status >= 200 && status < 300) {
					repo.confirmMesssageSent(to, confirmationId, true);
					Log.d("Sip Messages confirm: " + to);
				} else {
					repo.confirmMesssageSent(to, confirmationId, false);
					Log.d("Sip Messages not confirm: " + to);
				}
			}
			if ("com.dalromex.vcall.SIP_INFO_MSG".equals(action)) {
				String body = intent
						.getStringExtra("EXTRA_SIP_INFO_BODY");
				String displayname = getDisplaynameFromSipInfo(body);
				String xml = getXmlFromSipInfo(body);
				// Listeners are notified only when an XML block was found; the display name may be
				// empty.
				if(!"".equals(xml)){
					VippieApplication.getSipManager().getMassagesManager().notifyOnSipInfo(displayname, xml);
				}
			}
		}
	}

	/**
	 * Cuts from the first "<?xml" through the end of the first "</info>" after it, so a body of
	 * headers followed by an XML info document yields just that document. Parse errors are logged
	 * and give an empty string, which the receiver treats as no payload.
	 */
	public static String getXmlFromSipInfo(String body) {
		try {
			int startIndx = body.indexOf("<?xml");
			int endIndx = body.indexOf("</info>", startIndx) + "</info>".length();
			if (startIndx > 0 && endIndx > 0) {
				return body.substring(startIndx, endIndx);
			}
		} catch (Exception e) {
			Log.e("SipMessagesManager: error parsing sipinfo: " + body, e);
		}
		return "";
	}

	/**
	 * 7 is the length of From: followed by a space and the opening quote, so the name starts right
	 * after the quote. For a header From: "Front Desk" <sip:...> it returns Front Desk. An empty
	 * string is returned when the header or the closing quote is absent.
	 */
	public static String getDisplaynameFromSipInfo(String body) {
		int start = body.indexOf("From: \"");
		if (start < 0) {
			return "";
		}
		int from = start + 7;
		int endIndx = body.indexOf("\"", from);
		if (endIndx < 0) {
			return "";
		}
		return body.substring(from, endIndx);
	}
	
	
	/**
	 * Copy-on-write set, so notifyOnSipInfo can iterate while listeners are added or removed, and
	 * adding the same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<IOnSipInfoListener> mListeners = 
			new CopyOnWriteArraySet<IOnSipInfoListener>();
	
	protected SipMessagesManager() {
		super();
	}
	
	
	@Override
	public void addInfoListener(IOnSipInfoListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeInfoListener(IOnSipInfoListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void notifyOnSipInfo(String displayname, String xml) {
		for (IOnSipInfoListener l : mListeners) {
			l.onSipInfo(displayname, xml);
		}
	}
	

	/**
	 * A URI without a host gets the profile's proxy. The default SIP port 5060 is left implicit
	 * and any other port is appended, e.g. port 5080 gives proxy:5080. A CRLF is added to the
	 * text, and any exception, including no bound service, yields false.
	 */
	@Override
	public boolean sendInfo(String text, String contentType, String callId, SipUri uri) {
		try {
			if (uri.hasEmptyHost()) {
				SipProfile sipProfile = getSipManager().getSipProfile();
				uri = SipUri.create(uri, sipProfile.port == 5060 ? sipProfile.proxy
						: sipProfile.proxy + ":" + sipProfile.port);
			}
			boolean result = SipManager.getService().sendInfo(text + "\r\n",
					uri.getUriStringWithScheme(), contentType, callId);
			Log.d("SipMessagesManager message sent: " + result);
			return result;
		} catch (Exception e) {
			Log.e(e);
		}
		return false;
	}
	
	/**
	 * Uses the same host completion as sendInfo. Returns true only if the service accepted the
	 * message and the base class's send handling also returns true.
	 */
	@Override
	public boolean sendMessage(ISipMessagesManager.Message message, String confirmationId) {
		try {
			SipUri uri = message.getUri();
			if (uri.hasEmptyHost()) {
				SipProfile sipProfile = getSipManager().getSipProfile();
				uri = SipUri.create(uri, sipProfile.port == 5060 ? sipProfile.proxy
						: sipProfile.proxy + ":" + sipProfile.port);
			}
			boolean result = SipManager.getService().sendMessage(message.getBody(),
					uri.getUriStringWithScheme(), message.getContentType(),
					message.getId(), confirmationId);
			Log.d("SipMessagesManager message sent: " + result);
			return result && super.sendMessage(message, confirmationId);
		} catch (Exception e) {
			Log.e(e);
		}
		return false;
	};

	/**
	 * A delivery confirmation only updates the repository and is neither stored nor passed to the
	 * base class. Otherwise a carried id is answered with a confirmation sent to the sender's user
	 * at their login server, under confirmation id "-1". The mark is then trimmed, and the message
	 * is stored with a notification, unless its id is in the recently received list, where the id
	 * is removed instead of notifying.
	 */
	@Override
	protected void onNewMessage(ISipMessagesManager.Message message) {
		IMessagesRepository repo = VippieApplication.getMessagesRepository();
		String body = message.getBody();

		String confId = com.jalvatra.messages.Message.getVippieConfId(body);
		if (!"".equals(confId)) {
			// if is confirmation
			Log.i("Sip messages manager: confirming outgoing sms: " + body);
			repo.confirmMessageDelivered(confId);
		} else {
			confId = com.jalvatra.messages.Message.getVippieIDId(body);
			// if has confirmation id
			if (!"".equals(confId)) {
				confId = com.jalvatra.messages.Message.createOnIncomingMessageConfirmationId(confId);
				String number = message.getUri().getUser();
				if (!"".equals(number)) {
					SipUri u = SipUri.create(number, SipServersManager.getServerForLogin(number), "", "");
					ISipMessagesManager.Message confirmation = new ISipMessagesManager.Message("text/plain", u,
							null, confId);
					Log.i("Sip messages manager: confirming incoming sms for: " + u.getUriString());
					sendMessage(confirmation, "-1");
				} else {
					Log.e("Sip messages manager: problem confirming incoming sms for: " + message.getUri());
				}
			}

			body = com.jalvatra.messages.Message.trimConfirmationMark(body);

			// add message to repo and notify about it
			if (message.getUri().getDisplayName() != null) {
				repo.add(AndroidMessage.createNewIncoming(0,
						message.getUri().getDisplayName(),
						message.getUri().getUser(), body,
						message.getDate(),
						AttachmentManager.getAttMessageType(body)), true);
				ArrayList<String> messageIDs = VippieApplication.getLastRecievedMessageIDs();
				if(messageIDs != null && messageIDs.contains(message.getId())){
					Log.i("SipMessagesManager: Message already recieved, ignoring.");
					VippieApplication.removeLastRecievedMessageID(message.getId());
				}
				else{
					NotificationHelper.showMessageNotification(0, VippieApplication.getContext(), message.getUri()
							.getDisplayName(), body, message.getUri().getUser());
				}
			}
			super.onNewMessage(message);
		}
	};

	@Override
	protected void onSendMessage(ISipMessagesManager.Message message, String confirmationId) {
		super.onSendMessage(message, confirmationId);
	}

	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);
	}

	@Override
	protected void close() {
		super.close();
	}

	/**
	 * Presence callbacks are ignored; this class is a presence listener only because SipManager
	 * attaches it to the presence manager.
	 */
	@Override
	public void onPresenceChanged(SipUri uri, int status, String description) {
		// do nothing
	}

	@Override
	public void onPresenceHasAlc(SipUri uri, String alc) {
		// do nothing
	}

	@Override
	public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission) {
		// do nothing
	}

	@Override
	public void onAllPresencesChanged() {
		// do nothing
	}
}
