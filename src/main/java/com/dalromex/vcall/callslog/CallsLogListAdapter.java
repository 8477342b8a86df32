/*
 * Shows calls log entries as list rows, filling each row from one entry: the name with its group
 * count, either the number or the duration, the localized date and time, a type icon, and the
 * avatar and presence looked up by the entry's number. Entries arrive through setEntries, which
 * sums their durations itself, or setEntriesExt, which takes a total worked out by the caller;
 * both replace the array and refresh the list. getView reuses a recycled row when it is given one,
 * so each call sets every field of the row again. Subclasses supply onItemButtonClick and can swap
 * the row layout while reusing setDate, formatDuration and getTypeIcon.
 */
package com.dalromex.vcall.callslog;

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
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.sip.SipServersManager;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.util.Date;

/**
 * Rows of the calls log (layout callslog_list_row): avatar, call type icon, presence icon, the
 * name with the group count ("Ann (3)"), the number (or the call duration), and the date and time.
 * With showButton the avatar works as a details button that calls onItemButtonClick.
 */
public abstract class CallsLogListAdapter extends BaseAdapter {

    /**
     * Entries with the summed duration (seconds) of the calls they were built from, before
     * grouping.
     */
    public static class CallsLogEntryCollection {
        private final CallsLogEntry[] mEntries;
        private final long mTotalTime;

        public CallsLogEntryCollection(CallsLogEntry[] entries, long totalTime) {
            mEntries = entries;
            mTotalTime = totalTime;
        }

        public CallsLogEntry[] getEntries() {
            return mEntries;
        }

        public long getTotalTime() {
            return mTotalTime;
        }
    }

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    private final boolean mShowButton;
    private final boolean mShowDuration;
    /**
     * Null until the first set; getCount then reports 0, so the list asks for no rows.
     */
    private CallsLogEntry[] mEntries;
    /**
     * Seconds, either summed here by setEntries or taken as given from a collection.
     */
    private long mTotalTime;

