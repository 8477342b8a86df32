/*
 * Parses the body of a pubsub event extension into an AsmackPEPEvent by walking the pull parser
 * from the items start tag to the closing event tag. The items node attribute picks the payload
 * parser: a parser found in the local map under that namespace comes first, otherwise
 * ProviderManager is asked by payload element name and node namespace. Returns null when neither
 * yields a payload or no items element appears.
 */
package com.dalromex.vcall.service.xmpp.connection.asmack;

import com.jalvatra.util.Log;

import java.util.HashMap;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class AsmackPEPProvider implements PacketExtensionProvider {

	private ProviderManager providerManager;
	private HashMap<String, PacketExtensionProvider> provider;

	public AsmackPEPProvider() {
		super();
		providerManager = ProviderManager.getInstance();
		provider = new HashMap<String, PacketExtensionProvider>();
	}

	/**
	 * {@inheritDoc}
	 */
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		Log.e("PEP event "+parser);

		boolean done = false;
		AsmackPEPEvent event = null;
		String itemId = null;

		// Each pass advances one event unless the current event is the closing event tag, so
		// parsing stops with the parser left on that tag.
		while (!done) {
			// PEP node part
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(AsmackPEPItem.ELEMENT_NAME)) {
				final String itemNS = parser.getAttributeValue(null, "node");
				// Steps from items to its first child; the id is read only if that child is named
				// item.
				parser.next();
				if (parser.getName().equals("item")) {
					itemId = parser.getAttributeValue(null, "id");
				}
				// PEP item part
				parser.next();

				String itemName = parser.getName();
				Log.w("PEP event item name: "+itemName);

				// Only this branch copies the item id onto the wrapped item.
				if (provider.containsKey(itemNS)) {
					AsmackPEPItem item = new AsmackPEPItem(provider.get(itemNS).parseExtension(parser));
					item.setItemId(itemId);
					event = new AsmackPEPEvent(item);
				} else {
					PacketExtensionProvider nodeParser = (PacketExtensionProvider) providerManager.getExtensionProvider(itemName, itemNS);

					if (nodeParser != null) {
						PacketExtension ext = nodeParser.parseExtension(parser);
						// A null result from the node parser leaves event null.
						if (ext != null) {
							AsmackPEPItem item = new AsmackPEPItem(ext);
							event = new AsmackPEPEvent(item);
						}
					}
				}
			}
			// PEP event part
			if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("event")) {
				done = true;
			} else {
				parser.next();
			}
		}

		return event;
	}
}
