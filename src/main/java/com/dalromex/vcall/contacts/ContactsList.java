package com.dalromex.vcall.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.vcall.R;

import java.util.ArrayList;

/**
 * The contacts list view (layout contacts_list): a message line and the list of entries. It keeps
 * the whole entry set and shows the entries that pass three filters: the search text (name or a
 * number contains it, case ignored), the app filter (only contacts using the app) and the number
 * types mask (see ContactNumbers). All calls come on the UI thread.
 */
public class ContactsList extends LinearLayout
{
	/**
	 * Visits every entry of the set, shown or not. Returning true asks for the list to be redrawn.
	 */
	public interface IContactEntryVisitor
	{
		boolean onEntryVisited(ContactEntry entry);
	}
	
	private ListView mList;
	private TextView mMessage;
	private final ContactsAdapter mAdapter = new ContactsAdapter();
	
	private ContactEntry[] mContacts = new ContactEntry[0];
	private String mFilter = "";
	private boolean mVippieFilter;
	private int mNumberTypesFilter = Integer.MAX_VALUE;
	private boolean mPickMode;
	
	public ContactsList(Context context)
	{
		super(context);
		init(context);
	}
	
	public ContactsList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context)
	{
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.contacts_list, this, true);
		mMessage = (TextView) findViewById(R.id.contacts_message);
		mList = (ListView) findViewById(R.id.contacts_list_contacts);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mAdapter.getItem(position).onClick();
			}
		});
		setMessage((String) null);
	}
	
	public ListView getList()
	{
		return mList;
	}
	
	public ListAdapter getListAdapter()
	{
		return mAdapter;
	}
	
	/**
	 * Replaces the whole set; null counts as empty.
	 */
	public void setContacts(ContactEntry[] contacts)
	{
		mContacts = (contacts != null) ? contacts : new ContactEntry[0];
		applyFilters();
	}
	
	public void notifyDataSetChanged()
	{
		mAdapter.notifyDataSetChanged();
	}
	
	public void sendVisitor(IContactEntryVisitor visitor)
	{
		boolean changed = false;
		for (ContactEntry entry : mContacts)
		{
			changed |= visitor.onEntryVisited(entry);
		}
		if (changed)
		{
			applyFilters();
		}
	}
	
	/**
	 * Null or "" shows every entry.
	 */
	public void setFilter(String filter)
	{
		mFilter = (filter != null) ? filter.trim().toLowerCase() : "";
		applyFilters();
	}
	
	public void setVippieFilter(boolean enabled)
	{
		mVippieFilter = enabled;
		applyFilters();
	}
	
	public void setNumberTypesFilter(int typesMask)
	{
		mNumberTypesFilter = typesMask;
		applyFilters();
	}
	
	/**
	 * 0 hides the message line.
	 */
	public void setMessage(int resId)
	{
		if (resId == 0)
		{
			setMessage((String) null);
		}
		else
		{
			setMessage(getContext().getString(resId));
		}
	}
	
	/**
	 * Null hides the message line.
	 */
	public void setMessage(String message)
	{
		mMessage.setText(message);
		mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener listener)
	{
		mList.setOnScrollListener(listener);
	}
	
	/**
	 * Picking a number needs no details button on the rows.
	 */
	public void setContactsViewForPick()
	{
		mPickMode = true;
		mAdapter.notifyDataSetChanged();
	}
	
	private void applyFilters()
	{
		ArrayList<ContactEntry> shown = new ArrayList<ContactEntry>(mContacts.length);
		for (ContactEntry entry : mContacts)
		{
			if (isShown(entry))
			{
				shown.add(entry);
			}
		}
		mAdapter.setEntries(shown);
	}
	
	private boolean isShown(ContactEntry entry)
	{
		if (!entry.hasNumberTypes(mNumberTypesFilter))
		{
			return false;
		}
		if (mVippieFilter && !entry.isAppContact())
		{
			return false;
		}
		return mFilter.length() == 0 || entry.matchesFilter(mFilter);
	}
	
	private class ContactsAdapter extends BaseAdapter
	{
		private ArrayList<ContactEntry> mEntries = new ArrayList<ContactEntry>();
		
		void setEntries(ArrayList<ContactEntry> entries)
		{
			mEntries = entries;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return mEntries.size();
		}
		
		@Override
		public ContactEntry getItem(int position)
		{
			return mEntries.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return ContactEntry.VIEW_TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return mEntries.get(position).getViewType();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View view = mEntries.get(position).getView(inflater, convertView, parent);
			View button = view.findViewById(R.id.contacts_actions_clicable);
			if (button != null)
			{
				button.setVisibility(mPickMode ? View.GONE : View.VISIBLE);
			}
			return view;
		}
	}
}
