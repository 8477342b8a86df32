/*
 * Reuses MessagesListAdapter with the calling-screen row layouts; only the incoming and outgoing
 * layout resource ids differ.
 */
package com.dalromex.vcall.messages.widget;

import android.content.Context;

import com.dalromex.vcall.R;

public class MessagesListAdapterCalling extends MessagesListAdapter {

	public MessagesListAdapterCalling(Context context) {
		super(context);
	}

	@Override
	protected int getMessageDirectionIncomingResourceId() {
		return R.layout.messages_incoming_list_row_calling;
	}

	@Override
	protected int getMessageDirectionOutgoingResourceId() {
		return R.layout.messages_outgoing_list_row_calling;
	}

}
