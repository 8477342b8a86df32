/*
 * Shows the calls held by the SIP calls manager inside an activity. A single call gets one
 * detailed row, and two or more calls get a list. onShow finds the views once, fills them from
 * getCalls() and animates the chosen view in. onCallsUpdated refills the views only while they are
 * visible, and onHide animates them out. The single row and every list row are filled by a
 * ViewUpdater, which sets the state text, the display name, the avatar and a row of buttons.
 * CallOperationsHolder picks exactly one CallOperations set of buttons per call and binds its
 * clicks to calls-manager and audio-manager actions for that call.
 */
package com.dalromex.vcall.dialer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactAvatarHolder;
import com.dalromex.vcall.contacts.ContactAvatarRetriever;
import com.dalromex.vcall.ui.AnimationHelper;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;

public class ContentViewCallsList extends ContentView {

	private Activity mActivity;
	private View mCallsView;
	private ListView mCallsList;
	private CallsAdapter mCallsAdapter;
	
	/**
	 * Fills mSingleCall. It keeps one ViewHolder for its whole life, because there is only one
	 * single-call row.
	 */
	private SingleCallViewUpdater mSingleCallViewUpdater;
	private View mSingleCall;
	
	/**
	 * Set on the first onShow. It guards init and setCallsViewVisible, and onHide never clears it.
	 */
	private boolean mInited;
	private Handler mMainThreadHandler;
	private ContactAvatarRetriever mAvatarRetriever;
	/**
	 * Found by id in the activity and hidden on every update. It stays null if the layout has no
	 * view with that id.
	 */
	private com.dalromex.vcall.dialer.widget.IncomingCallOperations mIncomingCallOperations;

	/**
	 * No views are looked up here; that waits for init on the first onShow. The activity is passed
	 * to the adapter twice, once as a Context for inflating and once as the Activity for avatar
	 * loading.
	 */
	public ContentViewCallsList(Activity activity, ISipCallsManager callsManager, ISipAudioManager audioManager, ContactAvatarRetriever retriever,Handler mainThreadHandler) {
		mActivity = activity;
		mAvatarRetriever = retriever;
		mMainThreadHandler = mainThreadHandler;
		mCallsAdapter = new CallsAdapter(activity, callsManager, audioManager, retriever, activity,mainThreadHandler);
		mSingleCallViewUpdater = new SingleCallViewUpdater(activity, callsManager, audioManager);
	}
	
	/**
	 * Repeated calls while visible do nothing. update must run before setCallsViewVisible, because
	 * the animation targets mCallsView and update is what sets it.
	 */
	public void onShow() {
		if (!isVisible()) {
			Log.d("ContentViewCallsList onShow");
			
			super.onShow();
			init(); 
			update();
			setCallsViewVisible(true);
		}
	}
	
	/**
	 * Runs only once. update needs mSingleCall and mCallsList from here. onCallsUpdated calls
	 * update only while visible, and onShow reaches that state only after this has run.
	 */
	private void init() {
		if (!mInited) {
			mInited = true;
			mSingleCall = mActivity.findViewById(R.id.single_call);
			mCallsList = (ListView)mActivity.findViewById(R.id.calls_list);
			mCallsList.setAdapter(mCallsAdapter);
			
			mIncomingCallOperations = (com.dalromex.vcall.dialer.widget.IncomingCallOperations)mActivity.findViewById(R.id.active_call_screenlock_incoming_call_operations);
		}		
	}
	
	public void onHide() {
		if (isVisible()) {
			Log.d("ContentViewCallsList onHide");
			
			super.onHide();
			setCallsViewVisible(false);
		}
	}
	
	/**
	 * Does nothing before init, or before any update has seen at least one call, because
	 * mCallsView is still null then. Showing uses the grow-from-top animation and hiding uses
	 * shrink-to-top.
	 */
	private void setCallsViewVisible(boolean visible) {
		if (inited() && mCallsView != null) {
			int visibility = visible ? View.VISIBLE : View.GONE;
			int animRes = visible ? R.anim.grow_from_top : R.anim.shrink_to_top;
			
	    	Animation anim = AnimationUtils.loadAnimation(mActivity, animRes);
	    	AnimationHelper.setVisibilityWithAnim(mCallsView, visibility, anim);
		}
	}
	
	private boolean inited() {
		return mInited;
	}
	