    public CallsLogListAdapter(Context context, boolean showButton, boolean showDuration) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mShowButton = showButton;
        mShowDuration = showDuration;
    }

    public abstract void onItemButtonClick(CallsLogEntry entry);

    /**
     * Null empties the list. The total time becomes the sum of the given entries' durations.
     */
    public void setEntries(CallsLogEntry[] entries) {
        mEntries = entries;
        // Reset before summing so the previous set's total is not carried over; a null array
        // leaves it at 0.
        mTotalTime = 0;
        if (entries != null) {
            for (CallsLogEntry entry : entries) {
                // The sum goes into a long, so many int durations add up without wrapping;
                // durations 75 and 30 give 105.
                mTotalTime += entry.getDuration();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Takes the entries and the total time computed before they were grouped.
     */
    public void setEntriesExt(CallsLogEntryCollection collection) {
        // The collection itself must not be null; a null entries array inside it just shows an
        // empty list.
        mEntries = collection.getEntries();
        mTotalTime = collection.getTotalTime();
        notifyDataSetChanged();
    }

    /**
     * @return total duration of the shown calls in seconds
     */
    public long getTotalTime() {
        return mTotalTime;
    }

    public CallsLogEntry getCallsLogEntry(int position) {
        return mEntries[position];
    }

    @Override
    public int getCount() {
        return (mEntries != null) ? mEntries.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return getCallsLogEntry(position);
    }

    @Override
    public long getItemId(int position) {
        Long id = mEntries[position].getId();
        // An entry without an id falls back to its position; an entry at position 4 with no id
        // gets 4.
        return (id != null) ? id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The parent is passed only for layout params; attachToRoot is false because the
            // ListView adds the row itself.
            view = mInflater.inflate(R.layout.callslog_list_row, parent, false);
        }
        // Final so the avatar click listener below can capture it.
        final CallsLogEntry entry = mEntries[position];

        TextView name = (TextView) view.findViewById(R.id.calllog_row_name);
        TextView number = (TextView) view.findViewById(R.id.calllog_row_number);
        TextView day = (TextView) view.findViewById(R.id.calllog_row_date_day);
        TextView time = (TextView) view.findViewById(R.id.calllog_row_date_time);
        ImageView typeIcon = (ImageView) view.findViewById(R.id.calllog_row_icon);
        ImageView avatar = (ImageView) view.findViewById(R.id.calls_log_row_avatar);
        ImageView status = (ImageView) view.findViewById(R.id.calls_log_row_status_icon);

        String displayName = VippieApplication.getDisplayName(entry.getDisplayname());
        // A count of 1 or less leaves the name as it is.
        if (entry.getGroupCount() > 1) {
            displayName = displayName + " (" + entry.getGroupCount() + ")";
        }
        name.setText(displayName);
        // With mShowDuration, an entry of 75 seconds shows "01:15" here instead of its number.
        number.setText(mShowDuration ? formatDuration(entry.getDuration()) : entry.getNumber());
        setDate(day, time, entry.getDate());
        typeIcon.setImageResource(getTypeIcon(entry.getType()));
        // The number doubles as the login for the avatar and presence lookups.
        setAvatar(avatar, entry.getNumber());
        setPresence(status, entry.getNumber());

        if (mShowButton) {
            avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemButtonClick(entry);
                }
            });
        } else {
            // A recycled row is cleared here, and setClickable(false) keeps the avatar from taking
            // taps, so a tap on it reaches the row.
            avatar.setOnClickListener(null);
            avatar.setClickable(false);
        }
        return view;
    }

    protected void setDate(TextView day, TextView time, Date date) {
        if (date == null) {
            // Blanking both fields keeps a recycled row from showing the previous entry's date.
            day.setText("");
            time.setText("");
        } else {
            // Android's DateFormat follows the device's locale and its 12 or 24 hour setting.
            day.setText(android.text.format.DateFormat.getDateFormat(mContext).format(date));
            time.setText(android.text.format.DateFormat.getTimeFormat(mContext).format(date));
        }
    }

    /**
     * 75 seconds read "01:15"; an hour or more reads "1:02:05".
     */
    protected static String formatDuration(int seconds) {
        // Minutes and seconds stay within 0 to 59; 59 seconds gives "00:59" and 3600 gives
        // "1:00:00".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%02d:%02d", minutes, secs);
    }

    protected static int getTypeIcon(int type) {
        switch (type) {
        case CallsLogEntry.Type.INCOMING:
            return R.drawable.ic_list_incoming_call;
        case CallsLogEntry.Type.OUTGOING:
            return R.drawable.ic_list_outgoing_call;
        case CallsLogEntry.Type.MISSED:
            return R.drawable.ic_list_incoming_missed;
        // Any type that is not incoming, outgoing or missed gets the failed-call icon.
        default:
            return R.drawable.ic_list_outgoing_failed;
        }
    }

    /**
     * The downloaded app thumbnail of the login, or the default contact icon.
     */
    private void setAvatar(ImageView avatar, String login) {
        Bitmap bitmap = null;
        if (!StringUtils.isNullOrEmpty(login)) {
            String fileName = VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename(login);
            // The file name is compared with the text "null", which is treated here as no
            // thumbnail.
            if (!"null".equals(fileName)) {
                // decodeFile returns null for a missing or unreadable file, which falls through to
                // the default icon.
                bitmap = BitmapFactory.decodeFile(AvatarManager.AVATARS_DIR + fileName);
            }
        }
        if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
        } else {
            // Setting the default every time keeps a recycled row from keeping another contact's
            // avatar.
            avatar.setImageResource(R.drawable.ic_list_contact);
        }
    }

    /**
     * App logins show their presence icon; "int" logins (external numbers) show none.
     */
    private void setPresence(ImageView status, String login) {
        if (StringUtils.isNullOrEmpty(login) || login.startsWith("int")) {
            // A null or empty login hides the icon as well.
            status.setVisibility(View.GONE);
            return;
        }
        ISipPresenceManager manager = VippieApplication.getSipManager().getPresenceManager();
        // The presence is looked up by a SIP uri built from the login and the server
        // SipServersManager gives for it.
        SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");
        ISipPresenceManager.PresenceInfo info = manager.getPresenceInfo(sipUri);
        if (info != null) {
            status.setImageResource(info.getSipPresenceIconResource());
            status.setVisibility(View.VISIBLE);
        } else {
            // Hidden when no presence is known, so a recycled row does not show another contact's
            // status.
            status.setVisibility(View.GONE);
        }
    }
}
