package com.dalromex.vcall.callslog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.jalvatra.callslog.CallsLogEntry;

/**
 * Call-log rows of the contact details screen (layout contact_info_callslog_list_row): type icon,
 * duration, date and time, and a remove button shown while editing (changeRemoveBtnVisibility
 * toggles it). The calls log keeps no recordings, so the listen button stays hidden.
 */
public abstract class CallsLogAlternativeListAdapter extends CallsLogListAdapter {

    private boolean mRemoveVisible;

    public CallsLogAlternativeListAdapter(Context context) {
        super(context, false, true);
    }

    /**
     * @return the listener of the entry's remove button
     */
    public abstract View.OnClickListener onRemoveButtonClicked(CallsLogEntry entry);

    /**
     * Shows the remove buttons when hidden and hides them when shown; the caller refreshes the
     * list.
     */
    public void changeRemoveBtnVisibility() {
        mRemoveVisible = !mRemoveVisible;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.contact_info_callslog_list_row, parent, false);
        }
        CallsLogEntry entry = getCallsLogEntry(position);

        ImageView icon = (ImageView) view.findViewById(R.id.calllog_icon);
        TextView duration = (TextView) view.findViewById(R.id.calllog_row_duration);
        TextView day = (TextView) view.findViewById(R.id.calllog_row_day);
        TextView time = (TextView) view.findViewById(R.id.calllog_row_time);
        View remove = view.findViewById(R.id.calllog_remove_ib);
        View listen = view.findViewById(R.id.calllog_listen);

        icon.setImageResource(getTypeIcon(entry.getType()));
        duration.setText(formatDuration(entry.getDuration()));
        setDate(day, time, entry.getDate());
        remove.setVisibility(mRemoveVisible ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(onRemoveButtonClicked(entry));
        if (listen != null) {
            listen.setVisibility(View.GONE);
        }
        return view;
    }
}
