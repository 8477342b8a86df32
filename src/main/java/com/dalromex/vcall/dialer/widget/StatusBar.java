/*
 * Shows the dialer's registration status: the constructor inflates the status-bar layout into this
 * LinearLayout, onFinishInflate looks up the register text, account text and status icon, and the
 * public setters write to those views. The status icon is chosen from the registration-state
 * string resource id passed to setStatusIcon.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.vcall.R;

public class StatusBar extends LinearLayout {

	private TextView mStatusRegister;
	private TextView mStatusAccount;
	private ImageView mStatusIcon;

	@SuppressWarnings("unused")
	private TextView mXmppAccount;

	@SuppressWarnings("unused")
	private TextView mXmppAccountStatus;

	@SuppressWarnings("unused")
	private View mXmppPanelRow;

	/**
	 * Inflating here adds the layout's views as children, which onFinishInflate then finds by id.
	 */
	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.dialer_status_bar, this);
	}

	@Override
	protected void onFinishInflate() {
		// Until this runs the fields are null, so setters called earlier would fail.
		mStatusRegister = (TextView) findViewById(R.id.status_register);
		mStatusAccount = (TextView) findViewById(R.id.status_account);
		mStatusIcon = (ImageView) findViewById(R.id.status_vippie_presence_icon);
	}

	public void setRegisterStateText(String text) {
		mStatusRegister.setText(text);
	}

	public void setRegisterStateText(int resourceId) {
		mStatusRegister.setText(resourceId);
	}

	public void setStatusIcon(int resourceId) {
		// The argument is a string resource id for a registration state. Registered shows green;
		// trying and not registered both show gray; any other id makes the icon INVISIBLE, which
		// keeps its space. The matched cases only swap the image and leave visibility as it is.
		switch (resourceId) {
		case R.string.account_registered:
			mStatusIcon.setImageResource(R.drawable.ic_status_green);
			break;
		case R.string.account_trying_register:
			mStatusIcon.setImageResource(R.drawable.ic_status_gray);
			break;
		case R.string.account_not_registered:
			mStatusIcon.setImageResource(R.drawable.ic_status_gray);
			break;
		default:
			mStatusIcon.setVisibility(View.INVISIBLE);
			break;
		}
	}

	public void setAccountStateText(String text) {
		mStatusAccount.setText(text);
	}

	public void setAccountStateText(int resourceId) {
		mStatusAccount.setText(resourceId);
	}

	public void setXmppAccount(String account) {
	}

	public void setXmppAccountState(int resourceId) {
	}
}
