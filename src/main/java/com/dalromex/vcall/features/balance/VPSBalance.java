/*
 * Gets the balance from the SIP link manager and relays it to balance listeners. A single internal
 * SiplinkManagerListener is attached to the manager when the first balance listener registers and
 * detached when the last one leaves. Its onAccountState stores the value and forwards it. check
 * only asks the manager for the account state on REFRESH, so new values reach listeners solely
 * through that callback.
 */
package com.dalromex.vcall.features.balance;

import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class for get balance data from VPS directly.
 */
public class VPSBalance implements IBalanceHandler {

    /**
     * Only onAccountState matters here; rate and call-cost events are ignored.
     */
    private ISiplinkManager.SiplinkManagerListener mSiplinkListener = new ISiplinkManager.SiplinkManagerListener() {

        @Override
        public void onAccountState(ISiplinkManager siplinkManager, String balance) {
            currentValue = balance;
            for (IBalanceHandler.IBalanceListener listener : mListeners) {
                listener.onBalance(balance);
            }
        }

        @Override
        public void onRate(ISiplinkManager siplinkManager, ISiplinkManager.RateInfo rateInfo) {
            // nothing to do
        }

        @Override
        public void onCallCost(ISiplinkManager siplinkManager, String callCost) {
            // nothing to do
        }

    };

    private ISiplinkManager mSiplinkManager;
    private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceHandler.IBalanceListener>();
    /**
     * Guards against attaching mSiplinkListener to the manager twice; it is true exactly while the
     * listener is attached.
     */
    private boolean mListenerRegistered = false;
    /**
     * Updated only while the internal listener is attached, so values sent while no balance
     * listener is registered are not recorded.
     */
    private String currentValue = null;

    public VPSBalance(ISiplinkManager siplinkManager) {

        Log.d("VPSBalance: <init>");
        mSiplinkManager = siplinkManager;
    }

    @Override
    public void registerListener(IBalanceListener listener) {

        if (listener != null) {

            mListeners.add(listener);

            if (mSiplinkManager != null && !mListenerRegistered) {

                mSiplinkManager.registerListener(mSiplinkListener);
                mListenerRegistered = true;
            }
        }
    }

    @Override
    public void unregisterListener(IBalanceListener listener) {

        if (listener != null) {

            mListeners.remove(listener);

            // Detaches only once the set is empty, so removing one of several listeners keeps the
            // feed running.
            if (mSiplinkManager != null && mListenerRegistered && mListeners.size() == 0) {

                mSiplinkManager.unregisterListener(mSiplinkListener);
                mListenerRegistered = false;
            }
        }
    }

    @Override
    public void check(OnAction action, String... parameters) {

        switch (action) {
        case REFRESH:
            Log.d("VPSBalance check(): ask VPS for balance after call end");
            try {
                // ON_REGISTRATION falls to default and does nothing. Errors are logged here and
                // not passed to the listeners' onError.
                mSiplinkManager.getAccountState();
            } catch (ISiplinkManager.SiplinkException e) {
                Log.e("VPSBalance.check Problem with retrieving account state", e);
            }
            break;
        default:
            break;

        }
    }

    @Override
    public String getCurrentBalance() {

        return currentValue;
    }
}
