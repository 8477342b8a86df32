/*
 * Runs call operations on background Looper threads, with one worker per call, so that work for
 * the same call runs in the order it was requested. Each public call operation finds or creates a
 * CallHandler keyed by the call's URI, or by numeric id for post(int, Runnable). It then enqueues
 * a Message, which the worker's InnerHandler later dispatches to the matching handle* method of
 * the calls manager. Workers are only handed out between open() and close(), and close() quits
 * every worker Looper and the separate main Looper, then forgets the workers. The main handler
 * runs plain Runnables from post(Runnable) on its own lazily created thread.
 */
package com.jalvatra.sip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalromex.vcall.util.LooperCreator;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.Vector;

public class AsyncCallsManagerExecutor implements IAsyncCallsManagerExecutor {
	/**
	 * Workers are found by linear search, and the lookup and close paths lock both the executor
	 * and this vector.
	 */
	private final Vector<CallHandler> mCallHandlers = new Vector<AsyncCallsManagerExecutor.CallHandler>();
	private final CallsManagerHandler mMainHandler = new CallsManagerHandler();
	/**
	 * Set by open() and cleared by close(); while false, requestCallHandler returns null instead
	 * of creating a worker.
	 */
	private boolean mIsOpened;
	private AbstractSipCallsManager mCallsManager;

	public AsyncCallsManagerExecutor(AbstractSipCallsManager callsManager) {
		mCallsManager = callsManager;
	}

	/**
	 * Only logs and never throws: it warns if the main looper thread has not been created yet,
	 * which happens on the first post(Runnable), and logs an error when the caller is on another
	 * thread.
	 */
	public void checkIfMainHandlerThread(String where) {
		Thread thread = mMainHandler.mHandlerThread;

		if (null == thread) {
			Log.w("AsyncCallsManagerExecutor main handler thread not yet created");
			return;
		}

		if (!Thread.currentThread().equals(thread)) {
			Log.e("AsyncCallsManagerExecutor NOT A MAIN HANDLER THREAD code: " + where);
		}
	}

	@Override
	synchronized public void makeCall(ISipCall call) {
		// Keying the worker by URI means later end, hold or transfer requests for the same URI
		// queue behind this make request on the same thread.
		CallHandler callHandler = requestCallHandler(call.getUri());

		callHandler.scheduleMakeCall(call);
	}

	@Override
	synchronized public void endCall(ISipCall call) {
		CallHandler callHandler = requestCallHandler(call.getUri());

		callHandler.scheduleEndCall(call);
	}

	@Override
	synchronized public void acceptCall(ISipCall call, boolean activeVideo) {
		CallHandler callHandler = requestCallHandler(call.getUri());

		callHandler.scheduleAcceptCall(call, activeVideo);
	}

	@Override
	synchronized public void setCallHold(ISipCall call, boolean localHold) {
		CallHandler callHandler = requestCallHandler(call.getUri());

		callHandler.scheduleSetHold(call, localHold);
	}

	@Override
	synchronized public void toggleVideoStream(ISipCall call) {
		CallHandler callHandler = requestCallHandler(call.getUri());

		callHandler.scheduleToggleVideoStream(call);
	}

	@Override
	synchronized public void sendDTMF(ISipCall call, String digits) {
		CallHandler callHandler = requestCallHandler(call.getUri());

		callHandler.scheduleSendDTMF(call, digits);
	}

	@Override
	synchronized public void transferCall(ISipCall call, SipUri dst) {
		CallHandler callHandler = requestCallHandler(call.getUri());

		callHandler.scheduleTransferCall(call, dst);
	}

	@Override
	synchronized public void transferCall(ISipCall fromCall, ISipCall toCall) {
		CallHandler callHandler = requestCallHandler(fromCall.getUri());

		callHandler.scheduleTransferCall(fromCall, toCall);
	}

	@Override
	synchronized public void post(int callId, Runnable runnable) {
		// Looked up by numeric id, which a worker only gets after a successful makeCall; an
		// unknown id creates a fresh worker whose uri stays null.
		CallHandler callHandler = requestCallHandler(callId);
		callHandler.schedule(runnable);
	}

	synchronized private CallHandler requestCallHandler(Uri uri) {
		CallHandler result = null;

		if (mIsOpened) {

			synchronized (mCallHandlers) {
				// find if there exist any worker of this uri
				for (CallHandler callHandler : mCallHandlers) {
					// equals is called on the requested URI, so workers created by id, whose uri
					// is null, never match a URI lookup.
					if (uri.equals(callHandler.uri)) {
						result = callHandler;
						break;
					}
				}

				if (null == result) {
					result = new CallHandler();
					result.uri = uri;
					mCallHandlers.add(result);
				}
			}
		}

		return result;
	}

