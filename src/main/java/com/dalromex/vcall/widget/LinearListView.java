package com.dalromex.vcall.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that does not scroll by itself, for short lists inside a scrolling screen: every row of
 * the adapter is a child, rebuilt whenever the adapter's data changes. Vertical unless the layout
 * sets android:orientation. Rows handle their own clicks.
 */
public class LinearListView extends LinearLayout {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private ListAdapter mAdapter;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}

		@Override
		public void onInvalidated() {
			fillRows();
		}
	};

	public LinearListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "orientation") == null) {
			setOrientation(VERTICAL);
		}
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Null removes the rows.
	 */
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		fillRows();
	}

	private void fillRows() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			addView(mAdapter.getView(i, null, this));
		}
	}
}
