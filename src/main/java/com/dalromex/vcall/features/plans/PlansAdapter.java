/*
 * Adapts a list of Plan objects to rows with a title, a description and an arrow image, reusing
 * inflated rows through a ViewHolder kept in each row's tag. Rows for active plans get highlight
 * colors when they are first inflated.
 */
package com.dalromex.vcall.features.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.widget.TextLengthDependantTextView;

import java.util.List;

public class PlansAdapter extends BaseAdapter
{
	Context mContext;
	List<Plan> entries;
	LayoutInflater mLayoutInflater;

	public PlansAdapter(List<Plan> entries, Context context)
	{
		this.entries = entries;
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount()
	{
		return entries.size();
	}

	@Override
	public Object getItem(int position)
	{
		return entries.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so callers cannot tell rows apart by id.
		return 0;
	}

	private class ViewHolder
	{
		TextLengthDependantTextView title;
		TextLengthDependantTextView description;
		ImageView arrow;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Plan plan = entries.get(position);
		ViewHolder holder = null;
		if (convertView == null)
		{
			// Inflated without a parent, so layout params from the row's root are not applied
			// against the list.
			convertView = mLayoutInflater.inflate(R.layout.plans_list_row, null);
			holder = new ViewHolder();
			holder.title = (TextLengthDependantTextView) convertView.findViewById(R.id.plans_row_title);
			holder.description = (TextLengthDependantTextView) convertView.findViewById(R.id.plans_row_description);
			holder.arrow = (ImageView) convertView.findViewById(R.id.plans_row_arrow);
			// Both text views get the same limit of 20.
			holder.description.setMaxSizeInDP(20);
			holder.title.setMaxSizeInDP(20);
			if (plan.isActive())
			{
				changeToActive(holder, convertView);
			}
			convertView.setTag(holder);
		}
		else
		{
			// A recycled row carries the holder stored when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		// Texts are set on every call, so a recycled row shows the current plan's name and
		// description.
		holder.description.setText(plan.getDescription());
		holder.title.setText(plan.getName());
		return convertView;
	}

	/**
	 * Paints the row background and both texts with the active-plan colors from resources.
	 */
	private void changeToActive(ViewHolder holder, View convertView)
	{

		convertView.setBackgroundColor(mContext.getResources().getColor(R.color.on_bg_color));
		holder.title.setTextColor(mContext.getResources().getColor(R.color.on_bg_color_light));
		holder.description.setTextColor(mContext.getResources().getColor(R.color.on_bg_color_light));
	}
}
