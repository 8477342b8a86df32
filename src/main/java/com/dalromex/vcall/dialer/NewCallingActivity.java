/*
 * Runs the in-call screen. It turns call updates from the base calling activity into a choice
 * between two content views, a list of calls and a single active-call view, and keeps the wake
 * lock, keyguard and proximity sensor in step with the active call. Both views are built in
 * onCreate over the shared calls manager, audio manager and avatar retriever, and a call carried
 * in the launching intent is pushed into the list before any update arrives. Each onCallsUpdated
 * finishes the activity when no calls remain, feeds both views and then picks the visible one.
 * mContentView records that pick so activity results reach it. A remote video offer on the active
 * call raises a dialog, posted through mHandler.
 */
package com.dalromex.vcall.dialer;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactAvatarRetriever;
import com.dalromex.vcall.dialer.widget.Dialpad;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler;
import com.dalromex.vcall.sip.ParkingSipCall;
import com.dalromex.vcall.widget.ImageViewRounded;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Arrays;

public class NewCallingActivity extends BaseCallingActivity
{
    /**
     * Shared by both content views and the video-offer dialog for loading contact avatars;
     * destroyed in onDestroy.
     */
    private ContactAvatarRetriever mContactAvatarRetriever = new ContactAvatarRetriever();
    /**
     * The content view currently shown, set by setActivityContentView; null until the first calls
     * update, so onActivityResult forwards nothing before then.
     */
    private ContentView mContentView;
    private ContentViewCallsList mContentViewCallsList;
    private ContentViewActiveCall mContentViewActiveCall;

    
    private Dialpad mDialpad;
    private Animation mFadeIn;
    private Animation mFadeOut;

    private AlertDialog mVideoOfferDialog;

    private KeyguardManager.KeyguardLock mKeyguardLock;

    /**
     * Created with the activity, so it runs on that thread; it is given to the calls list view and
     * the avatar retriever, and posts the video-offer dialog. Messages are dropped once the
     * activity is finishing, and no what value has its own case.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (isFinishing())
            {
                return;
            }

            switch (msg.what)
            {
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("NewCallingActivity: onCreate() ");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_calling);

        mContactAvatarRetriever = new ContactAvatarRetriever();
        mContentViewCallsList = new ContentViewCallsList(this,
                VippieApplication.getSipManager().getCallManager(),
                VippieApplication.getSipManager().getAudioManager(),
                mContactAvatarRetriever, mHandler);
        mContentViewActiveCall = new ContentViewActiveCall(this,
                VippieApplication.getSipManager().getCallManager(),
                VippieApplication.getSipManager().getAudioManager(),
                mContactAvatarRetriever);

        // Must run after the list view is built, because it pushes the intent's call into that
        // view.
        handleInitialCallData();

        try
        {
            // Lets the call screen show over a locked device; any exception is swallowed and the
            // screen carries on without it. The lock is re-enabled in onDestroy.
            mKeyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("CallingActivity");
            mKeyguardLock.disableKeyguard();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-evaluates on resume, since the active call's confirmed or video state may have
        // changed while the activity was paused.
        updateProximitySensor();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Nothing is forwarded before the first calls update has chosen a content view.
        if(mContentView != null)
        {
            mContentView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Seeds the calls list from the intent so a call is visible before the calls manager reports
     * any. It is skipped when started from the screen lock, where setActivityContentView always
     * shows the active-call view instead.
     */
    private void handleInitialCallData()
    {
        ISipCall initialCall = getInitialCallFromIntent(getIntent());
        if (initialCall != null)
        {
            if (!mStartedInScreenLock)
            {
                Log.d("NewCallingActivity found initial call data uri: " + initialCall.getUri());
                mContentViewCallsList.onCallsUpdated(new ISipCall[]{initialCall}, initialCall);
                mContentViewCallsList.onShow();
            }
        }
    }

    /**
     * The URI extra alone decides whether there is a call. Other extras fall back to defaults: an
     * intent carrying only EXTRA_CALL_URI yields InitialCall(uri, -1, 0, 0, false).
     */
    private ISipCall getInitialCallFromIntent(Intent intent)
    {
        SipUri uri = (SipUri) intent.getParcelableExtra("EXTRA_CALL_URI");
        ISipCall result;
        if (uri == null)
        {
            result = null;
        }
        else
        {
            int id = intent.getIntExtra("EXTRA_CALL_ID", -1);
            int type = intent.getIntExtra("EXTRA_CALL_TYPE", 0);
            int state = intent.getIntExtra("EXTRA_CALL_STATE", 0);
            boolean isVideoRequested = intent.getBooleanExtra(
                    "EXTRA_CALL_VIDEO", false);
            result = new InitialCall(uri, id, type, state, isVideoRequested);
        }
        return result;
    }

