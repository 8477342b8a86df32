package com.jalvatra.sip;

/**
 * Interface for siplink manager.
 * Provides various actions for querying for information.
 * 
 * @see AbstractSiplinkManager
 */
public interface ISiplinkManager {
	/** Siplink command prefix. */
	public final static String SIPLINK_COMMAND_PREFIX = "SIPLINK_COMMAND";

	/**
	 * Interface for siplink manager listeners. Used to monitor events from siplink manager.
	 */
	public interface SiplinkManagerListener {
		void onRate(ISiplinkManager siplinkManager, RateInfo info);

		void onCallCost(ISiplinkManager siplinkManager, String info);
		
		void onAccountState(ISiplinkManager siplinkManager, String info);
	}

	/**
	 * Subclass of Exception class, thrown to indicate that some error occurred during execution of siplink manager's actions.
	 */
	public class SiplinkException extends Exception {
		/**
		 * Fixed serial version keeps serialized instances compatible while the class adds no
		 * fields.
		 */
		private static final long serialVersionUID = -9023977343271437541L;

		public SiplinkException() {
			super();
		}

		public SiplinkException(Throwable ex) {
			super(ex);
		}

		public SiplinkException(String msg) {
			super(msg);
		}
	}

	/**
	 * Class used by siplink manager to encapsulate information about rates to other destinations.
	 */
	public class RateInfo {
		/**
		 * Public but final; values come only through buildRateInfo because the constructor is
		 * private.
		 */
		public final String mDestination;
		public final String mRate;
		public final String mDuration;
		public final String mCallID;

		/**
		 * @param destination description of the call destination
		 * @param rate rate
		 * @param duration duration
		 * @param callID id of the call to which this info is related
		 */
		private RateInfo(String destination, String rate, String duration, String callID) {
			super();

			mDestination = destination;
			mRate = rate;
			mDuration = duration;
			mCallID = callID;
		}

		/**
		 * Method for creating {@link RateInfo} instance from a semicolon separated string.
		 * 
		 * @param info string representation of rate
		 * @return rate info object
		 */
		public static RateInfo buildRateInfo(String info) {
			// Never returns null: a null string, or one without exactly four fields, yields a
			// RateInfo whose fields are all null.
			RateInfo returnInfo;
			if (info == null) {
				returnInfo = new RateInfo(null, null, null, null);
			} else {
				// Trimmed, then split; split drops trailing empty fields, so "a;b;c;d" gives four
				// fields but "a;b;c;" gives three and is rejected, while "a;;c;d" keeps an empty
				// second field.
				String fields[] = info.trim().split(";");
				if (fields.length != 4) {
					returnInfo = new RateInfo(null, null, null, null);
				} else {
					returnInfo = new RateInfo(fields[0], fields[1], fields[2], fields[3]);
				}
			}
			return returnInfo;
		}
	}

	/**
	 * Class representing siplink messages.
	 */
	public class SiplinkMessage {
		/**
		 * Values for mType; UNKNOWN is 0.
		 */
		public static class Type {
			public static final int UNKNOWN = 0;
			public static final int ACCOUNT_STATE = 1;
			public static final int CALL_COST = 2;
			public static final int RATE = 3;
			public static final int VOICEMAIL_MESSAGES = 4;
			public static final int SMS_MESSAGES = 5;
			public static final int CONTACTS_ADD = 6;
			public static final int CONTACTS_DEL = 7;
		}
		
		private int mType;
		private String mInfo;
		
		/**
		 * Package-private, so instances are created only inside com.jalvatra.sip.
		 */
		SiplinkMessage(int type, String info) {
			super();
			mType = type;
			mInfo = info;
		}
		
		public int getType() {
			return mType;
		}
		
		public String getInfo() {
			return mInfo;
		}
	}

	/**
	 * Method for checking if siplink is supported.
	 * 
	 * @return true if siplink is supported, false otherwise
	 */
	boolean isSupported();

	/**
	 * Registers a {@link SiplinkManagerListener} for listening to subsequent events notifications.
	 * 
	 * @param listener listener to register
	 * 
	 * @see #unregisterListener(SiplinkManagerListener)
	 */
	void registerListener(SiplinkManagerListener listener);

	/**
	 * Removes a {@link SiplinkManagerListener} to stop listening to events.
	 * 
	 * @param listener listener to unregister
	 * 
	 * @see #registerListener(SiplinkManagerListener)
	 */
	void unregisterListener(SiplinkManagerListener listener);

	/**
	 * Method for retrieving information about voicemail messages.
	 * 
	 * @throws SiplinkException exception thrown when siplink error occurs
	 */
	void getVoicemailMessages() throws SiplinkException;

	/**
	 * Method for retrieving information about sms messages.
	 * 
	 * @throws SiplinkException exception thrown when siplink error occurs
	 */
	void getSmsMessages() throws SiplinkException;

	/**
	 * Method for retrieving information about account state.
	 * 
	 * @throws SiplinkException exception thrown when siplink error occurs
	 */
	void getAccountState() throws SiplinkException;
	
	/**
	 * Method for checking the rates applied to a call to <code>destination</code>.
	 * 
	 * @param destination number we will be calling
	 * @throws SiplinkException exception thrown when siplink error occurs
	 */
	void checkRate(String destination) throws SiplinkException;

	/**
	 * Method for setting type of a voicemail message.
	 * 
	 * @param msgId id of the message
	 * @param msgType type of the message
	 * @throws SiplinkException exception thrown when siplink error occurs
	 */
	void setVoicemailMessageType(int msgId, int msgType) throws SiplinkException;

	/**
	 * Method to remove a voicemail message.
	 * 
	 * @param msgId id of the message
	 * @throws SiplinkException exception thrown when siplink error occurs
	 */
	void deleteVoicemailMessage(int msgId) throws SiplinkException;
}
