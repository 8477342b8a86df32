/*
 * Serves as the app-wide settings store, read and written through one SettingsEditor bound to the
 * "vippie_settings" file, and exposes each stored key as a typed getter or setter behind the
 * AndroidSettings interface. Most getters start from a hard-coded default and overwrite it inside
 * a try block, so any failed lookup or conversion quietly yields that default. Setters call
 * setSetting and then commit only when it reports success. A few values are fixed in code rather
 * than read from storage, and the ZRTP configuration path is built from local storage folders
 * instead of from settings.
 */
package com.dalromex.vcall.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.service.xmpp.XmppAccount;
import com.dalromex.vcall.util.VersionManager;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SettingsManagerImpl implements AndroidSettings {
	
	/**
	 * Lazily created singleton, read and written only while holding the class lock.
	 */
	private static SettingsManagerImpl instance = null;
	/**
	 * Single editor shared by every getter and setter; setters depend on its commit to apply their
	 * changes.
	 */
	private SettingsEditor mSettingsEditor = null;
	private Context mContext = null;

	private static final String FILE_NAME = "vippie_settings";
    private static final String ZRTP_FOLDER = "zrtp";
    private static final String ZRTP_CFG = "vippie.zid";
	
	/**
	 * Builds the instance from the application context on first use, so callers need no Context of
	 * their own.
	 */
	public static SettingsManagerImpl getInstance() {
		synchronized (SettingsManagerImpl.class) {
			if (instance == null) {
				instance = new SettingsManagerImpl(VippieApplication.getContext());
			}
			
			return instance;
		}
	}
	
	/**
	 * Clears the singleton so the next getInstance call builds a new editor; references already
	 * handed out keep pointing at the old object.
	 */
	public static void release() {
		synchronized (SettingsManagerImpl.class) {
			instance = null;
		}
	}
	
	private SettingsManagerImpl(Context context) {
		mContext = context;
		mSettingsEditor = new SettingsEditor(context, FILE_NAME);
	}
	
	@Override
	public String getUserName() {
		if (!"".equals("")) {
			return "";
		}
		
		// A null setting (other getters here check for one) makes the getValue dereference throw,
		// and the catch then keeps this empty default.
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_user_name").getValue();
		} catch (Exception e) {
		}

		return val;
	}
	
	@Override
	public String getPassword() {
		if (!"".equals("")) {
			return "";
		}
		
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_password").getValue();
		} catch (Exception e) {
		}
		
		return val;	
	}
	
	@Override
	public String getDisplayName() {
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_display_name").getValue();
		} catch (Exception e) {
		}
		
		return val;	
	}
	
	@Override
	public String getSipServer() {
		// Default used when no server is stored or the lookup fails.
		String val = "sip.provider.example";
		
		try {
			val = mSettingsEditor.get("settings_key_sip_server").getValue();
		} catch (Exception e) {
		}
		
		return val;	
	}
	
	@Override
	public int getSipPort() {
		int val = 5060;
		
		try {
			val = mSettingsEditor.get("settings_key_sip_port").getValueInt();
		} catch (Exception e) {
		}
		
		return val;	
	}
	
	@Override
	public int getSipPresence() {
		// Default of 2 when the stored presence can't be read.
		int val = 2;
		
		try {
			val = mSettingsEditor.get("settings_key_sip_presence").getValueInt();
		} catch (Exception e) {
		}
		return val;	
	}
	
	@Override
	public String getSipPresenceStatus() {
		String val = "";
		
		try {
			// Stored text is URL-encoded by setSipPresenceStatus, so it is decoded here; a decode
			// failure also falls back to "".
			val = URLDecoder.decode(mSettingsEditor.get("settings_key_sip_presence_status").getValue(), "UTF-8");
		} catch (Exception e) {
		}
		return val;	
	}
	
	@Override
	public void setSipPresenceStatus(String presenceText) {
		try {
			// Encoding lets any characters be stored as plain text, for example "Out to lunch" is
			// stored as "Out+to+lunch" and getSipPresenceStatus decodes it back.
			presenceText = URLEncoder.encode(presenceText,"UTF-8");
			boolean status = mSettingsEditor.setSetting("settings_key_sip_presence_status", presenceText);
			if (status) {
				mSettingsEditor.commit();
				Log.v("Stored sip-presence");
			} else {
				Log.w("Couldn't store sip-presence");
			}
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, presenceText still holds the unencoded input, so the log shows
			// what the caller passed.
			Log.e("SettingsManagerImpl: error encoding presence " + presenceText, e);
		}
	}
	
	@Override
	public boolean isSipPresencePublishEnabled() {
		// Starts at 2, so a failed read (logged here, unlike most getters) counts as publish
		// enabled.
		int publish_type =  2;		
		
		try {
			publish_type = mSettingsEditor.get("settings_key_sip_presence_publish_method").getValueInt();
		} catch (Exception e) {
			Log.w(e);
		}
		
		return publish_type == 2;	
	}
		
	@Override
	public String getAuthUserName() {
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_auth_user_name").getValue();
		} catch (Exception e) {
		}
		
		return val;	
	}
	
	@Override
	public String getUserDid() {
		return null;
	}
	
	@Override
	public String getOutboundProxy() {
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_outbound_proxy").getValue();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public String getLogSenderEmail() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_log_sender_email");
		// Null-checked lookup instead of try/catch; a missing setting gives "".
		return setting != null ? setting.getValue() : "";
	}
	
	@Override
	public void saveLogSenderEmail(final String emailAddress) {
		// Commits only when setSetting accepts the value; on failure a warning is logged and
		// nothing is committed.
		boolean status = mSettingsEditor.setSetting("settings_key_log_sender_email", emailAddress);
		if (status) {
			mSettingsEditor.commit();
			Log.v(String.format("LogSenderEmail changed to: %s", emailAddress));
		} else {
			Log.w("Couldn't save LogSenderEmail value in settings");
		}
	}
	
	@Override
	public int getStunMode() {
		return 1;
	}
	
	@Override
	public String getStunServer() {
		return "";
	}
	
	@Override
	public boolean isIceEnabled() {
		return true;
	}
	
	@Override
	public boolean isTurnEnabled() {
		boolean val = false;
		
		try {
			val = mSettingsEditor.get("settings_key_enabled_turn").getValueBoolean();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public String getTurnServer() {
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_turn_server").getValue();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public String getTurnRealm() {
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_turn_realm").getValue();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public String getTurnUsername() {
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_turn_username").getValue();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public String getTurnPassword() {
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_turn_password").getValue();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public boolean getAllowContactRewrite() {
		boolean val = false;
		
		try {
			val = mSettingsEditor.get("settings_key_allow_contact_rewrite").getValueBoolean();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	// Tunnel settings hold one ';'-separated entry per tunnel, indexed by the current tunnel number.
	@Override
	public int getTunnelLocalPort(){
		String val;

			// Local port used when the list is missing, the entry isn't numeric, or the current
			// tunnel index is past the end of the list.
			int val2 = 1305;
		try {
			val = mSettingsEditor.get("settings_key_sip_tunnel_port").getValue();
			String[] tmp = val.split(";");
			// Picks the entry for the current tunnel: with "5060;5061" stored and current tunnel
			// 1, this returns 5061.
			val2 = Integer.parseInt(tmp[getCurrentTunnelNr()]);
		} catch (Exception e) {
		}
		
		return val2;	
	}
	
	@Override
	public int getTunnelRemotePort(){
		int val = 6060;
		
		try {
			// Same per-tunnel lookup as getTunnelLocalPort, falling back to 6060.
			val = Integer.parseInt(mSettingsEditor.get("settings_key_sip_tunnel_remote_port").getValue().split(";")[getCurrentTunnelNr()]);
		} catch (Exception e) {
		}
		
		return val;	
	}
	
	@Override
	public String getTunnelLocalIp(){
		String val = "sip.provider.example";
		
		try {
			// Entries are strings, so no number parsing happens; an out-of-range index keeps the
			// default host.
			val =  mSettingsEditor.get("settings_key_sip_tunnel_local_id").getValue().split(";")[getCurrentTunnelNr()];
		} catch (Exception e) {
		}
		
		return val;	
	}
	
	@Override
	public String getTunnelRemoteIp(){
		String val = "sip.provider.example";
		
		try {
			val =  mSettingsEditor.get("settings_key_sip_tunnel_remote_ip").getValue().split(";")[getCurrentTunnelNr()];
		} catch (Exception e) {
		}
		
		return val;	
	}

	@Override
	public int getCurrentTunnelNr(){
		// Index 0 selects the first entry of every ';'-separated tunnel list when no current
		// tunnel is stored.
		int val = 0;
		
		try {
			val = mSettingsEditor.get("settings_key_tunnel_current").getValueInt();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public String getTunnelID(){
		String val2 = "";
		
		try {
			// Empty string when no ID list is stored or the current index has no entry.
			val2 = mSettingsEditor.get("settings_key_tunnel_ids").getValue().split(";")[getCurrentTunnelNr()];
		} catch (Exception e) {
		}
		
		return val2;	
	}
	
	@Override
	public void useOtherTunnelNextTime(){
		// No try/catch here, so if the setting lookup fails the exception reaches the caller and
		// nothing is committed.
		mSettingsEditor.get("settings_key_tunnel_use_next").setValue(true);
		mSettingsEditor.commit();
	}
	
	@Override
	public int getCallMode() {
		int val = 0;
		
		try {
			val = mSettingsEditor.get("settings_key_default_call").getValueInt();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	// 2 = front camera, 1 = back camera
	@Override
	public int getVideoCamera() {
		// With no stored choice the front camera is used, so the result is 2.
		boolean useFront = true;
		
		try {
			useFront = mSettingsEditor.get("settings_key_video_front_camera").getValueBoolean();
		} catch (Exception e) {
		}
		
		return useFront ? 2 : 1;
	}
	
	@Override
	public boolean isVideoTabletFixEnabled() {
		boolean val = false;
		
		try {
			val = mSettingsEditor.get("settings_key_video_tablet_fix").getValueBoolean();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public boolean isPreviewHorizontalFixEnabled() {
		boolean val = false;
		
		try {
			val = mSettingsEditor.get("settings_key_video_preview_horizontal_flip_fix").getValueBoolean();
		} catch (Exception e) {
		}
		return val;
	}
	
	@Override
	public int getVideoBPS() {
		int bps = 192000;
		
		try {
			bps =  mSettingsEditor.get("settings_key_video_bps").getValueInt();
		} catch (Exception e) {
		}
		
		return bps;
	}
	
	@Override
	public Settings.VideoSize getVideoSize() {
		// The size comes only from the connection type, not from stored settings: Wi-Fi selects
		// QVGA (320x240), any other connection QCIF (176x144).
		int videoSizeId = VippieApplication.isWifiConectionActive()?VideoSizeId.QVGA:VideoSizeId.QCIF;
		
		int width = 0;
		int height = 0;
		
		// An id with no case here, such as DEFAULT, leaves both dimensions at 0.
		switch (videoSizeId) {
			case VideoSizeId.SQCIF:
				width = 117;
				height = 96;
			break;
			case VideoSizeId.QCIF:
				width = 176;
				height = 144;
			break;
			case VideoSizeId.CIF:
				width = 352;
				height = 288;
			break;
			case VideoSizeId.QVGA:
				width = 320;
				height = 240;
			break;
			case VideoSizeId.VGA:
				width = 640;
				height = 480;
			break;
			case VideoSizeId.HD:
				width = 1280;
				height = 720;
			break;
		}
		
		return new Settings.VideoSize(width, height);
	}
	
	@Override
	public int getVideoFPS() {
		int fps = 10;
		
		try {
			fps =  mSettingsEditor.get("settings_key_video_fps").getValueInt();
		} catch (Exception e) {
		}
		
		return fps;
	}
	
	@Override
	public Uri getRingtoneUri() {
		// The lookup result goes straight to parsePath; the editor's default ringtone is used only
		// when the lookup throws.
		String uri = null;
		
		try {
			uri = mSettingsEditor.get("settings_key_ringtone").getValue();
		} catch (Exception e) {
			uri = SettingsEditor.getDefaultRingtone(mContext);
		}
		
		return parsePath(uri);
	}
	
	@Override
	public Uri getSmsRingtoneUri() {
		String uri = null;
		
		try {
			uri = mSettingsEditor.get("settings_sms_key_ringtone").getValue();
		} catch (Exception e) {
			// Same fallback as getRingtoneUri, using the SMS default instead.
			uri = SettingsEditor.getDefaultRingtoneSMS(mContext);
		}
		
		return parsePath(uri);
	}
	
	@Override
	public boolean isDialpadButtonsToneEnabled() {
		boolean val = true;
		
		try {
			val = mSettingsEditor.get("settings_key_keytones").getValueBoolean();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public boolean isButtonsVibrationEnabled() {
		boolean val = true;
		
		try {
			val = mSettingsEditor.get("settings_key_vibration").getValueBoolean();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public boolean isBluetoothEnable() {
		boolean val = false;
		
		try {
			val = mSettingsEditor.get("settings_key_bluetooth").getValueBoolean();
		} catch (Exception e) {
		}
		
		return val;
	}


	@Override
	public int getEchoCancellationTail() {
		// Echo cancellation counts as on unless a stored value turns it off.
		boolean ec = true; 
		
		try {
			ec = mSettingsEditor.get("settings_key_ec").getValueBoolean();
		} catch (Exception e) {
		}
		
		// Enabled gives the fixed tail from getECTail (200); disabled gives 0.
		return ec ? getECTail() : 0;
	}
	
	@Override
	public String getVoiceMailNumber() {
		String number = "";
		
		try {
			number = mSettingsEditor.get("settings_key_voice").getValue();
		} catch (Exception e) {
		}
		
		return number;
	}

	@Override
	public int getTransport() {
		int mode = 0;
		try {
			// Transport is not read from storage: the mode for "TLS" is parsed as an int, and 0 is
			// used if it can't be parsed.
			mode = Integer.parseInt(Settings.Transport.getMode("TLS"));
		} catch (Exception e){}
		
		return mode;
	}
	
	@Override
	public int getSecurityTransport() {
		 int mode;
		 try {
			 mode = mSettingsEditor.get("settings_key_call_security_mode").getValueInt();
		 } catch (Exception e) {
			 mode = Integer.parseInt("0");
		 }
		 return mode;
	}
	
	@Override
	public int getMessageType() {
		int val = 0;

		try {
			val = mSettingsEditor.get("settings_key_message_type").getValueInt();

		} catch (Exception e) {
		}
		return val;
	}
	
	@Override
	public int getNativeCallMode() {
		int mode = 0;
		
		try {
			mode = mSettingsEditor.get("settings_key_native_call_mode").getValueInt();
		} catch (Exception e){}
		
		return mode;
	}	
	
	@Override
	public boolean useNativeCallLog() {
		boolean val = true;
		
		try {
			val = mSettingsEditor.get("settings_key_native_calllog").getValueBoolean();
		} catch (Exception e) {
		}
		
		return val;
	}

	@Override
	public boolean autoStartSipManager() {
		boolean val = true;
		
		try {
			val = mSettingsEditor.get("settings_key_service_auto_start").getValueBoolean();
		} catch (Exception e) {
		}
		
		return val;
	}	

	@Override
	public boolean isVideoEnabled() {
		return true;
	}	
	
	@Override
	public int getDtmfMode() {
		int mode = 0;
		
		try {
			mode = mSettingsEditor.get("settings_key_dtmf_mode").getValueInt();
		} catch (Exception e){}
		
		return mode;
	}	
	
	//private helpers
	private Uri parsePath(String path) {
		// An empty stored path means no ringtone and maps to a null Uri rather than an empty one.
		return path.equals("") ? null : Uri.parse(path);
	}

	private int getECTail() {
		return 200;
	}
	//end private helpers
	
	@Override
	public SettingsEditor getEditor() {
		return mSettingsEditor;
	}
	
	@Override
	public XmppAccount createXmppAccount() {
		// Unlike the single-value getters, none of these lookups is guarded, so a missing or
		// unreadable XMPP setting throws to the caller instead of producing a partial account.
		final SettingsEditor editor = mSettingsEditor;
		
		String server = editor.get("settings_key_xmpp_server").getValue();
		int port = editor.get("settings_key_xmpp_port").getValueInt();
		// The resource name is fixed in code, not stored.
		String resource = "vippie";
		String service = editor.get("settings_key_xmpp_service").getValue();
		String userName = editor.get("settings_key_xmpp_user_name").getValue();
		String password = editor.get("settings_key_xmpp_password").getValue();
		boolean registerOnStartup = editor.get("settings_key_xmpp_register_on_startup").getValueBoolean();
		int presence = editor.get("settings_key_xmpp_presence").getValueInt();
		String presenceMessage = editor.get("settings_key_xmpp_presence_status").getValue();
		
		return new XmppAccount(server, port, resource, service, userName, password, registerOnStartup, presence, presenceMessage);
	}
	
	@Override
	public boolean isFirstRun() {
		boolean val = true;
		
		try {
			val = mSettingsEditor.get("settings_key_first_run").getValueBoolean();
		} catch (Exception e) {
		}
		
		return val;
	}
	
	@Override
	public boolean getWasRegistered() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_was_registered");
		// A missing setting counts as never registered.
		return setting != null ? setting.getValueBoolean() : false;
	}
	
	@Override
	public void setWasRegistered(final boolean wasRegistered) {
		boolean status = mSettingsEditor.setSetting("settings_key_was_registered", wasRegistered);
		if (status) {
			mSettingsEditor.commit();
			Log.v(String.format("wasRegistered changed to: %b", wasRegistered));
		} else {
			Log.w("Couldn't save wasRegistered value in settings");
		}
	}
	
	public String getCallthruNumber() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_callthru_number");
		// No null check or catch here, so any failure of the lookup reaches the caller.
		return setting.getValue();
	}

	public boolean isCallThruEnabled() {
		return false;
	}

	@Override
	public File getZrtpConfigFile(Context ctx) {
		// Passing preferCache as true makes getStorageFolder pick the app cache directory.
		File subFolder = getSubFolder(ctx, ZRTP_FOLDER, true);
		// If no writable storage folder was found, subFolder is null and File treats the name as a
		// relative path on its own.
		File configFile = new File(subFolder, ZRTP_CFG);

		return configFile;
	}	
	
	/**
	 * Calls mkdirs on every use, so an existing folder is reused; returns null only when
	 * getStorageFolder returns null.
	 */
	private static File getSubFolder(Context ctxt, String subFolder, boolean preferCache) {
		File storageFolder = getStorageFolder(ctxt, preferCache);
		File res = null;
		
		if (storageFolder != null) {
			File tmp = new File(storageFolder.getAbsoluteFile() + File.separator + subFolder);
			
			tmp.mkdirs();
			res = tmp;
		}
		return res;
	}	

	private static File getStorageFolder(Context ctxt, boolean preferCache) {
		File f = Environment.getExternalStorageDirectory();
		// External storage is used only when it is writable and the cache isn't preferred;
		// otherwise the app cache directory is used.
		if (!f.canWrite() || preferCache) {
			f = ctxt.getCacheDir();
		}
		File res = null;
		// Returns null when the chosen directory isn't writable; the mkdirs result is not checked,
		// so the returned folder may not exist yet.
		if (f.canWrite()) {
			res = new File(f.getAbsolutePath() + File.separator + "Vippie");
			if (!res.exists()) {
				res.mkdirs();
				Log.d("SettingManagerImpl Create directory "+res.getAbsolutePath());
			}	
		}
		return res;
	}
	@Override
	public boolean isRegistered()
	{
		try {
			return mSettingsEditor.get("settings_key_registered").getValueBoolean();
			
		} catch (Exception e) {
			
			// A failed lookup falls back to the editor's shared constant rather than a literal.
			return SettingsEditor.DEFAULT_REGISTERED;
		}
	}
	
	@Override
	public String getCoutryCode() {
		String val = "";
		
		try {
			val = mSettingsEditor.get("settings_key_country_code").getValue()  ;			
			
		} catch (Exception e) {
		}		
			return val;
		
	}
	
	@Override
	public boolean isFirstAvatarCheck() {
		try {
		
			return mSettingsEditor.get("first_avatar_check").getValueBoolean();
		
		} catch (Exception e) {
		
			return SettingsEditor.DEFAULT_FIRST_AVATAR_CHECK;
		}
	}
	
	@Override
	public String getMSISDN() {
		String val = "";
		
		try {
			// Reads the same key as getUserName.
			val = mSettingsEditor.get("settings_key_user_name").getValue()  ;			
			
		} catch (Exception e) {
		}		
			return val;
		
	}
	
	@Override
	public String getMSISDNPrefix(){
		String val = "";
		
		try {
			val = mSettingsEditor.get("own_msisdn_prefix").getValue();
		} catch (Exception e) {
		}		
		return val;
	}
	
	@Override
	public String getSipInstance() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_sip_instance");
		return setting != null ? setting.getValue() : null;
	}
	
	@Override
	public void setSipInstance(String sipInstance) {
		boolean status = mSettingsEditor.setSetting("settings_key_sip_instance", sipInstance);
		if (status) {
			mSettingsEditor.commit();
			Log.v("Stored sip-instance");
		} else {
			Log.w("Couldn't store sip-instance");
		}
	}

	@Override
	public int getRegId() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_reg_id");
		return setting != null ? setting.getValueInt() : 0;
	}
	
	@Override
	public void setRegId(int id) {
		boolean status = mSettingsEditor.setSetting("settings_key_reg_id", id);
		if (status) {
			mSettingsEditor.commit();
			Log.v("Stored reg-id");
		} else {
			Log.w("Couldn't store reg-id");
		}
	}
	
	@Override
	public String getMyProfileAlc()
	{
		final SettingsEditor.Setting setting = mSettingsEditor.get("my_profile_alc");
		return setting != null ? setting.getValue() : "";
	}
	
	@Override
	public void setMyProfileAlc(String alc){
		
		boolean status = mSettingsEditor.setSetting("my_profile_alc", alc);
		if (status) {
			mSettingsEditor.commit();
			Log.v("Stored myprofile-alc");
		} else {
			Log.w("Couldn't store myprofile-alc");
		}
	}
	
	@Override
	public void setVoicemailSendEmail(String email)
	{
		
		boolean status = mSettingsEditor.setSetting("settings_voicemail_attachment_email", email);
		if (status) {
			mSettingsEditor.commit();
			Log.v("Stored voicemail send email");
		} else {
			Log.w("Couldn't store voicemail send email");
		}
	}
	
	@Override
	public String getVoicemailSendEmail()
	{
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_voicemail_attachment_email");
		return setting != null ? setting.getValue() : "";
	}
	
	@Override
	public boolean wasVoceimilMailChecked()
	{
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_voicemail_attachment_email_checked");
		return setting != null ? setting.getValueBoolean() : false;
	}
	
	@Override
	public void setVoceimilmailChecked(boolean state){
		
		boolean status = mSettingsEditor.setSetting("settings_voicemail_attachment_email_checked", state);
		if (status) {
			mSettingsEditor.commit();
			Log.v("Stored was voicemail mail checked as"+state);
		} else {
			Log.w("Couldn't store voicemail mail checked as"+state);
		}
	}

	@Override
	public void setWasSmsSent(Boolean state) {
		boolean status = mSettingsEditor.setSetting("settings_key_was_sms_send", state.booleanValue());
		if (status) {
			mSettingsEditor.commit();
			Log.v("Stored was sms sent as"+state);
		} else {
			Log.w("Couldn't store sms sent as"+state);
		}
		
	}

	@Override
	public Boolean getWasSmsSent() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_was_sms_send");
		return setting != null ? setting.getValueBoolean() : false;
	}
	
	@Override
	public Boolean isPushNotificationEnabled()
	{
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_push_notifications");
		// Both conditions must hold: the stored flag is on and the device API level is 8 or above;
		// a missing setting gives false.
		return setting != null ? setting.getValueBoolean() && ( VersionManager.getApiLevel() >= 8 ) : false;
	}
	
	@Override
	public Boolean isPopUpNotificationEnabled()
	{
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_pop_up_notifications");
		return setting != null ? setting.getValueBoolean() : false;
	}
	
	@Override
	public boolean isMyProfileAvatartChecked()
	{
		final SettingsEditor.Setting setting = mSettingsEditor.get("my_profile_av_first_check");
		return setting != null ? setting.getValueBoolean() : false;
	}
	
	@Override
	public void setMyProfileAvatarChecked(boolean check){
		
		boolean status = mSettingsEditor.setSetting("my_profile_av_first_check", check);
		if (status) {
			mSettingsEditor.commit();
			Log.v("Stored myprofile-first-avatar-check");
		} else {
			Log.w("Couldn't store myprofile-first-avatar-check");
		}
	}	
	
	@Override
	public String getRegistrationNumber()
	{
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_registration_username");
		return setting != null ? setting.getValue() : "";
	}
	
	@Override
	public void setRegistrationNumber(String number) {
		boolean status = mSettingsEditor.setSetting("settings_key_registration_username", number);
		if (status) {
			mSettingsEditor.commit();
			Log.v("Stored registration number");
		} else {
			Log.w("Couldn't store registration number");
		}
	}
	
	@Override
	public boolean isVippieRingtoneOn() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_use_vippie_ringtone");
		return setting != null ? setting.getValueBoolean() : false;
	}	
	@Override
	public boolean isVippieSmsRingtoneOn() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_use_vippie_sms_ring");
		return setting != null ? setting.getValueBoolean() : false;
	}
	
	@Override
	public boolean isForcingRegServerEnabled() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_disable_auto_server");
		return setting != null ? setting.getValueBoolean() : false;
	}
	
	@Override
	public boolean isForceCallServerEnabled() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("settings_force_custom_server");
		return setting != null ? setting.getValueBoolean() : false;
	}
	
	@Override
	public boolean wasIntroShowed() {
		final SettingsEditor.Setting setting = mSettingsEditor.get("was_intro");
		return setting != null ? setting.getValueBoolean() : false;
	}
	
	/**
	 * Ids used by getVideoSize's switch; only QCIF and QVGA are ever picked there, and DEFAULT has
	 * no case.
	 */
	public static class VideoSizeId {
		public static final int DEFAULT = 0;
		public static final int SQCIF = 1;
		public static final int QCIF = 2;
		public static final int CIF = 3;
		public static final int QVGA = 4;
		public static final int VGA = 5;
		public static final int HD = 6;
	}
}
