package com.dalromex.vcall.service.xmpp;

import com.dalromex.vcall.R;

/**
 * This class represents presence information.
 *
 */
public class XmppPresence {
	/**
	 * No constant uses 0 or 1. Values are not range-checked anywhere in this class.
	 */
	public static final int PRESENCE_UNKNOWN = -1;
	public static final int PRESENCE_AVAILABLE = 2;
	public static final int PRESENCE_AWAY = 3;
	public static final int PRESENCE_FREE_TO_CHAT = 4;
	public static final int PRESENCE_DO_NOT_DISTURB = 5;
	public static final int PRESENCE_AWAY_FOR_LONG_TIME = 6;
	public static final int PRESENCE_UNAVAILABLE = 7;

    private int mPresence;
    private String mPresenceStatus;
    private String mJid;
    private String mFullJid;

    public XmppPresence(String jid, int presence, String presenceStatus) {
		mFullJid = jid;
		mJid = resourceTrimmedJid(jid);
		mPresence = presence;
        mPresenceStatus = presenceStatus;
	}

	private String resourceTrimmedJid(String jid) {
		int i = jid.lastIndexOf('/');

		return (i >= 0) ? jid.substring(0, i) : jid;
	}

    /**
     * Returns the jid for which this presence refers to.
     *
     * @return jid for which this presence refers to
     */
	public String getJid() {
		return mJid;
	}

	public String getFullJid() {
		return mFullJid;
	}
    
    /**
     * Returns one of PRESENCE_UNKNOWN, PRESENCE_AVAILABLE, PRESENCE_AWAY, PRESENCE_FREE_TO_CHAT, 
     * PRESENCE_DO_NOT_DISTURB, PRESENCE_AWAY_FOR_LONG_TIME or PRESENCE_UNAVAILABLE
     * 
     * @return presence
     */
	public int getPresence() {
		return mPresence;
	}
    
    /**
     * Returns the status message
     * @return status message
     */
	public String getPresenceStatus() {
		return mPresenceStatus;
	}

	@Override
	public String toString() {
		return String.format("jid: %s presence: %d status: %s", mFullJid, mPresence, mPresenceStatus);
	}
	
	/**
	 * Sets presence for this contact.
	 * 
	 * @param presence presence value
	 */
	protected void setPresence(int presence) {
		mPresence = presence;
	}
	
	/**
	 * Sets the status message for this contact.
	 * @param presenceStatus status message
	 */
	protected void setPresenceStatus(String presenceStatus) {
		mPresenceStatus = presenceStatus;
	}
	
	/**
	 * Returns the drawable resource ID of the icon for the given presence.
	 * 
	 * @param presence presence
	 * @return icon resource ID
	 */
	public static int getIconForPresence(int presence) {
		// Only AVAILABLE and FREE_TO_CHAT get green. UNKNOWN, AWAY, UNAVAILABLE and any other int
		// fall back to gray.
		int presenceIcon = R.drawable.ic_status_gray ;
		
		switch(presence) {
		case PRESENCE_AVAILABLE:
		case PRESENCE_FREE_TO_CHAT:
			presenceIcon = R.drawable.ic_status_green;
			break;
		default:
			break;
		}
		
		return presenceIcon;
	}
}
