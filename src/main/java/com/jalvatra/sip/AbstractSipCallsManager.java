/*
 * Manages a list of SIP calls and conferences and tracks which entry is active. Public operations
 * such as makeCall, endCall, setActiveCall and makeConference post their work to an
 * AsyncCallsManagerExecutor. The posted tasks change the shared call list, the active call and the
 * conference list, then notify the registered listeners. Call events arrive through mCallListener,
 * which routes each state change to the ringing, confirmed or ended handlers, and these post their
 * work in turn. Subclasses supply the protocol actions through the abstract on* hooks and the
 * limits through getMaxCallsCount, getInvalidCallId and getGsmCallState. open must run before
 * calls are handled, because audio and registration handling go through the SIP manager it stores.
 */
package com.jalvatra.sip;

import com.dalromex.vcall.VippieApplication;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base class for call managers. It owns the list and active-call bookkeeping, and subclasses
 * perform the actual SIP operations.
 */
public abstract class AbstractSipCallsManager implements ISipCallsManager {

    /**
     * Top-level entries in insertion order. A conference appears here as one ConferenceCall entry,
     * and its members are taken out of this list while they belong to it. It is a plain
     * LinkedList, and the methods that touch it are reached from executor-posted tasks that call
     * checkIfMainHandlerThread first.
     */
    private List<AbstractSipCall> mCalls;
    /**
     * Conferences created by handleMakeConference. Each one is also present in mCalls until
     * handleEndConference removes it from both lists.
     */
    private List<ConferenceCall> mConferences;
    /**
     * The entry reported to listeners as active. handleSetActiveCall only accepts a call that is
     * in mCalls, so this is either null or a top-level entry, which may be a conference.
     */
    private ISipCall mActiveCall;
    /**
     * A copy-on-write set, so listeners can be added or removed from any thread. A loop that is
     * notifying listeners works on a snapshot, so a listener that unregisters during a callback
     * does not disturb that loop.
     */
    private CopyOnWriteArraySet<SipCallsManagerListener> mListeners;
    /**
     * Set by open and cleared by close. Audio handling dereferences it, so those paths expect open
     * to have run.
     */
    private ISipManager mSipManager;
    /**
     * Runs the posted tasks and forwards call operations such as accept, hold and transfer.
     */
    private AsyncCallsManagerExecutor mExecutor;
    /**
     * Attached to outgoing, parking and incoming calls and to conferences. It turns per-call
     * events into this manager's handlers. handleEndConference detaches it from a dissolved
     * conference.
     */
    private AbstractSipCall.SipCallListener mCallListener = new AbstractSipCall.SipCallListener() {

        @Override
        public void onStateChanged(AbstractSipCall call, int lastState, int newState) {
            Log.v(String.format("AbstractSipCallsManager onStateChanged %s->%s call:%s", AbstractSipCall.getStateDescription(lastState),
                    AbstractSipCall.getStateDescription(newState),
                    call
                    ));
            // The subclass hook sees every transition before the state-specific dispatch below
            // runs.
            AbstractSipCallsManager.this.onStateChanged(call, lastState, newState);
            // The switch reads call.getState() again instead of using newState, so whatever state
            // the call holds at this point chooses the handler. States other than 3, 4 and 5 only
            // reach the hook above.
            switch (call.getState()) {
            case 3:
                AbstractSipCallsManager.this.onCallRinging(call);
                break;
            case 4:
                AbstractSipCallsManager.this.onCallConfirmed(call);
                break;
            case 5:
                AbstractSipCallsManager.this.onCallEnded(call);
                break;
            }
        }

        // Conference membership changes are ignored here, because handleMakeConference and
        // handleEndConference already manage the lists directly.
        @Override
        public void onConference(AbstractSipCall call, boolean conf) {

        }

        @Override
        public void onAudioMediaStateChanged(AbstractSipCall call, int mediaState) {
            AbstractSipCallsManager.this.onCallAudioMediaStateChanged(call, mediaState);
        }

        @Override
        public void onVideoMediaStateChanged(AbstractSipCall call, int videoMode) {
            AbstractSipCallsManager.this.onCallVideoMediaStateChanged(call, videoMode);
        }

        @Override
        public void onNotifyRemoteVideoOffer(AbstractSipCall call) {
            AbstractSipCallsManager.this.onCallRemoteVideoOffer(call);
        }

        @Override
        public void onMuteChanged(AbstractSipCall call, boolean mute) {
            AbstractSipCallsManager.this.onCallMute(call, mute);
        }

        @Override
        public void onDTMFSend(AbstractSipCall call, String s) {
            AbstractSipCallsManager.this.onCallDTMF(call, s);
        }
    };
    /**
     * Registered with the SIP manager in open and removed in close. Only registration results lead
     * to any action.
     */
    private final ISipManager.SipManagerListener mSipManagerListener = new InnerSipManagerListener();

    /**
     * Callback run against a call found by id in scheduleCallStateChange.
     */
    public static interface ISipCallStateChangeHandler {
        public void handleStateChange(ISipCall call);
    }

    /**
     * Forces a fixed state onto a call when run. It is used with state 5, the value that routes to
     * onCallEnded, after endCall and after a failed accept or video toggle. The cast means it
     * works only on AbstractSipCall instances.
     */
    protected static class SipCallStateChangeHandler implements ISipCallStateChangeHandler {
        private int mCallState;

        public SipCallStateChangeHandler(int callState) {
            super();
            mCallState = callState;
        }

        @Override
        public void handleStateChange(ISipCall call) {
            Log.v(String.format("AbstractSipCallsManager: handleStateChange call:%s state=%s", call,
                    AbstractSipCall.getStateDescription(mCallState)));
            AbstractSipCall sipCall = (AbstractSipCall) call;
            sipCall.setState(mCallState);
        }
    }


