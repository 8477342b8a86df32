/*
 * A ListView that creates and owns its own thread-list adapter and forwards entry, size, item and
 * notify calls to it. When it is detached from the window, it clears its item listeners, unsets
 * the adapter, destroys it and drops the reference. The forwarding methods are meant for use while
 * the view is attached; only setImageReadyCallback checks for the cleared adapter.
 */
package com.dalromex.vcall.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.dalromex.vcall.util.IImageRepository;
import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.MessagesThread;

import java.util.Vector;

public class MessageThreadsList extends ListView {

	private MessagesThreadsListAdapter mThreadsAdapter;

	public MessageThreadsList(Context context) {
		super(context);
		init(context);
	}

	public MessageThreadsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mThreadsAdapter = new MessagesThreadsListAdapter(getContext());
		this.setAdapter(mThreadsAdapter);
	}

	public void setEntries(int trafficType, Vector<MessagesThread> entries) {
		mThreadsAdapter.setEntries(trafficType, entries);
	}

	public void removeAllEntries() {
		mThreadsAdapter.removeAllEntries();
	}

	public int size() {
		return mThreadsAdapter.size();
	}

	public MessagesThread getItem(int position) {
		// The adapter's items are MessagesThread objects, and the cast returns them typed.
		return (MessagesThread)mThreadsAdapter.getItem(position);
	}

	public void notifyDataSetChanged() {
		mThreadsAdapter.notifyDataSetChanged();
	}

	public void setImageReadyCallback(IImageRepository.IImageRepositoryCallback<Contact> callback) {
		if (mThreadsAdapter != null) {
			mThreadsAdapter.setImageReadyCallback(callback);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// release listeners and the adapter
		this.setOnItemClickListener(null);
		// Clearing these listeners means the list no longer holds references to its owner's
		// callbacks.
		this.setOnItemLongClickListener(null);
		this.setOnItemSelectedListener(null);
		this.setAdapter(null);
		// The adapter is unset from the list before it is destroyed, so the list does not ask a
		// destroyed adapter for views.
		mThreadsAdapter.destroy();
		mThreadsAdapter = null;
		super.onDetachedFromWindow();
	}

}
