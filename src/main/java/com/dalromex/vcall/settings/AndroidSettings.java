package com.dalromex.vcall.settings;

import android.content.Context;
import android.net.Uri;

import com.dalromex.vcall.service.xmpp.XmppAccount;
import com.jalvatra.settings.Settings;

import java.io.File;

/**
 * Settings plus the parts that need Android types: the editor behind them, ringtones, the XMPP
 * account and the ZRTP file.
 */
public interface AndroidSettings extends Settings {
	SettingsEditor getEditor();
	XmppAccount createXmppAccount();
	Uri getRingtoneUri();
	Uri getSmsRingtoneUri();
	File getZrtpConfigFile(Context ctx);
}
