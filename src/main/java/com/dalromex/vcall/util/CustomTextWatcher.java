/*
 * Base for watchers that colour an EditText according to whether its text passes the subclass's
 * isTextValid check, and call onValidText or onInValidText. Subclasses supply the check, both
 * callbacks and the EditText. Only onTextChanged does work; the other two TextWatcher callbacks
 * are empty.
 */
package com.dalromex.vcall.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dalromex.vcall.R;

public abstract class CustomTextWatcher implements TextWatcher {

	private boolean wasTextValid;
	private Context mContext;
	public String invalidHintText;
	private final static String DEFAULT_HINT_MSG = "Something is wrong :)";
	private final static int DEFAULT_VALID_COLOR = 0xFF000000;
	private final static int DEFAULT_INVALID_COLOR = 0xFFFF0000;

	public abstract boolean isTextValid(String text);

	public abstract void onValidText();

	public abstract void onInValidText();

	public abstract EditText getEditText();

	public CustomTextWatcher(Context context) {
		invalidHintText = DEFAULT_HINT_MSG;
		mContext = context;
	}

	public void afterTextChanged(Editable arg0) {
		
	}

	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	public void onTextChanged(CharSequence charSequence, int arg1, int arg2,
			int arg3) {
		
		// A null EditText counts as invalid, whatever isTextValid says.
		boolean valid = isTextValid(charSequence.toString())
				&& getEditText() != null;
		// For text longer than one character, the colour and callback fire only when validity
		// differs from the previous call. At zero or one character they fire on every change, so
		// typing the first character always triggers a callback.
		if (charSequence.length() > 1) {
			if (valid == wasTextValid) {
				return;
			}
		}		
		if (valid) {
			getEditText().setTextColor(getValidTextColor());
			onValidText();
			wasTextValid = true;
		}else{
			getEditText().setTextColor(getInvalidTextColor());
			onInValidText();
			wasTextValid = false;
		}
	}

	/**
	 * Both colours come from resources. Subclasses can override these methods to use other
	 * colours.
	 */
	protected int getInvalidTextColor() {
		return mContext.getResources().getColor(R.color.text_watcher_default_invalid);
	}
	
	protected int getValidTextColor() {
		return mContext.getResources().getColor(R.color.text_watcher_default_valid);
	};
}
