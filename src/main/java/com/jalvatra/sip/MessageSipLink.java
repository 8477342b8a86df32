/*
 * Feeds siplink content to the siplink manager: the message id is stored first, then each
 * non-empty CRLF-separated line is parsed into a SiplinkMessage and delivered in order. The cast
 * requires getSiplinkManager to return an AbstractSiplinkManager.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Log;

public class MessageSipLink implements ContentType{

	@Override
	public void handleContent(ISipManager sipManager, ISipMessagesManager.Message message) {
		AbstractSiplinkManager siplinkManager = (AbstractSiplinkManager)sipManager.getSiplinkManager();
		siplinkManager.setMessagId(message.getId());
		Log.d("MessageSipLink: siplinkManager mMessage id set to:" + message.getId());
		String[] lines = message.getBody().split("\r\n");
		for (String line: lines) {
			if (line != null && !line.equals("")) {
				ISiplinkManager.SiplinkMessage siplinkMessage = AbstractSiplinkManager.parse(line);
				siplinkManager.onSiplinkMessage(siplinkMessage);
			}
		}
	}
	
	@Override
	public String getContentType() {
		return null;
	}
}
