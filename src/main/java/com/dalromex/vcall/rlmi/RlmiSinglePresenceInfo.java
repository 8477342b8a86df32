package com.dalromex.vcall.rlmi;

import com.jalvatra.sip.ISipPresenceManager;

/**
 * The presence of one user: status (ISipPresenceManager.PRESENCE_STATUS_*), note text and the
 * time of the user's last avatar change.
 */
public class RlmiSinglePresenceInfo extends ISipPresenceManager.PresenceInfo {

	public RlmiSinglePresenceInfo(int presenceStatus) {
		setPresenceStatus(presenceStatus);
	}

	public RlmiSinglePresenceInfo(int presenceStatus, String presenceText, String avatarLastChange) {
		setPresenceStatus(presenceStatus);
		setPresenceText(presenceText != null ? presenceText : "");
		setAvatarLastChange(avatarLastChange != null ? avatarLastChange : "");
	}
}
