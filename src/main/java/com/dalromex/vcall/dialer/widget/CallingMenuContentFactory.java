/*
 * Builds the in-call button panel for the active call. The constructor picks a size profile from
 * the screen-size bits of the configuration, and that profile sets how many buttons go on one
 * screen and in one row. getMenuContent rebuilds the button list when the call is confirmed and
 * refreshes each button's label and icon from microphone, speaker and call state. It then splits
 * the buttons into table rows and screens, which are placed side by side in one container. Button
 * clicks are mapped by button id to the listener callbacks, and getMenuScreensCount reflects only
 * the most recent getMenuContent call.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dalromex.vcall.R;
import com.dalromex.vcall.dialer.widget.buttons.CallingMenuItem;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.util.Log;

import java.util.ArrayList;

/**
 * "In call" menu content factory.
 *
 */
public class CallingMenuContentFactory {

	private Context mContext;
	private CallingMenu.CallingMenuItemsListener mListener;
	/**
	 * Reused across getMenuContent calls: it stays null until a confirmed call is first seen, is
	 * cleared and refilled on each later confirmed call, and is kept as is otherwise.
	 */
	private ArrayList<CallingMenuItem> mMenuItemsList;
	/**
	 * Set by getMenuContent as the rounded-up number of screens needed for the current buttons;
	 * stays 0 until then.
	 */
	private int mMenuScreensCount;
	private CallingMenuSettings mCallingMenuSettings;

	public CallingMenuContentFactory(Context context) {
		mContext = context;
		mMenuScreensCount = 0;
		mMenuItemsList = null;
		this.setMenuParams();
	}

	private void setMenuParams() {
		// The mask keeps only the size bits of screenLayout, so other layout flags such as long or
		// RTL never affect the choice.
		int screenSize = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				setCallingMenuSettings(CallingMenuSettings.SMALL);
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				setCallingMenuSettings(CallingMenuSettings.NORMAL);
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				setCallingMenuSettings(CallingMenuSettings.LARGE);
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				setCallingMenuSettings(CallingMenuSettings.XLARGE);
				break;
			// An undefined or unknown size class falls back to the NORMAL profile.
			default:
				setCallingMenuSettings(CallingMenuSettings.NORMAL);
				break;
		}

