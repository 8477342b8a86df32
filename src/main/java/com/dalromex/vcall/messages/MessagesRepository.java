package com.dalromex.vcall.messages;

import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The application's messages repository. The message type picks the store: 0 the SIP messages
 * (SipRepository), 1 the XMPP messages (XmppRepository). Every change is told to the listeners.
 * An outgoing message stored as not sent waits for confirmation until its send status comes
 * (confirmMesssageSent), it is delivered, or it is stored as sent.
 */
public class MessagesRepository implements IMessagesRepository {

	private final DbMessageRepository[] mRepositories;
	private final CopyOnWriteArraySet<IMessagesRepositoryChangeListener> mListeners = new CopyOnWriteArraySet<IMessagesRepositoryChangeListener>();
	private final Set<Long> mWaitingForConfirmation = new HashSet<Long>();

	/**
	 * VippieDatabase must be open: the stores take its database when they are built.
	 */
	public MessagesRepository() {
		mRepositories = new DbMessageRepository[] {new SipRepository(), new XmppRepository()};
	}

	private DbMessageRepository getRepository(int messagesType) {
		if (messagesType < 0 || messagesType >= mRepositories.length) {
			throw new IllegalArgumentException("Unknown messages type: " + messagesType);
		}
		return mRepositories[messagesType];
	}

	@Override
	public Vector<Message> fetch(int messagesType) {
		return getRepository(messagesType).fetch();
	}

	@Override
	public Vector<MessagesThread> fetchThreads(int messagesType) {
		return getRepository(messagesType).fetchThreads();
	}

	@Override
	public Vector<Message> fetch(int messagesType, String address) {
		return getRepository(messagesType).fetch(address);
	}

	@Override
	public Message fetch(int messagesType, long id) {
		return getRepository(messagesType).fetch(id);
	}

	/**
	 * The stored message gets its row id (-1 when the insert failed).
	 */
	@Override
	public Message add(Message message, boolean notifyListeners) {
		Message added = getRepository(message.getType()).add(message);

		if (added.getId() >= 0 && added.getDirection() == Message.DIRECTION_OUTGOING && !added.isSent()) {
			synchronized (mWaitingForConfirmation) {
				mWaitingForConfirmation.add(added.getId());
			}
		}

		if (notifyListeners) {
			notifyRepositoryChanged(message.getType());
		}
		return added;
	}

	@Override
	public void remove(int messagesType) {
		getRepository(messagesType).remove();
		notifyRepositoryChanged(messagesType);
	}

	@Override
	public void remove(int messagesType, long id) {
		getRepository(messagesType).remove(id);
		stopWaiting(id);
		notifyRepositoryChanged(messagesType);
	}

	@Override
	public void remove(int messagesType, MessagesThread thread) {
		getRepository(messagesType).remove(thread);
		notifyRepositoryChanged(messagesType);
	}

	@Override
	public void remove(int messagesType, Message message) {
		getRepository(messagesType).remove(message);
		notifyRepositoryChanged(messagesType);
	}

	@Override
	public void modify(Message message) {
		if (message.isSent() || message.isDelivered()) {
			stopWaiting(message.getId());
		}
		getRepository(message.getType()).modify(message);
		notifyMessageChanged(message);
	}

	@Override
	public void registerListener(IMessagesRepositoryChangeListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(IMessagesRepositoryChangeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Takes the raw id of a "~[CONF:id]" receipt, the id the SIP message was sent with. An unknown
	 * id changes nothing.
	 */
	@Override
	public void confirmMessageDelivered(String vippieConfirmationId) {
		Message message = getRepository(Message.Type.SMS).fetchMessageForDeliveryConfirmation(vippieConfirmationId);
		if (message == null) {
			Log.w("MessagesRepository: no message to confirm delivery for: " + vippieConfirmationId);
			return;
		}

		message.setAsDelivered(true);
		modify(message);
	}

	/**
	 * Every caller passes the destination, the message's confirmation id (its row id, see
	 * Message.getConfirmationId) and whether the send succeeded. A failed send leaves the SIP
	 * message not sent and no longer waiting. An id that names no message (e.g. "-1" of a delivery
	 * receipt) changes nothing.
	 */
	@Override
	public void confirmMesssageSent(String uri, String confirmationId, boolean sent) {
		long id;
		try {
			id = Long.parseLong(confirmationId);
		} catch (NumberFormatException e) {
			Log.w("MessagesRepository: bad confirmation id: " + confirmationId);
			return;
		}

		stopWaiting(id);
		Message message = (id >= 0) ? getRepository(Message.Type.SMS).fetch(id) : null;
		if (message == null) {
			Log.d(String.format("MessagesRepository: send status %b for unknown message %s (%s)", sent, confirmationId, uri));
			return;
		}

		message.setAsSent(sent);
		modify(message);
	}

	@Override
	public boolean isWaitingForConfirmation(Message message) {
		synchronized (mWaitingForConfirmation) {
			return mWaitingForConfirmation.contains(message.getId());
		}
	}

	private void stopWaiting(long id) {
		synchronized (mWaitingForConfirmation) {
			mWaitingForConfirmation.remove(id);
		}
	}

	private void notifyRepositoryChanged(int messagesType) {
		for (IMessagesRepositoryChangeListener listener : mListeners) {
			listener.onMessageRepositoryChanged(messagesType);
		}
	}

	private void notifyMessageChanged(Message message) {
		for (IMessagesRepositoryChangeListener listener : mListeners) {
			listener.onMessageChanged(message);
		}
	}
}