    /**
     * Only allocates the collections and the executor. The SIP manager is attached later by open.
     */
    protected AbstractSipCallsManager() {

        mCalls = new LinkedList<AbstractSipCall>();
        mConferences = new LinkedList<ConferenceCall>();
        mListeners = new CopyOnWriteArraySet<SipCallsManagerListener>();
        // The executor is given a reference to this manager, but it is only opened in open.
        mExecutor = new AsyncCallsManagerExecutor(this);
    }

    protected abstract void onStateChanged(ISipCall call, int lastState, int newState);

    /**
     * Reacts to registration results only. The open, ready, close and registration-started events
     * are ignored.
     */
    private class InnerSipManagerListener implements ISipManager.SipManagerListener {

        @Override
        public void onOpen(ISipManager sipManager) {

        }

        @Override
        public void onReady(ISipManager sipManger) {

        }

        @Override
        public void onClose(ISipManager sipManager) {

        }

        @Override
        public void onRegistrationStarted(ISipManager sipManager) {

        }

        @Override
        public void onRegistrationResult(ISipManager sipManager, int status, int code, String[] result) {

            // registration lost
            if (status == 0 && code != 0) {
                Log.d("AbstractSipCallsManager registration lost - ending all calls...");
                try {
                    // The list is copied inside the posted task, so endCall can be called for each
                    // entry without iterating the live list. endCall posts another task per call,
                    // so the actual removal happens later. A call that fails to end is logged, and
                    // the rest are still processed.
                    AbstractSipCallsManager.this.mExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            ISipCall[] calls = new ISipCall[AbstractSipCallsManager.this.mCalls.size()];
                            AbstractSipCallsManager.this.mCalls.toArray(calls);
                            for (ISipCall call : calls) {
                                try {
                                    AbstractSipCallsManager.this.endCall(call);
                                } catch (Exception e) {
                                    Log.w("AbstractSipCallsManager error ending call: " + call);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("AbstractSipCallsManager error while shceduling all calls end");
                }
            }
        }
    }

    /**
     * Returns the same executor, typed by its interface, for the thread checks and posts.
     */
    private IAsyncCallsManagerExecutor executor() {
        return mExecutor;
    }

    @Override
    public void registerListener(SipCallsManagerListener listener) {

        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(SipCallsManagerListener listener) {

        mListeners.remove(listener);
    }

    protected abstract AbstractSipCall createCall(SipUri uri, int type, boolean cameraOn);

    /**
     * Removes the call from the top-level list only. It does not notify listeners or touch
     * mActiveCall, so callers follow it with notifyOnCallsChanged or updateActiveCall.
     */
    protected void removeCall(AbstractSipCall call) {

        Log.v("AbstractSipCallsManager removing call: " + call);
        mCalls.remove(call);
    }

    /**
     * Makes the first list entry active, or clears the active call when the list is empty. For
     * example, with [A, B] left after the active call ended, A becomes active. handleSetActiveCall
     * then puts B on hold if A is confirmed.
     */
    private void updateActiveCall() {

        ISipCall newActiveCall = null;
        if (getCallsCount() > 0) {
            try {
                newActiveCall = getCall(0);
            } catch (Exception e) {
                Log.w("AbstractSipCallsManager: updating call error: " + e);
            }
        }

        handleSetActiveCall(newActiveCall);
    }

    protected List<AbstractSipCall> getCalls() {
        return mCalls;
    }

    /**
     * The executor is opened before the listener is registered, so a registration-lost result can
     * post its end-all task right away.
     */
    protected void open(ISipManager sipManager) {

        mExecutor.open();
        mSipManager = sipManager;
        mSipManager.registerListener(mSipManagerListener);
    }

    /**
     * The listener is unregistered first, so no registration-lost task is queued during teardown.
     * Calls are ended while mSipManager is still set, and the executor is closed last.
     */
    protected void close() {

        mSipManager.unregisterListener(mSipManagerListener);
        endAndRemoveAllCalls();
        mSipManager = null;
        mExecutor.close();
    }

    /**
     * The list and active call are cleared before each snapshot entry is ended. No listeners are
     * notified, and calls that later report an end are no longer in the list. handleEndCall
     * absorbs failures, so every call gets an end attempt.
     */
    private void endAndRemoveAllCalls() {

        Log.w("AbstractSipCallsManager ending and removing all calls");
        ISipCall[] calls = new ISipCall[mCalls.size()];
        mCalls.toArray(calls);
        mCalls.clear();
        mActiveCall = null;
        for (ISipCall call : calls) {
            handleEndCall(call);
        }
    }

    protected ISipManager getSipManager() {

        return mSipManager;
    }

    /**
     * Overridable factory for the conference entry used by handleMakeConference.
     */
    protected ConferenceCall createConferenceCall() {

        return new ConferenceCall();
    }

    /**
     * Works asynchronously. Only a failure to post raises SipCallsManagerException, and errors
     * during creation or dialing are only logged inside the task. Listeners learn of the new call
     * before mExecutor.makeCall starts dialing it.
     */
    @Override
    public final void makeCall(final SipUri uri, final boolean allowVideo) throws SipCallsManagerException {

        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {

                    boolean video = allowVideo;
                    try {
                        AbstractSipCall call = createOutgoingCall(uri, video);
                        // A null call means a native GSM call was in progress or addCall refused
                        // the call, either as a duplicate URI or because the list was full.
                        if (call != null) {
                            onOutgoingCall(call);
                            notifyOnCallsChanged();
                            mExecutor.makeCall(call);
                        }
                    } catch (Exception e) {
                        Log.w("AbstractSipCallsManager makeCall error: " + e);
                    }
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Same flow as makeCall, but it builds a parking call that carries replacesHeader and offers
     * no video choice.
     */
    @Override
    public final void makeCallToParking(final SipUri uri, final String replacesHeader)
            throws SipCallsManagerException {

        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        AbstractSipCall call = createOutgoingParkingCall(uri, replacesHeader);
                        if (call != null) {
                            onOutgoingCall(call);
                            notifyOnCallsChanged();
                            mExecutor.makeCall(call);
                        }
                    } catch (Exception e) {
                        Log.w("AbstractSipCallsManager makeCallToParking error: " + e);
                    }
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Limit on top-level entries, so a conference with several members counts as one.
     */
    abstract protected int getMaxCallsCount();

    /**
     * The listener is set before addCall. If addCall throws, the exception propagates and the new
     * call is not kept in the list.
     */
    protected final AbstractSipCall createCallAndAdd(SipUri uri, int type, boolean allowVideo) throws SipCallsManagerException {

        Log.d("AbstractSipCallsManager creating call: " + uri);
        executor().checkIfMainHandlerThread("createCallAndAdd");
        AbstractSipCall call = createCall(uri, type, allowVideo);
        call.setListener(mCallListener);
        addCall(call);
        return call;
    }

    protected abstract AbstractSipCall createParkingCall(SipUri uri, int type, String replacesHeader);

    /**
     * Parking counterpart of createCallAndAdd, with the same order: create, attach the listener,
     * then add.
     */
    protected final AbstractSipCall createParkingCallAndAdd(SipUri uri, int type, String replacesHeader)
            throws SipCallsManagerException {

        Log.d("AbstractSipCallsManager creating parking call: " + uri);
        executor().checkIfMainHandlerThread("createParkingCallAndAdd");
        AbstractSipCall call = createParkingCall(uri, type, replacesHeader);
        call.setListener(mCallListener);
        addCall(call);
        return call;
    }

    /**
     * Enforces one entry per URI. An existing entry with the same URI is replaced only if it is in
     * state 5, otherwise the new call is refused. The count limit is checked only when no entry
     * has the same URI. For example, with a limit of 2 and calls [A, B] where B is in state 5, a
     * new call to B's URI removes B and is added, and the size stays 2.
     */
    protected void addCall(AbstractSipCall call) throws SipCallsManagerException {

        Log.d("AbstractSipCallsManager adding call: " + call);
        executor().checkIfMainHandlerThread("addCall");
        SipUri uri = call.getUri();
        ISipCall existingCall = getCallByUri(uri);
        if (existingCall != null) {

            boolean canBeReplaced = existingCall.getState() == 5;
            if (!canBeReplaced) {
                throw new SipCallsManagerException(String.format("Call with uri %s already exists!", uri));
            } else {
                Log.v("AbstractSipCallsManager detected existing call with the same uri but it can be removed");
                mCalls.remove(existingCall);
                Log.v("AbstractSipCallsManager removed existing call: " + existingCall);
            }
        } else {

            // maximum count
            boolean canAddCall = isMaximumCallsCountReached();
            if (!canAddCall) {
                throw new SipCallsManagerException("Maximum calls count reached!");
            }
        }

        mCalls.add(call);
        Log.v("AbstractSipCallsManager added call: " + call);
    }

    /**
     * Returns the first top-level entry whose URI is equal. Calls inside a conference are not
     * searched.
     */
    private ISipCall getCallByUri(SipUri uri) {

        executor().checkIfMainHandlerThread("getCallByUri");
        for (AbstractSipCall call : mCalls) {
            if (call.getUri().equals(uri)) {
                return call;
            }
        }

        return null;
    }

    /**
     * Compares only the user part, so URIs that differ in other parts but share a user match.
     * scheduleIncomingCall uses this to find a call that an incoming one may replace.
     */
    private ISipCall getCallByUser(SipUri uri) {

        executor().checkIfMainHandlerThread("getCallByUser");
        String user = uri.getUser();
        for (AbstractSipCall call : mCalls) {
            if (call.getUri().getUser().equals(user)) {
                return call;
            }
        }

        return null;
    }

    /**
     * Sentinel id that handleMakeCall compares onMakeCall's result against and returns after a
     * failure.
     */
    protected abstract int getInvalidCallId();

    /**
     * Returns the list position of the first equal URI, or -1 when there is none.
     */
    private int getCallIndexByUri(SipUri uri) {
        executor().checkIfMainHandlerThread("getCallIndexByUri");
        for (int i = 0; i < mCalls.size(); i++) {
            ISipCall call = mCalls.get(i);
            if (call.getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    protected int getCallsCount() {

        executor().checkIfMainHandlerThread("getCallsCount");
        return mCalls != null ? mCalls.size() : 0;
    }

    /**
     * Counts confirmed top-level entries. A conference counts once, by its own isConfirmed.
     */
    protected int getConfirmedCallsCount() {

        executor().checkIfMainHandlerThread("getConfirmedCallsCount");
        int count = 0;
        for (ISipCall c : mCalls) {
            if (c.isConfirmed()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Throws for an index outside the list. updateActiveCall catches that case and logs it.
     */
    protected AbstractSipCall getCall(int i) {

        executor().checkIfMainHandlerThread("getCall");
        return mCalls.get(i);
    }

    private ISipCall getActiveCall() {

        executor().checkIfMainHandlerThread("getActiveCall");
        return mActiveCall;
    }

    // true while another call can still be added
    protected boolean isMaximumCallsCountReached() {
        executor().checkIfMainHandlerThread("isMaximumCallsCountReached");
        return mCalls.size() < getMaxCallsCount();
    }

    /**
     * Handed straight to the executor rather than posted as a task here. Any failure is wrapped.
     */
    @Override
    public final void acceptCall(ISipCall call, boolean allowVideo) throws SipCallsManagerException {

        Log.d(String.format("AbstractSipCallsManager acceptCall:%s", call));
        try {
            mExecutor.acceptCall(call, allowVideo);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * A call already in state 5 is only removed, and listeners are told. Otherwise a change to
     * state 5 is queued as a separate task and the executor is asked to end the call. The queued
     * task looks the call up by id when it runs.
     */
    @Override
    public final void endCall(final ISipCall call) throws SipCallsManagerException {

        Log.d(String.format("AbstractSipCallsManager endCall:%s", call));
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {

                    if (call.getState() == 5) {
                        Log.v("AbstractSipCallsManager ending already ended call");
                        removeCall((AbstractSipCall) call);
                        notifyOnCallsChanged();
                    } else {
                        scheduleCallStateChange(call.getId(), new SipCallStateChangeHandler(5));
                        mExecutor.endCall(call);
                    }
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Handed straight to the executor. Any failure is wrapped in SipCallsManagerException.
     */
    @Override
    public final void setCallHold(final ISipCall call, boolean hold) throws SipCallsManagerException {

        Log.d(String.format("AbstractSipCallsManager setCallHold:%s hold:%b", call, hold));
        try {
            mExecutor.setCallHold(call, hold);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Handed straight to the executor. Any failure is wrapped in SipCallsManagerException.
     */
    @Override
    public final void toggleVideoStream(ISipCall call) throws SipCallsManagerException {

        Log.d(String.format("AbstractSipCallsManager toggleVideoStream:%s", call));
        try {
            mExecutor.toggleVideoStream(call);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Handed straight to the executor. Any failure is wrapped in SipCallsManagerException.
     */
    @Override
    public final void sendDTMF(ISipCall call, String digits) throws SipCallsManagerException {

        Log.d(String.format("AbstractSipCallsManager sendDTMF call:%s", call));
        try {
            mExecutor.sendDTMF(call, digits);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Posted so that the change and the notification run in order with other queued list work. A
     * call that is not in mCalls is ignored, but listeners are still notified.
     */
    @Override
    public final void setActiveCall(final ISipCall active) throws SipCallsManagerException {

        Log.d(String.format("AbstractSipCallsManager setActiveCall call:%s", active));
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    handleSetActiveCall(active);
                    notifyOnCallsChanged();
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Null always clears the active call and fires onActiveCallChanged(null). A non-null call is
     * applied only if it differs from the current one and is a top-level entry. Otherwise nothing
     * happens and no callback fires, for example when the call is already active or is a
     * conference member.
     */
    protected void handleSetActiveCall(ISipCall active) {

        Log.d("AbstractSipCallsManager handleSetActiveCall: " + active);
        executor().checkIfMainHandlerThread("handleSetActiveCall");

        if (active == null) {

            mActiveCall = null;
            onActiveCallChanged(null);
        } else if (mActiveCall != active && mCalls.contains(active)) {

            mActiveCall = active;
            // Hold states are updated before listeners hear of the change, so they see the new
            // hold arrangement.
            updateHoldState(active);
            onActiveCallChanged((AbstractSipCall) active);
        }
    }

    /**
     * Acts only when the active call is confirmed. It then holds every other top-level entry and
     * unholds the active one, and a failure on any call is logged without stopping the rest. An
     * unconfirmed active call, such as one still ringing, leaves other calls untouched.
     */
    private void updateHoldState(ISipCall active) {
        if (mActiveCall.isConfirmed()) {
            for (AbstractSipCall call : mCalls) {
                if (call != active) {
                    try {
                        call.setHold(true);
                    } catch (Exception e) {
                        Log.w(String.format("AbstractSipCallsManager set call:%s hold:true error:%s ", call, e));
                    }
                }
            }

            // Unhold comes after the others are held, so the active call ends up as the only
            // unheld entry.
            try {
                ((AbstractSipCall) active).setHold(false);
            } catch (Exception e) {
                Log.w(String.format("AbstractSipCallsManager set active call:%s hold:false error:%s ", active, e));
            }
        }
    }

    @Override
    public final void transferCall(ISipCall call, SipUri uri) throws SipCallsManagerException {

        Log.d(String.format("AbstractSipCallsManager transferCall call:%s uri:%s", call, uri));
        try {
            mExecutor.transferCall(call, uri);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    @Override
    public final void transferCall(ISipCall call1, ISipCall call2) throws SipCallsManagerException {

        Log.d(String.format("AbstractSipCallsManager transferCall call1:%s call2:%s", call1, call2));
        try {
            mExecutor.transferCall(call1, call2);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Gathers every confirmed top-level entry into the new conference.
     */
    @Override
    public final void makeConference() throws SipCallsManagerException {

        Log.d(String.format("AbstractSipCallsManager makeConerence"));
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {

                    List<ISipCall> list = new LinkedList<ISipCall>();
                    for (ISipCall c : mCalls) {
                        if (c.isConfirmed() )
                            list.add(c);
                    }
                    handleMakeConference(list);
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * The result follows mCalls order, not the argument order. Argument calls that are unconfirmed
     * or not top-level are dropped. For example, with mCalls [A, B, C] and calls [C, A], both
     * confirmed, the list is [A, C].
     */
    @Override
    public final void makeConference(final List<ISipCall> calls) throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager makeConerence calls"));
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("AbstractSipCallsManager makeConference");
                    List<ISipCall> list = new LinkedList<ISipCall>();
                    for (ISipCall current : mCalls) {
                        for (ISipCall c : calls) {
                            if (current.equals(c) && current.isConfirmed()) {
                                list.add(current);
                            }
                        }
                    }

                    handleMakeConference(list);
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * With fewer than two calls it only logs. Nothing changes and no listener is notified.
     */
    private void handleMakeConference(List<ISipCall> calls) {

        Log.d("AbstractSipCallsManager makeConference: " + calls.toString());

        if (calls.size() < 2) {
            Log.w("Conference can be created with at least 2 calls");
        } else {

            // From here the lists are changed, so this must run where the executor's thread check
            // expects.
            executor().checkIfMainHandlerThread("handleMakeConference");

            AbstractSipCall active = null;

            // new conference
            ConferenceCall conference = createConferenceCall();
            conference.setListener(mCallListener);

            // unhold all calls
            for (AbstractSipCall call : mCalls) {
                try {
                    call.setHold(false);
                } catch (ISipCall.SipCallException e) {
                    Log.e(e);
                }
                if (mActiveCall == call) {
                    active = call;
                }
            }

            // remove calls and add them to conference
            for (ISipCall c : calls) {
                AbstractSipCall call = (AbstractSipCall) c;
                mCalls.remove(call);
                conference.addCall(call);
            }

            // remember the previously active call inside the conference
            conference.setActiveCall(active);

            // add conference to calls
            mCalls.add(conference);
            mConferences.add(conference);

            onConferenceStart(conference);

            // The conference is now in mCalls, so handleSetActiveCall accepts it. Its confirmed
            // state decides whether the remaining top-level calls are held.
            handleSetActiveCall(conference);
            notifyOnCallsChanged();
        }
    }

    /**
     * The call remembered by the conference becomes active only when the conference was active.
     * Otherwise the first entry is chosen. handleEndConference has already notified listeners of
     * the list change.
     */
    @Override
    public final void endConference(final ConferenceCall conference) throws SipCallsManagerException {
        try {
            mExecutor.post(new Runnable() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void run() {

                    ISipCall newActive = handleEndConference(conference);
                    if (newActive != null)
                        handleSetActiveCall(newActive);
                    else
                        updateActiveCall();
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Dissolves a conference. The conference's listener is cleared, the conference is removed from
     * both lists, and its members return to the end of mCalls in conference order. Every member
     * except the remembered active one is held. For example, for an active conference whose
     * remembered call is B, with members [A, B], A is held, B is returned, and mCalls gains A then
     * B.
     */
    private ISipCall handleEndConference(ConferenceCall conference) {

        Log.d("AbstractSipCallsManager endConference: " + conference);
        executor().checkIfMainHandlerThread("handleEndConference");

        AbstractSipCall active;

        // end conference

        onConferenceEnd(conference);

        if (mActiveCall == conference) {
            active = conference.getActiveCall();
        } else {
            active = null;
        }

        // The member array is copied first because removeCall changes the conference's own list
        // during the loop.
        Object[] calls = conference.getCalls().toArray();

        // remove conference call
        conference.setListener(null);
        mCalls.remove(conference);

        // get calls from conference and hold other
        for (Object o : calls) {

            AbstractSipCall call = (AbstractSipCall) o;
            if (call != active) {
                try {
                    call.setHold(true);
                } catch (ISipCall.SipCallException e) {
                    Log.e(e);
                }
            }
            conference.removeCall(call);
            mCalls.add(call);
        }

        // remove from conferences
        mConferences.remove(conference);
        notifyOnCallsChanged();

        Log.v("AbstractSipCallsManager active call taken from conference: " + active);
        return active;
    }

    /**
     * Number of conferences currently formed.
     */
    protected int getConferenceCount() {
        executor().checkIfMainHandlerThread("getConferenceCount");
        return mConferences.size();
    }

    /**
     * Throws for an index outside mConferences.
     */
    protected ConferenceCall getConference(int i) {

        executor().checkIfMainHandlerThread("getConference");
        return mConferences.get(i);
    }

    /**
     * Called after the call is added and before dialing starts.
     */
    protected void onOutgoingCall(ISipCall call) {
        executor().checkIfMainHandlerThread("onOutgoingCall");
        // template method called on main handler callback on outgoingCall
        for (SipCallsManagerListener l : mListeners)
            l.onOutgoingCall(call);
    }

    /**
     * mCalls already contains the new call, so a size above 1 means another entry exists. For
     * example, one existing call plus the new one gives 2, and a knock plays instead of a ring.
     */
    protected void onIncomingCall(ISipCall call) {
        executor().checkIfMainHandlerThread("onIncomingCall");
        // template method called on main handler callback on incomingCall
        for (SipCallsManagerListener l : mListeners)
            l.onIncomingCall(call);

        if (mCalls.size() > 1) {
            mSipManager.getAudioManager().startKnocking(call);
        } else {
            mSipManager.getAudioManager().startRinging(call);
        }
    }

    /**
     * Posted, so listeners are notified from the executor like the other list events.
     */
    protected void onCallRinging(final AbstractSipCall call) {
        mExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners)
                    l.onCallRinging(call);
            }
        });
    }

    /**
     * Stops every tone for this call, then reapplies hold state for the current active call. A
     * newly confirmed active call then puts the other entries on hold.
     */
    protected void onCallConfirmed(final AbstractSipCall call) {
        Log.d(String.format("AbstractSipCallsManager onCallConfirmed:%s", call));
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    for (SipCallsManagerListener l : mListeners)
                        l.onCallConfirmed(call);

                    ISipAudioManager audioManager = mSipManager.getAudioManager();
                    audioManager.stopRinging(call);
                    audioManager.stopKnocking(call);
                    audioManager.stopDialing(call);

                    updateHoldState(mActiveCall);
                }
            });
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager error onCallConfirmed: " + e);
        }
    }

    /**
     * The active call is taken from a dissolved conference when there is one; otherwise the first
     * entry is chosen. Listeners are then notified.
     */
    protected void onCallEnded(final AbstractSipCall call) {
        Log.d(String.format("AbstractSipCallsManager onCallEnded:%s", call));
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {

                    ISipCall active = handleEndedCall(call);
                    if (active != null) {
                        handleSetActiveCall(active);
                    } else {
                        updateActiveCall();
                    }

                    notifyOnCallsChanged();
                }
            });
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager error onCallEnded: " + e);
        }
    }

    /**
     * For a conference member, listeners are told, the member leaves the conference, and a
     * conference with one or no members left is dissolved, returning its remembered call. A
     * standalone call is removed only if its last error is 0 or it is incoming, so other ended
     * outgoing calls stay listed. Returns null when no conference was dissolved.
     */
    private ISipCall handleEndedCall(AbstractSipCall call) {

        ConferenceCall conference;
        ISipCall active = null;

        ISipAudioManager audioManager = mSipManager.getAudioManager();
        audioManager.stopRinging(call);
        audioManager.stopKnocking(call);
        audioManager.stopDialing(call);

        final boolean isConference = call.inConference();
        if (isConference) {
            conference = (ConferenceCall) call.getParent();

            for (SipCallsManagerListener l : mListeners) l.onCallEnded(call);

            if (conference != null) {
                conference.removeCall(call);

                // For example, a three-member conference that loses one member keeps going with
                // two. Losing one more leaves one, which dissolves it.
                if (conference.getCallsCount() <= 1) {
                    active = handleEndConference(conference);
                }
            }
        } else {

            // remove call
            if (call.getLastError() == 0 || call.isIncomingCall())
                removeCall(call);

            for (SipCallsManagerListener l : mListeners) l.onCallEnded(call);
        }

        return active;
    }

    /**
     * Media state 1 stops every tone and the hold music for the call. State 3 starts hold music,
     * and other values are ignored.
     */
    protected void onCallAudioMediaStateChanged(final AbstractSipCall call, final int mediaState) {
        Log.d(String.format("AbstractSipCallsManager onMediaState:%s mediaState:%d", call, mediaState));
        mExecutor.post(new Runnable() {
            @Override
            public void run() {
                ISipAudioManager audioManager = mSipManager.getAudioManager();
                switch (mediaState) {
                case 1:
                    audioManager.stopRinging(call);
                    audioManager.stopKnocking(call);
                    audioManager.stopDialing(call);
                    audioManager.stopPlayOnHoldMusic(call);
                    break;
                case 3:
                    audioManager.startPlayOnHoldMusic(call);
                    break;
                }
            }
        });
    }

    /**
     * Posted forward of the mute change to every listener.
     */
    protected void onCallMute(final AbstractSipCall call, final boolean mute) {

        Log.d(String.format("AbstractSipCallsManager onCallMute:%s mute:%b", call, mute));
        mExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallMute(call, mute);
                }
            }
        });
    }

    /**
     * Posted forward of the video media state to every listener.
     */
    protected void onCallVideoMediaStateChanged(final AbstractSipCall call, final int videoMediaState) {

        Log.d(String.format("AbstractSipCallsManager onCallVideoMode:%s videoMediaState:%d", call, videoMediaState));
        mExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallVideoMediaStateChanged(call, videoMediaState);
                }
            }
        });
    }

    /**
     * Posted forward of the remote video offer to every listener.
     */
    protected void onCallRemoteVideoOffer(final AbstractSipCall call) {

        Log.d(String.format("AbstractSipCallsManager onCallRemoteVideoOffer:%s ", call));
        mExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallRemoteVideoOffer(call);
                }
            }
        });
    }

    /**
     * Posted forward of the received digits to every listener.
     */
    protected void onCallDTMF(final AbstractSipCall call, final String digits) {

        Log.d(String.format("AbstractSipCallsManager onCallDTFM:%s digits:%s", call, digits));
        mExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallDTMF(call, digits);
                }
            }
        });
    }

    /**
     * Runs inline in the caller, which is handleSetActiveCall, so it notifies listeners before
     * that method returns.
     */
    protected void onActiveCallChanged(AbstractSipCall active) {

        Log.d(String.format("AbstractSipCallsManager onActiveCallChanged:%s", active));
        for (SipCallsManagerListener l : mListeners)
            l.onActiveCallChanged(active);
    }

    /**
     * Called only after onTransferCall succeeds.
     */
    protected void onCallTransfered(ISipCall call, SipUri uri) {

        Log.d(String.format("AbstractSipCallsManager onCallTransferred:%s uri:%s", call, uri));
        for (SipCallsManagerListener l : mListeners)
            l.onCallTransfer(call, uri);
    }

    protected void onCallTransfered(ISipCall call1, ISipCall call2) {

        Log.d(String.format("AbstractSipCallsManager onCallTransferred:%s call2:%s", call1, call2));
        for (SipCallsManagerListener l : mListeners)
            l.onCallTransfer(call1, call2);
    }

    protected void onConferenceStart(ConferenceCall conference) {

        Log.d(String.format("AbstractSipCallsManager onConferenceStart:%s", conference));
        for (SipCallsManagerListener l : mListeners)
            l.onConferenceStart(conference);
    }

    protected void onConferenceEnd(ConferenceCall conference) {

        Log.d(String.format("AbstractSipCallsManager onConferenceEnd:%s", conference));
        for (SipCallsManagerListener l : mListeners)
            l.onConferenceEnd(conference);
    }

    /**
     * Returns null when a native GSM call is in progress or creation fails. makeCall then skips
     * notification and dialing.
     */
    private AbstractSipCall createOutgoingCall(SipUri uri, boolean isVideo) {

        AbstractSipCall call = null;
        try {
            Log.d(String.format("AbstractSipCallsManager: create call: %s", uri.getUriStringWithScheme()));
            if (isNativeGsmCallInProgress()) {
                Log.w("AbstractSipCallsManager: call create failed, GSM call in progress");
            } else {
                call = createCallAndAdd(uri, 1, isVideo);
            }
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager: create call error: " + e);
        }

        return call;
    }

    protected abstract void onAcceptCall(ISipCall call, boolean allowVideo) throws ISipCall.SipCallException;

    protected abstract int onMakeCall(ISipCall call) throws ISipCall.SipCallException;

    protected abstract void onEndCall(ISipCall call) throws ISipCall.SipCallException;
    protected abstract void onRejectCall(ISipCall call);

    protected abstract void onSendDTMF(ISipCall call, String digits) throws ISipCall.SipCallException;

    protected abstract void onTransferCall(ISipCall call, SipUri uri) throws ISipCall.SipCallException;

    protected abstract void onTransferCall(ISipCall call1, ISipCall call2) throws ISipCall.SipCallException;

    protected abstract void onToggleCallVideoStream(ISipCall call) throws ISipCall.SipCallException;

    protected abstract void onSetCallHold(ISipCall call, boolean hold) throws ISipCall.SipCallException;

    /**
     * A valid id means the call is made active in a later posted task, not in the current one. An
     * exception ends the call and returns the invalid id. An invalid id returned without an
     * exception leaves the call in the list.
     */
    protected int handleMakeCall(final ISipCall call) {
        int id;
        try {
            Log.d(String.format("AbstractSipCallsManager: handleMakeCall: %s", call.getUri().getUriStringWithScheme()));
            id = onMakeCall(call);
            if (id != getInvalidCallId()) {

                // schedule set active
                mExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        handleSetActiveCall(call);
                    }
                });
            }
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager make call error: " + e);

            try {
                handleEndCall(call);
            } catch (Exception e1) {
                Log.w("AbstractSipCallsManager end call error: " + e);
            }

            id = getInvalidCallId();
        }

        return id;
    }

    /**
     * Parking counterpart of createOutgoingCall, with the same GSM check and null result on
     * failure.
     */
    private AbstractSipCall createOutgoingParkingCall(SipUri uri, String replacesHeader) {

        AbstractSipCall call = null;
        try {
            Log.d(String.format("AbstractSipCallsManager: create call: %s", uri.getUriStringWithScheme()));
            if (isNativeGsmCallInProgress()) {
                Log.w("AbstractSipCallsManager: call create failed, GSM call in progress");
            } else {
                call = createParkingCallAndAdd(uri, 1, replacesHeader);
            }
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager: create call error: " + e);
        }

        return call;
    }

    /**
     * Ends the call through the subclass and only logs a failure. The lists are left unchanged.
     */
    protected void handleEndCall(ISipCall call) {

        Log.d("AbstractSipCallsManager handleEndCall: " + call);
        try {
            onEndCall(call);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager end call error: " + e);
        }
    }

    /**
     * If acceptance fails, a change to state 5 is queued. Ringing, knocking and dialing tones stop
     * in both cases.
     */
    protected void handleAcceptCall(ISipCall call, boolean allowVideo) {
        Log.d("AbstractSipCallsManager handleAcceptCall: " + call);
        try {
            onAcceptCall(call, allowVideo);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager handleAcceptCall error: " + e);
            scheduleCallStateChange(call.getId(), new SipCallStateChangeHandler(5));
        }

        ISipAudioManager audioManager = mSipManager.getAudioManager();
        audioManager.stopRinging(call);
        audioManager.stopKnocking(call);
        audioManager.stopDialing(call);
    }

    /**
     * Unholding is refused while a native GSM call is in progress, but holding is always
     * attempted. If the hook throws, the call is ended.
     */
    protected void handleSetCallHold(final ISipCall call, boolean hold) {

        Log.d(String.format("AbstractSipCallsManager - handleSetCallHold hold: %b call: %s", hold, call));
        if (!hold && isNativeGsmCallInProgress()) {
            Log.w("AbstractSipCallsManager Unholding calls while gsm call is in progress is blocked!");
        } else {
            try {
                onSetCallHold(call, hold);
            } catch (Exception e) {
                try {
                    handleEndCall(call);
                } catch (Exception e1) {

                }
            }
        }
    }

    /**
     * A value of 0 means no native GSM call is in progress, and any other value blocks new calls
     * and unholding.
     */
    protected abstract int getGsmCallState();

    private boolean isNativeGsmCallInProgress() {
        return getGsmCallState() != 0;
    }

    /**
     * A DTMF failure is only logged and does not affect the call.
     */
    protected void handleSendDTMF(ISipCall call, String digits) {
        Log.d(String.format("AbstractSipCallsManager - handleSendDTFM digits: %s call: %s", digits, call));
        try {
            onSendDTMF(call, digits);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager send dtmf error: " + e);
        }
    }

    /**
     * If the toggle fails, the call is ended. If ending also throws SipCallException, a local
     * change to state 5 is queued instead.
     */
    protected void handleToggleCallVideoStream(final ISipCall call) {
        Log.d(String.format("AbstractSipCallsManager - handleSetCallVideo call: %s", call));
        try {

            onToggleCallVideoStream(call);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager set video error: " + e);
            try {
                onEndCall(call);
            } catch (ISipCall.SipCallException e1) {
                scheduleCallStateChange(call.getId(), new SipCallStateChangeHandler(5));
            }
        }
    }

    /**
     * Listeners hear of the transfer only after onTransferCall succeeds.
     */
    protected void handleTransferCall(ISipCall call, SipUri uri) {

        Log.d(String.format("AbstractSipCallsManager - handleTransferCall uri: %s call: %s", uri, call));
        executor().checkIfMainHandlerThread("handleTransferCall");
        try {
            onTransferCall(call, uri);
            onCallTransfered(call, uri);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager transfer call error: " + e);
        }
    }

    protected void handleTransferCall(ISipCall call1, ISipCall call2) {

        Log.d(String.format("AbstractSipCallsManager - handleTransferCall call1: %s call2: %s", call1, call2));
        executor().checkIfMainHandlerThread("handleTransferCall");
        try {
            onTransferCall(call1, call2);
            onCallTransfered(call1, call2);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager transfer call error: " + e);
        }
    }

    /**
     * Holds the active call when a GSM call is in progress and asks to unhold it when none is.
     * handleSetCallHold refuses the unhold until the GSM state reads 0. Only the active entry is
     * affected.
     */
    protected void scheduleGsmCallStateChange() {
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {

                    // update call hold state
                    ISipCall activeCall = getActiveCall();
                    if (activeCall != null) {
                        boolean gsmCallInProgress = isNativeGsmCallInProgress();
                        Log.w(String.format("SipCallsManager - phone state changed - gsm call in progress: %b", gsmCallInProgress));
                        try {
                            handleSetCallHold(activeCall, gsmCallInProgress);
                        } catch (Exception e) {
                            Log.w("AbstractSipCallsManager error while setCallHold: " + activeCall);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager notifyGsmCallStateChange error: " + e);
        }
    }

    /**
     * Rejection is checked in this order: GSM call in progress, then the user's own URI. After
     * that an existing call with the same user may be replaced, and then the call is added. If
     * addCall fails, the call is rejected. handleSetActiveCall then ignores it, and onIncomingCall
     * is skipped.
     */
    @Override
    public void scheduleIncomingCall(final AbstractSipCall incomingCall) throws SipCallsManagerException {

        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("AbstractSipCallsManager scheduling handle of incoming call: " + String.valueOf(incomingCall));
                    if (isNativeGsmCallInProgress()) {
                        Log.w("AbstractSipCallsManager - incoming call: GSM call in progress... rejecting");
                        onRejectCall(incomingCall);
                    } else if (isMyUri(incomingCall.getUri())) {
                        Log.w("AbstractSipCallsManager - incoming call: call on own uri... rejecting");
                        onRejectCall(incomingCall);
                    } else {

                        if (incomingCall.canReplaceExistingCall()) {
                            ISipCall existingCall = getCallByUser(incomingCall.getUri());
                            Log.w("AbstractSipCallsManager incoming call canReplaceExisting:true existing: " + existingCall);
                            if (existingCall != null) {
                                // The existing call is processed as ended locally, with conference
                                // handling, removal and listener callbacks, before the executor is
                                // asked to end it.
                                handleEndedCall((AbstractSipCall) existingCall);
                                executor().endCall(existingCall);
                            }
                        }

                        try {
                            addCall(incomingCall);
                            // The listener is attached only after the call is accepted into the
                            // list.
                            incomingCall.setListener(mCallListener);
                        } catch (SipCallsManagerException e) {
                            Log.w("AbstractSipCallsManager - incoming call could not be added... rejecting: " + e);
                            onRejectCall(incomingCall);
                        }

                        handleSetActiveCall(incomingCall);
                        notifyOnCallsChanged();
                        if (mCalls.contains(incomingCall))
                            onIncomingCall(incomingCall);
                    }
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException();
        }
    }

    /**
     * Compares against the profile URI from the application-wide SIP manager, not against
     * mSipManager.
     */
    private boolean isMyUri(Uri uri) {
        Uri myUri = VippieApplication.getSipManager().getSipProfile().getSipUri();
        return uri.equals(myUri);
    }

    /**
     * Sends a snapshot to this one listener only, for example one that has just registered.
     */
    @Override
    public void requestCalls(final SipCallsManagerListener listener) throws SipCallsManagerException {
        try {
            executor().post(new Runnable() {
                @Override
                public void run() {
                    notifyOnCallsChanged(listener);
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Listeners get an array copy, so later list changes do not alter what they received.
     */
    protected void notifyOnCallsChanged() {
        Log.d("AbstractSipCallsManager notifying that calls have changed");
        executor().checkIfMainHandlerThread("notifyOnCallsChanged");

        ISipCall[] calls = new ISipCall[mCalls.size()];
        mCalls.toArray(calls);
        for (SipCallsManagerListener l : mListeners) {
            l.onCalls(calls, mActiveCall);
        }
    }

    /**
     * Single-listener form of the notification, used by requestCalls.
     */
    private void notifyOnCallsChanged(SipCallsManagerListener listener) {
        executor().checkIfMainHandlerThread("notifyOnCallsChanged");
        ISipCall[] calls = new ISipCall[mCalls.size()];
        mCalls.toArray(calls);
        listener.onCalls(calls, mActiveCall);
    }


    /**
     * Searches top-level calls and one level into conferences. A conference entry's own id is
     * never compared, only its members' ids. Returns null when nothing matches.
     */
    protected ISipCall getCallById(int id) {
        for (AbstractSipCall c : getCalls()) {
            if (c instanceof ConferenceCall) {
                ConferenceCall conference = (ConferenceCall) c;
                for (int i = 0, n = conference.getCallsCount(); i < n; i++) {
                    ISipCall call = conference.getCall(i);
                    if ( call.getId() == id )
                        return call;
                }
            } else {
                if ( c.getId() == id ) {
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * The id is resolved when the task runs, not when it is queued, so a call removed in between
     * is logged as missing. Listeners are notified in both cases. A failure to post propagates to
     * the caller.
     */
    protected void scheduleCallStateChange(final int callId, final ISipCallStateChangeHandler handler) {

        executor().post(new Runnable() {

            @Override
            public void run() {
                ISipCall call = getCallById(callId);
                if (call != null) {
                    try {
                        handler.handleStateChange(call);
                    } catch (Exception e) {
                        Log.e(String.format("AbstractSipCallsManager call state change handling error:%s handler:%s", e, handler));
                    }
                } else {
                    Log.w(String.format("AbstractSipCallsManager call state change handling error: call with id:%d not found", callId));
                }
                notifyOnCallsChanged();
            }
        });
    }
}
