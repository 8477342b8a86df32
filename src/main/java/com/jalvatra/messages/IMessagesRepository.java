/*
 * Defines a message store queried and cleared by a status value, by address, by id or by thread.
 * It also adds and modifies messages, notifies registered change listeners, and tracks delivery
 * and sent confirmations by confirmation id strings.
 */
package com.jalvatra.messages;

import java.util.Vector;

public interface IMessagesRepository {
	Vector<Message> fetch(int messageStatus);
	Vector<MessagesThread> fetchThreads(int messageStatus);
	Vector<Message> fetch(int messageStatus, String address);	
	Message fetch(int messageStatus, long id);	
	Message add(Message message, boolean notifyListeners);	
	void remove(int messageStatus);	
	void remove(int messageStatus, long id);	
	void remove(int messageStatus, MessagesThread thread);
	void remove(int messageStatus, Message message);
	void modify(Message message);
	
	void registerListener(IMessagesRepositoryChangeListener listener);
	void unregisterListener(IMessagesRepositoryChangeListener listener);

	public void confirmMessageDelivered(String vippieConfirmationId);
	public void confirmMesssageSent(String vippieConfirmationId, String uriWithProbablyTransportParameter, boolean useTimer);
	
	public boolean isWaitingForConfirmation(Message message);

	/**
	 * Receives either the status value whose set of messages changed or the single message that
	 * changed.
	 */
	public interface IMessagesRepositoryChangeListener{
		void onMessageRepositoryChanged(int messageStatus);
		void onMessageChanged(Message changedMessage);
	}
}
