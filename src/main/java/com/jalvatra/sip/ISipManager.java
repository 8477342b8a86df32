package com.jalvatra.sip;

import com.dalromex.vcall.features.attachment.AttachmentManager;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.sip.SipServersManager;

/**
 * Interface for sip manager.
 */
public interface ISipManager {
	/**
	 * Interface for sip manager listeners. Used to monitor events.
	 * 
	 */	
	public interface SipManagerListener {
		/**
		 * Called when the stack is opened.
		 * 
		 * @param sipManager sip manager
		 */
		void onOpen(ISipManager sipManager);

		/**
		 * Called when the stack is ready.
		 * 
		 * @param sipManager sip manager
		 */
		void onReady(ISipManager sipManager);

		/**
		 * Called when mobile initiates the registration.
		 * 
		 * @param sipManager sip manager
		 */
		void onRegistrationStarted(ISipManager sipManager);

		/**
		 * Called when registration result is received.
		 * 
		 * @param sipManager sip manager
		 * @param registrationStatus registration status
		 * @param lastStatus the previous registration status
		 * @param uri uri of registered users
		 */
		void onRegistrationResult(ISipManager sipManager, int registrationStatus, int lastStatus, String[] uri);

		/**
		 * Called when the stack is closed.
		 * 
		 * @param sipManager sip manager
		 */
		void onClose(ISipManager sipManager);
	}

	/** 
	 * Subclass of Exception class, thrown to indicate that some error occurred during execution of sip manager's actions.
	 * 
	 * @see ISipManager
	 */
	public class SipManagerException extends Exception {
		/**
		 * Fixed serial version keeps serialized instances compatible as long as the class adds no
		 * fields.
		 */
		private static final long serialVersionUID = -5610572944414684207L;

		/**
		 * msg becomes the exception message.
		 */
		public SipManagerException(String msg) {
			super(msg);
		}

		/**
		 * Wraps a lower-level failure as the cause; the message is derived from ex.toString().
		 */
		public SipManagerException(Throwable ex) {
			super(ex);
		}

		/**
		 * Keeps both a specific message and the underlying cause.
		 */
		public SipManagerException(String msg, Throwable ex) {
			super(msg, ex);
		}
	}
	
	/**
	 * Simple method for detecting whether the sip stack is currently registered or not. 
	 * 
	 * @return <i>true</i> if currently registered
	 * @see #getLastRegistrationStatus()
	 */
	boolean isRegistered();

	/** 
	 * Simple method to check registering status before getting results.
	 * 
	 * @return true if waiting for registration result, false otherwise
	 */
	boolean isRegistering();

	/** 
	 * Simple method to get the last registration status.
	 * 
	 * @return last received registration status
	 */
	int getLastRegistrationStatus();

	/**
	 * Simple method to check if utility was started from push notification in background.
	 * 
	 * @return true if started from push notification, false otherwise.
	 */
	boolean isStartedFromPushNotification();

	/**
	 * The manager has to provide access to the SIP profile used for registration.
	 * 
	 * @return current SIP profile
	 */
	SipProfile getSipProfile();

	/** 
	 * Registers a {@link SipManagerListener} for listening to subsequent events notifications.
	 * 
	 * @param listener listener to register
	 * 
	 * @see #unregisterListener(SipManagerListener)
	 */
	void registerListener(SipManagerListener listener);

	/** 
	 * Removes a {@link SipManagerListener} to stop listening to events.
	 * 
	 * @param listener listener to unregister
	 * 
	 * @see #registerListener(SipManagerListener)
	 */
	void unregisterListener(SipManagerListener listener);

	/**
	 * The manager has to provide access to the AvatarsManager instance.
	 * 
	 * @return avatars manager instance
	 */
	AvatarManager getAvatarsManager();

	/**
	 * Returns an instance of attachment manager.
	 * 
	 * @return attachment manager instance
	 */
	AttachmentManager getAttachmentManager();

	/**
	 * Starts up the sip stack.
	 * 
	 * @param fromPush indicates whether the utility started in background due to push notification
	 * @throws SipManagerException when <i>open</i> action has failed
	 */
	void open(boolean fromPush) throws SipManagerException;
	
	/**
	 * Closes the sip stack.
	 */
	void close();

	/**
	 * Registers sip user with specified profile.
	 * 
	 * @param sipProfile profile to use
	 * @throws SipManagerException when <i>register</i> action has failed
	 */
	void register(SipProfile sipProfile) throws SipManagerException;

	/**
	 * Simple method to unregister current sip user. 
	 * 
	 * @throws SipManagerException when <i>unregister</i> action has failed
	 * @see #register(SipProfile)
	 */
	void unregister() throws SipManagerException;
	
	/**
	 * Returns the call manager.
	 * 
	 * @return call manager instance
	 */
	ISipCallsManager getCallManager();
	
	/**
	 * Returns the codecs manager.
	 * 
	 * @return codecs manager instance
	 */
	ISipCodecsManager getCodecsManager();
	
	/**
	 * The manager has to provide access to the Messages instance.
	 * 
	 * @return the Messages instance
	 */
	ISipMessagesManager getMassagesManager();

	/**
	 * Return voicemail manager.
	 * 
	 * @return voicemail manager instance
	 */
	ISipMwiManager getMwiManager();

	/**
	 * Returns the siplink manager.
	 * 
	 * @return siplink manager instance
	 */
	ISiplinkManager getSiplinkManager();

	/**
	 * Returns the audio manager.
	 * 
	 * @return audio manager instance
	 */
	ISipAudioManager getAudioManager();

	/**
	 * Return presence manager.
	 * 
	 * @return presence manager instance
	 */
	ISipPresenceManager getPresenceManager();

	/**
	 * Return sip servers manager.
	 * 
	 * @return sip servers manager instance
	 */
	SipServersManager getSipServersManager();

	/**
	 * Return sip contacts synchronization manager.
	 * 
	 * @return sip contacts synchronization manager
	 */
	SipContactsSynchronizationManager getSipContactsSynchronizationManager();
}
