package com.dalromex.vcall.sip;

import android.os.RemoteException;

import com.dalromex.vcall.service.ISipService;
import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.SipStatusCodes;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * A call through the SIP service. Actions go to the service with the call's id; the stack's
 * reports (PJSIP invite states, media states) come back through setPJSipState and the other
 * setPJSip* methods, called by SipCallsManager.
 */
public class SipCall extends AbstractSipCall {

	// PJSIP invite session states
	protected static final int PJSIP_STATE_NULL = 0;
	protected static final int PJSIP_STATE_CALLING = 1;
	protected static final int PJSIP_STATE_INCOMING = 2;
	protected static final int PJSIP_STATE_EARLY = 3;
	protected static final int PJSIP_STATE_CONNECTING = 4;
	protected static final int PJSIP_STATE_CONFIRMED = 5;
	protected static final int PJSIP_STATE_DISCONNECTED = 6;

	private static final int DTMF_DURATION_MS = 160;

	private final SipUri mUri;
	private final boolean mVideoRequested;
	private volatile boolean mEndRequested;

	public SipCall(SipUri uri, int type, boolean videoRequested) {
		super(type);
		mUri = uri;
		mVideoRequested = videoRequested;
	}

	protected ISipService getService() {
		return SipManager.getService();
	}

	private ISipService requireService() throws SipCallException {
		ISipService service = getService();
		if (service == null) {
			throw new SipCallException("SipCall: SIP service not bound");
		}
		return service;
	}

	@Override
	protected void setId(int id) {
		super.setId(id);
	}

	@Override
	public SipUri getUri() {
		return mUri;
	}

	/**
	 * Maps a PJSIP invite state to the call state: CALLING is dialing, EARLY is ringing at the far
	 * end (an incoming call stays incoming), CONFIRMED is confirmed, DISCONNECTED is ended.
	 * CONNECTING and NULL leave the state as it is.
	 */
	protected void setPJSipState(int pjsipState) {
		switch (pjsipState) {
		case PJSIP_STATE_CALLING:
			setState(State.DIALING);
			break;
		case PJSIP_STATE_INCOMING:
			setState(State.INCOMING);
			break;
		case PJSIP_STATE_EARLY:
			if (!isIncoming()) {
				setState(State.RINGING);
			}
			break;
		case PJSIP_STATE_CONFIRMED:
			setState(State.CONFIRMED);
			break;
		case PJSIP_STATE_DISCONNECTED:
			setState(State.ENDED);
			break;
		default:
			break;
		}
	}

	/**
	 * The stack's report with its SIP status: a call that ends without having been confirmed and
	 * without a local end gets the status as its last error.
	 */
	protected void setPJSipState(int pjsipState, int sipStatus) {
		if (pjsipState == PJSIP_STATE_DISCONNECTED && !hasBeenConfimed() && !mEndRequested
				&& sipStatus >= SipStatusCodes.MULTIPLE_CHOICES) {
			setLastError(sipStatus);
		}
		setPJSipState(pjsipState);
	}

	protected void setPJSipAudioMediaState(int mediaState) {
		setAudioMediaState(mediaState);
	}

	protected void setPJSipVideoMediaState(int videoMediaState) {
		setVideoMediaState(videoMediaState);
	}

	protected void onPJSipRemoteVideoOffer() {
		notifyRemoteVideoOffer();
	}

	@Override
	public int make() throws SipCallException {
		int id;
		try {
			id = requireService().makeCall(mUri.getUriStringWithScheme(), mVideoRequested);
		} catch (Exception e) {
			setLastError(SipStatusCodes.SERVICE_UNAVAILABLE);
			throw new SipCallException(e);
		}
		setId(id);
		if (id < 0) {
			setLastError(SipStatusCodes.SERVICE_UNAVAILABLE);
			throw new SipCallException("SipCall: make call id < 0");
		}
		return id;
	}

	@Override
	public void accept(boolean activeVideo) throws SipCallException {
		try {
			requireService().acceptCall(getId(), activeVideo);
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
	}

	/**
	 * An incoming call still ringing is refused (486); any other call with an id is released. A
	 * call the stack never took ends here.
	 */
	@Override
	public void end() throws SipCallException {
		mEndRequested = true;
		if (getId() < 0) {
			setState(State.ENDED);
			return;
		}
		try {
			if (isIncoming()) {
				requireService().rejectCall(getId());
			} else {
				requireService().releaseCall(getId());
			}
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
	}

	/**
	 * Refuses an incoming call (486) without adding it to the calls.
	 */
	protected void reject() throws SipCallException {
		mEndRequested = true;
		try {
			requireService().rejectCall(getId());
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
	}

	@Override
	public void setHold(boolean localHold) throws SipCallException {
		try {
			requireService().setCallHold(getId(), localHold);
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
		super.setHold(localHold);
	}

	@Override
	protected void setMute(boolean mute) throws SipCallException {
		try {
			requireService().setMute(mute);
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
		super.setMute(mute);
	}

	/**
	 * Switches the video stream of the call on or off.
	 */
	protected void setVideo(boolean video) throws SipCallException {
		try {
			requireService().setCallVideo(getId(), video);
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
	}

	@Override
	protected void setConference(boolean enable) throws SipCallException {
		try {
			if (enable) {
				requireService().addToConference(getId());
			} else {
				requireService().removeFromConference(getId());
			}
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
		notifyConference(enable);
	}

	@Override
	public void sendDTMF(String digits) throws SipCallException {
		try {
			requireService().dialDTMF(getId(), digits, DTMF_DURATION_MS);
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
		notifyDTMFSend(digits);
	}

	@Override
	public void transfer(SipUri uri) throws SipCallException {
		try {
			requireService().transferCall(getId(), uri.getUriStringWithScheme());
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
	}

	@Override
	public void transfer(AbstractSipCall dst) throws SipCallException {
		try {
			requireService().transferCalls(getId(), dst.getId());
		} catch (RemoteException e) {
			throw new SipCallException(e);
		}
	}

	@Override
	public boolean isVideoRequested() {
		return mVideoRequested;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public String getCallInfoFromPJSIP() {
		ISipService service = getService();
		if (service == null) {
			return "";
		}
		try {
			return service.getCallInfo(getId());
		} catch (RemoteException e) {
			Log.w("SipCall getCallInfo error: " + e);
			return "";
		}
	}
}
