package com.dalromex.vcall.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SIP service's interface, in the AIDL shape (Stub.asInterface). The service runs in the
 * application's process, so the binder handed to clients is the Stub itself and calls are direct.
 * A failure of the stack comes back as RemoteException.
 */
public interface ISipService extends IInterface {

	public static abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.dalromex.vcall.service.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service's interface behind the binder, or null when the binder does not carry it
		 * (another process).
		 */
		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISipService) {
				return (ISipService) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	// registration

	void register(String userName, String password, String proxy, int port, String authName, String displayName,
			boolean allowContactRewrite, boolean fromPush) throws RemoteException;

	void unregister() throws RemoteException;

	int getRegistrationStatus() throws RemoteException;

	// audio

	void setMute(boolean mute) throws RemoteException;

	boolean isMuted() throws RemoteException;

	void setSpeakerEnable(boolean enable) throws RemoteException;

	boolean isSpeakerEnabled() throws RemoteException;

	void setBluetoothEnable(boolean enable) throws RemoteException;

	void setCodecPriority(String codecId, int priority, int mediaType) throws RemoteException;

	// calls

	int makeCall(String uri, boolean video) throws RemoteException;

	int makeCallToParking(String uri, boolean video, String replacesHeader) throws RemoteException;

	void acceptCall(int callId, boolean video) throws RemoteException;

	void rejectCall(int callId) throws RemoteException;

	void releaseCall(int callId) throws RemoteException;

	String getCallInfo(int callId) throws RemoteException;

	void dialDTMF(int callId, String digits, int duration) throws RemoteException;

	void setCallHold(int callId, boolean hold) throws RemoteException;

	void setCallVideo(int callId, boolean video) throws RemoteException;

	void addToConference(int callId) throws RemoteException;

	void removeFromConference(int callId) throws RemoteException;

	void transferCall(int callId, String uri) throws RemoteException;

	void transferCalls(int fromCallId, int toCallId) throws RemoteException;

	// messages

	boolean sendInfo(String text, String uri, String contentType, String callId) throws RemoteException;

	boolean sendMessage(String body, String uri, String contentType, String id, String confirmationId)
			throws RemoteException;

	// presence

	int publishMyPresence(int presenceStatus, String presenceText) throws RemoteException;

	int subscribeForPresence(String uri, boolean subscribe) throws RemoteException;

	int sendPresenceSubscribeRequestResponse(String uri, boolean allow) throws RemoteException;

	int rlmiSubscribeToList(String listUri) throws RemoteException;

	int rlmiUnsubscribeFromList(String listUri) throws RemoteException;
}
