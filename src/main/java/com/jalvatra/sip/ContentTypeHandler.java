/*
 * Routes a received message either to the siplink manager, when the body starts with a command
 * marker, or to a handler chosen from the message's content type.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Log;

public class ContentTypeHandler {
	public static void handleContent(ISipManager manager, ISipMessagesManager.Message message) {
		ContentType type = null;
		String body = message.getBody();
		if (body.startsWith("SIPLINK_COMMAND")) {
    		AbstractSiplinkManager siplinkManager = (AbstractSiplinkManager) manager.getSiplinkManager();
    		Log.d("ContentTypeHandler: siplinkManager mMessage id set to:" + message.getId());
    		// The body is split on CRLF, and each non-empty line is parsed as a separate command
    		// and delivered in order.
    		String split[] = body.split("\r\n");
    		for (String command : split) {
    			if (command != null && !command.equals("")) {
    				ISiplinkManager.SiplinkMessage mMessage = AbstractSiplinkManager.parse(command);
    				// set message id for every message type except 6
    				if (mMessage.getType() != 6)
    					siplinkManager.setMessagId(message.getId());
    				siplinkManager.onSiplinkMessage(mMessage);
    			}
    		}
    	} else {
    		String contentType = message.getContentType();
    		if (contentType != null) {
    			// Matching ignores case and surrounding spaces, and any text/ subtype counts as
    			// plain text; for example, "Text/HTML " becomes text/html and gets
    			// MessageTextPlain.
    			contentType = contentType.trim().toLowerCase();
    			if (contentType.startsWith("text/")) {
    				type = new MessageTextPlain();
    			} else if (contentType.startsWith("message/cpim")) {
    				type = new MessageCPIM();
    			} else {
    				Log.w("ContentTypeHandler: unsuported content type: " + contentType);
    			}
    		} else {
    			// no content type given: treat as text/plain
    			type = new MessageTextPlain();
    		}
    	}
    	// type stays null for siplink commands and for unsupported types, so nothing more is done
    	// for them.
    	if (type != null) {
    		type.handleContent(manager, message);
    	}
	}
}
