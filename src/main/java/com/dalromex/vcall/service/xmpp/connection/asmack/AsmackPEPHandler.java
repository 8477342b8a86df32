package com.dalromex.vcall.service.xmpp.connection.asmack;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Routes incoming pubsub event messages to listeners chosen by the parsed item's namespace, and
 * publishes PEP items as IQ set packets.
 */
public class AsmackPEPHandler {

	private XMPPConnection mConnection;
	/**
	 * One listener set per namespace, created on first use and never removed. The map is guarded
	 * by its own lock, and each copy-on-write set lets delivery iterate while listeners change.
	 */
	private final Map<String, Set<IAsmackPEPListener>> mListeners = new HashMap<String, Set<IAsmackPEPListener>>();
	private final AsmackPEPPacketListener mPEPPacketListener = new AsmackPEPPacketListener();
	private final PacketFilter mPacketFilter = new PacketExtensionFilter("event", "http://jabber.org/protocol/pubsub#event");

	/**
	 * Konstruktor.
	 * 
	 * @param connection Obiekt połączenia.
	 */
	public AsmackPEPHandler(final XMPPConnection connection) {
		mConnection = connection;
		init();
	}

	/**
	 * Inicjalizacja.
	 */
	public void init() {
		mConnection.addPacketListener(mPEPPacketListener, mPacketFilter);
	}

	/**
	 * Zamknięcie handlera.
	 */
	public void close() {
		mConnection.removePacketListener(mPEPPacketListener);
	}

	/**
	 * Publikuje zdarzenie PEP.
	 * 
	 * @param item Obiekt PEP.
	 */
	public void publishEvent(final AsmackPEPItem item) {
		// The IQ body is the item's own XML, produced whenever the packet is serialized.
		IQ packet = new IQ() {

			@Override
			public String getChildElementXML() {
				return item.toXML();
			}
		};

		packet.setType(IQ.Type.SET);
		sendPacket(packet);
	}

	/**
	 * Wysyła pakiet do serwera.
	 * 
	 * @param packet Obiekt pakietu.
	 */
	private void sendPacket(final IQ packet) {

		// Send failures are only logged, so the caller gets no signal that publishing failed.
		try {
			mConnection.sendPacket(packet);
		} catch (Exception e) {
			Log.w(String.format("XMPP asmackPEPHandler - error while sending packet: %s - %s", packet, e));
		}
	}
	
	/**
	 * Dodaje listener dla zdarzeń PEP. Podany ns jest potrzebny do przefiltrowania
	 * zdarzeń dla danego listenera.
	 * 
	 * @param ns Namespace listenera.
	 * @param listener Obiekt listenera.
	 */
	public void addAsmackPEPListener(final String ns, final IAsmackPEPListener listener) {
		Set<IAsmackPEPListener> set = requestListenersSet(ns);
		set.add(listener);
	}
	
	/**
	 * Usuwa listener dla zdarzeń PEP. Podany ns jest potrzebny do przefiltrowania
	 * zdarzeń dla danego listenera.
	 * 
	 * @param ns Namespace listenera.
	 * @param listener Obiekt listenera.
	 */
	public void removeAsmackPEPListener(final String ns, final IAsmackPEPListener listener) {
		// Removing under an unknown namespace still creates an empty set for it.
		Set<IAsmackPEPListener> set = requestListenersSet(ns);
		set.remove(listener);
	}

	/**
	 * Zwraca zestaw listenerów dla danego namespace listenera.
	 * 
	 * @param ns Namespace listenera.
	 * @return Zestaw listenerów.
	 */
	private Set<IAsmackPEPListener> requestListenersSet(final String ns) {
		synchronized (mListeners) {
			Set<IAsmackPEPListener> set = mListeners.get(ns);
			if (set == null) {
				set = new CopyOnWriteArraySet<IAsmackPEPListener>();
				mListeners.put(ns, set);
			}

			return set;
		}
	}

	/**
	 * Listener pakietów przychodzących.
	 * 
	 */
	private class AsmackPEPPacketListener implements PacketListener {

		/**
		 * {@inheritDoc}
		 */
		public void processPacket(final Packet packet) {
			Log.e(String.format("Processing packet: %s", packet));
			if (packet instanceof Message) {
				Message message = (Message) packet;

				// This cast holds only if the provider registered for this element and namespace
				// returns an AsmackPEPEvent.
				AsmackPEPEvent event = (AsmackPEPEvent) message.getExtension("event", "http://jabber.org/protocol/pubsub#event");
				if (event != null) {
					Log.i(String.format("AsmackPEPHandler - packet received: %s", packet));

					// With no listener for this namespace, the lookup yields an empty set and no
					// listener is called.
					String namespace = event.getItem().getNamespace();					
					Set<IAsmackPEPListener> listeners = requestListenersSet(namespace);
					for (IAsmackPEPListener l : listeners) {
						l.eventReceived(message.getFrom(), event);
					}
				}
			}
		}
	}
}