    @Override
    protected void onInflateViews()
    {

    }

    @Override
    protected void onSetupViews()
    {

    }

    @Override
    protected void onInitialCallsUpdated(ISipCall[] calls, ISipCall active)
    {
        super.onInitialCallsUpdated(calls, active);
    }

    @Override
    protected void onCallsUpdated(ISipCall[] calls, ISipCall active)
    {
        super.onCallsUpdated(calls, active);
        // finish() does not stop this method, so the views are still updated on the way out.
        finishIfNoCalls();
        Log.v(String.format("NewCallingActivity onCallsUpdated  active:%s calls:%s", active, Arrays.toString(calls)));
        // Both views get every update even though only one is shown, so the hidden one is current
        // when the choice switches.
        mContentViewCallsList.onCallsUpdated(calls, active);
        mContentViewActiveCall.onCallsUpdated(calls, active);
        setActivityContentView();

        // Each update reasserts the wake lock, keyguard and proximity state for the new set of
        // calls.
        enableWakeLock();
        disableKeyguard();
        updateProximitySensor();
    }

    /**
     * The sensor is on only for a confirmed call without video. Example: a ringing call, or a
     * confirmed call with video active, leaves it disabled so the screen stays usable.
     */
    private void updateProximitySensor()
    {
        ISipCall activeCall = getActiveCall();
        if (activeCall != null && activeCall.isConfirmed() && !activeCall.isVideoActive())
        {
            enableProximitySensor();
        }
        else
        {
            disableProximitySensor();
        }
    }

    /**
     * finish() is called once thanks to the isFinishing guard, but overridePendingTransition(0, 0)
     * runs on every update with zero calls, so the screen closes without animation.
     */
    private void finishIfNoCalls()
    {
        if (getCallsCount() == 0)
        {
            if (!isFinishing())
            {
                finish(); // This set pending transation
            }
            overridePendingTransition(0, 0);
        }
    }

    /**
     * With no confirmed calls, for example two calls both still ringing and not started from the
     * lock screen, the list is shown. One or more confirmed calls, or a start from the lock
     * screen, shows the active-call view. The other view is hidden before the chosen one is shown.
     */
    private void setActivityContentView()
    {
        if ((getConfirmedCallsCount() <= 0) && !mStartedInScreenLock)
        {
            Log.v("NewCallingActivity content view: list");
            mContentViewActiveCall.onHide();
            mContentViewCallsList.onShow();
            mContentView = mContentViewCallsList;
        }
        else
        {
            Log.v("NewCallingActivity content view: activeCall");
            mContentViewCallsList.onHide();
            mContentViewActiveCall.setStartedInScreenLock(mStartedInScreenLock);
            mContentViewActiveCall.onShow();
            mContentView = mContentViewActiveCall;
        }
    }

    @Override
    protected void onActivitySetup()
    {
        super.onActivitySetup();
    }

    @Override
    protected void onDestroy()
    {
        Log.d("CallingActivity onDestroy");
        // Dismissed first so the dialog's window is not left attached to a destroyed activity.
        hideVideoOfferDialog();
        mContentViewCallsList.onDestroy();
        mContentViewActiveCall.onDestroy();

        mContactAvatarRetriever.destroy();
        // Exceptions are swallowed, including the case where the keyguard lock was never obtained
        // in onCreate.
        try
        {
            mKeyguardLock.reenableKeyguard();
        }
        catch (Exception e)
        {
        }
        disableProximitySensor();
        super.onDestroy();
        Log.d("CallingActivity: onDestroy finished");
    }

    @Override
    protected void onOutgoingCall(ISipCall sipCall)
    {
        super.onOutgoingCall(sipCall);
    }

    @Override
    protected void onIncomingCall(ISipCall sipCall)
    {
        super.onIncomingCall(sipCall);
    }

    @Override
    protected void onCallRinging(ISipCall sipCall)
    {
        super.onCallRinging(sipCall);
    }

    @Override
    protected void onCallConfirmed(ISipCall sipCall)
    {
        super.onCallConfirmed(sipCall);
    }

    @Override
    protected void onCallEnded(ISipCall sipCall)
    {
        super.onCallEnded(sipCall);
        // Runs after the base class has handled the end, so getCallsCount reflects the removal.
        handleDialerRestoreOnCallEnd(sipCall);
    }
    
    private void handleDialerRestoreOnCallEnd(ISipCall sipCall)
    {
        // Closes the screen without animation only when the ended call is a parked call that had
        // been confirmed and no calls remain.
        if (ParkingSipCall.class.isInstance(sipCall) && sipCall.hasBeenConfimed() && getCallsCount() == 0)
        {
            if (!isFinishing())
            {
                finish(); // This set pending transation
            }
            overridePendingTransition(0, 0);
        }
    }
    
