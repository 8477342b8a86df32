/*
 * Turns a multipart RLMI NOTIFY into a map from SIP user part to presence info, along with the
 * list's fullState flag and version. parse reads every part whose content type starts with
 * application/rlmi+xml and takes the attributes of its list element. For each resource element in
 * that list, handleResource asks handleInstance to find and read the matching application/pidf+xml
 * part. The value of the basic element picks the state code stored in RlmiSinglePresenceInfo, and
 * a resource that can't be matched or read is stored with code 3.
 */
package com.dalromex.vcall.rlmi;

import com.dalromex.vcall.util.XmlUtils;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.ISipPresenceManager.PresenceInfo;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RlmiPresenceInfo {

	private boolean mFullState;
	private int mVersion;
	/**
	 * Keyed by the user part of each SIP URI, not by the full URI.
	 */
	private Map<String, ISipPresenceManager.PresenceInfo> mPresences;

	public static final String CONTENT_TYPE_RLMI_XML = "application/rlmi+xml";
	public static final String CONTENT_TYPE_PIDF_XML = "application/pidf+xml";
	/**
	 * Captures the entity attribute of the first presence tag, so findInstanceChunk can match
	 * parts by regex without parsing them as XML.
	 */
	private static final Pattern ENTITY_PATTERN = Pattern.compile("<presence[^>]*\\sentity=\"([^\"]+)\"");

	public RlmiPresenceInfo(boolean fullState, int version, Map<String, PresenceInfo> presences) {
		mFullState = fullState;
		mVersion = version;
		mPresences = presences;
	}

	public boolean isFullState() {
		return mFullState;
	}

	public int getVersion() {
		return mVersion;
	}

	public Map<String, PresenceInfo> getPresenceInfoMap() {
		return mPresences;
	}

	/**
	 * fullState false and version 1 stay as defaults when no RLMI part parses; with several RLMI
	 * parts, the last one read sets them while the map gathers entries from all of them.
	 */
	public static RlmiPresenceInfo parse(RlmiNotify notify) {
		boolean fullState = false;
		int version = 1;

		Map<String, PresenceInfo> map = new HashMap<String, PresenceInfo>();
		for (int i = 0; i < notify.getChunksCount(); i++) {
			RlmiNotify.Chunk chunk = notify.getChunk(i);
			if (hasRlmiXmlContentType(chunk)) {
				try {
					String body = chunk.getBody();
					// Only the first list element of the part is read.
					Element listNode = (Element) XmlUtils.createDocument(crapyFixNotEscapedSpecialCaracters(body))
					        .getElementsByTagName("list").item(0);
					Node fullStateNode = listNode.getAttributes().getNamedItem("fullState");
					fullState = Boolean.parseBoolean(fullStateNode.getNodeValue());
					Node versionNode = listNode.getAttributes().getNamedItem("version");
					version = Integer.parseInt(versionNode.getNodeValue());
					handleAsRlmiXmlDocument(notify, listNode, map);
				} catch (Exception e) {
					Log.w("Erro while parsing chunk body: " + e);
				}
			}
		}
		return new RlmiPresenceInfo(fullState, version, map);
	}

	// URL-encodes the <text> content so unescaped special characters don't break XML parsing
	private static String crapyFixNotEscapedSpecialCaracters(String body) {
		// The +6 skips the six characters of "<text>"; for "<a><text>x&y</text>" start is 9 and
		// end is 12, so presence is "x&y" and it becomes "x%26y".
		int startPresence = body.indexOf("<text>") + 6;
		int endPresence = body.indexOf("</text>");

		if (startPresence <= endPresence) {
			try {
				String presence = body.substring(startPresence, endPresence);

				String newPresence = URLEncoder.encode(presence, "UTF-8");
				// Both the pattern and the replacement are quoted, so the text is swapped
				// literally at its first occurrence in the body.
				body = body.replaceFirst(Pattern.quote(presence), Matcher.quoteReplacement(newPresence));
			} catch (Exception e) {
				Log.e("RlmiPresenceInfo: error crapy fixing presence ", e);
			}
		}
		return body;
	}

	private static boolean hasRlmiXmlContentType(RlmiNotify.Chunk chunk) {
		String contentType = chunk.getContentType();
		// startsWith lets a content type followed by parameters, such as a charset, still match.
		return (contentType != null && contentType.startsWith(CONTENT_TYPE_RLMI_XML));
	}

	private static boolean hasPidfXmlContentType(RlmiNotify.Chunk chunk) {
		String contentType = chunk.getContentType();
		return (contentType != null && contentType.startsWith(CONTENT_TYPE_PIDF_XML));
	}

	private static void handleAsRlmiXmlDocument(RlmiNotify notify, Element listNode, Map<String, PresenceInfo> map) {
		NodeList resourceNodes = listNode.getElementsByTagName("resource");
		for (int i = 0; i < resourceNodes.getLength(); i++) {
			Node node = resourceNodes.item(i);
			handleResource(notify, node, map);
		}
	}

	private static void handleResource(RlmiNotify notify, Node resource, Map<String, PresenceInfo> map) {
		String uri = resource.getAttributes().getNamedItem("uri").getNodeValue();
		Log.v("RlmiPresenceInfo: handleResource for " + uri);
		if (uri != null) {
			if (!handleInstance(notify, uri, map)) {
				// No matching or readable PIDF part was found, so the user is stored with code 3.
				map.put(SipUri.parse(uri).getUser(), new RlmiSinglePresenceInfo(3));
				Log.v("RlmiPresenceInfo: handleResource : problem handling instancee for " + uri
				        + "- setting Offline");
			}
		} else {
			map.put(SipUri.parse(uri).getUser(), new RlmiSinglePresenceInfo(3));
			Log.v("RlmiPresenceInfo: handleResource : problem handling instancee for " + uri + "- setting Offline");
		}
	}

	/**
	 * The part that holds the resource's PIDF document, the one whose presence entity has the
	 * resource's user; the first document part when none has.
	 */
	private static int findInstanceChunk(RlmiNotify notify, String resourceUri) {
		String user = SipUri.parse(resourceUri).getUser();
		// Starts at part 1, skipping part 0, and falls back to part 1 when no entity matches.
		for (int i = 1; i < notify.getChunksCount(); i++) {
			RlmiNotify.Chunk chunk = notify.getChunk(i);
			Matcher entity = ENTITY_PATTERN.matcher(chunk.getBody() != null ? chunk.getBody() : "");
			if (hasPidfXmlContentType(chunk) && entity.find() && user.equals(SipUri.parse(entity.group(1)).getUser())) {
				return i;
			}
		}
		return 1;
	}

	private static boolean handleInstance(RlmiNotify notify, String Uri, Map<String, PresenceInfo> map) {
		try {
			if (Uri != null) {
				// The fallback part may belong to another user; the entity check below then
				// returns false.
				RlmiNotify.Chunk chunk = notify.getChunk(findInstanceChunk(notify, Uri));
				if (hasPidfXmlContentType(chunk)) {
					String body = crapyFixNotEscapedSpecialCaracters(chunk.getBody());
					Document doc = XmlUtils.createDocument(body);
					Log.d("Parsing notify: " + chunk.getBody());
					Node presence = doc.getElementsByTagName("presence").item(0);
					Node entity = presence.getAttributes().getNamedItem("entity");
					String entityString = entity.getNodeValue();
					// The transport parameter is removed before the entity is parsed and its user
					// compared with the resource's user.
					if (entityString.contains(";transport=tcp")) {
						entityString = entityString.replace(";transport=tcp", "");
					}
					SipUri uri = SipUri.parse(entityString);
					if (!SipUri.parse(Uri).getUser().equals(uri.getUser())) {
						return false;
					}
					Node alc = doc.getElementsByTagName("alc").item(0);
					String alcString = XmlUtils.getNodeTextValue(alc);
					Node text = doc.getElementsByTagName("text").item(0);
					// The text was URL-encoded before parsing, so decoding restores it; "x%26y"
					// becomes "x&y" again.
					String textString = URLDecoder.decode(XmlUtils.getNodeTextValue(text), "UTF-8");
					Node basic = doc.getElementsByTagName("basic").item(0);
					// "open" maps to code 2, "push" to code 6, and any other basic value to code
					// 3.
					if ("open".equals(XmlUtils.getNodeTextValue(basic))) {
						map.put(uri.getUser(), new RlmiSinglePresenceInfo(2, textString, alcString));
					} else if ("push".equals(XmlUtils.getNodeTextValue(basic))) {
						map.put(uri.getUser(), new RlmiSinglePresenceInfo(6, textString, alcString));
					} else {
						map.put(uri.getUser(), new RlmiSinglePresenceInfo(3, textString, alcString));
					}
					return true;
				}
			}
		} catch (Exception e) {
			// Returning false makes handleResource store the resource with code 3.
			Log.w("Error while parsing instance node: " + e);
		}
		return false;
	}

}
