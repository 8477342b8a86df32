package com.dalromex.vcall.service.xmpp;

/**
 * Storage the XMPP manager is initialised with (IXmppManager.init). No member of it is used by the
 * code: the manager in use keeps nothing.
 */
public interface IXmppDataStorage {
}
