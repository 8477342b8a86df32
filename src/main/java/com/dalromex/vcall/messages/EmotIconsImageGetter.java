/*
 * Supplies drawables for HTML image tags: the image source is treated as an emot string, mapped to
 * its drawable and sized to a fixed width and height read from dimension resources.
 */
package com.dalromex.vcall.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.dalromex.vcall.R;
import com.jalvatra.util.Log;

public class EmotIconsImageGetter implements Html.ImageGetter {
	
	private Context mContext;
	private int mIconWidth, mIconHeight;
	
	public EmotIconsImageGetter(Context context) {
		mContext = context;
		
		mIconWidth = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_width);
		mIconHeight = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_height);
	}
	  
	/**
	 * Same as above, but reads the icon size from the given dimension resource ids.
	 */
	public EmotIconsImageGetter(Context context, int iconWidthDimensId, int iconHeightDimensId) {
		mContext = context;
		
		mIconWidth = mContext.getResources().getDimensionPixelSize(iconWidthDimensId);
		mIconHeight = mContext.getResources().getDimensionPixelSize(iconHeightDimensId);
	}
	
	@Override
	public Drawable getDrawable(String source) {
		try {
			int iconResId = EmotIcons.getEmotIconResId(source);
			Drawable d = mContext.getResources().getDrawable(iconResId);
			d.setBounds(0, 0, mIconWidth, mIconHeight);
			return d;
		}
		catch (Exception e) {
			Log.w("EmotIconsImageGetter error: " + e);
			return null;
		}
	}
}
