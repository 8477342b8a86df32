package com.dalromex.vcall.messages;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.attachment.AttachmentManager;
import com.jalvatra.messages.Message;

import java.util.Calendar;

/**
 * Stores an outgoing message before it is sent, so it shows in the conversation at once. The
 * listeners of the repository are told.
 */
public class MessageRepositoryHelper {

	/**
	 * The text is stored escaped (each "~" doubled), as received texts are, so every reader
	 * unescapes it the same way.
	 */
	public static Message addOutgoingMessageToRepository(String address, String body, String login,
			int type, boolean sent, String vippieConfId) {
		return add(address, MessageBodyEscapingHelper.escape(body), login, type, sent, Message.AttachmentType.EMPTY, vippieConfId);
	}

	/**
	 * The body is a mark (attachment or location) and is stored as it is; its attachment type is
	 * read from it.
	 */
	public static Message addOutgoingAttachmentToRepository(String address, String body, String login,
			int type, boolean sent, String vippieConfId) {
		return add(address, body, login, type, sent, AttachmentManager.getAttMessageType(body), vippieConfId);
	}

	private static Message add(String address, String body, String login, int type, boolean sent,
			int attachmentType, String vippieConfId) {
		Message message = AndroidMessage.createNewOugoing(type, address, login, body,
				Calendar.getInstance().getTime(), attachmentType, vippieConfId);
		message.setAsSent(sent);
		return VippieApplication.getMessagesRepository().add(message, true);
	}
}
