/*
 * Groups messages of one type into a thread. It takes its address from the last message, or uses
 * "Error" when the list is null or empty. It exposes positional access and computes, once, whether
 * any incoming message is unread.
 */
package com.jalvatra.messages;

import java.util.Vector;

public class MessagesThread{
	private static final String DEFAULT_ADDRESS = "Error";
	private Vector<Message> mMessages;
	private Object mTag;
	private Boolean mContainsUnreadMessages;
	private int mType;
	private String mAddress;
	
	public MessagesThread(Vector<Message> messagesPartOfThread, int type) {
		mMessages = messagesPartOfThread;
		mType = type;
                
		if (messagesPartOfThread != null && messagesPartOfThread.size() > 0){
			// The last element gives the address, so a thread whose messages differ in address
			// reports the newest one's.
			mAddress = messagesPartOfThread.get(messagesPartOfThread.size()-1).getAddress();	
		}
		else{
			mAddress = DEFAULT_ADDRESS;
		}
	}

	public Message getMessage(int position) {
                // A null vector yields null; an out-of-range position throws from Vector.get.
                return mMessages != null ? mMessages.get(position) : null;
	}
	
	public Message getLastMessage(){
		return mMessages != null ? mMessages.get(mMessages.size()-1) : null;
	}
	
	public int getMessagesCount(){
		return mMessages != null ? mMessages.size() : 0;
	}
	
	public String getAddress(){
		return mAddress;
	}
	
	public int getType(){
		return mType;
	}
	
	public Object getTag(){
		return mTag;
	}
	
	public void setTag(Object tag){
		mTag = tag;
	}
	
	public boolean containsUnreadMessages(){
		// Computed only on the first call and cached; later changes to the messages' read flags or
		// to the vector are not reflected.
		if(mContainsUnreadMessages == null) {
			int size = mMessages.size();
			boolean result = false;
			
			// scan from both ends towards the middle
			int left = 0;
			int right = size -1;
			// Checks from both ends so that an unread message near either end is found early. With
			// size 5 the pairs are (0,4), (1,3) and (2,2), so every index is visited and the
			// middle one twice. Only incoming messages count.
			while (left <= right) {
				Message msg = mMessages.get(left);
				if (msg.getDirection() == Message.DIRECTION_INCOMING) {
					if (!msg.isRead()) {
						result = true;
						break;
					}
				}

				msg = mMessages.get(right);
				if (msg.getDirection() == Message.DIRECTION_INCOMING) {
					if (!msg.isRead()) {
						result = true;
						break;
					}
				}

				left++;
				right--;
			}
			mContainsUnreadMessages = result;
			return result;
		}
		return mContainsUnreadMessages;
	}
}
