/*
 * Sends chat messages over XMPP on a background thread and records them in the messages
 * repository. send first stores the new message as unsent. resend instead fetches the message by
 * its repository id when it has one. The stored Message rides along as the XMPP message's tag.
 * When the XMPP manager reports the send, the listener reads the tag back, marks the message sent
 * and saves it. The constructor registers that listener through init.
 */
package com.dalromex.vcall.messages;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.service.xmpp.XmppAccount;
import com.dalromex.vcall.service.xmpp.XmppListenerStub;
import com.dalromex.vcall.service.xmpp.XmppMessage;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.util.Calendar;

public class XmppMessageSender {

	private final XmppListener mXmppListener = new XmppListener();

	public XmppMessageSender() {
		init();
	}

	public void init() {
		VippieApplication.getXmppManager().addListener(mXmppListener);
	}

	public void send(String address, String body) {
		new SendThread(address, body).start();
	}

	public void resend(Message message) {
		new SendThread(message).start();
	}

	private class XmppListener extends XmppListenerStub {

		@Override
		public void onMessageSent(XmppAccount account, XmppMessage xmppMessage) {
			// The tag is the Message attached in sendAsXmppMessage, which links the XMPP callback
			// back to the stored repository row.
			Message message = (Message)xmppMessage.getTag();
			Log.v(String.format("XMPP sender - message sent: %s", message));
			message.setAsSent(true);
			VippieApplication.getMessagesRepository().modify(message);
		}
	}

	private class SendThread extends Thread {

		private String mAddress;
		private String mMessage;
		private Long mMessageRepositoryId;

		public SendThread(String address, String message) {
			super(SendThread.class.getSimpleName());
			mAddress = address;
			mMessage = message;
		}

		/**
		 * A negative id means the message was never stored. In that case mMessageRepositoryId
		 * stays null, and run stores the message as new instead of fetching it.
		 */
		public SendThread(Message message) {
			super(SendThread.class.getSimpleName());
			mAddress = message.getAddress();
			mMessage = message.getBody();
			final long messageId = message.getId();
			if (messageId >= 0) {
				mMessageRepositoryId = messageId;
			}
		}

		@Override
		public void run() {
			try {
				Message message;
				if (mMessageRepositoryId != null) {
					Log.v(String.format("XMPP sender - getting message with id: %d", mMessageRepositoryId));
					message = getFromRepository(mMessageRepositoryId);
				} else {
					Log.v(String.format("XMPP sender - adding message to repo: %s", mMessage));
					message = addToRepository();
				}

				// A null message means the fetch failed or the add got no valid id; it is logged
				// and nothing is sent.
				if (message != null) {
					Log.v(String.format("XMPP sender - sending message: %s", message));
					sendAsXmppMessage(message);
				} else {
					Log.w(String.format("XMPP sender - repo problem: %s", mMessage));
				}

			} catch (Exception e) {
				// Any exception is only logged, and the thread then ends.
				Log.w(e);
			}
		}

		private Message getFromRepository(long id) {
			// The first argument, 1, is the same value XmppRepository returns as its messages
			// type.
			return VippieApplication.getMessagesRepository().fetch(1, id);
		}

		private Message addToRepository() {
			IMessagesRepository messagesRepository = VippieApplication.getMessagesRepository();
			Message message = AndroidMessage.createNewOugoing(1, mAddress, "", mMessage, Calendar
					.getInstance().getTime(), -1, "");
			// stored as not sent; marked as sent once the XMPP send is confirmed
			message.setAsSent(false);
			// The returned Message carries the repository id, which isMessageAddedToRepository
			// checks and which the later modify call relies on.
			message = messagesRepository.add(message, false);

			if (isMessageAddedToRepository(message)) {
				return message;
			} else {
				return null;
			}
		}

		private boolean isMessageAddedToRepository(Message message) {
			// A negative id means the repository did not store the message.
			return message.getId() >= 0;
		}

		private void sendAsXmppMessage(Message message) {
			// Uses the thread's address and body, not the fetched message's; on resend both were
			// copied from that same Message in the constructor.
			XmppMessage xmppMessage = new XmppMessage(mAddress, mMessage);
			xmppMessage.setTag(message);
			// A failed send is only logged, so the stored message's sent flag stays as it was.
			try {
				VippieApplication.getXmppManager().sendMessage(xmppMessage);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}
}
