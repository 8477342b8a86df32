/*
 * Declares a callback-call service: clients register listeners, start a call with credentials and
 * two numbers, and later hang up or end the session, while listeners receive status, start,
 * hang-up, end and error events.
 */
package com.dalromex.vcall.features.callback;

public interface ICallbackHandler {

	public interface ICallbackListener {
        public void onStatusChanged(int code, String text);
        public void onCallStarted();
        public void onCallHangUp();
        public void onCallEnd();
        public void onCallError(String text);
    }

	public void registerListener(ICallbackListener listener);
	public void unregisterListener(ICallbackListener listener);	
	public void call(String userName, String password, String srcNumber, String dstNumber, int type);
	public void hangUp();
	public void end(); 
	public boolean isLogedin();
	
}
