package com.jalvatra.pjsipwrapper;

/**
 * Plain int constants. The VIDEO_* values run from 0 (fully disabled) to 4 (send and receive), and
 * code comparing them relies on these exact numbers, so do not renumber them.
 */
public class PJSIPConstants {

	/** Max number of simultaneously registered accounts */
    public static final int MAX_ACCOUNTS = 1;

    /**
     * Max concurrent calls.
     */
    public static final int MAX_CALLS = 4;

    /**
     * Video SDP negotiation disabled, video disabled.
     */
    public static final int VIDEO_DISABLED = 0;

    /**
     * Video SDP negotiation disabled, video enabled.
     */
    public static final int VIDEO_INACTIVE = 1;

    /**
     * Video SDP negotiation enabled, remote party wants to
     * receive stream only from us
     */
    public static final int VIDEO_SENDONLY = 2;

    /**
     * Video SDP negotiation enabled, remote party wants to
     * send stream only to us
     */
    public static final int VIDEO_RECVONLY = 3;

    /**
     * Video SDP negotiation enabled, remote party wants to
     * send and receive video
     */
    public static final int VIDEO_SENDRECV = 4;
}
