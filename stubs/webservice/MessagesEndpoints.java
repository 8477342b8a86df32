/*
 * Part of the web-service stand-in (StandInWebService): the attachment endpoint of messages,
 * att.ashx, that AttachmentManager posts to. An upload (l, p, to, mt, f = the file in base64) is
 * kept in the stand-in's store and answered with the id it is kept under; a download (l, p, id)
 * is answered with the file in base64 when l is its sender or its receiver, else with "". Answers
 * of 3 characters or fewer are statuses; a login and password that no account has get "403".
 */
package webservice;

import java.util.Base64;
import java.util.Map;

final class MessagesEndpoints {

	private MessagesEndpoints() {
	}

	/** The reply for a messages endpoint, or null when the endpoint is not one of them. */
	static String answer(StandInWebService service, String endpoint, Map<String, String> p) {
		if (!"api.service.example/att.ashx".equals(endpoint)) {
			return null;
		}
		String login = p.get("l");
		if (login == null || login.length() == 0 || p.get("p") == null || p.get("p").length() == 0) {
			return "406";
		}
		StandInWebService.Account account = service.account(login);
		if (account == null || !login.equals(account.login) || !p.get("p").equals(account.password)) {
			return "403";
		}
		if (p.containsKey("id")) {
			String[] file = service.mAttachments.get(p.get("id"));
			return file != null && (login.equals(file[0]) || login.equals(file[1])) ? file[3] : "";
		}
		String content = p.get("f");
		if (p.get("to") == null || p.get("mt") == null || content == null) {
			return "400";
		}
		try {
			Base64.getDecoder().decode(content);
		} catch (IllegalArgumentException e) {
			return "400";
		}
		String id = String.valueOf(1000000 + service.mAttachments.size());
		service.mAttachments.put(id, new String[] { login, p.get("to"), p.get("mt"), content });
		return id;
	}
}
