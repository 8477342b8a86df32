package com.jalvatra.sip;

/**
 * Interface for voicemail manager.
 * 
 */
public interface ISipMwiManager {
	/**
	 * Interface for voicemail manager listeners. Used to monitor events.
	 * 
	 */	
	public interface MwiManagerListener {
		/**
		 * Called when the mwi task is opened.
		 * 
		 * @param mwiManager voicemail manager
		 */
		void onMwiOpen(ISipMwiManager mwiManager);

		/**
		 * Called when the mwi task is closed.
		 */
		void onMwiClose();

		/**
		 * Called when new voice messages are available.
		 * 
		 * @param newVoiceMessages count of new voice messages
		 * @param oldVoiceMessages count of old voice messages
		 */
		void onNewVoiceMessages(int newVoiceMessages, int oldVoiceMessages);
	}

	/**
	 * Registers a {@link MwiManagerListener} for listening to subsequent events notifications.
	 * 
	 * @param listener listener to register
	 * 
	 * @see #unregisterListener(MwiManagerListener)
	 */
	void registerListener(MwiManagerListener listener);
	
	/**
	 * Removes a {@link MwiManagerListener} to stop listening to events.
	 * 
	 * @param listener listener to unregister
	 * 
	 * @see #registerListener(MwiManagerListener)
	 */
	void unregisterListener(MwiManagerListener listener);

	/**
	 * Method to get a count of new voice messages.
	 * 
	 * @return count of new voice messages
	 */
	int getNewVoiceMessagesCount();

	/**
	 * Method to get a count of old voice messages.
	 * 
	 * @return count of old voice messages
	 */
	int getOldVoiceMessagesCount();

	/**
	 * Checks whether the manager was canceled.
	 * 
	 * @return true if canceled, false otherwise
	 */
	boolean isCanceled();
	
	/**
	 * Takes the value that isCanceled() is documented to report.
	 */
	void setCancel(boolean cancel);
}
