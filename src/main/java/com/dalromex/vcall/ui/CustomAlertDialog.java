package com.dalromex.vcall.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dalromex.vcall.R;

/**
 * Dialog in the app's own frame (R.layout.custom_dialog_container): a title line and a container
 * that takes the caller's layout.
 */
public class CustomAlertDialog extends Dialog {

	private final TextView mTitle;
	private final ViewGroup mContainer;

	public CustomAlertDialog(Context context) {
		super(context, R.style.custom_alert_dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_container);
		mTitle = (TextView) findViewById(R.id.dialog_title_custom);
		mContainer = (ViewGroup) findViewById(R.id.dialog_container);
	}

	public void setCustomTitle(String title) {
		mTitle.setText(title);
	}

	public void setCustomTitle(int titleId) {
		mTitle.setText(titleId);
	}

	/**
	 * Inflates the layout into the dialog's container, replacing what was there, and returns it.
	 */
	public View setView(int layoutId) {
		mContainer.removeAllViews();
		View view = LayoutInflater.from(getContext()).inflate(layoutId, mContainer, false);
		mContainer.addView(view);
		return view;
	}
}
