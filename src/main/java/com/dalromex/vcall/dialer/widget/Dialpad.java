/*
 * Dialer keypad view that edits a number text view through its keys and, as the number grows,
 * looks up whether the number belongs to a known user or else asks for a call rate. Each key
 * release goes through onButtonUp, which notifies the listener and, once the prepared number
 * reaches MIN_CHECKRATE_NUMBERS_COUNT characters, queues a MSG_SCHEDULE_CHECK message on mHandler.
 * The handler runs checkRate, which reuses mLastUser's cached result, starts a
 * CheckNumberForVippie search, or calls fireCheckRate directly. Answers come back through the
 * search callbacks and onCheckRate, and both drop answers whose number no longer matches the
 * dialpad. Callers switch sounds, vibration and check-rate registration on and off.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.widget.buttons.BackspaceButton;
import com.dalromex.vcall.dialer.widget.buttons.DialpadButton;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler;
import com.dalromex.vcall.features.search.CheckNumberForVippie;
import com.dalromex.vcall.features.search.FoundUser;
import com.dalromex.vcall.features.search.INumberSearch;
import com.dalromex.vcall.features.search.LastSearchUser;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.widget.Button;
import com.dalromex.vcall.widget.ButtonGroupView;
import com.jalvatra.util.Log;

public class Dialpad extends ButtonGroupView implements ICheckRateHandler.ICheckRateListener {
	
	private static final int SOUND_STREAM = AudioManager.STREAM_RING;
	
	/**
	 * Order matters: entry i is paired with row i of CHARACTERS or DIGITS, and the last entry must
	 * stay the backspace key, because setCharacters skips it and init casts it to BackspaceButton.
	 */
	private static final int[] mBbuttonId = {
			R.id.dialpad_btn_0,
			
			R.id.dialpad_btn_1,
			R.id.dialpad_btn_2,
			R.id.dialpad_btn_3,
			R.id.dialpad_btn_4,
			R.id.dialpad_btn_5,
			R.id.dialpad_btn_6,
			R.id.dialpad_btn_7,
			R.id.dialpad_btn_8,
			R.id.dialpad_btn_9,
			R.id.dialpad_btn_ast,
			R.id.dialpad_btn_hash,
			R.id.dialpad_btn_balance,
			R.id.dialpad_btn_dialer_call,
			R.id.dialpad_btn_bckspace
	};
	


	/**
	 * Row i holds the characters for key mBbuttonId[i]; for example row 2 gives "2", "a", "b", "c"
	 * to dialpad_btn_2. The three empty rows keep the balance, call and backspace keys aligned
	 * with the id array.
	 */
	private static final String[][] CHARACTERS = {
			{ "0", "+", "-" },
			{ "1" },
			{ "2", "a", "b", "c" },
			{ "3", "d", "e", "f" },
			{ "4", "g", "h", "i" },
			{ "5", "j", "k", "l" },
			{ "6", "m", "n", "o" },
			{ "7", "p", "q", "r", "s" },
			{ "8", "t", "u", "v"  },
			{ "9", "w", "x", "y", "z" },
			{ "*", "@" },
			{ "#", "_", ".", "," },
			{""},
			{""},
			{""}
	};

	/**
	 * Digits-only table installed by setOnlyDigits(true), with the same row order as CHARACTERS.
	 */
	private static final String[][] DIGITS = {
			{ "0" },
			{ "1" },
			{ "2" },
			{ "3" },
			{ "4" },
			{ "5" },
			{ "6" },
			{ "7" },
			{ "8" },
			{ "9" },
			{ "*" },
			{ "#" },
			{ ""  },
			{ ""  },
			{ ""  }
	};

	
	protected LinearLayout mBottomButtonLine;
	protected Button mHideDialpadButton;
	
	/**
	 * Runs delayed check messages and runnables posted by the search callbacks on the looper of
	 * the thread that created the view; removing MSG_SCHEDULE_CHECK cancels a pending check.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCHEDULE_CHECK:
				checkRate((String)msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Binds every key except the last (backspace) to the number view and gives it row i of the
	 * table, so indices 0 to 13 are used, including the balance and call keys with their empty
	 * rows.
	 */
	private void setCharacters(String[][] table) {
		for (int i = 0; i < mBbuttonId.length - 1; i++) {
			DialpadButton btn = (DialpadButton) getButton(mBbuttonId[i]);
			btn.setTextView(mNumberView);
			btn.setCharacters(table[i]);
		}
	}

	private TextView mNumberView;
	private TextView mDialpadCheckrate;
	private LinearLayout mNumberLineView;

	private DialpadListener mListener;
	private SoundPool mSoundPool;

	private ICheckRateHandler mCheckRateHandler;
	private IBalanceHandler mBalanceHandler;
	/**
	 * When true, long-pressing 1 no longer reports voice mail.
	 */
	private boolean mOnlyDigits;
	/**
	 * Filled with "$" plus the rate, then the dialpad_rate_suffix string.
	 */
	public static final String DIALPAD_RATE_FORMAT = "%s %s";
    private CheckNumberForVippie checkNumberForVippie;
	/**
	 * Caches the outcome of the last user search; clearLastUser replaces it with a fresh instance.
	 */
	private LastSearchUser mLastUser;
	/**
	 * Delay in milliseconds between the last key release and the rate check, 2000 ms.
	 */
	public static final int CHECK_RATE_SCHEDULE_TIME = 2 * 1000;

	public static final int MSG_SCHEDULE_CHECK = 4;
	protected boolean mCheckRateEnabled = true;
	protected boolean mcheckForVippieEnabled = true;
	/**
	 * A prepared number shorter than this, e.g. four digits, hides the rate label instead of
	 * checking.
	 */
	public static final int MIN_CHECKRATE_NUMBERS_COUNT = 5;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public Dialpad(Context context) {
		super(context);
		init();
	}	
	
	/**
	 * isVippieNumber treats the results "sip_not_found" and "non_vippie_user" as no user found.
	 */
	public String getSipForNumber(String number) {
		return mLastUser.getSipOnVippieNumber(number);
	}
	
	public boolean isSearchingInProgress() {
		return mLastUser.isSearchInProgress();
	}
	
	
	public void clearLastUser() {
		mLastUser = new LastSearchUser();
	}
		
	/**
	 * Returns whatever the label shows: the free-call text, a formatted rate, or empty.
	 */
	public String getCallMode() {
		return mDialpadCheckrate.getText().toString();
	}
	
	/**
	 * mNumberView must be found before setCharacters and the backspace key are bound to it; a
	 * missing check-rate handler is only logged, which leaves rate checks disabled.
	 */
	private void init() {			
		mLastUser = new LastSearchUser();
		
		mOnlyDigits = false;		
		mNumberView = (TextView) findViewById(R.id.dialpad_number);
		DialpadButton.setVippieLikeFont(mNumberView);
		mDialpadCheckrate = (TextView)findViewById(R.id.dialpad_checkrate);
		
		mCheckRateHandler = VippieApplication.getFeaturesManager()
				.getCheckRateHandler();
		mBalanceHandler = VippieApplication.getFeaturesManager()
				.getBalanceHandler();
		if (mCheckRateHandler != null)
			mCheckRateHandler.registerListener(this);
		else {
			Log.e("Dialpad: problem obtaining checkrateHandler");
		}

		mNumberLineView = (LinearLayout) findViewById(R.id.dialpad_number_line_view);
		mBottomButtonLine = (LinearLayout) findViewById(R.id.dialpad_bottom_line_view);
		mHideDialpadButton = (Button) findViewById(R.id.hide_dialpad_button);
		mHideDialpadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onHideDialpad();
				
			}
		});

		setCharacters(CHARACTERS);
		((BackspaceButton) getButton(mBbuttonId[mBbuttonId.length - 1])).setTextView(mNumberView);
		// Label changes are posted to mHandler, while mLastUser updates in onSearchEnd and
		// onFoundVippieByNb happen directly in the callback.
		checkNumberForVippie = new CheckNumberForVippie(
				new INumberSearch() {
					@Override
					public void onSearchStart() {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								setTextToDialpad("");
							}
						});
					}
					
					@Override
					public void onSearchEnd() {
						mLastUser.setSearchInProgress(false);
					}
					
					@Override
					public void onNotFoundVippieByNb(final String number) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Ignore results for a number that is no longer on the dialpad
								if(getPreparedDialpadNumber().equals(number.replaceAll("[^\\d.]", ""))) {
									// A confirmed non-user is cached, then a rate request is sent
									// for the same number.
									setTextToDialpad("");
									mLastUser.setNonVippieUser(number);
									fireCheckRate(number);
								} else {
									Log.d("Dialpad: Old check vippie user, blocked");
								}
							}
						});
					}
					
					@Override
					public void onFoundVippieByNb(final FoundUser foundUser) {
						// The found user is cached before the staleness check, so even a stale
						// answer replaces mLastUser.
						mLastUser.setUser(foundUser);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The phone number is compared as given, without the stripping
								// that the not-found branch applies.
								if(getPreparedDialpadNumber().equals(foundUser.getPhoneNumber())) {
									if (mListener != null)
										mListener.isVippieNumber(true);
									String free = getResources()
											.getString(
													R.string.phone_type_free);
									setTextToDialpad(free);
								} else {
									Log.d("Dialpad: Old chec vippie user, blocked");
								}
							}
						});
					}
				});
	}
	
	/**
	 * Makes the label visible even when the text is empty.
	 */
	private void  setTextToDialpad(String text) {
		mDialpadCheckrate.setVisibility(View.VISIBLE);
		mDialpadCheckrate.setText(text);
	}
	
	/**
	 * In-call mode: the number line and bottom row are hidden and the hide-dialpad button is
	 * shown.
	 */
	public void setUpCallingDialpad() {
		mHideDialpadButton.setVisibility(View.VISIBLE);
		mNumberLineView.setVisibility(View.GONE);
		mBottomButtonLine.setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialer_dialpad;
	}

	@Override
	protected int[] getButtonsIds() {
		return mBbuttonId;
	}

	@Override
	protected void onButtonUp(Button btn) {
		super.onButtonUp(btn);
		// Typing keys (anything but call or balance) clear the label and mark a search as in
		// progress, so isSearchingInProgress stays true until onSearchEnd.
		if (btn.getId() != R.id.dialpad_btn_dialer_call && btn.getId() != R.id.dialpad_btn_balance) {
			mDialpadCheckrate.setText("");
			mLastUser.setSearchInProgress(true);
		}
		// Backspace is reported as ACTION_REMOVE; every other key, including call, is reported as
		// ACTION_INSERT.
		boolean remove = btn.getId() == R.id.dialpad_btn_bckspace;
		if (mListener != null)
			mListener.onNumberChanged(getNumber(),
					remove ? DialpadListener.ACTION_REMOVE
							: DialpadListener.ACTION_INSERT);
		
		if (handleCheckRateAvailable()) { 
			// Cancels the previous pending check so that only the last keystroke starts one; with
			// keys pressed one second apart, the check runs two seconds after the final key.
			mHandler.removeMessages(MSG_SCHEDULE_CHECK);
			// A number already cached as a known user shows the free-call text without any rate
			// request.
			if(isVippieNumber(getNumber())) {
		    	String free = getResources().getString(R.string.phone_type_free);
		    	setTextToDialpad(free);
		    } else {	
				String prepared = getNumber();
				prepared = SipContactsSynchronizationManager
						.prepareNumber(prepared);
				
				// Returning here also skips the onKeyPressed notification at the end of the
				// method.
				if (null == prepared) {
					return;
				}
				if (prepared.length() == 0)
					return;
				// Check immediately on call, otherwise wait for further typing
				Message msg = mHandler.obtainMessage(MSG_SCHEDULE_CHECK, prepared);
				if (btn.getId() != R.id.dialpad_btn_dialer_call) {
					mHandler.sendMessageDelayed(msg, CHECK_RATE_SCHEDULE_TIME);
				}
				else {
					mHandler.sendMessage(msg);
				}
				Log.d("Checkrate message sent to handler");
		    }
		} else {
			// Check-rate is disabled, the handler is missing, or the number is too short, so the
			// label is hidden.
			mDialpadCheckrate.setVisibility(View.GONE);
		}
		
		if (mListener != null)
			mListener.onKeyPressed(btn.getId());
	}
	
	private boolean isVippieNumber(String number) {
		return !mLastUser.getSipOnVippieNumber(number).equals("sip_not_found") &&
				!mLastUser.getSipOnVippieNumber(number).equals("non_vippie_user");
	}
	
	/**
	 * True only when checks are enabled, a handler is registered, and the prepared number has at
	 * least 5 characters.
	 */
	private boolean handleCheckRateAvailable() {
		return mCheckRateEnabled && mCheckRateHandler != null && 
				(SipContactsSynchronizationManager.prepareNumber(getNumber()).length() >= MIN_CHECKRATE_NUMBERS_COUNT);
	}
	
	@Override
	protected boolean onButtonLongClick(Button btn) {
		boolean result = super.onButtonLongClick(btn);
		if (btn.getId() == R.id.dialpad_btn_1) {
			if (mOnlyDigits == false) {
				if (mListener != null) {
					mListener.onVoiceMail();
					return true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates the pool only once, with at most 12 streams on the ring stream, and stores each of
	 * the 12 loaded sound ids in its key before handing the pool to the keys; later calls do
	 * nothing while a pool exists.
	 */
	private void initSounds() {
		if (mSoundPool == null) {
			Context context = getContext();
			
			mSoundPool = new SoundPool(12, SOUND_STREAM, 0);
			
			((DialpadButton) getButton(R.id.dialpad_btn_0)).setSoundIndex(mSoundPool.load(context, R.raw.btn_0, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_1)).setSoundIndex(mSoundPool.load(context, R.raw.btn_1, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_2)).setSoundIndex(mSoundPool.load(context, R.raw.btn_2, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_3)).setSoundIndex(mSoundPool.load(context, R.raw.btn_3, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_4)).setSoundIndex(mSoundPool.load(context, R.raw.btn_4, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_5)).setSoundIndex(mSoundPool.load(context, R.raw.btn_5, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_6)).setSoundIndex(mSoundPool.load(context, R.raw.btn_6, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_7)).setSoundIndex(mSoundPool.load(context, R.raw.btn_7, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_8)).setSoundIndex(mSoundPool.load(context, R.raw.btn_8, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_9)).setSoundIndex(mSoundPool.load(context, R.raw.btn_9, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_ast)).setSoundIndex(mSoundPool.load(context, R.raw.btn_ast, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_hash)).setSoundIndex(mSoundPool.load(context, R.raw.btn_hash, 1));
			setSoundPool();
		}
		
	}

	/**
	 * Every key except backspace gets the pool, the balance and call keys included.
	 */
	protected void setSoundPool() {
		for (int btnId : mBbuttonId) {
			if (btnId != R.id.dialpad_btn_bckspace)
				((DialpadButton) getButton(btnId)).setSoundPool(mSoundPool);
		}
	}
	
	protected void releaseSoundPool() {
		for (int btnId : mBbuttonId) {
			if (btnId != R.id.dialpad_btn_bckspace)
				((DialpadButton) getButton(btnId)).setSoundPool(null);
		}
	}
	
	/**
	 * The keys are detached from the pool before release, so none of them keeps a released pool.
	 */
	private void releaseSounds() {
		if (mSoundPool != null) {
			releaseSoundPool();
			mSoundPool.release();
			mSoundPool = null;
		}
	}
	
	/**
	 * Digits-only mode also disables the voice-mail long-press through mOnlyDigits.
	 */
	public void setOnlyDigits(boolean enable) {
		mOnlyDigits = enable;
		setCharacters(enable ? DIGITS : CHARACTERS);
	}
	
	/**
	 * The vibrator is set statically on DialpadButton, so the setting affects every dialpad's
	 * keys.
	 */
	public void setVibration(boolean enable) {
		if (enable) {
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			DialpadButton.setVibrator(vibrator);
		} else {
			DialpadButton.setVibrator(null);
		}
	}
	
	public void setSounds(boolean enable) {
		if (enable) {
			initSounds();
		} else {
			releaseSounds();
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mListener = null;
		unRegisterRate();
	}
	
	public void unRegisterRate() {
		if (mCheckRateHandler != null) {
			mCheckRateHandler.unregisterListener(this);
			mCheckRateHandler = null;
		}
	}
	
	/**
	 * Fetches the handler again if unRegisterRate cleared it, then registers this view as its
	 * listener.
	 */
	public void registerRate() {
		if (mCheckRateHandler == null) {
			mCheckRateHandler = VippieApplication.getFeaturesManager()
					.getCheckRateHandler();
		}
		if (mCheckRateHandler != null)
			mCheckRateHandler.registerListener(this);
	}
	
	public void setListener(DialpadListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Reports ACTION_NEW and does not start a rate check.
	 */
	public void setNumber(String number) {
		mNumberView.setText(number);
		if (mListener != null)
			mListener.onNumberChanged(number, DialpadListener.ACTION_NEW);
	}
	
	public String getNumber() {
		return mNumberView.getText().toString();
	}
	
	public String getPreparedDialpadNumber() {
		return SipContactsSynchronizationManager.prepareNumber(getNumber());
	}
	public void clearNumber() {
		// Cancels a queued check first, so it cannot run against the number that was just cleared.
		mHandler.removeMessages(MSG_SCHEDULE_CHECK);
		setNumber("");
		mDialpadCheckrate.setVisibility(View.GONE);
	}
	
	/**
	 * A cached result only fires a rate request when the label is empty. An uncached number starts
	 * a user search if that is enabled, or otherwise goes straight to a rate request.
	 */
	protected final void checkRate(String prepared){
		
		if (prepared == null)
			return;
		
		if (prepared.length() == 0)
			return;
		if (mLastUser.alreadyHaveResultForNumber(prepared)){
			if(StringUtils.isNullOrEmpty(mDialpadCheckrate.getText().toString()))
				fireCheckRate(prepared);
			else
				return;
		}else if (mcheckForVippieEnabled) {
			checkNumberForVippie.checkForVippie(prepared);
		}else {
			fireCheckRate(prepared);
		}
	}
	
	/**
	 * Sends the stored user name and password along with the number; any exception is logged and
	 * swallowed.
	 */
	private void fireCheckRate(final String prepared) {
		try {
			AndroidSettings s = VippieApplication.getSettings();
			if (mCheckRateHandler != null){
				mCheckRateHandler.check(s.getUserName(), s.getPassword(),
						prepared);
			}
			Log.d("Dialpad Checkrate message sent");
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	@Override
	public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
		// Accepts the answer only if its prefix, reduced to digits and dots, equals the current
		// prepared number, e.g. prefix "+48 123" matches a dialpad of "48123".
		if(getPreparedDialpadNumber().equals(rateinfo.mPrefix.replaceAll("[^\\d.]", ""))) {
			// An mRate of "0.05" is shown as "$0.05" followed by the suffix; an empty rate or a
			// number that is too short leaves the label unchanged, but the listener is still
			// notified.
			if (!"".equals(rateinfo.mRate) && (SipContactsSynchronizationManager.prepareNumber(getNumber())
					.length() >= MIN_CHECKRATE_NUMBERS_COUNT)) {
				String rate = String.format(
						Dialpad.DIALPAD_RATE_FORMAT, 
						"$" + rateinfo.mRate, 
						getResources().getString(R.string.dialpad_rate_suffix)
				);
		
				mDialpadCheckrate.setText(rate);
				mDialpadCheckrate.setVisibility(View.VISIBLE);
			} 
			mListener.onRateResult(rateinfo);
		} else {
			Log.d("Dialpad: Old checkrate, blocked");
		}
	}
	@Override
	public void onError() { }
	
	/**
	 * The ACTION_ constants are the action codes passed to onNumberChanged.
	 */
	public interface DialpadListener {
		
		void isVippieNumber(boolean b);

		int ACTION_INSERT = 0;
		int ACTION_REMOVE = 1;
		int ACTION_NEW    = 2;
		int ACTION_CALL   = 3;
		
		void onKeyPressed(int buttonId);
		void onNumberChanged(String new_number, int action);
		void onVoiceMail();
		void onRateResult(ICheckRateHandler.RateInfo rateInfo);
		void onHideDialpad();
	}	
}
