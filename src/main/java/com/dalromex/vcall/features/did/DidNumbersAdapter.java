/*
 * Shows a list of DID numbers, one row per number with its number text, a status label, a
 * formatted date and a delete icon. The constructor copies the given numbers into its own list, so
 * later adds or removes on the caller's list are not seen here. Edit mode is the shared state:
 * setEditMode stores it and redraws every row, and getView then shows or hides each row's icon and
 * wires its tap to the callback's onNumberToDelete.
 */
package com.dalromex.vcall.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.util.DateAndTimeFormater;
import com.dalromex.vcall.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class DidNumbersAdapter extends BaseAdapter
{
	private IDidAdapterCallback mCallback;
	private Context mContext;
	private ArrayList<DidNumber> mList = new ArrayList<DidNumber>();
	private boolean mEditMode = false;

	public DidNumbersAdapter(Context context, ArrayList<DidNumber> didNumbersList, IDidAdapterCallback callback)
	{
		mContext = context;
		mCallback = callback;
		mList.addAll(didNumbersList);
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int index)
	{
		return mList.get(index);
	}

	@Override
	public long getItemId(int index)
	{
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent)
	{
		// Rows are recycled, so every view below is reset on each call rather than only when the
		// layout is first inflated.
		if (convertView== null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.did_numbers_list_row, null);
		}

		ImageView edit = (ImageView) convertView.findViewById(R.id.row_edit);
		TextView text = (TextView)convertView.findViewById(R.id.row_text);
		TextView date = (TextView)convertView.findViewById(R.id.row_date);
		TextView desc = (TextView)convertView.findViewById(R.id.row_description);
		DidNumber didNumber = (DidNumber)getItem(index);

		text.setText(didNumber.number);
		handleNumberStatus(desc, didNumber.didStatus);
		handleEditBtn(edit, didNumber);
		setDate(date, didNumber);

		return convertView;
	}

	private void handleNumberStatus(TextView desc, String didStatus)
	{
		// Clearing first stops a recycled row from keeping the previous number's label when the
		// status is neither "a" nor "c".
		desc.setText("");
		if ("a".equals(didStatus ))
		{
			desc.setText(R.string.did_next_payment);
		}
		else if ("c".equals(didStatus))
		{
			desc.setText(R.string.did_expires);
		}
	}

	/**
	 * Parses the timestamp as a UTC yyyy-MM-dd date and shows it in medium day format; a null,
	 * empty or unparsable timestamp leaves the field blank.
	 */
	private void setDate(TextView dateView,  DidNumber didNumber)
	{
		String dateFormat = "yyyy-MM-dd";
		String dateString = didNumber.timestamp;

		if (!StringUtils.isNullOrEmpty(dateString))
		{

			try
			{
				Date date = DateAndTimeFormater.parseDateByFormatFromUTC(dateString, dateFormat);
				String dateFormated = DateAndTimeFormater.formatDateDayMedium(date);
				dateView.setText(dateFormated);
			}
			catch (ParseException e)
			{
				dateView.setText("");
				e.printStackTrace();
			}
		}
		else
		{
			dateView.setText("");
		}
	}

	private void handleEditBtn(ImageView edit, final DidNumber didNumber)
	{
		setEditBtnVisibility(edit);
		setEditListener(edit, didNumber);
	}

	private void setEditBtnVisibility(ImageView edit)
	{
		if (isInEditMode())
		{
			edit.setVisibility(View.VISIBLE);
		}
		else
		{
			edit.setVisibility(View.GONE);
		}
	}

	/**
	 * Outside edit mode the old listener stays on a recycled icon, but the icon is GONE, so it
	 * cannot be tapped.
	 */
	private void setEditListener(ImageView edit, final DidNumber didNumber)
	{
		if (isInEditMode())
		{
			edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					mCallback.onNumberToDelete(didNumber);
				}
			});
		}
	}

	/**
	 * notifyDataSetChanged makes the list call getView again, and getView is where the icon's
	 * visibility and listener are updated.
	 */
	public void setEditMode(boolean isEdit)
	{
		mEditMode  = isEdit;
		notifyDataSetChanged();
	}

	public boolean isInEditMode()
	{
		return mEditMode;
	}
}
