package com.dalromex.vcall.contacts;

/**
 * Marks the handler of XMPP roster rows. Clicks and menus come through the interfaces it is
 * combined with (IContactEntryClickHandler, IContactEntryContextMenuHandler).
 */
public interface IXmppContactEntryHandler
{
}
