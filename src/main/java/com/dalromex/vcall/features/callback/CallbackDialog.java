package com.dalromex.vcall.features.callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.settings.AndroidSettings;

/**
 * The callback call: the service rings the user's own phone and the number to call, in the order
 * chosen, and joins them. The dialog stays open and shows each state the service reports until the
 * call ends; closing it ends the call.
 */
public class CallbackDialog implements ICallbackHandler.ICallbackListener {

	private final Activity mActivity;
	private final ICallbackHandler mCallback;
	private final EditText mSource;
	private final EditText mDestination;
	private final Spinner mType;
	private final TextView mStatus;
	private AlertDialog mDialog;

	public CallbackDialog(Activity activity, String destination) {
		mActivity = activity;
		mCallback = new VPSCallback();
		mCallback.registerListener(this);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		mSource = addField(layout, R.string.callback_info_src_text, VippieApplication.getSettings().getRegistrationNumber());
		mDestination = addField(layout, R.string.callback_info_dst_text, destination);
		addLabel(layout, R.string.callback_connection_type);
		mType = new Spinner(activity);
		mType.setAdapter(ArrayAdapter.createFromResource(activity, R.array.callback_connection_type_array,
				android.R.layout.simple_spinner_item));
		layout.addView(mType);
		mStatus = addLabel(layout, 0);
		mStatus.setVisibility(View.GONE);

		mDialog = new AlertDialog.Builder(activity).setTitle(R.string.callback_title).setView(layout)
				.setPositiveButton(R.string.menu_callback, null)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mCallback.isLogedin()) {
							mCallback.end();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mCallback.isLogedin()) {
							mCallback.end();
						}
					}
				}).create();
	}

	public void show() {
		mDialog.show();
		// set after show, so that the button starts the call and leaves the dialog open
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidSettings settings = VippieApplication.getSettings();
				showStatus(mActivity.getString(R.string.callback_status_connecting));
				// the connection types are listed in the service's order: 1 = source first
				mCallback.call(settings.getUserName(), settings.getPassword(), mSource.getText().toString().trim(),
						mDestination.getText().toString().trim(), mType.getSelectedItemPosition() + 1);
			}
		});
	}

	private EditText addField(LinearLayout layout, int label, String value) {
		addLabel(layout, label);
		EditText field = new EditText(mActivity);
		field.setSingleLine();
		field.setText(value);
		layout.addView(field);
		return field;
	}

	private TextView addLabel(LinearLayout layout, int text) {
		TextView label = new TextView(mActivity);
		if (text != 0) {
			label.setText(text);
		}
		layout.addView(label);
		return label;
	}

	/** The listener runs on the callback's threads; the status is shown on the main thread. */
	private void showStatus(final String status) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatus.setText(mActivity.getString(R.string.callback_status_text, status));
				mStatus.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onStatusChanged(int code, String text) {
		showStatus(text);
	}

	@Override
	public void onCallStarted() {
		showStatus(mActivity.getString(R.string.callback_status_connected));
	}

	@Override
	public void onCallHangUp() {
		showStatus(mActivity.getString(R.string.callback_status_hang_up));
	}

	@Override
	public void onCallEnd() {
		showStatus(mActivity.getString(R.string.callback_status_hang_up));
	}

	@Override
	public void onCallError(String text) {
		showStatus(text != null ? text : mActivity.getString(R.string.callback_status_faild));
	}
}