		Log.d("CallingMenuContentFactory: detected screen size: " + getCallingMenuSettings().getName());
	}

	public void setMenuItemsListener(CallingMenu.CallingMenuItemsListener listener) {
		mListener = listener;
	}

	/**
	 * Labels and icons show the action a tap would take, not the current state: with the
	 * microphone muted, button 0 reads "unmute". Nothing is changed when there is no active call
	 * or the list has never been built.
	 */
	private void updateMenuItems(CallsList callsList, ISipCall activeCall) {
		if (activeCall != null && mMenuItemsList != null) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			for (CallingMenuItem menuButton : mMenuItemsList) {
				switch (menuButton.getButtonId()) {
				case 0: // mute
					if (audioManager.isMicrophoneMute()) {
						menuButton.setText(R.string.menu_unmute);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_unmute, 0, 0);
					} else {
						menuButton.setText(R.string.menu_mute);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_mute, 0, 0);
					}
					break;
				case 1: // hold
					if (activeCall.isLocalHeld()) {
						menuButton.setText(R.string.menu_unhold);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_unhold, 0, 0);
					} else {
						menuButton.setText(R.string.menu_hold);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_hold, 0, 0);
					}
					break;
				case 2: // speaker
					if (audioManager.isSpeakerphoneOn()) {
						menuButton.setText(R.string.menu_speaker_off);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_speaker_off, 0, 0);
					} else {
						menuButton.setText(R.string.menu_speaker_on);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_speaker_on, 0, 0);
					}
					break;
				case 3: // add call
					menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_add_call, 0, 0);
					menuButton.setText(R.string.menu_addcall);
					break;
				case 4: // keypad
					menuButton.setText(R.string.menu_keypad);
					menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_dialpad, 0, 0);
					break;
				case 5: // video
					if (activeCall.isVideoActive()) {
						menuButton.setText(R.string.menu_video_stop);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_video_stop, 0, 0);
					} else {
						menuButton.setText(R.string.menu_video_start);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_video_start, 0, 0);
					}
					break;
				case 6: // conference
					if (activeCall.isConferenceCall()) {
						menuButton.setText(R.string.menu_split);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_split, 0, 0);
					} else {
						menuButton.setText(R.string.menu_merge);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_merge, 0, 0);
					}
					break;
				case 7: // transfer
					menuButton.setText(R.string.menu_transfer);
					menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_transfer, 0, 0);
					
					break;
				case 8: // record
					if (activeCall.isRecording()) {
						menuButton.setText(R.string.menu_record_pause);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_pause_record, 0, 0);
					} else {
						menuButton.setText(R.string.menu_record);
						menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_record, 0, 0);
					}
					break;
				case 9: // send message
					menuButton.setText(R.string.menu_message);
					menuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_message, 0, 0);
					break;
				}
			}
		}
	}

	/**
	 * Only a confirmed active call rebuilds the list. For any other call the previous buttons, if
	 * any, are kept, and getMenuContent lays them out again.
	 */
	private void initMenuItemsList(CallsList callsList, ISipCall activeCall) {
		if (activeCall != null && activeCall.isConfirmed()) {
			if (mMenuItemsList == null) { // first time creating list of menu items
				mMenuItemsList = new ArrayList<CallingMenuItem>();
			} else {
				mMenuItemsList.clear();
			}
			CallingMenuItem muteButton = new CallingMenuItem(mContext);
			muteButton.setButtonId(0);
			mMenuItemsList.add(muteButton);

			CallingMenuItem holdButton = new CallingMenuItem(mContext);
			holdButton.setButtonId(1);
			mMenuItemsList.add(holdButton);

			CallingMenuItem speakerButton = new CallingMenuItem(mContext);
			speakerButton.setButtonId(2);
			mMenuItemsList.add(speakerButton);

			// The add-call button appears only while the calls list holds fewer than 4 entries.
			// With 4 calls listed, the button is left out.
			if (callsList.getCallsCount() < 4) {
				CallingMenuItem addCallButton = new CallingMenuItem(mContext);
				addCallButton.setButtonId(3);
				mMenuItemsList.add(addCallButton);
			}

			CallingMenuItem keypadButton = new CallingMenuItem(mContext);
			keypadButton.setButtonId(4);
			mMenuItemsList.add(keypadButton);

			CallingMenuItem videoButton = new CallingMenuItem(mContext);
			videoButton.setButtonId(5);
			mMenuItemsList.add(videoButton);

			// Offered for an existing conference (as split) or when at least 2 calls are confirmed
			// (as merge, per updateMenuItems).
			if (activeCall.isConferenceCall() || callsList.getConfirmedCallsCount() >= 2) {
				CallingMenuItem conferenceButton = new CallingMenuItem(mContext);
				conferenceButton.setButtonId(6);
				mMenuItemsList.add(conferenceButton);
			}

			CallingMenuItem tansferButton = new CallingMenuItem(mContext);
			tansferButton.setButtonId(7);
			mMenuItemsList.add(tansferButton);

			// A conference call never gets the message button, so it can have the conference
			// button but not message. A non-conference call with 2 confirmed calls gets both.
			if (!activeCall.isConferenceCall()) {
				CallingMenuItem messageButton = new CallingMenuItem(mContext);
				messageButton.setButtonId(9);
				mMenuItemsList.add(messageButton);
			}

			// provide 'onClick' functionality to new added items
			for (int i = 0; i < mMenuItemsList.size(); i++) {
				// The click handler reads the id back from the clicked view, so one kind of
				// listener serves every button.
				mMenuItemsList.get(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleMenuItemClick(((CallingMenuItem) v).getButtonId());
					}
				});
				mMenuItemsList.get(i).setBackgroundResource(R.drawable.calling_menu_item_borders);
			}
		}
	}

	/**
	 * Ids with no matching case do nothing, and so does every click while no listener is set or
	 * after destroy.
	 */
	private void handleMenuItemClick(int buttonId) {
		if (mListener != null) {
			switch (buttonId) {
			case 0:
				mListener.onMuteToggle();
				break;
			case 1:
				mListener.onHoldToggle();
				break;
			case 2:
				mListener.onSpeakerToggle();
				break;
			case 3:
				mListener.onAddCall();
				break;
			case 4:
				mListener.onKeyPadShow();
				break;
			case 5:
				mListener.onVideoToggle();
				break;
			case 6:
				mListener.onConferenceToggle();
				break;
			case 7:
				mListener.onBlindTransferCall();
				break;
			case 8:
				mListener.onRecordToggle();
				break;
			case 9:
				mListener.onSendMessage();
				break;
			case 10:
				mListener.onAttendedTransferCall();
				break;
			}
		}
	}

	/**
	 * Only meaningful after getMenuContent has run. It stays 0 before that and when that call
	 * returned null.
	 */
	public int getMenuScreensCount() {
		return mMenuScreensCount;
	}

	/**
	 * After this the factory holds no context, so getMenuContent would fail. It is meant as a
	 * final call.
	 */
	public void destroy() {
		mContext = null;
		if (mMenuItemsList != null) {
			mMenuItemsList.clear();
			mMenuItemsList = null;
		}
		mListener = null;
	}

	/**
	 * Method creates content(container for menu items) from CallingMenuItems list
	 * 
	 * @param callsList
	 * @param activeCall
	 * @return newly created layout with menu items (buttons) for active call
	 */
	public LinearLayout getMenuContent(CallsList callsList, ISipCall activeCall) {
		// The list must be built before it is updated, so the buttons get their labels and icons
		// before they are laid out.
		this.initMenuItemsList(callsList, activeCall);
		this.updateMenuItems(callsList, activeCall);

		// Null is returned only when no confirmed call has ever built the list.
		if (mMenuItemsList == null) {
			return null;
		}

		CallingMenuSettings.Params params = this.getCallingMenuSettings().getParams();
		// create layout that is returned
		LinearLayout returnMenuContent = new LinearLayout(mContext);
		returnMenuContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		returnMenuContent.setGravity(Gravity.CENTER);
		
		//specify number of screens
		mMenuScreensCount = mMenuItemsList.size() / params.mMenuItemsPerScreen;
		// Rounds the screen count up. For example, NORMAL (6 per screen) with 8 buttons gives 8 /
		// 6 = 1, and remainder 2 raises it to 2 screens.
		if (mMenuItemsList.size() % (params.mMenuItemsPerScreen) != 0) {
			mMenuScreensCount++;
		}

		//create layout(s) that are later added to 'returnMenuContent' layout
		TableLayout[] menuScreens = new TableLayout[mMenuScreensCount];
		for (int i = 0; i < menuScreens.length; i++) {
			menuScreens[i] = new TableLayout(mContext);
			menuScreens[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			//dp to px
			float scale = mContext.getResources().getDisplayMetrics().density;
			// Converts 20 dp to pixels. At density 2.0 this gives 40 px of padding on the left and
			// right.
			int pixels = (int) (20.0f * scale);
			//horizontal padding
			menuScreens[i].setPadding(pixels, 0, pixels, 0);
		}

		//TableRow els.
		// mMenuItemsPerScreen / mNumberOfItemsInRow = number of rows on one screen
		int menuScreenRowsCount = params.mMenuItemsPerScreen / params.mNumberOfItemsInRow;
		// Rows are allocated for full screens, so the last screen may hold empty rows. Example:
		// NORMAL has 6 / 3 = 2 rows per screen, and 2 screens give 4 rows, while 8 buttons fill
		// rows 0-2 and leave row 3 empty.
		int rowsNum = menuScreenRowsCount * mMenuScreensCount;
		TableRow[] tableRows = new TableRow[rowsNum];
		for (int i = 0; i < tableRows.length; i++) {
			tableRows[i] = new TableRow(mContext);
			tableRows[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		//filling table rows with menu items:
		int tableRowsIterator = -1;
		for (int i = 0; i < mMenuItemsList.size(); i++) {
			
			// A new row starts each time the item index reaches a multiple of the row width. With
			// width 3, items 0-2 go to row 0 and items 3-5 to row 1.
			if (i % params.mNumberOfItemsInRow  == 0) {
				tableRowsIterator++;
			}
			// The reused buttons may still be attached to a row from an earlier call. A view can
			// have only one parent, so each button is detached before it is added again.
			ViewParent viewParent = mMenuItemsList.get(i).getParent();
			if (viewParent != null) {
				((ViewGroup) viewParent).removeView(mMenuItemsList.get(i));
			}
			tableRows[tableRowsIterator].addView(mMenuItemsList.get(i));
		}
		
		//adding appropriate number of TableRow el.s to TableLayout screens
		int rowIterator = -1;
		for (int i = 0; i < tableRows.length; i++) {
			// Every group of menuScreenRowsCount consecutive rows goes to the next screen. With 2
			// rows per screen, rows 0-1 go to screen 0 and rows 2-3 to screen 1.
			if (i % menuScreenRowsCount == 0) {
				rowIterator++;
			}
			menuScreens[rowIterator].addView(tableRows[i]);
		}
		
		//adding TableLayout screens to main layout
		for (TableLayout tableLayout : menuScreens) {
			// A LinearLayout is horizontal by default, so the screens sit next to each other.
			returnMenuContent.addView(tableLayout);
		}

		return returnMenuContent;
	}

	public CallingMenuSettings getCallingMenuSettings() {
		return mCallingMenuSettings;
	}

	public void setCallingMenuSettings(CallingMenuSettings mCallingMenuSettings) {
		this.mCallingMenuSettings = mCallingMenuSettings;
	}

	
	/**
	 * Each profile gives the buttons per screen and per row, and buttons per screen is an exact
	 * multiple of buttons per row. SMALL is 3/3 (one row), NORMAL and LARGE are 6/3 (two rows),
	 * and XLARGE is 12/4 (three rows).
	 */
	private enum CallingMenuSettings {
		SMALL {
			@Override
			CallingMenuSettings.Params getParams() {
				return new CallingMenuSettings.Params(3, 3);
			}

			@Override
			String getName() {
				return "SMALL";
			}
		},
		NORMAL {
			@Override
			CallingMenuSettings.Params getParams() {
				return new CallingMenuSettings.Params(6, 3);
			}

			@Override
			String getName() {
				return "NORMAL";
			}
		},
		LARGE {
			@Override
			CallingMenuSettings.Params getParams() {
				return new CallingMenuSettings.Params(6, 3);
			}

			@Override
			String getName() {
				return "LARGE";
			}
		},
		XLARGE {
			@Override
			CallingMenuSettings.Params getParams() {
				return new CallingMenuSettings.Params(12, 4);
			}

			@Override
			String getName() {
				return "XLARGE";
			}
		}

		;

		abstract Params getParams();

		abstract String getName();

		/**
		 * getParams returns a new instance on every call, so changing its public fields affects
		 * only that caller.
		 */
		public class Params {

			public int mMenuItemsPerScreen;
			public int mNumberOfItemsInRow;
			
			public Params(int menuItemsPerScreen, int numberOfItemsInARow) {
				mMenuItemsPerScreen = menuItemsPerScreen;
				mNumberOfItemsInRow = numberOfItemsInARow;
			}
		}
	}

}
