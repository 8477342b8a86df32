/*
 * A view that shows the current calls in a list and tracks a checked flag for each call. It
 * inflates its own layout, and once inflation finishes it creates an adapter over the same list of
 * Call wrappers. Row clicks and checkbox changes are passed on to one OnCallClickListener. addCall
 * and removeCall only change the shared list, so the screen shows those changes after update() is
 * called. The active call can be set before or after inflation; it is kept and handed to the
 * adapter once the adapter exists.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalromex.vcall.R;
import com.jalvatra.sip.ISipCall;

import java.util.LinkedList;
import java.util.List;

/**
 * List of calls
 *
 */
public class CallsList extends LinearLayout {

	private ListView mListView;
	/**
	 * Shared by reference with the adapter, so changes here are what the adapter shows after
	 * update().
	 */
	private List<Call> mList;
	private CallsListAdapter mListAdapter;
	private OnCallClickListener mListener;
	private ISipCall mActiveCall;

	public CallsList(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.calling_calls_list, this);

		mList = new LinkedList<CallsList.Call>();
	}
	
	/**
	 * The call is stored as well, so onFinishInflate can pass it to an adapter created later.
	 */
	public void setActiveCall(ISipCall call) {
		mActiveCall = call;
		if (mListAdapter != null) {
			mListAdapter.setActiveCall(call);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mListView = (ListView) findViewById(R.id.calls_list_list);

		mListAdapter = new CallsListAdapter(getContext(), mList) {

			@Override
			protected void onOnCheckBoxChanged(Call call) {
				if (mListener != null) {
					mListener.onCheckedCallChecked(call.sipCall, call.checked);
				}
			}
		};

		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position maps straight into mList because the adapter was built from this
				// same list.
				Call call = mList.get(position);

				if (mListener != null) {
					mListener.onCallClick(call.sipCall, position, mList.size());
				}
			}
		});
		
		// Applies an active call that was set before the adapter existed.
		mListAdapter.setActiveCall(mActiveCall);
	}

	public void setListener(OnCallClickListener listener) {
		mListener = listener;
	}

	/**
	 * Matching is by reference. If no entry matches, remove(null) finds nothing, because the list
	 * holds only Call objects, so the list stays unchanged.
	 */
	public void removeCall(ISipCall sipCall) {
		Call callToRemove = null;
		for (Call call : mList) {
			if (call.sipCall == sipCall) {
				callToRemove = call;
				break;
			}
		}

		mList.remove(callToRemove);
	}

	public int getCallsCount() {
		return mList.size();
	}

	public List<ISipCall> getCalls() {
		List<ISipCall> calls = new LinkedList<ISipCall>();

		for (Call call : mList) {
			calls.add(call.sipCall);
		}

		return calls;
	}

	public void addCall(ISipCall sipCall) {
		mList.add(new Call(sipCall));
	}

	/**
	 * Must only run between inflation and detachment, since the adapter exists only in that span.
	 */
	public void update() {
		mListAdapter.notifyDataSetChanged();
	}

	public List<ISipCall> getSelectedCalls() {
		List<ISipCall> calls = new LinkedList<ISipCall>();

		for (Call call : mList) {
			if (call.checked) {
				calls.add(call.sipCall);
			}
		}

		return calls;
	}

	public int getSelectedCallsCount() {
		int count = 0;

		for (Call call : mList) {
			if (call.checked) {
				count++;
			}
		}

		return count;
	}

	public List<ISipCall> getSelectedConfirmedCalls() {
		List<ISipCall> calls = new LinkedList<ISipCall>();

		for (Call call : mList) {
			// Example: with three calls all checked and two of them confirmed, this method returns
			// those two.
			if (call.checked && call.sipCall.isConfirmed()) {
				calls.add(call.sipCall);
			}
		}

		return calls;
	}

	public int getSelectedConfirmedCallsCount() {
		int count = 0;

		for (Call call : mList) {
			if (call.checked && call.sipCall.isConfirmed()) {
				count++;
			}
		}

		return count;
	}

	public int getConfirmedCallsCount() {
		int count = 0;

		for (Call call : mList) {
			if (call.sipCall.isConfirmed()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Releases the adapter and the list view. Only the adapter is null-checked, so this relies on
	 * inflation having completed first.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mListView.setOnItemClickListener(null);
		mListView.setAdapter(null);
		mListView = null;

		if (mListAdapter != null) {
			mListAdapter.destroy();
			mListAdapter = null;
		}
	}
	
	public interface OnCallClickListener {
		public void onCallClick(ISipCall call, int position, int count);

		public void onCheckedCallChecked(ISipCall call, boolean selected);
	}

	/**
	 * Pairs a call with its selection flag, which starts out false.
	 */
	protected class Call {
		ISipCall sipCall;
		boolean checked;

		public Call(ISipCall call) {
			sipCall = call;
		}
	}
}
