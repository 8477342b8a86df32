/*
 * Inflates a layout holding a grid of emoticon icons and reports the entry the user taps to a
 * listener. The adapter loads the emoticon list once, keeps only the first entry for each icon
 * resource id, and serves one ImageView per entry. The grid's click handler looks the entry up by
 * position and forwards it only when a listener is set.
 */
package com.dalromex.vcall.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalromex.vcall.R;
import com.dalromex.vcall.messages.EmotIcons;

import java.util.ArrayList;
import java.util.HashSet;

public class EmotIconsPicker extends RelativeLayout {

	private GridView mEmotsGrid;
	private IEmotIconPickedListener mListener;
	/**
	 * Field initializers run before any constructor body, so the adapter already exists when init
	 * attaches it to the grid.
	 */
	private EmotsAdapter mAdapter = new EmotsAdapter();

	public EmotIconsPicker(Context context) {
		super(context);
		init();
	}

	public EmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmotIconsPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// In a layout-editor preview nothing is inflated, and mEmotsGrid stays null.
		if (!isInEditMode()) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			View content = layoutInflater.inflate(getContentLayoutId(), this);
			mEmotsGrid = (GridView)content.findViewById(R.id.grid_emot_icons);
			mEmotsGrid.setAdapter(mAdapter);
			mEmotsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EmotIcons.Entry emotIcon = (EmotIcons.Entry)mAdapter.getItem(position);
					if (mListener != null) {
						mListener.onEmotIconPicked(emotIcon);
					}
				}
			});
		}
	}

	public void setEmotIconPickedListener(IEmotIconPickedListener listener) {
		mListener = listener;
	}

	/**
	 * A subclass may return another layout, but it must still contain a GridView with id
	 * grid_emot_icons, because init calls setAdapter on the result of that lookup.
	 */
	protected int getContentLayoutId() {
		return R.layout.messages_emot_icons_picker;
	}

	private class EmotsAdapter extends BaseAdapter {

		private EmotIcons.Entry[] mEmotIcons;

		public EmotsAdapter() {
			EmotIcons.Entry[] original = EmotIcons.getEmotIcons();
			mEmotIcons = filterDuplicates(original);
		}

		/**
		 * Several entries can share one icon. For resource ids A, B, A, the result is the first A
		 * and B, in their original order.
		 */
		private EmotIcons.Entry[] filterDuplicates(EmotIcons.Entry[] original) {
			HashSet<Integer> uniqueResIds = new HashSet<Integer>();
			ArrayList<EmotIcons.Entry> filtered = new ArrayList<EmotIcons.Entry>();
			for (EmotIcons.Entry entry : original) {
				Integer resId = Integer.valueOf(entry.iconResId());
				if (!uniqueResIds.contains(resId)) {
					uniqueResIds.add(resId);
					filtered.add(entry);
				}
			}
			EmotIcons.Entry[] result = new EmotIcons.Entry[filtered.size()];
			filtered.toArray(result);
			return result;
		}

		@Override
		public int getCount() {
			return mEmotIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return mEmotIcons[position];
		}

		@Override
		public long getItemId(int position) {
			// item ids are not used
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView emotIconView;
			// A recycled view from this grid is one created below, so the ImageView cast holds.
			if (convertView != null) {
				emotIconView = (ImageView)convertView;
			} else {
				emotIconView = new ImageView(getContext());
			}
			EmotIcons.Entry emot = (EmotIcons.Entry)getItem(position);
			emotIconView.setImageResource(emot.iconResId());
			return emotIconView;
		}

	}

	public interface IEmotIconPickedListener {

		void onEmotIconPicked(EmotIcons.Entry emotIcon);
	}
}
