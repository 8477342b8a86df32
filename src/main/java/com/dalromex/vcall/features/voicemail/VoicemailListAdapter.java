/*
 * Displays voicemail rows from a list that it sorts in place, newest first, when constructed, so
 * the owner's list and the row positions stay in step. Each row shows the sender name, a formatted
 * date and the duration. It also shows either a call button or, in edit mode, a delete button, and
 * changing the mode redraws the rows. Deletion is passed on to the IVoicemailAdapter callback, and
 * calling goes through VoicemailList.callToVoicemail.
 */
package com.dalromex.vcall.features.voicemail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.voicemail.VoicemailXmlParser.VoiceMessage;
import com.dalromex.vcall.util.DateAndTimeFormater;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VoicemailListAdapter extends ArrayAdapter<VoicemailXmlParser.VoiceMessage> {
	/**
	 * This is the same list object passed to super, so sorting it reorders the items the adapter
	 * serves.
	 */
	private ArrayList<VoicemailXmlParser.VoiceMessage> list;

	private Context mContext;

	private boolean editMode = false;

	private IVoicemailAdapter callback;

	public VoicemailListAdapter(final Context context, final int textViewResourceId, final ArrayList<VoicemailXmlParser.VoiceMessage> objects, final IVoicemailAdapter callback) {
		super(context, textViewResourceId, objects);
		this.list = objects;
		this.mContext = context;
		this.callback = callback;
		// Sorting happens once, before any row is drawn; the list is not sorted again later.
		sortVoicemails();
	}

	public void setCallback(final IVoicemailAdapter callback) {
		this.callback = callback;
	}

	// by date
	private void sortVoicemails() {
		// Newer dates come first because rhs is compared to lhs. When parsing fails, unparseable
		// dates sink to the end: only lhs bad gives 1-0 = 1, only rhs bad gives 0-1 = -1, and both
		// bad gives 0.
		final Comparator<VoiceMessage> comparator = new Comparator<VoiceMessage>() {
			@Override
			public int compare(final VoiceMessage lhs, final VoiceMessage rhs) {
				Date lhsDate;
				Date rhsDate;
				try {
					lhsDate = parseVoicemailDate(lhs.date);
					rhsDate = parseVoicemailDate(rhs.date);
				} catch (final ParseException e) {
					Log.e("VoicemailListAdapter error during compare: parsing date error ", e);
					return (isUnparseableDate(lhs.date) ? 1 : 0) - (isUnparseableDate(rhs.date) ? 1 : 0);
				}
				return rhsDate.compareTo(lhsDate);
			}

		};
		Collections.sort(this.list, comparator);
	}

	/**
	 * Parses the date again only to find which side failed inside the comparator's catch.
	 */
	private boolean isUnparseableDate(final String date) {
		try {
			parseVoicemailDate(date);
			return false;
		} catch (final ParseException e) {
			return true;
		}
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// Recycled row views are reused, so every field and listener below is set again on each
		// call.
		View v = convertView;
		if (v == null) {
			final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.voicemail_list_row, null);
		}

		final TextView from = (TextView) v.findViewById(R.id.voicemail_from);
		final TextView date = (TextView) v.findViewById(R.id.voicemail_date);
		final TextView duration = (TextView) v.findViewById(R.id.voicemail_duration);
		final ImageView callBtn = (ImageView) v.findViewById(R.id.voicemail_call);
		final ImageView deleteBtn = (ImageView) v.findViewById(R.id.voicemail_remove);

		final VoiceMessage message = this.list.get(position);
		if (message != null) {
			if (from != null) {
				// The sender text is shown only when the caller number maps to a contact number, else cleared. The
				// contact name is used when it exists, otherwise the name from the message.
				final String phoneNumber = VippieApplication.getSipManager().getSipContactsSynchronizationManager().getNumberForVippie(message.from);
				if (phoneNumber != null) {
					String name = VippieApplication.getContactsRepository().fetch(phoneNumber, true).getDisplayName();
					if (name == null) {
						name = message.displayName;
					}

					// The name is HTML-escaped first so that markup characters stay literal text.
					// Its spaces then become &#160;, which fromHtml renders as non-breaking
					// spaces.
					from.setText(Html.fromHtml(TextUtils.htmlEncode(name).replace(" ", "&#160;")));

				} else {
					from.setText("");
				}
			}
			if (date != null) {
				// An unparseable date shows as an empty string.
				date.setText(prepareDateFormat(message.date));
			}
			if (duration != null) {
				duration.setText(DateAndTimeFormater.formatTimeAsListRow(message.duration));
			}
			// Both the button visibility and the listener are reset on each bind, so a recycled
			// row from the other mode shows the right button.
			if (!this.editMode) {
				setOnCallBtnListener(callBtn, message, v.getContext());
				callBtn.setVisibility(View.VISIBLE);
				deleteBtn.setVisibility(View.GONE);
			} else {
				setOnDeleteBtnListener(deleteBtn, message, this.mContext);
				deleteBtn.setVisibility(View.VISIBLE);
				callBtn.setVisibility(View.GONE);
			}
		}

		return v;
	}

	private void setOnCallBtnListener(final ImageView callBtn, final VoiceMessage message, final Context context) {
		callBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				VoicemailList.callToVoicemail(context, message.id);
			}
		});
	}

	/**
	 * A click passes the message id to the callback, so a callback must have been given in the
	 * constructor or through setCallback.
	 */
	private void setOnDeleteBtnListener(final ImageView callBtn, final VoiceMessage message, final Context context) {
		callBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				VoicemailListAdapter.this.callback.onMessageToDelete(message.id);
			}
		});
	}

	/**
	 * Returns "" when parsing fails, which leaves the date blank instead of failing the row.
	 */
	private CharSequence prepareDateFormat(final String date) {
		Date tempDate;
		String dateFormated = "";
		try {
			tempDate = parseVoicemailDate(date);
			dateFormated = DateAndTimeFormater.formatDateAsDateAndTimeTwoLines(this.mContext, tempDate);
		} catch (final ParseException e) {
			Log.e("VoicemailListAdapter: error parsing voicemail date: ", e);
			dateFormated = "";
		}
		return dateFormated;
	}

	/**
	 * This is the single parse point for sorting, the unparseable check and display; it reads the
	 * string as UTC.
	 */
	protected Date parseVoicemailDate(final String date) throws ParseException {
		return DateAndTimeFormater.parseToDateFromUTC(date);
	}

	/**
	 * notifyDataSetChanged redraws the visible rows, which swaps the call and delete buttons.
	 */
	public void setEditMode(final boolean edit) {
		this.editMode = edit;
		this.notifyDataSetChanged();
	}

	public boolean isEditMode() {
		return this.editMode;
	}
}
