package com.dalromex.vcall.service.xmpp.connection.asmack;

import com.dalromex.vcall.service.xmpp.XmppPresence;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;

/**
 * Klasa odpowiedzialna za reprezentowanie informacji o presencji.
 * 
 */
public class AsmackPresence {

  	/**
  	 * Konwertuje przekazaną presencję XMPP do presencji protokołu Asmack. 
	 * Presencja zapisywana jest do obiektu {@link Presence}. Operacja ta
	 * jest niezbędna przy wysyłaniu presencji do serwera.
	 * 
	 * @param xmppPresence presencja Xmpp.
	 * @param asmackPresence presencja asmack.
  	 */
	static void convertToAsmackPresence(int xmppPresence, Presence asmackPresence) {
	    // Code 2 and any code not listed below leave the default of available with mode available.
	    Type type = Type.available;
	    Mode mode = Mode.available;
		
		
		switch (xmppPresence) {
			case 2:
			    type = Type.available;
			    mode = Presence.Mode.available;
				break;
	
			case 3:
			    type = Type.available;
			    mode = Mode.away;
				break;
				
			case 6:
				type = Type.available;
			    mode = Mode.xa;
				break;
				
			case 4:
				type = Type.available;
			    mode = Mode.chat;
				break;
				
			case 5:
				type = Type.available;
			    mode = Mode.dnd;
				break;
	
			// Both -1 and 7 become unavailable with no mode. Reading the result back gives 7, so
			// -1 does not survive a round trip.
			case -1:
			case 7:
				type = Type.unavailable;
			    mode = null;
				break;
				
			default:
				break;
		}
		
		asmackPresence.setType(type);
		asmackPresence.setMode(mode);
	}
	
  	/**
  	 * Konwertuje przekazaną presencję protokołu Asmack do prezencji
  	 * Xmpp.
  	 * 
  	 * @param asmackPresence presencja asmack.
  	 * @return presencja Xmpp.
  	 */
	static int convertFromAsmackPresence(Presence asmackPresence) {
	    // Available or subscribed with no mode, or with mode available, stays 2.
	    int presence = 2;
	    Type type = asmackPresence.getType();
	    Mode mode = asmackPresence.getMode();

	    if (type == Type.available || type == Type.subscribed) {
		    if (mode != null) {
			    switch ( mode ) {
		        	case chat:
		        		presence = 4;
		        		break;
		        		
		        	case away:
		        		presence = 3;
		        		break;
		        		
		        	case xa:
		        		presence = 6;
		        		break;
		        		
		        	case dnd:
		        		presence = 5;
		        		break;

		        	default:
		        		break;
			    }
		    }
	    } else {
	    	// Every other type becomes 7, including unavailable and error.
	    	presence = 7;
	    }
	    
	    return presence;
	}
	
	/**
	 * Tworzy obiekt dający się przesłać do Xmpp na podstawie prezencji Asmack'a.
	 * 
	 * @param presence presencja asmack.
	 * @return presencja Xmpp.
	 */
	static XmppPresence createFromAsmackPresence(Presence presence) {
	    String jid = presence.getFrom();
	    int asmackPresence = convertFromAsmackPresence(presence);
		
	    return new XmppPresence(jid, asmackPresence, presence.getStatus());
	}
}
