/*
 * Shows FoundUser search results as list rows, each with an avatar and two text lines. The layout
 * is set by the type chosen at construction, and unknown types are drawn like TYPE_MAIL. Rows are
 * recycled through a ViewHolder kept in the view's tag. Each layout tries the full name first,
 * then falls back in turn to phone, e-mail and country. Avatars are read from a thumbnail file
 * named after the login, inside getView.
 */
package com.dalromex.vcall.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.util.FileUtils;
import com.dalromex.vcall.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	/**
	 * Held by reference and null until setEntries; getCount reports 0 while it is null, and
	 * clearAdapter empties the caller's own list.
	 */
	private ArrayList<FoundUser> mEntries;
	private Context mContext;
	private int adapterType;

	public static final int TYPE_VIPPIE_ID = 1;
	public static final int TYPE_PHONE_NO = 2;
	public static final int TYPE_MAIL = 3;

	public SearchListAdapter(Context context, int type) {
		this.adapterType = type;
		mLayoutInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must do so after replacing the entries.
	 */
	public void setEntries(ArrayList<FoundUser> entries) {
		this.mEntries = entries;
	}

	@Override
	public int getCount() {
		return this.mEntries != null ? this.mEntries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public void clearAdapter() {
		if (mEntries != null) {
			this.mEntries.clear();
			// Notifies only when a list exists; with none there is nothing to redraw.
			this.notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.search_list_row, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.search_row_avatar);
			holder.firstRow = (TextView) convertView.findViewById(R.id.search_first_row);
			holder.secondRow = (TextView) convertView.findViewById(R.id.search_second_row);
			// The holder goes in the tag so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FoundUser entry = this.mEntries.get(position);
		// Unknown adapter types fall through to the mail layout.
		switch (adapterType) {
			case TYPE_VIPPIE_ID:
				convertView = getVippieIDView(mEntries.get(position), convertView, holder);
				break;
			case TYPE_PHONE_NO:
				convertView = getPhoneNumberView(entry, convertView, holder);
				break;
			case TYPE_MAIL:
				convertView = getMailView(entry, convertView, holder);
				break;
			default:
				convertView = getMailView(entry, convertView, holder);
				break;
		}
		return convertView;
	}

	private View getMailView(FoundUser entry, View convertView, ViewHolder holder) {
		holder.secondRow.setText(entry.getEmail());
		// Cleared first because a recycled row may still show the previous entry's name.
		holder.firstRow.setText("");
		// The space means the string is never empty, so only the trimmed check can tell whether a
		// name is missing; e.g. "Ann" and "" give "Ann ", which is shown.
		final String nameStr = entry.getFirstName() + " " + entry.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(nameStr)) {
			holder.firstRow.setText(nameStr);
			holder.firstRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getPhoneNumber())) {
			holder.secondRow.setText(entry.getPhoneNumber());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getEmail())) {
			holder.secondRow.setText(entry.getEmail());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else {
			holder.secondRow.setText(entry.getCountry());
			holder.secondRow.setVisibility(View.VISIBLE);
		}
		// Without a file the default icon is set, so a recycled row does not keep the previous
		// user's picture.
		if (entry.isFileExist()) {
			String userId = String.valueOf(entry.getLogin());
			loadAvatarIfFound(userId, holder.avatar);
		} else {
			resetAvatarToDefault(holder.avatar);
		}
		return convertView;
	}

	private View getPhoneNumberView(FoundUser entry, View convertView, ViewHolder holder) {
		// Phone layout: the number goes on the first line, so the phone fallback below can show it
		// twice.
		holder.firstRow.setText(entry.getPhoneNumber());
		final String nameStr = entry.getFirstName() + " " + entry.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(nameStr)) {
			holder.secondRow.setText(nameStr);
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getPhoneNumber())) {
			holder.secondRow.setText(entry.getPhoneNumber());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getEmail())) {
			holder.secondRow.setText(entry.getEmail());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else {
			holder.secondRow.setText(entry.getCountry());
			holder.secondRow.setVisibility(View.VISIBLE);
		}

		if (entry.isFileExist()) {
			String userId = String.valueOf(entry.getLogin());
			loadAvatarIfFound(userId, holder.avatar);
		} else {
			resetAvatarToDefault(holder.avatar);
		}
		return convertView;
	}

	private View getVippieIDView(FoundUser entry, View convertView, ViewHolder holder) {
		// ID layout: the user name goes on the first line, and the name or a fallback on the
		// second.
		holder.firstRow.setText(entry.getUserName());
		holder.firstRow.setVisibility(View.VISIBLE);
		final String nameStr = entry.getFirstName() + " " + entry.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(nameStr)) {
			holder.secondRow.setText(nameStr);
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getPhoneNumber())) {
			holder.secondRow.setText(entry.getPhoneNumber());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getEmail())) {
			holder.secondRow.setText(entry.getEmail());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else {
			holder.secondRow.setText(entry.getCountry());
			holder.secondRow.setVisibility(View.VISIBLE);
		}

		if (entry.isFileExist()) {
			String userId = String.valueOf(entry.getLogin());
			loadAvatarIfFound(userId, holder.avatar);
		} else {
			resetAvatarToDefault(holder.avatar);
		}
		return convertView;
	}

	private void loadAvatarIfFound(String userId, ImageView avatar) {
		if (!StringUtils.isNullOrEmpty(userId)) {
			loadAvatar(userId, avatar);
		}
	}

	private void loadAvatar(String userId, ImageView avatar) {
		try {
			// Example: login 42 reads "/sdcard/Vippie/avatars/temp/42_thumbnail.jpg"; the file is
			// decoded synchronously on each getView call.
			String iconPath = "/sdcard/Vippie/avatars/temp/" + userId + "_thumbnail.jpg";
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(iconPath));
			Bitmap av = null;
			try {
				if (stream != null) {
					av = BitmapFactory.decodeStream(stream);
				}
			} finally {
				// Closed in finally so the stream is released even if decoding throws.
				FileUtils.closeQuietly(stream);
			}
			// If decoding fails, the default contact icon is shown.
			if (av != null) {
				avatar.setImageBitmap(av);
			} else {
				resetAvatarToDefault(avatar);
			}
		} catch (FileNotFoundException e) {
			resetAvatarToDefault(avatar);
			e.printStackTrace();
		}
	}

	protected void resetAvatarToDefault(ImageView avatar) {
		avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_list_contact));
	}

	private static class ViewHolder {
		private ImageView avatar;
		private TextView firstRow;
		private TextView secondRow;
	}

}