    @Override
    protected void onAudioMediaStateChanged(ISipCall sipCall, int audioState)
    {
        super.onAudioMediaStateChanged(sipCall, audioState);
    }

    @Override
    protected void onCallMute(ISipCall sipCall, boolean isMute)
    {
        super.onCallMute(sipCall, isMute);
    }

    @Override
    protected void onCallDTMF(ISipCall sipCall, String dtmfDigits)
    {
        super.onCallDTMF(sipCall, dtmfDigits);
    }

    @Override
    protected void onCallVideoMediaState(ISipCall sipCall, int videoMediaState)
    {
        super.onCallVideoMediaState(sipCall, videoMediaState);
    }

    @Override
    protected void onCallRemoteVideoOffer(final ISipCall call)
    {
        super.onCallRemoteVideoOffer(call);
        // Only an offer on the active call raises the dialog. Posting defers it to the handler's
        // thread, and isFinishing is checked again at run time because the activity may close in
        // between.
        if (call == getActiveCall())
        {
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    if (!isFinishing())
                    {
                        showRemoteVideoOfferDialog(call);
                    }
                }
            });
        }
    }

    @Override
    protected void onActiveCallChanged(ISipCall activeCall)
    {
        super.onActiveCallChanged(activeCall);
    }

    @Override
    protected void onCallTransfer(ISipCall sipCall, SipUri sipUri)
    {
        super.onCallTransfer(sipCall, sipUri);
        try
        {
            // After a transfer to a URI, the local leg is ended; a failure is logged and the call
            // is left as it is.
            getCallsManager().endCall(sipCall);
        }
        catch (Exception e)
        {
            Log.e(e);
        }
    }

    @Override
    protected void onCallTransfer(ISipCall sipCall, ISipCall otherSipCall)
    {
        super.onCallTransfer(sipCall, otherSipCall);
    }

    @Override
    protected void onConferenceStart(ConferenceCall conferenceCall)
    {
        super.onConferenceStart(conferenceCall);
    }

    @Override
    protected void onConferenceEnd(ConferenceCall conferenceCall)
    {
        super.onConferenceEnd(conferenceCall);
    }

    @Override
    protected void onError(ISipCall sipCall)
    {
        super.onError(sipCall);
    }

    private class DialpadListener implements Dialpad.DialpadListener
    {
        public void onNumberChanged(String number, int source)
        {
            // send the last entered digit as DTMF
            if (source == 0)
            {
                try {
                    // Takes the final character: for "123", length 3 gives substring(2, 3) = "3".
                    // The number must be non-empty here.
                    int position = number.length();
                    getCallsManager().sendDTMF(getActiveCall(), number.substring(position-1, position));
                }
                catch (ISipCallsManager.SipCallsManagerException e) {
                    Log.e(e);
                }
            }
        }

        @Override
        public void onKeyPressed(int keyCode) {

        }

        @Override
        public void onHideDialpad() {

        }

        @Override
        public void onVoiceMail() {

        }

        @Override
        public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {

        }

        @Override
        public void isVippieNumber(boolean vippieNumber) {

        }
    }

    private void showRemoteVideoOfferDialog(ISipCall call)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout =  inflater.inflate(R.layout.new_calling_video_offer_dialog, 
                (ViewGroup) findViewById(R.id.new_calling_video_offer_layout_root));

        ImageButton acceptButton = (ImageButton) layout.findViewById(R.id.remote_video_offer_video_accept);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles video on whichever call is active at click time, which was the offering
                // call when the dialog was built.
                toogleVideo();
                hideVideoOfferDialog();
            }
        });

        ImageButton rejectButton = (ImageButton) layout.findViewById(R.id.remote_video_offer_video_reject);
        rejectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideVideoOfferDialog();
            }
        });

        ImageViewRounded callAvatar = (ImageViewRounded) layout.findViewById(R.id.remote_video_offer_call_avatar);

        // The avatar is keyed by the caller's display name, and the validator reports whether that
        // name still matches the active call. An error is only logged, and the dialog then shows
        // without an avatar.
        try
        {
            String uri = call.getUri().getDisplayName();
            mContactAvatarRetriever.loadAvatar(uri, new UriValidator(uri), callAvatar, this, mHandler);
        }
        catch (Exception e)
        {
            Log.w("ContentViewActiveCall error loading avatar: " + e);
        }

        // Any dialog already open is dismissed before the field is replaced, so at most one offer
        // dialog is tracked and can later be closed.
        hideVideoOfferDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.transparent_dialog));
        builder.setView(layout);
        mVideoOfferDialog = builder.create();

        ISipAudioManager audioManager = getAudioManager();
        // Plays the notification tone just before the dialog appears.
        audioManager.playNotification();

        mVideoOfferDialog.show();
    }

    /**
     * Clearing the field makes repeat calls, from either button or from onDestroy, do nothing.
     */
    private void hideVideoOfferDialog()
    {
        if(mVideoOfferDialog != null)
        {
            mVideoOfferDialog.dismiss();
            mVideoOfferDialog = null;
        }
    }

    public boolean isDialpadVisible()
    {
        return mDialpad.getVisibility() == View.VISIBLE;
    }

    /**
     * Acts only when hidden. Vibration and tone settings are reread on each show, while
     * hideDialpad turns both off, so a hidden pad gives no feedback.
     */
    public void showDialpad(boolean showAnimation)
    {
        if (!isDialpadVisible())
        {
            mDialpad.setVisibility(View.VISIBLE);
            if (showAnimation)
            {
                mDialpad.startAnimation(mFadeIn);
            }
            final Settings settings = VippieApplication.getSettings();
            mDialpad.setVibration(settings.isButtonsVibrationEnabled());
            mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
        }
    }

    public void hideDialpad(boolean showAnimation)
    {
        if (isDialpadVisible())
        {
            mDialpad.setVibration(false);
            mDialpad.setSounds(false);
            if (showAnimation)
            {
                mDialpad.startAnimation(mFadeOut);
            }
            mDialpad.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the dialpad between shown and hidden, with the same animation choice in both
     * directions.
     */
    private void dialpad(boolean showAnimation)
    {
        if (isDialpadVisible())
        {
            hideDialpad(showAnimation);
        }
        else
        {
            showDialpad(showAnimation);
        }
    }

    /**
     * Reads the current speaker state and writes its inverse.
     */
    protected final void toogleSpeaker()
    {
        ISipAudioManager audioManager = getAudioManager();
        audioManager.setSpeakerEnable(!audioManager.isSpeakerEnable());
    }

    protected final void setSpeakerEnabled(Boolean isEnable)
    {
        ISipAudioManager audioManager = getAudioManager();
        audioManager.setSpeakerEnable(isEnable);
    }

    protected final void toogleMute()
    {
        ISipAudioManager audioManager = getAudioManager();
        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMuted());
    }

    /**
     * Flips local hold on the active call. With no active call, the resulting exception is caught
     * and logged like a manager failure.
     */
    protected final void toogleHold()
    {
        try
        {
            ISipCallsManager callsManager = getCallsManager();
            ISipCall call = getActiveCall();
            callsManager.setCallHold(call, !call.isLocalHeld());
        }
        catch (Exception e)
        {
            Log.e(e);
        }
    }

    /**
     * Asks the calls manager to toggle the video stream of the active call; any failure is logged.
     */
    protected final void toogleVideo()
    {
        try
        {
            ISipCallsManager callsManager = getCallsManager();
            ISipCall call = getActiveCall();
            callsManager.toggleVideoStream(call);
        }
        catch (Exception e)
        {
            Log.e(e);
        }
    }

    /**
     * True only for a confirmed call with video, the case in which updateProximitySensor leaves
     * the sensor off.
     */
    private boolean isVideoCallActive()
    {
        return (getActiveCall() != null) && getActiveCall().isConfirmed() && getActiveCall().isVideoActive(); 
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.calling, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The call-info entry is hidden each time the menu is prepared.
        menu.findItem(R.id.calling_menu_call_info).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result;
        switch (keyCode)
        {
        // Menu key-up opens the options menu explicitly and consumes the event; other keys go to
        // the default handling.
        case KeyEvent.KEYCODE_MENU:
            openOptionsMenu();
            result = true;
            break;
        default:
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
        case R.id.calling_menu_call_info:
            showCallInfoDialog();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showCallInfoDialog()
    {
        // If the manager fails, the dialog opens with empty text.
        String info = "";
        try
        {
            info = getCallsManager().getCallInfo(getActiveCall());
        }
        catch (ISipCallsManager.SipCallsManagerException e)
        {
        }
        new AlertDialog.Builder(this).setMessage(info).show();
    }

    /**
     * Captures the display name when an avatar load starts. isUriValid is true only while an
     * active call exists and its display name equals the captured one; with no active call it
     * returns false.
     */
    private class UriValidator implements ContactAvatarRetriever.IUriValidator
    {

        private String mUri;

        public UriValidator(String uri)
        {
            mUri = uri;
        }

        @Override
        public boolean isUriValid(String uri)
        {
            boolean result = false;
            ISipCall activeCall = getActiveCall();
            if (activeCall != null)
            {
                String displayName = activeCall.getUri().getDisplayName();
                result = mUri.equals(displayName);
            }
            return result;
        }
    }
}
