/*
 * Gets rates from a SIP link manager and forwards each rate it reports to the registered
 * listeners. The class attaches its own manager listener while it has listeners and detaches it
 * once the last one leaves. check only asks the manager for a rate; the answer arrives later
 * through onRate. Nothing here calls onError on the listeners.
 */
package com.dalromex.vcall.features.checkrate;

import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

public class VPSCheckRate implements ICheckRateHandler {

    private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateListener>();
    private ISiplinkManager mSiplinkManager;

    public VPSCheckRate(ISiplinkManager siplinkManager) {
        Log.d("VPSCheckRate: <init>");

        mSiplinkManager = siplinkManager;
    }

    @Override
    public synchronized void registerListener(ICheckRateListener listener) {
        if (listener != null) {
            mListeners.add(listener);
            if (mSiplinkManager != null) {
                // The same manager listener is passed to the manager on every registration, not
                // only the first.
                mSiplinkManager.registerListener(mSiplinkListener);
            }

        }
    }

    @Override
    public synchronized void unregisterListener(ICheckRateListener listener) {
        if (listener != null) {
            mListeners.remove(listener);

            // Detaches only when the set is empty, so the remaining listeners keep receiving
            // rates.
            if (mSiplinkManager != null && mListeners.size() == 0) {
                mSiplinkManager.unregisterListener(mSiplinkListener);
            }
        }
    }

    @Override
    public void check(String login, String password, String destinationNumber) {
        try {
            // A null manager or any failure from checkRate is only logged; listeners get no
            // callback in that case.
            mSiplinkManager.checkRate(destinationNumber);
        } catch (Exception e) {
            Log.e(e);
        }

    }

    private ISiplinkManager.SiplinkManagerListener mSiplinkListener = new ISiplinkManager.SiplinkManagerListener() {

        @Override
        public void onRate(ISiplinkManager siplinkManager, ISiplinkManager.RateInfo rate) {
            // The call ID fills the prefix slot. The four-argument constructor sets the SMS rate
            // to "-1".
            RateInfo rateInfo = new RateInfo(rate.mDestination, rate.mRate, rate.mDuration, rate.mCallID);

            for (ICheckRateListener l : mListeners) {
                l.onCheckRate(rateInfo);
            }

        }

        // Dummy implementations
        @Override
        public void onCallCost(ISiplinkManager siplinkManager, String counter) {
        }

        @Override
        public void onAccountState(ISiplinkManager siplinkManager, String accountState) {
        }
    };

}
