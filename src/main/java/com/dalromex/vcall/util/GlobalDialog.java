/*
 * Shows a dialog from any context by starting this activity in a new task and letting the activity
 * build the dialog. show stores the caller's IDialogCreator in a static map under a fresh id and
 * puts only the id in the intent. onCreate reads the id, removes the creator from the map and asks
 * it for a dialog bound to the activity. The dialog's dismiss listener is wrapped so that
 * dismissing also finishes the activity, and a missing id or creator finishes it at once.
 */
package com.dalromex.vcall.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.dalromex.vcall.VippieApplication;
import com.jalvatra.util.Log;

public class GlobalDialog extends Activity {

	/**
	 * create receives the activity as its context. getUsedDismissListener may return null; the
	 * dialog's own dismiss listener is replaced, so any dismiss logic must be returned here.
	 */
	public interface IDialogCreator {
		Dialog create(Context context);
		OnDismissListener getUsedDismissListener();
	}

	private class OnDismissListenerWrapper implements OnDismissListener {
		private OnDismissListener mListener;

		public OnDismissListenerWrapper(OnDismissListener listener) {
			mListener = listener;
		}

		public void onDismiss(DialogInterface dialog) {
			if (mListener != null) {
				mListener.onDismiss(dialog);
			}

			// Runs after the caller's listener, so the activity does not remain on screen without
			// its dialog.
			GlobalDialog.this.finish();
		}
	}

	private static final String EXTRA_ID = "id";
	private static final int INVALID_ID = -1;

	/**
	 * Pending creators keyed by id, shared across instances and accessed only under the class
	 * lock.
	 */
	private static final SparseArray<IDialogCreator> mCreators = new SparseArray<IDialogCreator>();
	
	private static int id;
	
	/**
	 * Ids start at 1 and count up, so they cannot equal INVALID_ID before the counter wraps
	 * around.
	 */
	private static synchronized int generateId() {
		return ++id;
	}

	public static void show(IDialogCreator dialogCreator) {
		Context context = VippieApplication.getContext();
		// Uses the application context and lets the current task come to the foreground.
		show(dialogCreator, context, true);
	}

	public static void show(IDialogCreator dialogCreator, Context context,
			boolean currentTaskToForeground) {
		int id = addCreator(dialogCreator);

		Intent intent = new Intent(context, GlobalDialog.class);
		// NEW_TASK is required when starting an activity from a non-activity context such as the
		// application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if (!currentTaskToForeground) {
			// With MULTIPLE_TASK the activity starts in a separate task rather than bringing an
			// existing one forward.
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}

		intent.putExtra(EXTRA_ID, id);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleStartIntent(getIntent());
	}

	private void handleStartIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_ID, INVALID_ID);
		Log.v("GlobalDialog handleStartIntent id: " + id);
		if (id != INVALID_ID) {
			IDialogCreator creator = pollCreator(id);
			if (creator != null) {
				Dialog dialog = creator.create(this);
				wrapUsedDismissListener(creator, dialog);
				Log.v("GlobalDialog showing dialog id: " + id);
				dialog.show();

				return;
			} else {
				Log.w("GlobalDialog creator with specified id not found: "
						+ id);
			}
		}

		finish();
	}
	
	private void wrapUsedDismissListener(IDialogCreator creator, Dialog dialog) {
		OnDismissListener usedListener = creator.getUsedDismissListener();
		OnDismissListenerWrapper wrapper = new OnDismissListenerWrapper(usedListener);
		dialog.setOnDismissListener(wrapper);
	}

	private static synchronized int addCreator(IDialogCreator dialogCreator) {
		int id = generateId();
		mCreators.put(id, dialogCreator);
		return id;
	}

	/**
	 * Removing the entry on read means each creator is used once. A recreated activity with the
	 * same intent finds nothing and finishes.
	 */
	private static synchronized IDialogCreator pollCreator(int id) {
		IDialogCreator creator = mCreators.get(id);
		if (creator != null) {
			mCreators.remove(id);
		}

		return creator;
	}
}
