package com.jalvatra.sip;

import com.dalromex.vcall.sip.IOnSipInfoListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Interface for sip messages manager.
 * Sends and receives messages.
 * 
 * @see AbstractSipMessagesManager
 */
public interface ISipMessagesManager {
	/**
	 * Represents a single message, incoming or outgoing.
	 */
	public static class Message {
		/**
		 * All fields are final, so a Message never changes after construction.
		 */
		private final Date mDate;
		private final String mBody;
		private final String mId;
		private final SipUri mUri;
		private final String mContentType;
		private final String mName;

		/**
		 * A null date is replaced with the current time, so getDate() never returns null; the name
		 * is always empty here.
		 */
		public Message(String contentType,  SipUri uri, String id, String body, Date date) {
			super();

			mContentType = contentType;
			mUri = uri;
			mId = id;
			mBody = body;
			if (date == null)
				mDate = Calendar.getInstance().getTime();
			else
				mDate = date;
			mName = "";
		}

		/**
		 * Stamped with the current time at construction; name is stored exactly as given.
		 */
		public Message(String contentType, SipUri uri, String id, String body, String name) {
			super();

			mContentType = contentType;
			mUri = uri;
			mId = id;
			mBody = body;
			mDate = Calendar.getInstance().getTime();
			mName = name;
		}

		/**
		 * Stamped with the current time and given an empty name.
		 */
		public Message(String contentType, SipUri uri, String id, String body) {
			super();

			mContentType = contentType;
			mUri = uri;
			mId = id;
			mBody = body;
			mDate = Calendar.getInstance().getTime();
			mName = "";
		}

		/**
		 * Returns the date of the creation of the message.
		 * 
		 * @return date of the creation of the message
		 */
		public Date getDate() {
			return mDate;
		}

		/**
		 * Returns the message content as specified in the {@link #getContentType()}.
		 * 
		 * @return message content
		 */
		public String getBody() {
			return mBody;
		}

		/**
		 * Returns the message id.
		 * 
		 * @return message id
		 */
		public String getId() {
			return mId;
		}

		/**
		 * Returns the destination or source of the written message.
		 * Depending on whether the message is incoming or outgoing it has to be interpreted as From or To.
		 * 
		 * @return sip uri
		 */
		public SipUri getUri() {
			return mUri;
		}

		/**
		 * Returns the message content type.
		 * 
		 * @return message content type
		 */
		public String getContentType() {
			return mContentType;
		}

		/**
		 * Returns the contact's name.
		 * 
		 * @return contact's name
		 */
		public String getName() {
			return mName;
		}
	}

	/**
	 * Interface for events listeners, i.e. used when message is received or sent.
	 *
	 * @see ISipMessagesManager#registerListener(MessagesManagerListener)
	 */
	public interface MessagesManagerListener {
		/**
		 * Called when new message is received.
		 * 
		 * @param messagesManager messages manager
		 * @param message received message
		 */
		void onNewMessage(ISipMessagesManager messagesManager, Message message);

		/**
		 * Called when sending a message has started.
		 * 
		 * @param messagesManager messages manager
		 * @param message message to be sent
		 * @param callId call id in which the message will be delivered
		 */
		void onSendMessage(ISipMessagesManager messagesManager, Message message, String callId);
	}

	/**
	 * Subclass of Exception class, thrown to indicate that some error occurred during execution of messages manager's actions.
	 * 
	 * @see ISipMessagesManager
	 */
	public class MessagesException extends Exception {
		private static final long serialVersionUID = 5578532739912314229L;

		public MessagesException() {
			super();
		}

		public MessagesException(Throwable ex) {
			super(ex);
		}

		public MessagesException(String msg) {
			super(msg);
		}
	}

	/**
	 * Registers a {@link MessagesManagerListener} for listening to subsequent messages.
	 * 
	 * @param listener listener to register
	 * 
	 * @see #unregisterListener(MessagesManagerListener)
	 */
	void registerListener(MessagesManagerListener listener);

	/**
	 * Removes a {@link MessagesManagerListener} to stop listening to messages.
	 * 
	 * @param listener listener to unregister
	 * 
	 * @see #registerListener(MessagesManagerListener)
	 */
	void unregisterListener(MessagesManagerListener listener);

	/**
	 * Sends a message with specified body and content type.
	 * 
	 * @param message message
	 * @param userAgent userAgent
	 * @return true if message was successfully sent, false otherwise
	 */
	boolean sendMessage(Message message, String userAgent);

	/**
	 * Adds a new info listener.
	 * 
	 * @param listener the new info listener
	 */
	void addInfoListener(IOnSipInfoListener listener);

	/**
	 * Removes the selected info listener.
	 * 
	 * @param listener the info listener
	 */
	void removeInfoListener(IOnSipInfoListener listener);

	/**
	 * Notify all info listeners.
	 * 
	 * @param contentType the content type
	 * @param content the content
	 */
	void notifyOnSipInfo(String contentType, String content);

	boolean sendInfo(String callId, String contentType, String message, SipUri uri);
}
