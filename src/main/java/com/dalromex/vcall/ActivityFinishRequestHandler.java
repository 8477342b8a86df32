/*
 * Lets anyone who sends the FINISH_ACTION broadcast close one activity. init stores the activity
 * and registers a not-exported receiver for that action, each broadcast received calls finish() on
 * it, and destroy unregisters the receiver. init must come first, because both calls use the
 * stored activity.
 */
package com.dalromex.vcall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

public class ActivityFinishRequestHandler {
    public static final String FINISH_ACTION = "com.dalromex.vcall.FINISH";

    private Activity mActivity;
    private final FinishRequestReceiver mFinishRequestReceiver = new FinishRequestReceiver();

    public void init(Activity activity) {
        mActivity = activity;
        registerFinishRequestReceiver();
    }

    public void destroy() {
        unregisterFinishRequestReceiver();
    }

    private void registerFinishRequestReceiver() {
        try {
            IntentFilter filter = new IntentFilter(FINISH_ACTION);
            VippieApplication.registerNotExportedReceiver(mActivity, mFinishRequestReceiver, filter);
        } catch (Exception e) {
            // Failures are only logged, so the activity then ignores finish broadcasts.
            Log.w("Error registering finish request receiver");
        }
    }

    private void unregisterFinishRequestReceiver() {
        try {
            // Before init, mActivity is null and the resulting exception is caught and logged
            // here.
            mActivity.unregisterReceiver(mFinishRequestReceiver);
        } catch (Exception e) {
            Log.w("Error unregistering finish request receiver");
        }
    }

    private class FinishRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mActivity.finish();
        }
    }
}
