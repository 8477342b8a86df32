package com.dalromex.vcall.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;

/**
 * Title bar of a screen: a title text (R.id.activity_title) and an icon (R.id.activity_title_icon)
 * inside the given view.
 */
public class CustomActivityTitle {

	protected TextView mTitle;
	protected ImageView mIcon;

	public CustomActivityTitle(View view) {
		mTitle = (TextView) view.findViewById(R.id.activity_title);
		mIcon = (ImageView) view.findViewById(R.id.activity_title_icon);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setTitle(int titleId) {
		mTitle.setText(titleId);
	}

	public void setIcon(int resId) {
		mIcon.setImageResource(resId);
	}

	public void setIconVisible(boolean visible) {
		mIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
