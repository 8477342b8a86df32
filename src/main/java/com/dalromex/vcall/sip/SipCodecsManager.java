/*
 * Keeps the app's audio and video codecs with their priorities and pushes each one to the SIP
 * service. open registers a listener with the manager whose onReady applies the whole list, and
 * close removes that listener. Reads and changes of the list hold this object's lock, so the
 * listener's thread and other callers never see it half-changed. A codec that cannot reach the
 * service is only logged and stays in the list, to be applied again on the next initCodecs.
 */
package com.dalromex.vcall.sip;

import android.content.Context;

import com.dalromex.vcall.service.ISipService;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The codecs the stack offers, in order of priority (higher first; 0 disables a codec). The
 * priorities are handed to the stack once it is ready, and again on initCodecs.
 */
public class SipCodecsManager implements ISipCodecsManager {

	private final List<Codec> mCodecs = new ArrayList<Codec>();
	private ISipManager mSipManager;

	private final ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {
		@Override
		public void onOpen(ISipManager sipManager) {
		}

		@Override
		public void onReady(ISipManager sipManager) {
			initCodecs();
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int registrationStatus, int lastStatus, String[] uri) {
		}

		@Override
		public void onClose(ISipManager sipManager) {
		}
	};

	/**
	 * Audio priorities fall by 10, from G722 at 200 to iLBC at 140; H264, the one video codec,
	 * also gets 200 under its own type.
	 */
	public SipCodecsManager(Context context) {
		addCodec("G722/16000", 200, Codec.TYPE_AUDIO);
		addCodec("speex/16000", 190, Codec.TYPE_AUDIO);
		addCodec("PCMA/8000", 180, Codec.TYPE_AUDIO);
		addCodec("PCMU/8000", 170, Codec.TYPE_AUDIO);
		addCodec("speex/8000", 160, Codec.TYPE_AUDIO);
		addCodec("GSM/8000", 150, Codec.TYPE_AUDIO);
		addCodec("iLBC/8000", 140, Codec.TYPE_AUDIO);
		addCodec("H264", 200, Codec.TYPE_VIDEO);
	}

	private void addCodec(String name, int priority, int type) {
		Codec codec = new Codec(name, priority, type, true);
		codec.setEnable(true);
		mCodecs.add(codec);
	}

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
		mSipManager.registerListener(mSipManagerListener);
	}

	protected void close() {
		if (mSipManager != null) {
			mSipManager.unregisterListener(mSipManagerListener);
			mSipManager = null;
		}
	}

	/**
	 * Hands every codec's priority to the stack.
	 */
	@Override
	public synchronized void initCodecs() {
		for (Codec codec : mCodecs) {
			applyCodec(codec);
		}
	}

	/**
	 * Replaces the codec of the same name and hands its priority to the stack.
	 */
	@Override
	public synchronized void setUpdateCodec(Codec codec) {
		for (int i = 0; i < mCodecs.size(); i++) {
			// Names must match exactly; an unknown name is logged below and never added, so this
			// method cannot grow the list.
			if (mCodecs.get(i).getName().equals(codec.getName())) {
				mCodecs.set(i, codec);
				applyCodec(codec);
				return;
			}
		}
		Log.w("SipCodecsManager unknown codec: " + codec.getName());
	}

	@Override
	public synchronized Codec[] getCodecs() {
		// A new array, so callers can iterate it without the lock; the Codec objects in it are the
		// ones held here.
		return mCodecs.toArray(new Codec[mCodecs.size()]);
	}

	private void applyCodec(Codec codec) {
		ISipService service = SipManager.getService();
		if (service == null) {
			Log.w("SipCodecsManager service not bound, codec not set: " + codec.getName());
			return;
		}
		try {
			// Any failure is logged and swallowed, so one codec failing does not stop initCodecs
			// from applying the rest.
			service.setCodecPriority(codec.getName(), codec.getPriority(), codec.getType());
		} catch (Exception e) {
			Log.w("SipCodecsManager set codec priority error: " + e);
		}
	}
}
