/*
 * Shows the deduplicated emoticon list as pages of icon grids that the user swipes through
 * horizontally. onMeasure works out how many padded icon cells fit across the offered width and
 * down a maximum height from dimension resources. It forces the pager to exactly that many rows
 * and hands the sizes to the pages adapter, which recomputes the page count. Each page is a
 * GridView whose PageAdapter shows one slice of the list. Taps go to the listener held by the
 * pages adapter, and that listener is dropped when the view is detached from the window.
 */
package com.dalromex.vcall.messages.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.messages.EmotIcons;
import com.dalromex.vcall.messages.widget.EmotIconsPicker.IEmotIconPickedListener;

import java.util.ArrayList;
import java.util.HashSet;

public class HorizontalEmotIconsPicker extends ViewPager {

	private IconPagesAdapter mAdapter;

	public HorizontalEmotIconsPicker(Context context) {
		super(context);
		init(context);
	}

	public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mAdapter = new IconPagesAdapter(context);
		setAdapter(mAdapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int iconWidth = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_width);
		int iconHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_height);
		int iconPadding = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
		int maxHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_max_height);

		// Each cell counts its padding on both sides. For example, a width of 480 with 40px icons
		// and 4px padding gives 480 / 48 = 10 columns, and the remainder is dropped.
		int colsPerPage = widthSize / (2 * iconPadding + iconWidth);

		// Rows come from the resource maximum, not the offered height. For example, maxHeight 100
		// with 48px cells gives 2 rows, and the height is forced to exactly 96, so no partial row
		// is shown.
		int rowsPerPage = maxHeight / (2 * iconPadding + iconHeight);
		int correctedHeightSpec = MeasureSpec.makeMeasureSpec(rowsPerPage * (2 * iconPadding + iconHeight),
				MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, correctedHeightSpec);
		// Runs on every measure pass, so the pages are recounted and the pager is notified each
		// time the layout is measured.
		mAdapter.updatePages(rowsPerPage, colsPerPage, iconWidth, iconHeight, iconPadding);

	}

	@SuppressWarnings("unused")
	private String specMode(int mode) {
		switch (mode) {
		case MeasureSpec.AT_MOST:
			return "AT_MOST";
		case MeasureSpec.EXACTLY:
			return "EXACTLY";
		case MeasureSpec.UNSPECIFIED:
			return "UNSPECIFIED";
		default:
			return "";
		}
	}

	public void setEmotIconPickedListener(IEmotIconPickedListener listener) {
		mAdapter.setEmotIconPickedListener(listener);
	}

	@Override
	protected void onDetachedFromWindow() {
		// After detach the adapter no longer holds or calls the listener;
		// setEmotIconPickedListener must be called again if the view is attached again.
		mAdapter.setEmotIconPickedListener(null);
		super.onDetachedFromWindow();
	}

	private static class IconPagesAdapter extends PagerAdapter {

		private Context mContext;

		private EmotIcons.Entry[] mEmots;

		private IEmotIconPickedListener mListener;

		/**
		 * Stays zero until the first onMeasure calls updatePages, so the pager shows no pages
		 * before it is measured.
		 */
		private int mPagesCount;

		private int mIconsPerPage;

		private int mCols;

		private int mIconWidth;
		private int mIconHeight;
		private int mIconPadding;

		public IconPagesAdapter(Context context) {
			mContext = context;
			EmotIcons.Entry[] original = EmotIcons.getEmotIcons();
			mEmots = filterDuplicates(original);
		}

		/**
		 * Keeps the first entry for each icon resource id, in the same way EmotIconsPicker does,
		 * so both pickers show the same icons.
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
		public boolean isViewFromObject(View view, Object object) {

			// instantiateItem returns the page view itself as the key object, so a plain equality
			// check matches them.
			return view.equals(object);
		}

		@Override
		public int getCount() {
			return mPagesCount;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			GridView pageView = new GridView(mContext);

			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			pageView.setLayoutParams(layoutParams);
			pageView.setHorizontalSpacing(0);
			pageView.setVerticalSpacing(0);
			pageView.setNumColumns(mCols);
			pageView.setGravity(Gravity.CENTER);
			pageView.setOnItemClickListener(new GridItemClickListener());
			pageView.setPadding(0, 0, 0, 0);

			// Page n starts at n times the icons per page. For example, with 20 per page, page 2
			// starts at entry 40.
			int offset = position * mIconsPerPage;
			pageView.setAdapter(new PageAdapter(mContext, mEmots, offset, mIconsPerPage, mIconWidth, mIconHeight, mIconPadding));

			ViewPager pager = (ViewPager)container;
			// The page must be added to the pager here, and destroyItem removes that same view.
			pager.addView(pageView, 0);
			return pageView;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			ViewPager pager = (ViewPager)container;
			pager.removeView((GridView)view);
		}

		public void updatePages(int rowsPerPage, int cols, int iconWidth, int iconHeight, int iconPadding) {
			// For example, 2 rows by 10 columns gives 20 icons per page.
			mIconsPerPage = rowsPerPage * cols;
			mCols = cols;
			mIconWidth = iconWidth;
			mIconHeight = iconHeight;
			mIconPadding = iconPadding;
			calculatePagesCount();
			notifyDataSetChanged();
		}

		private void calculatePagesCount() {
			// no room for a single icon yet (e.g. zero width while measuring)
			if (mIconsPerPage <= 0) {
				mPagesCount = 0;
				return;
			}
			// This is a ceiling division. For example, 45 entries at 20 per page gives 2 full
			// pages plus 1 page for the remaining 5, which is 3 pages.
			mPagesCount = mEmots.length / mIconsPerPage;
			if (mEmots.length % mIconsPerPage > 0) {
				mPagesCount++;
			}
		}

		private class GridItemClickListener implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Asks the clicked grid's own PageAdapter, whose getItem adds the page offset,
				// because position counts only within that page.
				EmotIcons.Entry emotIcon = (EmotIcons.Entry)parent.getAdapter().getItem(position);
				if (mListener != null) {
					mListener.onEmotIconPicked(emotIcon);
				}
			}
		}

		public void setEmotIconPickedListener(IEmotIconPickedListener listener) {
			mListener = listener;
		}

	}

	/**
	 * Serves at most mCount entries, starting at mOffset in the shared emoticon array.
	 */
	private static class PageAdapter extends BaseAdapter{

		private EmotIcons.Entry[] mEmotIcons;
		private int mOffset;
		private int mCount;
		private Context mContext;
		private int mIconWidth;
		private int mIconHeight;
		private int mIconPadding;
		private int mIconWidthWithPaddings;
		private int mIconHeightWithPaddings;

		public PageAdapter(Context context, EmotIcons.Entry[] emotIcons, int imageOffset, int imageCount, int iconWidth, int iconHeight,
				int iconPadding) {
			mEmotIcons = emotIcons;
			mOffset = imageOffset;
			mCount = imageCount;
			mContext = context;
			mIconWidth = iconWidth;
			mIconHeight = iconHeight;
			mIconPadding = iconPadding;
			mIconWidthWithPaddings = iconWidth + 2 * iconPadding;
			mIconHeightWithPaddings = iconHeight + 2 * iconPadding;
		}

		@Override
		public int getCount() {
			// The last page holds only what is left. For example, 45 entries, offset 40 and 20 per
			// page gives min(20, 5) = 5.
			return Math.min(mCount, (mEmotIcons.length - mOffset));
		}

		@Override
		public Object getItem(int position) {
			return mEmotIcons[mOffset + position];
		}

		@Override
		public long getItemId(int position) {
			// item ids are not used
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView emotIconView;
			if (convertView != null) {
				emotIconView = (ImageView)convertView;
			} else {
				emotIconView = new ImageView(mContext);
			}
			EmotIcons.Entry emot = (EmotIcons.Entry)getItem(position);
			// Each cell is the icon plus padding on both sides, the same cell size that onMeasure
			// divided by, so the computed columns and rows fit.
			emotIconView.setLayoutParams(new AbsListView.LayoutParams(mIconWidthWithPaddings, mIconHeightWithPaddings));
			emotIconView.setImageResource(emot.iconResId());
			emotIconView.setAdjustViewBounds(true);
			emotIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			emotIconView.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);

			return emotIconView;
		}
	}
}