	synchronized private CallHandler requestCallHandler(int callId) {
		CallHandler result = null;

		if (mIsOpened) {

			synchronized (mCallHandlers) {
				// find if there exist any worker of this call id
				for (CallHandler callHandler : mCallHandlers) {
					// A worker's id starts as the manager's invalid id and changes only when
					// handleMakeCall returns a valid one; for example, after a make returns 3,
					// post(3, r) reuses this worker.
					if (callHandler.id == callId) {
						result = callHandler;
						break;
					}
				}

				if (null == result) {
					result = new CallHandler();
					result.id = callId;
					mCallHandlers.add(result);
				}
			}
		}

		return result;
	}

	@Override
	synchronized public void open() {
		mIsOpened = true;
	}

	@Override
	synchronized public void close() {
		mIsOpened = false;
		// The main looper is quit before the workers, and messages still queued on a quit looper
		// are dropped rather than run.
		mMainHandler.close();

		synchronized (mCallHandlers) {
			for (CallHandler callHandler : mCallHandlers) {
				callHandler.close();
			}

			// After clearing, a later open() starts with fresh workers on new threads.
			mCallHandlers.clear();
		}
	}

	@Override
	public void post(Runnable runnable) {
		// The first call creates the main looper thread.
		mMainHandler.requestHandler().post(runnable);
	}

	/**
	 * Owns the single looper shared by post(Runnable), and records its thread for
	 * checkIfMainHandlerThread.
	 */
	private class CallsManagerHandler {
		private Handler mHandler;
		private Thread mHandlerThread;

		private CallsManagerHandler() {
		}

		/**
		 * Synchronized so that concurrent first callers create only one looper; after close() the
		 * handler is null, so the next call builds a new looper and thread.
		 */
		synchronized private Handler requestHandler() {
			if (null == mHandler) {
				LooperCreator looperCreator = new LooperCreator();
				mHandler = new InnerHandler(looperCreator.getLooper());
				mHandlerThread = looperCreator.getLooperThread();
			}

			return mHandler;
		}

		synchronized public void close() {
			if (mHandler != null) {
				mHandler.getLooper().quit();
				mHandler = null;
			}
		}

