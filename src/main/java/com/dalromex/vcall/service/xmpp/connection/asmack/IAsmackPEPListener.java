package com.dalromex.vcall.service.xmpp.connection.asmack;

/**
 * Receives the PEP events of one namespace (AsmackPEPHandler.addAsmackPEPListener).
 */
public interface IAsmackPEPListener {

	void eventReceived(String from, AsmackPEPEvent event);
}
