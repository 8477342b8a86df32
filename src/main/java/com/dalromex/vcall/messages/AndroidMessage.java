/*
 * Creates messages that are not yet stored: both factories set id -1, which
 * DbMessageRepositoryOld.add replaces with the inserted row id, and a default status for the
 * direction.
 */
package com.dalromex.vcall.messages;

import com.jalvatra.messages.Message;

import java.util.Date;

public class AndroidMessage extends Message {

	protected AndroidMessage(long id, int type, String address, String login, 
			String body, Date date, int status, String folder, int attachmentType, String vippieConfId) {
		super(id, type, address, login, body, date, status, attachmentType, vippieConfId);
	}
	
	/**
	 * An incoming message gets an empty confirmation id, while createNewOugoing keeps the one
	 * passed in.
	 */
	public static Message createNewIncoming(int type, String address, String login, 
			String body, Date date, int attachmentType) {
		
		return new AndroidMessage(-1, type, address, login, body, date, 
				getDefaultIncomingMessageStatus(), null, attachmentType, "");
	}
	
	public static Message createNewOugoing(int type, String address, String login, 
			String body, Date date, int attachmentType, String vippieConfId) {
		
		return new AndroidMessage(-1, type, address, login, body, date, 
				getDefaultOutgoingMessageStatus(), null, attachmentType, vippieConfId);
	}
	
	/**
	 * Status defaults are 0 for incoming and 1 for outgoing; the repository stores and reads the
	 * status back as an int.
	 */
	public static int getDefaultIncomingMessageStatus() {
		return 0;
	}
	
	public static int getDefaultOutgoingMessageStatus() {
		return 1;
	}
}