		private class InnerHandler extends Handler {
			public InnerHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Runnables posted to this handler run through their own callback and never reach
				// this switch, which handles no message codes.
				switch (msg.what) {
					default:
						break;
				}
			}
		}
	}

	/**
	 * Per-call worker owning one lazily created looper thread whose queue orders the operations
	 * for one URI or call id. Each schedule* method packs its arguments into a Message, and
	 * InnerHandler unpacks them on the worker thread and calls the manager's matching handle*
	 * method, logging and swallowing any exception.
	 */
	private class CallHandler {
		private static final int MSG_MAKE_CALL = 1;
		private static final int MSG_END_CALL = 2;
		private static final int MSG_ACCEPT_CALL = 3;
		private static final int MSG_CALL_SET_HOLD = 4;
		private static final int MSG_CALL_SET_VIDEO = 5;
		/**
		 * volatile because makeCall writes it on the worker thread, while lookups on caller
		 * threads read it.
		 */
		public volatile int id = mCallsManager.getInvalidCallId();
		private Handler mHandler;
		public Uri uri;

		public CallHandler() {
			super();
		}

		synchronized public void close() {
			if (mHandler != null) {
				mHandler.getLooper().quit();
				mHandler = null;
			}
		}

		/**
		 * Drops only queued make-call messages; other queued operations for this call still run.
		 */
		public void removeAllPendingMessages() {
			Handler handler = requestHandler();
			handler.removeMessages(MSG_MAKE_CALL);
		}

		public void scheduleMakeCall(ISipCall call) {
			Handler handler = requestHandler();
			Message msg = handler.obtainMessage(MSG_MAKE_CALL, call);
			handler.sendMessage(msg);
		}

		private static final int MSG_CALL_SEND_DTMF = 6;

		/**
		 * Lazily creates this worker's looper thread; after close() the next schedule call creates
		 * a new one.
		 */
		synchronized private Handler requestHandler() {
			if (null == mHandler) {
				LooperCreator looperCreator = new LooperCreator();
				mHandler = new InnerHandler(looperCreator.getLooper());
			}

			return mHandler;
		}

		private void makeCall(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;

				int callId = mCallsManager.handleMakeCall(call);

				// Only a valid id is adopted, so a failed make leaves the worker reachable by URI
				// but not by id.
				if (mCallsManager.getInvalidCallId() != callId) {
					this.id = callId;
				}
			} catch (Exception e) {
				Log.w("AsyncCallHandler - makeCall: " + e);
				// After a failure, any further make requests already queued for this worker are
				// discarded.
				removeAllPendingMessages();
			}
		}

		public void scheduleEndCall(ISipCall call) {
			Handler handler = requestHandler();
			Message msg = handler.obtainMessage(MSG_END_CALL, call);
			handler.sendMessage(msg);
		}

		private void endCall(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				mCallsManager.handleEndCall(call);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - endCall: " + e);
			}
		}

		public void scheduleAcceptCall(ISipCall call, boolean activeVideo) {
			Handler handler = requestHandler();
			// The boolean travels as arg1, 1 for true and 0 for false, and acceptCall decodes it
			// as arg1 == 1.
			Message msg = handler.obtainMessage(MSG_ACCEPT_CALL, activeVideo ? 1 : 0, 0, call);
			handler.sendMessage(msg);
		}

		private void acceptCall(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				boolean activeVideo = msg.arg1 == 1;
				mCallsManager.handleAcceptCall(call, activeVideo);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - acceptCall: " + e);
			}
		}

		public void scheduleSetHold(ISipCall call, boolean hold) {
			Handler handler = requestHandler();
			Message msg = handler.obtainMessage(MSG_CALL_SET_HOLD, hold ? 1 : 0, 0, call);
			handler.sendMessage(msg);
		}

		private void setHold(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				boolean hold = msg.arg1 == 1;
				mCallsManager.handleSetCallHold(call, hold);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - setCallHold: " + e);
			}
		}

		public void scheduleToggleVideoStream(ISipCall call) {
			Handler handler = requestHandler();
			Message msg = handler.obtainMessage(MSG_CALL_SET_VIDEO, call);
			handler.sendMessage(msg);
		}

		private void toggleVideo(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				mCallsManager.handleToggleCallVideoStream(call);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - setVideo: " + e);
			}
		}

		public void scheduleSendDTMF(ISipCall call, String digits) {
			Handler handler = requestHandler();
			// The two arguments are packed by position, call at 0 and digits at 1, and sendDTMF
			// reads them back in that order.
			Object[] obj = {call, digits};
			Message msg = handler.obtainMessage(MSG_CALL_SEND_DTMF, obj);
			handler.sendMessage(msg);
		}

		private void sendDTMF(Message msg) {
			try {
				Object[] obj = (Object[]) msg.obj;
				ISipCall call = (ISipCall) obj[0];
				String digits = (String) obj[1];
				mCallsManager.handleSendDTMF(call, digits);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - sendDTMF: " + e);
			}
		}

		private static final int MSG_CALL_TRANSFER = 7;

		private class InnerHandler extends Handler {
			public InnerHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Codes not listed here fall through with no action.
				switch (msg.what) {
					case MSG_MAKE_CALL:
						makeCall(msg);
						break;
					case MSG_END_CALL:
						endCall(msg);
						break;
					case MSG_ACCEPT_CALL:
						acceptCall(msg);
						break;
					case MSG_CALL_SET_HOLD:
						setHold(msg);
						break;
					case MSG_CALL_SET_VIDEO:
						toggleVideo(msg);
						break;
					case MSG_CALL_SEND_DTMF:
						sendDTMF(msg);
						break;
					case MSG_CALL_TRANSFER:
						transferCall(msg);
						break;
					case MSG_CALL_TRANSFER2:
						transferCall2(msg);
						break;
				}
			}
		}

		public void scheduleTransferCall(ISipCall call, SipUri dst) {
			Handler handler = requestHandler();
			Object[] obj = {call, dst};
			Message msg = handler.obtainMessage(MSG_CALL_TRANSFER, obj);
			handler.sendMessage(msg);
		}

		private void transferCall(Message msg) {
			try {
				Object[] obj = (Object[]) msg.obj;
				ISipCall call = (ISipCall) obj[0];
				SipUri dst = (SipUri) obj[1];
				mCallsManager.handleTransferCall(call, dst);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - handleTransferCall: " + e);
			}
		}

		/**
		 * Runnables share the queue with call messages, so they run on this worker's thread in
		 * order with them.
		 */
		public void schedule(Runnable runnable) {
			Handler handler = requestHandler();
			handler.post(runnable);
		}

		private static final int MSG_CALL_TRANSFER2 = 8;

		public void scheduleTransferCall(ISipCall fromCall, ISipCall toCall) {
			Handler handler = requestHandler();
			// fromCall goes at index 0 and toCall at index 1, matching how transferCall2 unpacks
			// them.
			Object[] obj = {fromCall, toCall};
			Message msg = handler.obtainMessage(MSG_CALL_TRANSFER2, obj);
			handler.sendMessage(msg);
		}

		private void transferCall2(Message msg) {
			try {
				Object[] obj = (Object[]) msg.obj;
				ISipCall fromCall = (ISipCall) obj[0];
				ISipCall toCall = (ISipCall) obj[1];
				mCallsManager.handleTransferCall(fromCall, toCall);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - handleTransferCall: " + e);
			}
		}
	}
}
