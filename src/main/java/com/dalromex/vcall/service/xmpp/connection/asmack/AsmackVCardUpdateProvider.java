/*
 * Reads an x element in the vcard-temp:x:update namespace and returns an extension holding the
 * text of its photo child, or a null photo if there is none. Inside this class the simple name
 * resolves to the nested class, so parseExtension builds the nested type rather than the top-level
 * class of the same name.
 */
package com.dalromex.vcall.service.xmpp.connection.asmack;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class AsmackVCardUpdateProvider implements PacketExtensionProvider {

	/**
	 * {@inheritDoc}
	 */
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		
		String photo = null;
		boolean done = false;
		
		while (!done) {
			// Advancing before each check skips the event the parser sits on at entry.
			parser.next();
			
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("photo")) {
				// nextText leaves the parser on the photo end tag, which the x check below does
				// not match.
				photo = parser.nextText();
      		}
			// Both tag comparisons ignore case; the loop ends on the closing x tag.
			if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("x")) {
				done = true;
      		}
		}
		
		return new AsmackVCardUpdateExtension(photo);
	}
	
	
	/*
	 *  <x xmlns='vcard-temp:x:update'>
     *    <photo>...</photo> 
     *  </x>
	 */
	public static class AsmackVCardUpdateExtension implements PacketExtension {

		public static final String ELEMENT_NAME = "x";
		public static final String NS = "vcard-temp:x:update";

		private String photo;

		/**
		 * Creates the extension with the given photo value.
		 */
		public AsmackVCardUpdateExtension(String photo) {
			this.photo = photo;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getElementName() {
			return ELEMENT_NAME;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getNamespace() {
			return NS;
		}

		/**
		 * {@inheritDoc}
		 */
		public String toXML() {
			String out = "<x xmlns=\"vcard-temp:x:update\">";
			// A null photo gives an empty x element.
			if (photo != null) {
				out += "<photo>" + photo + "</photo>";
			}
			return out + "</x>";
		}
		
		public String getPhoto() {
			return photo;
		}

		public void setPhoto(String photo) {
			this.photo = photo;
		}
	}
	
}
