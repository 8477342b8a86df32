/*
 * Holds one call record (number, type from the Type constants, duration, date and display name)
 * plus a caller-owned tag, a group count and a list of ids that callers build up through
 * incrementGroupCount and addIdToGroup.
 */
package com.jalvatra.callslog;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class CallsLogEntry {
	protected Long mId;
	protected String mNumber;
	protected int mType;
	protected int mDuration;
	protected Date mDate;
	protected Object mTag;
	protected String mDisplayname;
	/**
	 * Starts at zero and is only ever raised by incrementGroupCount.
	 */
	protected int mGroupCount;
	/**
	 * Created at declaration, so entries made by either constructor have a non-null, empty id
	 * list.
	 */
	protected ArrayList<Long> mGroupIds = new ArrayList<Long>();

	protected CallsLogEntry() {

	}
	
	/**
	 * Leaves mId null and the group count at zero; only the number, type, duration, date and name
	 * are set here.
	 */
	CallsLogEntry(String number, int type, int duration, Date date, String displayname) {
		mNumber = number;
		mType = type;
		mDuration = duration;
		mDate = date;
		mDisplayname = displayname;
	}

	public Long getId() {
		return mId;
	}

	public String getNumber() {
		return mNumber;
	}

	public int getType() {
		return mType;
	}

	public int getDuration() {
		return mDuration;
	}

	public Date getDate() {
		return mDate;
	}

	public Object getTag() {
		return mTag; 
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public String getDisplayname() {
		return mDisplayname;
	}
	
	public static class Type {
		public static final int INCOMING = 0;
		public static final int OUTGOING = 1;
		public static final int MISSED = 2;
		public static final int FAILED = 3;
	}
	public void incrementGroupCount() {
		mGroupCount++;
		Log.d("CallsLogEntry incrementGroupCount: " + mGroupCount + " for number: " + mDisplayname);
		
	}

	public int getGroupCount() {
		return mGroupCount;
	}
	
	public void addIdToGroup(Long id) {
		mGroupIds.add(id);
	}

	/**
	 * Returns the entry's own list rather than a copy, so changes made by the caller show up in
	 * this entry.
	 */
	public ArrayList<Long> getIdsGroup() {
		return mGroupIds;
	}
}
