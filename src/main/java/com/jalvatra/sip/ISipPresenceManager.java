package com.jalvatra.sip;

import com.dalromex.vcall.R;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.util.Uri;

/**
 * Interface for Presence manager.
 * 
 */
public interface ISipPresenceManager extends ISipManager.SipManagerListener, ContactsRepository.ContactsChangeListener {
	
	/**
	 * Subscription permission values run from 0 to 3 and are kept apart from the presence status
	 * values.
	 */
	int PRESENCE_SUBSCRIBE_PERMISSION_UNDEFINED = 0;
	int PRESENCE_SUBSCRIBE_PERMISSION_PENDING = 1;
	int PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED = 2;
	int PRESENCE_SUBSCRIBE_PERMISSION_DENIED = 3;

	/**
	 * Presence status values run from 2 to 6; PresenceInfo starts at PRESENCE_STATUS_OFFLINE.
	 */
	int PRESENCE_STATUS_ONLINE = 2;
	int PRESENCE_STATUS_OFFLINE = 3;
	int PRESENCE_STATUS_AWAY = 4;
	int PRESENCE_STATUS_BUSY = 5;
	int PRESENCE_STATUS_PUSH = 6;

	/**
	 * Container class which describes presence state and note of a remote peer.
	 * 
	 * @see ISipPresenceManager
	 */
	class PresenceInfo {
		/**
		 * A new PresenceInfo reads as offline with empty text and an empty avatar change, not
		 * null.
		 */
		private int mPresenceStatus = PRESENCE_STATUS_OFFLINE;
		private String mPresenceText = "";
		private String mAvatarLastChange = "";

		/**
		 * Gets presence status.
		 * 
		 * @return presence status
		 */
		public int getPresenceStatus() {
			return mPresenceStatus;
		}

		/** 
		 * Return presence text.
		 * 
		 * @return presence text
		 */
		public String getPresenceText() {
			return mPresenceText;
		}

		/** 
		 * Return avatar last change.
		 * 
		 * @return avatar last change
		 */
		public String getAvatarLastChange() {
			return mAvatarLastChange;
		}

		/**
		 * Sets presence status.
		 * 
		 * @param presenceStatus presence status
		 */
		protected void setPresenceStatus(int presenceStatus) {
			// Setters are protected, so only subclasses or classes in this package can change an
			// instance.
			this.mPresenceStatus = presenceStatus;
		}

		/**
		 * Sets presence text.
		 * 
		 * @param presenceText presence text
		 */
		protected void setPresenceText(String presenceText) {
			this.mPresenceText = presenceText;
		}

		/**
		 * Sets avatar last change.
		 * 
		 * @param avatarLastChange avatar last change
		 */
		protected void setAvatarLastChange(String avatarLastChange) {
			this.mAvatarLastChange = avatarLastChange;
		}

		@Override
		public String toString() {
			// The status is printed as its number, e.g. 2 for online, and the avatar change is
			// left out.
			return String.format("Presence: %d Text: %s", mPresenceStatus, mPresenceText);
		}

		/**
		 * Returns resource id of an appropriate presence status icon.
		 * 
		 * @return resource id of an appropriate presence status icon
		 */
		public int getSipPresenceIconResource() {
			// Gray covers offline, away, busy and any unknown status; only online and push have
			// their own icon.
			int iconResource = R.drawable.ic_status_gray;
			switch (getPresenceStatus()) {
			case PRESENCE_STATUS_ONLINE:
				iconResource = R.drawable.ic_status_green;
				break;
			case PRESENCE_STATUS_PUSH:
				iconResource = R.drawable.ic_status_push;
			}
			return iconResource;
		}
	}
	
	/**
	 * Interface for Presence listener. Used to monitor Presence changes.
	 * 
	 */	
	public interface ISipPresenceListener {
		/**
		 * This method will be called when new presence information for specific sip uri  is received.
		 * 
		 * @param sipUri remote party's sip uri
		 * @param presenceStatus remote party's presence status
		 * @param presenceText remote party's presence text
		 */
		void onPresenceChanged(SipUri sipUri, int presenceStatus, String presenceText);

		/**
		 * This method will be called when all presence information are changed.
		 */
		void onAllPresencesChanged();

		/**
		 * This method will be called when AvatarLastChange information is received
		 * 
		 * @param sipUri remote party's sip uri
		 * @param avatarLastChange avatarLastChange
		 */
		void onPresenceHasAlc(SipUri sipUri, String avatarLastChange);

		/**
		 * This method will be called when new presence permission is set. 
		 * 
		 * @param sipUri remote party's sip uri
		 * @param permission new subscription permission
		 */
		void onPresenceSubscriptionRequestPermissionChanged(SipUri sipUri, int permission);
	}
		
	/**
	 * Method initializes presence manager.
	 */
	void open(final ISipManager manager);
	
	/**
	 * Method frees presence resources.
	 */
	void close();

	/**
	 * Method for publishing my presence status and note to presence server.
	 * 
	 * @param presenceStatus presence status 
	 * @param presenceNote presence note
	 */
	void publishMyPresence(int presenceStatus, String presenceNote);

	/**
	 * Adds a new presence listener.
	 * 
	 * @param listener presence listener
	 */
	void addPresenceListener(ISipPresenceListener listener);

	/**
	 * Removes the presence listener.
	 * 
	 * @param listener presence listener
	 */
	void removePresenceListener(ISipPresenceListener listener);

	/**
	 * Method returns presence status and note.
	 * 
	 * @param sipUri remote party's sip uri
	 * @return presence status and note
	 */
	PresenceInfo getPresenceInfo(SipUri sipUri);

	/**
	 * Method returns default presence status and note.
	 * 
	 * @return default presence status and note
	 */
	PresenceInfo getNullPresenceInfo();
	
	/**
	 * Simple method to check if peer is online.
	 * 
	 * @param uri uri of peer to check presence info
	 * @return true if peer is online, false otherwise
	 */
	boolean isOnline(Uri uri);

	/**
	 * Method returns presence status and note.
	 * 
	 * @param uri remote party's uri
	 * @return presence status and note
	 */
	PresenceInfo getPresenceInfo(Uri uri);

	boolean isPresenceFunctionalityEnabled();

	void setPresenceSubscriptionEnabled(SipUri aSipUri, boolean aEnabled);

	boolean isPresenceSubscriptionEnabled(SipUri aSipUri);

	int getPendingPresenceSubscriptionRequestCount();

	SipUri[] getPresenceSubscriptionsPermissionList(int aPermission);

	void setPresenceSubscribePermission(SipUri aSipUri, int aStatus);
}
