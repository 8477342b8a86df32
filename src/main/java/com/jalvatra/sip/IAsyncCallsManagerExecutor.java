/*
 * Contract for queuing call operations onto background threads and for running work on a main
 * thread or on the thread tied to one call id, with open and close bounding when work is accepted.
 */
package com.jalvatra.sip;

public interface IAsyncCallsManagerExecutor {
	void checkIfMainHandlerThread(String code);
	void makeCall(ISipCall call);
	void endCall(ISipCall call);
	void acceptCall(ISipCall call, boolean activeVideo);
	void setCallHold(ISipCall call, boolean localHold);
	void toggleVideoStream(ISipCall call);
	void sendDTMF(ISipCall call, String digits);
	void transferCall(ISipCall call, SipUri dst);
	void transferCall(ISipCall fromCall, ISipCall toCall);
	void open();
	void close();
	void post(Runnable runnable);
	void post(int id, Runnable runnable);
}
