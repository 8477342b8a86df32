/*
 * Fills a list view with one row per string in the given list, each row's title showing that
 * string.
 */
package com.dalromex.vcall.features.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalromex.vcall.R;

import java.util.List;

/**
 * Lists the names of the tariffs a plan covers, one row each. The list is kept by reference.
 */
public class PlanInfoAdapter extends BaseAdapter
{
	private List<String> mEntries;
	private LayoutInflater mLayoutInflater;

	public PlanInfoAdapter(Context context, List<String> entries)
	{
		mEntries = entries;
		// The inflater is taken from the context once and reused for every row this adapter
		// inflates.
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		// The size is read on every call, so changes to the caller's list show up once the list
		// view asks again.
		return mEntries.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids follow the list order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A row recycled by the list view is reused, and only when there is none is a new one
		// inflated; either way the title is set again below.
		if (convertView == null)
		{
			convertView = mLayoutInflater.inflate(R.layout.plan_info_list_row, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.plan_info_entry_title);
		title.setText(mEntries.get(position));
		return convertView;
	}
}