	@Override
	public void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		super.onCallsUpdated(calls, active);
		
		// While hidden, nothing is redrawn. The next onShow calls update again, so the views catch
		// up then.
		if (isVisible()) {
			update();
		}
	}
	
	/**
	 * Example: with three calls, the list is filled and becomes mCallsView. With one call,
	 * mSingleCall is filled and becomes mCallsView. With zero calls, neither view changes and
	 * mCallsView keeps whatever it was before.
	 */
	private void update() {
    	ISipCall[] calls = getCalls() ;
    	if( calls.length > 1 ){
    		mCallsAdapter.setEntries(getCalls());
    		// Makes the ListView call getView again for every row of the new array.
    		mCallsAdapter.notifyDataSetChanged();
    		
    		mSingleCall.setVisibility(View.GONE);
    	    mCallsList.setVisibility(View.VISIBLE);
    	    
    	    mCallsView = mCallsList;
    	    
    	} else if( calls.length > 0 ){
    		mSingleCall.setVisibility(View.VISIBLE);
    	    mCallsList.setVisibility(View.GONE);
    	    
    	    mSingleCallViewUpdater.update(calls[0], mSingleCall);
    	    
    	    mCallsView = mSingleCall;
    	}
    	
    	// Hidden on every update, whatever the number of calls.
    	if (mIncomingCallOperations != null) {
    		mIncomingCallOperations.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Adapter over an array of calls. ListView recycles rows, so each row keeps its found views
	 * and its own button sets in a ViewHolder stored as the view's tag.
	 */
	private static class CallsAdapter extends BaseAdapter {
		private ISipCall[] mCalls;
		private LayoutInflater mInflater;
		
		private ISipCallsManager mCallsManager;
		private ISipAudioManager mAudioManager;
		private final ViewUpdater mViewUpdater;
		/**
		 * Shared by all rows. ViewUpdater reads avatar bitmaps from it, keyed by display name.
		 */
		private final CallsContactAvatarHolder mAvatarHolder = new CallsContactAvatarHolder();
		private Activity mActivity;
		private ContactAvatarRetriever mAvatarRetriever;
		private Handler mHandler;
		
		public CallsAdapter(Context context, ISipCallsManager callsManager, ISipAudioManager audioManager,ContactAvatarRetriever retriever, Activity activity,Handler mainThreadHandler) {
			mInflater = LayoutInflater.from(context);
			mCallsManager = callsManager;
			mAudioManager = audioManager;
			mAvatarRetriever = retriever;
			mActivity = activity;
			mHandler = mainThreadHandler;
			mViewUpdater = new ViewUpdater(context, callsManager, audioManager, mAvatarHolder);
	    }

	    public void setEntries(ISipCall[] calls) {
	    	mCalls = calls;
	    }

	    public int getCount() {
	        // Before the first setEntries the list shows no rows.
	        return (mCalls != null)? mCalls.length : 0;
	    }

	    public Object getItem(int position) {
	        return mCalls[position];
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    /**
	     * A new row gets an empty ViewHolder, and ViewUpdater finds its views on first use. A
	     * recycled row reuses its holder, so view lookups and CallOperationsHolder creation happen
	     * once per row view, not once per call.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder viewHolder = null;
	    	if(convertView == null){
	    		
	    		convertView = mInflater.inflate(R.layout.new_calling_calls_list_entry, null);
		        
		        viewHolder = new ViewHolder();
		        convertView.setTag(viewHolder);
		        
	    	} else {
	    		viewHolder = (ViewHolder)convertView.getTag();
	    	}
	    	
	    	ISipCall call = mCalls[position];
	    	mViewUpdater.updateView(call, convertView, viewHolder);
	    	
	        return convertView;
	    }
	    
	    /**
	     * When a bitmap arrives, the whole list is redrawn so getView can read the bitmap from
	     * this holder. Bitmap requests go to the retriever with this holder as the receiver.
	     */
	    private class CallsContactAvatarHolder extends ContactAvatarHolder {
	    	@Override
			public synchronized void onAvatar(String uri, Bitmap bitmap) {
				super.onAvatar(uri, bitmap);
				
				notifyDataSetChanged();
			}

			@Override
			protected void onBitmapRequest(String uri) {
				super.onBitmapRequest(uri);
				
				mAvatarRetriever.loadAvatar(uri, null, this, mActivity,mHandler);
			}
	    }
	}
	
	/**
	 * An inner class, so it can use the outer retriever, activity and handler. It passes a null
	 * avatar holder. That works only because onAvatarUpdate is overridden here, so the base
	 * version, which reads the holder, is never called.
	 */
	private class SingleCallViewUpdater extends ViewUpdater {
		private ViewHolder mViewHolder = new ViewHolder();

		public SingleCallViewUpdater(Context context, ISipCallsManager callsManager, ISipAudioManager audioManager) {
			super(context, callsManager, audioManager, null);
		}
		
		public void update(ISipCall call, View view) {
			super.updateView(call, view, mViewHolder);
		}

		@Override
		protected void onAvatarUpdate(String uri, ViewHolder viewHolder) {
			try {
	     		// Hands the ImageView itself to the retriever, and unlike the base method it sets
	     		// no default image first. Failures are only logged, so updateCallOperations still
	     		// runs for the row.
	     		mAvatarRetriever.loadAvatar(uri, null, viewHolder.callAvatar, mActivity,mMainThreadHandler);
	     		
			} catch (Exception e) {
				Log.w("ContentViewCallsList error loading avatar: " + e);
			}
		}
	}
	
	/**
	 * Fills one row view. Each update method looks up its view by id only the first time, then
	 * caches it in the ViewHolder.
	 */
	private static class ViewUpdater {
		private Context mContext;
		private ISipCallsManager mCallsManager;
		private ISipAudioManager mAudioManager;
		private ContactAvatarHolder mAvatarHolder;

		public ViewUpdater(Context context, ISipCallsManager callsManager, ISipAudioManager audioManager, ContactAvatarHolder avatarHolder) {
			mContext = context;
			mAvatarHolder = avatarHolder;
			mCallsManager = callsManager;
			mAudioManager = audioManager;
		}
		
		public void updateView(ISipCall call, View convertView, ViewHolder viewHolder) {
	    	
	    	updateCallStatus(call, convertView, viewHolder);
	    	updateCallUri(call, convertView, viewHolder);
	    	updateCallAvatar(call, convertView, viewHolder);
	    	
	    	updateCallOperations(call, convertView, viewHolder);
	    }

		public void updateCallStatus(ISipCall call, View convertView, ViewHolder viewHolder) {
			if (viewHolder.callState == null) {
				viewHolder.callState = (TextView)convertView.findViewById(R.id.call_status);
			}
			
			switch (call.getState()) {
			case 1: viewHolder.callState.setText(R.string.call_state_incoming);	break;
			case 2: viewHolder.callState.setText(R.string.call_state_dialing);	break;
			case 3: viewHolder.callState.setText(R.string.call_state_ringing);	break;
			// State 5 with lastError > 0 shows "failed"; with lastError 0 it shows "disconnected".
			// States other than 1, 2, 3 and 5 log and clear the text.
			case 5:
				if (call.getLastError() > 0) {
					viewHolder.callState.setText(R.string.call_state_failed);	
				} else {
					viewHolder.callState.setText(R.string.call_state_disconnected);	
				}
				break;
				
			default:
				Log.w("ContentViewCallsList updateCallStatus: unsupported status: " + call);
				viewHolder.callState.setText("");
				break;
			}
		}
		
		public void updateCallUri(ISipCall call, View convertView, ViewHolder viewHolder) {
			if (viewHolder.callUri == null) {
				viewHolder.callUri = (TextView)convertView.findViewById(R.id.call_uri);
			}
			// Both the name text and the avatar key come from the display name of the call's URI.
			viewHolder.callUri.setText(VippieApplication.getDisplayName(call.getUri().getDisplayName()));
		}
		
		public void updateCallAvatar(ISipCall call, View convertView, ViewHolder viewHolder) {
			if (viewHolder.callAvatar == null) {
				viewHolder.callAvatar = (ImageView)convertView.findViewById(R.id.call_avatar);
			}
			
			String uri =  call.getUri().getDisplayName();
			onAvatarUpdate(uri, viewHolder);
		}
		
		/**
		 * The default image is set first, so a recycled row never keeps the previous call's avatar
		 * while the holder has no bitmap for this name.
		 */
		protected void onAvatarUpdate(String uri, ViewHolder viewHolder) {
			viewHolder.callAvatar.setImageResource(R.drawable.calling_unknown_image);
     		Bitmap avatar = mAvatarHolder.getAvatar(uri);
 	    	if (avatar != null) {
 	    		viewHolder.callAvatar.setImageBitmap(avatar);
 	    	}
		}
		
		/**
		 * Built once per row view and tied to that row's buttons. When a row is recycled, the
		 * existing sets are rebound to the new call instead of being created again.
		 */
		public void updateCallOperations(ISipCall call, View convertView, ViewHolder viewHolder) {
			if (viewHolder.operationsHolder == null) {
				viewHolder.operationsHolder = new CallOperationsHolder(convertView, mCallsManager, mAudioManager);
			}
			
			viewHolder.operationsHolder.update(call);
		}
	}
	
	private static class CallOperationsHolder {
		private final ArrayList<CallOperations> mOperations = new ArrayList<CallOperations>();
		
		public CallOperationsHolder(View parent, ISipCallsManager callsManager, ISipAudioManager audioManager) {
			registerCallOperations(parent, callsManager, audioManager);
		}
		
		public void update(ISipCall call) {
			CallOperations currentOperations = null;
			// Only the first matching set is used. All other sets are hidden inside the loop,
			// and the chosen set is shown only after it. Some sets share a view
			// (call_incoming_accept, call_outgoing_end), so showing before hiding could hide the
			// chosen button again.
			for (CallOperations operations : mOperations) {
				if (currentOperations == null && operations.supportsCallState(call)) {
					currentOperations = operations;
					
				} else {
					operations.setVisibility(View.GONE);
				}	
			}
			
			if (currentOperations != null) {
				Log.v("ContentViewCallsList current operations: " + currentOperations);
				
				currentOperations.setVisibility(View.VISIBLE);
				currentOperations.setCall(call);
			}
		}
		
		/**
		 * The order of adding is the priority order. Example: an outgoing call with lastError 2 in
		 * state 3 matches OutgoingFailed before Outgoing. An outgoing call in state 5 with
		 * lastError 0 matches neither, so Default wins and only the end button shows. Default
		 * matches every call, so one set is always shown.
		 */
		private void registerCallOperations(View parent, ISipCallsManager callsManager, ISipAudioManager audioManager) {
			mOperations.add(new IncomingCallOperations(parent, callsManager, audioManager));
			mOperations.add(new OutgoingFailedCallOperations(parent, callsManager, audioManager));
			mOperations.add(new OutgoingCallOperations(parent, callsManager, audioManager));
			mOperations.add(new DefaultCallOperations(parent, callsManager, audioManager));
		}
	}
	
	/**
	 * A set of buttons within one row. Its views are found through onInit the first time either
	 * setVisibility or setCall runs.
	 */
	private abstract static class CallOperations {
		private ISipCallsManager mCallsManager;
		private ISipAudioManager mAudioManager;
		private View[] mViews;
		
		public CallOperations(ISipCallsManager callsManager, ISipAudioManager audioManager) {
			mCallsManager = callsManager;
			mAudioManager = audioManager;
		}
		
		public void setCall(ISipCall call) {
			// Runs first because onCall uses the button fields that onInit sets.
			init();
			onCall(call);
		}
		
		public ISipCallsManager getCallsManager() {
			return mCallsManager;
		}
		
		public ISipAudioManager getAudioManager() {
			return mAudioManager;
		}
		
		public void setVisibility(int visibility) {
			// Hiding a set also triggers its init, so every registered set finds its views during
			// the row's first update even if it is never chosen.
			init();
			
			for (View v : mViews) {
				v.setVisibility(visibility);
			}
		}

		private void init() {
			if (mViews == null) {
				mViews = onInit();
			}
		}
		
		protected abstract View[] onInit();
		protected abstract boolean supportsCallState(ISipCall call);
		protected abstract void onCall(ISipCall call);
	}
	
	private static class OutgoingCallOperations extends CallOperations {
		private View mParent;
		private ImageButton mToggleMic;
		private ImageButton mToggleSpeaker;
		private ImageButton mEndCall;
		
		public OutgoingCallOperations(	View parent, ISipCallsManager callsManager, ISipAudioManager audioManager) {
			super(callsManager, audioManager);
			mParent = parent;
		}
		
		@Override
		protected View[] onInit() {
			mToggleMic = (ImageButton)mParent.findViewById(R.id.call_outgoing_toggle_mic);
			mToggleSpeaker = (ImageButton)mParent.findViewById(R.id.call_outgoing_toggle_speaker);
			mEndCall = (ImageButton)mParent.findViewById(R.id.call_outgoing_end);
			
			// The icons are synced from the audio manager here. After that, they change only
			// through the toggle clicks below.
			updateActiveCallMicButton();
			updateActiveCallSpeakerButton();
			
			return new View[] {
				mToggleMic, mToggleSpeaker, mEndCall
			};
		}

		@Override
		protected void onCall(final ISipCall call) {
			
	        //toggle mic button
			mToggleMic.setOnClickListener(new View.OnClickListener(){
		        public void onClick(View v) {
			        try {
			        	ISipAudioManager audioManager = getAudioManager();
			        	audioManager.setMicrophoneMute(!audioManager.isMicrophoneMuted());
			        	updateActiveCallMicButton();
			        } catch( Exception e ) {
			        	Log.w("ContentViewCallsList error toggling mic mute: " + e);
			        }
		        }
		     });
		    

	        //OnClick: toggle speaker state
			mToggleSpeaker.setOnClickListener(new View.OnClickListener(){
		        public void onClick(View v) {
			        try {
			        	ISipAudioManager audioManager = getAudioManager();
			        	boolean isSpeakerEnabled = audioManager.isSpeakerEnable();
			        	audioManager.setSpeakerEnable(!isSpeakerEnabled);
			        	
			        	updateActiveCallSpeakerButton();
			        } catch( Exception e ){
			        	Log.w("ContentViewCallsList error toggling speaker: " + e);
			        }
		        }
		     });
	        
	        
			mEndCall.setOnClickListener(new View.OnClickListener(){
			     public void onClick(View v) { 
			        try{
			        	getCallsManager().endCall(call);
			        } catch( Exception e ){
			        	Log.w("ContentViewCallsList error ending call: " + e);
			        }
			     }
		    });
		}
		
		private void updateActiveCallMicButton() {
			boolean isMicEnabled = !getAudioManager().isMicrophoneMuted();
			
			// When the mic is live the mic-off icon is shown, and the plain mic icon when it is
			// muted. The speaker button follows the same pattern.
			int iconRes = isMicEnabled ? R.drawable.button_calling_toggle_mic_off : R.drawable.button_calling_toggle_mic;
			mToggleMic.setImageResource(iconRes);
		}
		
		private void updateActiveCallSpeakerButton() {
			boolean isSpeakerEnabled = getAudioManager().isSpeakerEnable();
			
			int iconRes = isSpeakerEnabled ? R.drawable.button_calling_toggle_speaker_off : R.drawable.button_calling_toggle_speaker;
			mToggleSpeaker.setImageResource(iconRes);
		}

		@Override
		protected boolean supportsCallState(ISipCall call) {
			// Calls in state 5 are excluded, so they fall through to DefaultCallOperations unless
			// OutgoingFailed matched first.
			return call.isOutgoingCall() && call.getState() != 5;
		}
	}
	
	private static class OutgoingFailedCallOperations extends CallOperations {
		private View mParent;
		private ImageButton mRetryCall;
		private ImageButton mCloseCall;
		
		public OutgoingFailedCallOperations(View parent, ISipCallsManager callsManager, ISipAudioManager audioManager) {
			super(callsManager, audioManager);
			mParent = parent;
		}
		
		@Override
		protected View[] onInit() {
			View parent = mParent;
			// The retry button is the same view as IncomingCallOperations' accept button, which is
			// why the holder hides other sets before showing the chosen one.
			mRetryCall = (ImageButton)parent.findViewById(R.id.call_incoming_accept);
			mCloseCall = (ImageButton)parent.findViewById(R.id.call_outgoing_close);
			return new View[] {
				mRetryCall, mCloseCall
			};
		}

		@Override
		protected void onCall(final ISipCall call) {
			//Retry button implementation
			mRetryCall.setOnClickListener(new View.OnClickListener(){
			     public void onClick(View v) { 
			        try{
			        	// Ends the old call first, then starts a new one to the same URI with the
			        	// same video request.
			        	getCallsManager().endCall(call);
			        	getCallsManager().makeCall(call.getUri(), call.isVideoRequested());
			        } catch( Exception e ) {
			        	Log.w("ContentViewCallsList error retrying call: " + e);
			        }
			     }
		    });
			
			mCloseCall.setOnClickListener(new View.OnClickListener(){
			     public void onClick(View v) { 
			        try {
			        	getCallsManager().endCall(call);
			        } catch( Exception e ) {
			        	Log.w("ContentViewCallsList error closing call: " + e);
			        }
			     }
		    });
		}

		@Override
		protected boolean supportsCallState(ISipCall call) {
			return call.isOutgoingCall() && call.getLastError() > 0;
		}
	}
	
	/**
	 * Matches every call. It is last in the holder's list, so it shows only when no earlier set
	 * matched.
	 */
	private static class DefaultCallOperations extends CallOperations {
		private View mParent;
		private ImageButton mEndCall;
		
		public DefaultCallOperations(View parent, ISipCallsManager callsManager, ISipAudioManager audioManager) {
			super(callsManager, audioManager);
			mParent = parent;
		}
		
		@Override
		protected View[] onInit() {
			// The same view as OutgoingCallOperations' end button. When this set is chosen, its
			// listener replaces that one.
			mEndCall = (ImageButton)mParent.findViewById(R.id.call_outgoing_end);
			return new View[] { mEndCall };
		}

		@Override
		protected void onCall(final ISipCall call) {
	        //End button implementation
			mEndCall.setOnClickListener(new View.OnClickListener(){
			     public void onClick(View v) { 
			        try{
			        	getCallsManager().endCall(call);
			        } catch( Exception e ) {
			        	Log.w("ContentViewCallsList error retrying call: " + e);
			        }
			     }
		    });
		}

		@Override
		protected boolean supportsCallState(ISipCall call) {
			return true;
		}
	}
	
	private static class IncomingCallOperations extends CallOperations {
		private View mParent;
		private ImageButton mAcceptCall;
		private ImageButton mAcceptCallVideo;
		private ImageButton mRejectCall;
		
		public IncomingCallOperations(	View parent, ISipCallsManager callsManager, ISipAudioManager audioManager) {
			super(callsManager, audioManager);
			mParent = parent;
		}

		@Override
		protected View[] onInit() {
			View parent = mParent;
			mAcceptCall = (ImageButton)parent.findViewById(R.id.call_incoming_accept);
			mAcceptCallVideo = (ImageButton)parent.findViewById(R.id.call_incoming_accept_video);
			mRejectCall = (ImageButton)parent.findViewById(R.id.call_incoming_reject);
			
			return new View[] {
				mAcceptCall, mAcceptCallVideo, mRejectCall
			};
		}

		@Override
		protected void onCall(final ISipCall call) {
			//Accept button implementation
			mAcceptCall.setOnClickListener(new View.OnClickListener(){
			     public void onClick(View v) { 
			        try {
			        	getCallsManager().acceptCall(call, false);
			        } catch( Exception e ) {
			        	Log.w("ContentViewCallsList error accepting call: " + e);
			        }
			     }
		    });
			
			// This runs after the holder has made the whole set VISIBLE, so it overrides that for
			// the video button only. INVISIBLE, unlike GONE, keeps the button's space in the
			// layout.
			mAcceptCallVideo.setVisibility(call.isVideoRequested() ? View.VISIBLE : View.INVISIBLE);
			mAcceptCallVideo.setOnClickListener(new View.OnClickListener(){
			     public void onClick(View v) { 
			        try {
			        	getCallsManager().acceptCall(call, true);
			        } catch( Exception e ) {
			        	Log.w("ContentViewCallsList error accepting video call: " + e);
			        }
			     }
		    });
			
			mRejectCall.setOnClickListener(new View.OnClickListener(){
			     public void onClick(View v) { 
			        try {
			        	getCallsManager().endCall(call);
			        } catch( Exception e ) {
			        	Log.w("ContentViewCallsList error accepting call: " + e);
			        }
			     }
		    });
		}

		@Override
		protected boolean supportsCallState(ISipCall call) {
			// Checked first, so an incoming call always gets these buttons, whatever its state or
			// lastError.
			return call.isIncomingCall();
		}
	}

	/**
	 * Per-row cache of found views and the row's button sets. Every field stays null until
	 * ViewUpdater first fills it.
	 */
	private static class ViewHolder {
		public ImageView callAvatar;
		public TextView callState;
		public TextView callUri;
		public CallOperationsHolder operationsHolder;
	}
}
