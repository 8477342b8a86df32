/*
 * Shows one filtered view of the shared voicemail list MainVoicemailActivity.VoiceMessagesList;
 * the filter is the int "type" extra from the launching intent. Each resume rebuilds the filtered
 * list and a new adapter, and it reapplies the edit mode kept in this activity. The delete button
 * toggles that edit mode. The adapter's delete callback removes the message through the SIP link
 * manager, then removes it from the shared list, then reloads. Opening with type 4 first marks
 * each new message as unheard, and tapping a row dials that message.
 */
package com.dalromex.vcall.features.voicemail;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.widget.buttons.DialpadButton;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;

public class VoicemailList extends ListActivity {

	/**
	 * Holds the filtered snapshot last handed to the adapter; the adapter sorts this same list in
	 * place, so click positions index rows as displayed.
	 */
	private ArrayList<VoicemailXmlParser.VoiceMessage> list = new ArrayList<VoicemailXmlParser.VoiceMessage>();

	/**
	 * A filter code taken from the intent; it defaults to 2 (TYPE_OLD).
	 */
	int mType;

	private TextView mTopLabel;

	private TextView mEmptyText;

	private VoicemailListAdapter mVoicemailListAdapter;

	private ImageButton mDelete;

	private Context mContext;
	
	/**
	 * Kept here because loadVoicemails creates a fresh adapter, which starts out of edit mode.
	 */
	boolean mEditMode = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voicemail_list);
		this.mContext = this;
		this.mTopLabel = (TextView) findViewById(R.id.voicemail_list_label);
		this.mEmptyText = (TextView) findViewById(R.id.voicemail_list_empty_msg);
		this.mDelete = (ImageButton) findViewById(R.id.voicemail_delete);
		DialpadButton.setVippieLikeFont(this.mEmptyText);
		// Only types 2 and 4 get their own label and empty text; other values keep the layout's
		// defaults.
		this.mType = getIntent().getIntExtra("type", 2);
		setTopLabelByType(this.mType);
		setEmptyMsgByType(this.mType);
		setupDeleteBtn();
		// Type 4 is GET_NEW_UNHEARD. Marking happens in onCreate, before the first onResume load,
		// so the shown list already has the new messages as unheard, and they still match the
		// filter.
		if (this.mType == 4) {
			setNewVoicemailsAsUnheared(MainVoicemailActivity.VoiceMessagesList);
		}
	}

	@Override
	protected void onResume() {
		// Reloading on every resume picks up changes made to the shared list while away, such as
		// messages marked old by a call.
		loadVoicemails();
		super.onResume();
	}

	private void loadVoicemails() {
		this.list = getVoicemailByType(MainVoicemailActivity.VoiceMessagesList, this.mType);
		this.mVoicemailListAdapter = new VoicemailListAdapter(this, R.layout.voicemail_list_row, this.list, getDeleteCallback());
		setListAdapter(this.mVoicemailListAdapter);
		// The new adapter starts with edit mode off, so the saved mode is reapplied here.
		this.mVoicemailListAdapter.setEditMode(this.mEditMode);
	}

	private void setupDeleteBtn() {
		this.mDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// The adapter is null only before the first onResume.
				if (VoicemailList.this.mVoicemailListAdapter != null) {
					VoicemailList.this.mVoicemailListAdapter.setEditMode(!VoicemailList.this.mVoicemailListAdapter.isEditMode());
					VoicemailList.this.mEditMode = VoicemailList.this.mVoicemailListAdapter.isEditMode();
				}
			}
		});
	}

	private IVoicemailAdapter getDeleteCallback() {
		return new IVoicemailAdapter() {

			@Override
			public void onMessageToDelete(final String id) {
				final ISiplinkManager slmgr = VippieApplication.getSipManager().getSiplinkManager();
				try {
					// Ids must be numeric; a parse error is caught below. Because the remote
					// delete comes first, the local list is changed only if the remote call does
					// not throw.
					final int idInt = Integer.parseInt(id);
					slmgr.deleteVoicemailMessage(idInt);
					MainVoicemailActivity.deleteVoicemail(id);
					// The reload rebuilds both the filtered list and the adapter from the shared
					// list, which now lacks the message.
					loadVoicemails();
				} catch (final Exception e) {
					Log.e("Error deleting voicemail ", e);
				}
			}
		};
	}

	private void setEmptyMsgByType(final int type) {
		switch (type) {
		case VoicemailXmlParser.TYPE_OLD:
			this.mEmptyText.setText(this.mContext.getString(R.string.voicemail_old_none));
			break;
		case VoicemailXmlParser.GET_NEW_UNHEARD:
			this.mEmptyText.setText(this.mContext.getString(R.string.voicemail_new_none));
			break;
		default:
			break;
		}

	}

	private void setTopLabelByType(final int type) {
		switch (type) {
		case VoicemailXmlParser.TYPE_OLD:
			this.mTopLabel.setText(R.string.voicemail_old_messages);
			break;
		case VoicemailXmlParser.GET_NEW_UNHEARD:
			this.mTopLabel.setText(R.string.voicemail_new_unheard_messages);
			break;
		default:
			break;
		}

	}

	/**
	 * For each TYPE_NEW message, it sets the type remotely and then locally. The local update sits
	 * outside the try, so it runs even when the remote call throws SiplinkException.
	 */
	private void setNewVoicemailsAsUnheared(final ArrayList<VoicemailXmlParser.VoiceMessage> list) {
		final ISiplinkManager slmgr = VippieApplication.getSipManager().getSiplinkManager();
		for (final VoicemailXmlParser.VoiceMessage voiceMessage : list) {
			if (voiceMessage.type == VoicemailXmlParser.TYPE_NEW) {
				try {
					slmgr.setVoicemailMessageType(Integer.parseInt(voiceMessage.id), VoicemailXmlParser.TYPE_UNHEARD);
				} catch (final ISiplinkManager.SiplinkException e) {
					Log.e("VoicemailList error setting as unheared");
				}
				MainVoicemailActivity.setVoicemailType(voiceMessage.id, VoicemailXmlParser.TYPE_UNHEARD);
			}
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// The position indexes this.list, which the adapter sorted in place, so it matches the row
		// shown.
		final String msgId = this.list.get(position).id;
		callToVoicemail(this.mContext, msgId);
	}

	/**
	 * The message is marked old only in the local list after the call is placed; no remote type
	 * change is made here.
	 */
	public static void callToVoicemail(final Context context, final String msgId) {
		final SipUri suri = SipUri.parse(Voicemail.VOICEMAIL_NUMBER + msgId, context.getString(R.string.call_voicemail_displayname));
		VippieApplication.makeCall(context, suri, 1);
		// The URI is recycled after makeCall and is not used again.
		suri.recycle();

		// Calling the message marks it as heard
		MainVoicemailActivity.setVoicemailType(msgId, VoicemailXmlParser.TYPE_OLD);
	}

	/**
	 * Type 4 selects messages that are new or unheard, while any other type selects exact matches;
	 * for example, type 2 returns only old messages. The result is a new list that shares the
	 * message objects.
	 */
	public ArrayList<VoicemailXmlParser.VoiceMessage> getVoicemailByType(final ArrayList<VoicemailXmlParser.VoiceMessage> messages, final int type) {
		ArrayList<VoicemailXmlParser.VoiceMessage> temp_list = new ArrayList<VoicemailXmlParser.VoiceMessage>();
		if (type == VoicemailXmlParser.GET_NEW_UNHEARD) {
			temp_list = getVoicemailNewOrUnheard(messages);
		} else {
			for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).type == type) {
					temp_list.add(messages.get(i));
				}
			}
		}
		return temp_list;
	}

	public ArrayList<VoicemailXmlParser.VoiceMessage> getVoicemailNewOrUnheard(final ArrayList<VoicemailXmlParser.VoiceMessage> messages) {
		final ArrayList<VoicemailXmlParser.VoiceMessage> temp_list = new ArrayList<VoicemailXmlParser.VoiceMessage>();
		for (int i = 0; i < messages.size(); i++) {
			if ((messages.get(i).type == VoicemailXmlParser.TYPE_NEW) || (messages.get(i).type == VoicemailXmlParser.TYPE_UNHEARD)) {
				temp_list.add(messages.get(i));
			}
		}
		return temp_list;
	}

	/**
	 * Does an exact, case-sensitive match on displayName across the shared list; displayName must
	 * be non-null.
	 */
	public static ArrayList<VoicemailXmlParser.VoiceMessage> getVoicemailByDisplayName(final String displayName) {
		final ArrayList<VoicemailXmlParser.VoiceMessage> temp_list = new ArrayList<VoicemailXmlParser.VoiceMessage>();
		for (int i = 0; i < MainVoicemailActivity.VoiceMessagesList.size(); i++) {
			if (displayName.equals(MainVoicemailActivity.VoiceMessagesList.get(i).displayName)) {
				temp_list.add(MainVoicemailActivity.VoiceMessagesList.get(i));
			}
		}
		return temp_list;
	}

}
