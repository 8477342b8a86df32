/*
 * Draws one row per call in the in-call list and picks each row's name, status, timer and icon
 * from that call's SIP data. getView reuses rows through a ViewHolder kept in the row's tag, then
 * uses getName for the label and getItemStatusText for the status. For calls that are not
 * conferences, it first sets an avatar file or the default icon, then lets setAvatar replace it
 * with an AvatarManager file or a contacts-repository photo. setActiveCall stores the call that
 * getNameColor compares by reference, and subclasses must implement onOnCheckBoxChanged.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactsRepositoryImpl;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.util.FileUtils;
import com.dalromex.vcall.util.IImageRepository;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.List;

public abstract class CallsListAdapter extends BaseAdapter {

	/**
	 * Holds the last non-null bitmap it receives until destroy is called, and ignores all later
	 * deliveries after that.
	 */
	private class ImageReadyCallback implements IImageRepository.IImageRepositoryCallback<Contact>, Runnable {
		private Bitmap mBitmap;
		private boolean mDestroyed;

		@Override
		public void run() {
		}

		@Override
		public void onImageReady(Contact contact, Bitmap bitmap) {
			if (!mDestroyed && bitmap != null) {
				mBitmap = bitmap;
			}
		}

		public void destroy() {
			mDestroyed = true;
			mBitmap = null;
		}
	}

	/**
	 * Caches a row's child views so that a recycled row is bound without new findViewById lookups;
	 * it is stored as the row's tag.
	 */
	private class ViewHolder {
		public TextView number;
		public ImageView icon;
		public TextView state;
		public ImageView qualityIndicator;
		public Chronometer timer;
		public TableRow timerRow;
	}

	private final List<CallsList.Call> mList;
	private final LayoutInflater mLayoutInflater;
	private ISipCall mActiveCall;
	private Context mContext;
	private IImageRepository.IImageRepositoryCallback<Contact> mImageReadyCallback;

	public CallsListAdapter(Context context, List<CallsList.Call> list) {
		super();
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CallsList.Call call = mList.get(position);

		// A recycled row's tag must be the ViewHolder set when it was inflated, because the else
		// branch casts it without a check.
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.calling_calls_list_row, null);
			holder = new ViewHolder();
			holder.number = (TextView) convertView.findViewById(R.id.calls_list_row_number);
			holder.state = (TextView) convertView.findViewById(R.id.calls_list_row_state);
			holder.timer = (Chronometer) convertView.findViewById(R.id.calls_list_row_timer);
			holder.timerRow = (TableRow) convertView.findViewById(R.id.calls_list_row_timer_table_row);
			holder.icon = (ImageView) convertView.findViewById(R.id.calls_list_row_icon);
			holder.qualityIndicator = (ImageView) convertView.findViewById(R.id.calls_list_row_quality_indicator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.number.setText(getName(call.sipCall));
		Log.d("CallsListAdapter displayname in getVIew : " + holder.number.getText());

		// The timer is re-based only when the row is not already shown; a shown timer keeps running,
		// and an unconfirmed call's timer is stopped and hidden.
		if (call.sipCall.isConfirmed() && !holder.timerRow.isShown()) {
			holder.timer.stop();
			// convert the wall-clock confirm time to the elapsed-realtime base used by Chronometer
			long base = Calendar.getInstance().getTimeInMillis() - SystemClock.elapsedRealtime();
			base = call.sipCall.getConfirmTime() - base;
			holder.timer.setBase(base);
			holder.timer.start();
			holder.timerRow.setVisibility(View.VISIBLE);
		} else if (!call.sipCall.isConfirmed()) {
			holder.timer.stop();
			holder.timerRow.setVisibility(View.GONE);
		}

		// Only conference rows set this image; other rows clear it.
		if (call.sipCall.isConferenceCall()) {
			holder.qualityIndicator.setImageResource(R.drawable.call_menu_add_conference);
		} else {
			holder.qualityIndicator.setImageDrawable(null);
		}

		// getItemStatusText returns a string resource id, so this uses the resource overload of
		// setText.
		holder.state.setText(getItemStatusText(call.sipCall));

		if (!call.sipCall.isConferenceCall()) 
		{
		// Looks the contact up by the URI's user part; a negative id is treated the same as no
		// contact.
		Contact mCurrentContact = ContactsRepositoryImpl.getInstance().fetch(	call.sipCall.getUri().getUser(), true);
		if (mCurrentContact != null && mCurrentContact.getId() >= 0l)
		{ 
			mCurrentContact.getDisplayName();
			Bitmap bitmap = null;
			List<Contact.Phone> phones = mCurrentContact.getPhones();
			String path = null;
			// The first phone's user part names the file, so user 1234 becomes
			// /sdcard/Vippie/avatars/1234.jpg; a missing or unreadable file leaves the default
			// icon.
			if (phones.size() > 0) {
				path = phones.get(0).getUri().getUser();
				if (path != null) {
					path = "/sdcard/Vippie/avatars/" + path + ".jpg";
					bitmap = BitmapFactory.decodeFile(path);
				}
			}

			if (bitmap != null) {
				holder.icon.setImageBitmap(bitmap);
			} else {
				holder.icon.setImageResource(R.drawable.ic_list_contact);
			}
		}
		else 
		{
			VippieApplication.getSipManager().getSipContactsSynchronizationManager();

			// bind the icon / image
			List<Contact.Phone> phones = mCurrentContact != null ? mCurrentContact.getPhones() : null;
			String path = null;
			Bitmap bitmap = null;
			if (phones != null && phones.size() > 0) {
				path = phones.get(0).getUri().getUser();
				String displayname = call.sipCall.getUri().getDisplayName();
				if (displayname == null) {
					displayname = call.sipCall.getUri().getUser();
				}
				if (path != null) {
					path = "/sdcard/Vippie/avatars/" + path + ".jpg";
					bitmap = BitmapFactory.decodeFile(path);
				}
			}
			if (bitmap != null) {
				holder.icon.setImageBitmap(bitmap);
			} else {
				holder.icon.setImageResource(R.drawable.ic_list_contact);
			}
		}
		// Runs after the icon set above and replaces it only when it finds an image of its own.
		setAvatar(call.sipCall, holder);
		}
		else 
		{
			holder.icon.setImageResource(R.drawable.calls_list_conference);
		}
		return convertView;
	}

	/**
	 * Conference calls recurse into each member, so two members named A and B give "A\nB", and
	 * nested conferences flatten the same way. A single call shows the repository contact found by
	 * display name, then the raw display name, then the default string.
	 */
	public String getName(ISipCall call) {
		String result = null;
		if (call instanceof ConferenceCall) {
			result = "";
			ConferenceCall callsGroup = (ConferenceCall) call;
			int count = callsGroup.getCallsCount();
			for (int i = 0; i < count; i++) {
				result += getName(callsGroup.getCall(i));
				if (i < count - 1) {
					result += "\n";
				}
			}
		} else {
			Log.d("CallsListAdapter: calling to " + call.getUri().getDisplayName());
			String displayName = call.getUri().getDisplayName();

			if (displayName != null) {
				Contact contact = ContactsRepositoryImpl.getInstance().fetch(displayName, true);
				if (contact != null && contact.getId() >= 0) {
					result = contact.getDisplayName();
				}
			}
			if (result == null) {
				if (displayName != null) {
					Log.d("CallsListAdapter: has display name");
					result = displayName;
				} else {
					result = mContext.getString(R.string.contact_name_default);
				}
			}
		}
		return result;
	}

	/**
	 * Compares by reference, so only the exact object passed to setActiveCall gets the active
	 * color.
	 */
	public int getNameColor(ISipCall call) {
		return call == mActiveCall ? mContext.getResources().getColor(R.color.calling_info_active) : mContext
				.getResources().getColor(R.color.calling_info_held);
	}

	/**
	 * Maps states 0 and 2 to dialing, 1 to incoming, 3 to ringing and 5 to disconnected, while
	 * state 4 splits into local hold, remote hold or active. Any other state returns 0.
	 */
	private int getItemStatusText(ISipCall call) {
		switch (call.getState()) {
		case 0:
		case 2:
			return R.string.call_state_dialing;
		case 1:
			return R.string.call_state_incoming;
		case 4:
			if (call.isLocalHeld()) {
				return R.string.call_state_hold;
			} else if (call.isRemoteHeld()) {
				return R.string.call_state_remote_hold;
			} else {
				return R.string.call_state_active;
			}
		case 5:
			return R.string.call_state_disconnected;
		case 3:
			return R.string.call_state_ringing;
		}
		return 0;
	}

	private void setAvatar(ISipCall call, ViewHolder holder) {

		String login = call.getUri().getUser();
		// check for a stored avatar first
		AvatarManager avmgr = VippieApplication.getSipManager().getAvatarsManager();
		// A path equal to the literal text "null" selects the contact-photo branch instead of the
		// file.
		String iconPath = avmgr.getAvatarFullPath(login);
		if (!"null".equals(iconPath)) {
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(iconPath));
				Bitmap av = null;
				if (bis != null) {
					av = BitmapFactory.decodeStream(bis);
				}

				// If the decode fails, the icon keeps whatever getView set before this call.
				if (av != null) {
					Log.v("CallsListAdapter setting avatar: " + iconPath);
					holder.icon.setImageBitmap(av);
				}

			} catch (FileNotFoundException e) {
				Log.e("MessagesThreadsListAdapter: error reading file from path: " + iconPath, e);
			} finally {
				// Runs on both success and failure, so the stream is closed even after
				// FileNotFoundException.
				FileUtils.closeQuietly(bis);
			}
		} else {
			Contact contact = getContactFromCall(call);
			if (contact != null) {
				ContactsRepository contactsRepository = VippieApplication.getContactsRepository();
				// Only a bitmap returned right away is shown; nothing here redraws the row when
				// the image arrives later through the callback.
				Bitmap avatar = contactsRepository.getContactPhoto(contact, mImageReadyCallback);
				if (avatar != null) {
					Log.v("CallsListAdapter setting empty avatar");
					holder.icon.setImageBitmap(avatar);
				}
			}
		}
	}

	/**
	 * Returns null when the URI has no display name, and otherwise returns whatever the
	 * repository's fetch gives back.
	 */
	private Contact getContactFromCall(ISipCall call) {

		Contact contact = null;
		ContactsRepository contactsRepository = VippieApplication.getContactsRepository();

		String displayName = call.getUri().getDisplayName();
		if (displayName != null) {
			contact = contactsRepository.fetch(displayName, true);
		}

		return contact;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * Returns the position rather than the Call; the list itself is read only by getView and
	 * getCount.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected abstract void onOnCheckBoxChanged(CallsList.Call call);

	/**
	 * getName's default-name branch and getNameColor both read mContext, so this should be called
	 * only once the adapter no longer binds rows.
	 */
	public void destroy() {
		mContext = null;
	}

	public void setActiveCall(ISipCall call) {
		mActiveCall = call;
	}

}
