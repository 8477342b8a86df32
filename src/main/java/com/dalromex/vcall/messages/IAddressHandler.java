/*
 * Holds one callback for each kind of address; AddressHandleDispatcher.dispatch picks one and
 * passes the address unchanged.
 */
package com.dalromex.vcall.messages;

public interface IAddressHandler {

	void handleAsXmppAddress(String rawAddress);
	
	void handleAsSipAddress(String rawAddress);
	
	void handleUnresolvedAddress(String rawAddress);
}
