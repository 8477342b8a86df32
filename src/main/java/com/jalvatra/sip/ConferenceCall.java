/*
 * Treats a conference as a call that groups member calls: end, hold, mute and DTMF are applied to
 * each member, while make, accept and transfer always throw. It starts confirmed with active
 * audio, reports a fixed "Conference" URI, and its identity setters and video methods do nothing.
 * addCall and removeCall keep the member list and each member's parent link in step. Merging
 * another conference moves that conference's members here and ends it.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Log;

import java.util.LinkedList;
import java.util.List;

public class ConferenceCall extends AbstractSipCall {
	private static final SipUri CONFERENCE = new SipUri("Conference", "");
	private List<AbstractSipCall> mCalls;
	private AbstractSipCall mActiveCall;

	public ConferenceCall() {
		super(Type.CONFERENCE);
		setState(State.CONFIRMED);
		setAudioMediaState(MediaState.ACTIVE);
		mCalls = new LinkedList<AbstractSipCall>();
	}

	@Override
	protected void setConference(boolean enable) throws SipCallException {
	}

	@Override
	public int make() throws SipCallException {
		throw new SipCallException();
	}

	@Override
	public void accept(boolean activeVideo) throws SipCallException {
		throw new SipCallException();
	}

	@Override
	public void end() throws SipCallException {
		// Iterates over an array copy so the member list can change while members end without
		// breaking the loop; failures are logged and the conference is still marked ended.
		Object[] calls = mCalls.toArray();
		for ( Object obj : calls) {
			AbstractSipCall abstractSipCall = (AbstractSipCall) obj;
			try {
				abstractSipCall.end();
			} catch (SipCallException e) {
				Log.e(e);
			}
		}
		setState(State.ENDED);
	}

	@Override
	public void setHold(boolean localHold) throws SipCallException {
		// Every member is tried even after a failure, and the conference's own hold state is still
		// updated; one exception is thrown at the end if any member failed.
		boolean error = false;
		for (AbstractSipCall call : mCalls) {
			try {
				call.setHold(localHold);
			} catch (SipCallException e) {
				error = true;
				Log.e(e);
			}
		}
		super.setHold(localHold);
		if (error) {
			throw new SipCallException();
		}
	}

	@Override
	protected void setMute(boolean mute) throws SipCallException {
		// Same pattern as setHold: all members are tried, the own mute state is set, and then one
		// exception is thrown if any member failed.
		boolean error = false;
		for (AbstractSipCall call : mCalls) {
			try {
				call.setMute(mute);
			} catch (SipCallException e) {
				error = true;
				Log.e(e);
			}
		}
		super.setMute(mute);
		if (error) {
			throw new SipCallException();
		}
	}

	protected void setVideo(boolean state) {

	}

	@Override
	public void sendDTMF(String digits) throws SipCallException {
		// Unlike setHold and setMute, no state of the conference itself changes here.
		boolean error = false;
		for (AbstractSipCall call : mCalls) {
			try {
				call.sendDTMF(digits);
			} catch (SipCallException e) {
				error = true;
				Log.e(e);
			}
		}

		if (error) {
			throw new SipCallException();
		}
	}

	@Override
	public void transfer(SipUri tuple) throws SipCallException {
		throw new SipCallException();
	}

	@Override
	public void transfer(AbstractSipCall dst) throws SipCallException {
		throw new SipCallException();
	}

	protected SipUri getConferenceUri() {
		return CONFERENCE;
	}

	@Override
	public SipUri getUri() {
		return getConferenceUri();
	}

	protected void setUri(String uri) {

	}

	protected void setNumber(String number) {
	}

	protected void setDisplayName(String displayName) {
	}


	protected void addCall(AbstractSipCall call) {

		// When merging a conference, its members are moved here and reparented, then it is emptied
		// and ended; those members are not passed to setConference(true) again.
		if (call.isConferenceCall()) {
			List<AbstractSipCall> calls = ((ConferenceCall) call).mCalls;
			for ( AbstractSipCall obj : calls) {
				mCalls.add(obj);
				obj.setParent(this);
			}
			((ConferenceCall) call).mCalls.clear();
			call.setState(State.ENDED);
		} else {
			// A single call joins the list first and is then switched to conference mode; a
			// failure there is only logged, and the call stays a member.
			mCalls.add(call);
			call.setParent(this);

			try {
				call.setConference(true);
			} catch (SipCallException e) {
				Log.e(e);
			}
		}
	}

	protected void removeCall(AbstractSipCall call) {

		mCalls.remove(call);
		call.setParent(null);

		try {
			// Ended calls are not switched out of conference mode.
			if (!call.isEnded()) {
				call.setConference(false);
			}
		} catch (SipCallException e) {
			Log.e(e);
		}

		// The first remaining member becomes active; for example, removing one of three members
		// leaves getCall(0) active, and removing the last one clears it.
		if (getCallsCount() == 0) {
			mActiveCall = null;
		} else {
			setActiveCall(getCall(0));
		}
	}

	public int getCallsCount() {
		return mCalls.size();
	}

	public AbstractSipCall getCall(int index) {
		return mCalls.get(index);
	}

	public boolean isVideoActive() {
		return false;
	}

	protected List<AbstractSipCall> getCalls () {
		return mCalls;
	}

	public void addToConference() throws SipCallException {

	}

	public void removeFromConference() throws SipCallException {

	}

	@Override
	public boolean isVideoRequested() {
		return false;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean hasBeenConfimed() {
		return true;
	}

	protected void setActiveCall(AbstractSipCall call) {
		mActiveCall = call;
	}

	protected AbstractSipCall getActiveCall() {
		return mActiveCall;
	}

	@Override
	public String getCallInfoFromPJSIP() {
		// One line per member's toString, each ending in a newline; the result is empty when there
		// are no members.
		String res = "";

		for (AbstractSipCall call : mCalls) {
			res += call.toString() + "\n";
		}

		return res;
	}

	@Override
	public boolean wasVideoActive() {
		return false;
	}

	@Override
	protected void onStateChanged(int oldState, int newState) {
		// CONFIRMED is not passed to the base handler, so the constructor's setState(CONFIRMED)
		// goes no further than here.
		if (newState != State.CONFIRMED) {
			super.onStateChanged(oldState, newState);
		}
	}

	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer(64);

		buffer.append("Conference state: ");
		buffer.append(getStateDescription(getState()));
		buffer.append(" calls: ");

		for (AbstractSipCall call : mCalls) {
			buffer.append(call).append("|");
		}

		return buffer.toString();
	}
}
