/*
 * Enables one controlled view only while every monitored EditText holds non-blank text, and
 * disables it otherwise. All monitored fields share one TextWatcher, and its onTextChanged re-runs
 * the check. Adding or removing a field also re-runs the check at once, so the view's state
 * matches the fields right after either call.
 */
package com.dalromex.vcall.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ViewEnableController {

	/**
	 * A copy-on-write set lets the check iterate safely while fields are added or removed, and it
	 * holds each field at most once.
	 */
	private final Set<EditText> mObservedEditTextViews = new CopyOnWriteArraySet<EditText>();
	private final TextWatcher mTextWatcher = new InputTextWatcher();
	private View mControlledView;

	public ViewEnableController(View controlledView) {
		mControlledView = controlledView;
	}

	public void addMonitoredView(EditText editTextView) {
		editTextView.addTextChangedListener(mTextWatcher);
		mObservedEditTextViews.add(editTextView);
		updateState();
	}

	public void removeMonitoredView(EditText editTextView) {
		// A field that was never added is ignored, and the view's state is left as it is.
		if (mObservedEditTextViews.contains(editTextView)) {
			editTextView.removeTextChangedListener(mTextWatcher);
			mObservedEditTextViews.remove(editTextView);
			updateState();
		}
	}

	private void updateState() {
		boolean editTextViewsValid = checkEditTextViews();
		if (editTextViewsValid) {
			mControlledView.setEnabled(true);
		} else {
			mControlledView.setEnabled(false);
		}

	}

	/**
	 * Returns true for an empty set, so the view is enabled when nothing is monitored. Text made
	 * only of whitespace, such as "  ", becomes "" after trim and counts as empty.
	 */
	private boolean checkEditTextViews() {
		for (Iterator<EditText> iter = mObservedEditTextViews.iterator(); iter.hasNext();) {
			String text = iter.next().getText().toString();
			if (text.trim().equals("")) {
				return false;
			}
		}
		return true;
	}

	private class InputTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateState();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	}
}
