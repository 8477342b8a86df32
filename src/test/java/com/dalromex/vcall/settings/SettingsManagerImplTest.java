/*
 * Checks the settings store behind SettingsManagerImpl: the defaults of a fresh store, conversion
 * between text and typed values through the editor, and what survives a release and a new
 * getInstance. The release after each test drops the singleton, so every test starts from a new
 * instance.
 */
package com.dalromex.vcall.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalromex.vcall.VippieApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VippieApplication.class)
public class SettingsManagerImplTest {

	@After
	public void release() {
		SettingsManagerImpl.release();
	}

	@Test
	public void freshStoreReadsTheDefaults() {
		SettingsManagerImpl settings = SettingsManagerImpl.getInstance();

		assertEquals(5060, settings.getSipPort());
		assertEquals(192000, settings.getVideoBPS());
		assertTrue(settings.isFirstRun());
		assertFalse(settings.isRegistered());
		assertNull(settings.getSipInstance());
		assertEquals("0", settings.getEditor().get("key_first_launch_date").getValue());
		// A key with no setting gives null, not an entry with a default.
		assertNull(settings.getEditor().get("no_such_key"));
	}

	@Test
	public void valuesWrittenInOneTypeReadBackInAnother() {
		SettingsManagerImpl settings = SettingsManagerImpl.getInstance();
		SettingsEditor editor = settings.getEditor();

		// Text with spaces around it parses as a port, while text that is not a number is refused
		// and leaves 5070 in place.
		assertTrue(editor.setSetting("settings_key_sip_port", " 5070 "));
		assertEquals(5070, settings.getSipPort());
		assertFalse(editor.setSetting("settings_key_sip_port", "abc"));
		assertEquals(5070, settings.getSipPort());

		// An int set on an entry reads back in its text form.
		editor.get("launch_counter").setValue(4);
		assertEquals("4", editor.get("launch_counter").getValue());
		// "TRUE" is accepted as true, while "yes" is refused.
		assertTrue(editor.setSetting("settings_key_registered", "TRUE"));
		assertTrue(settings.isRegistered());
		assertFalse(editor.setSetting("settings_key_registered", "yes"));
	}

	@Test
	public void committedAndScreenEditedValuesSurviveANewInstance() {
		SettingsEditor editor = SettingsManagerImpl.getInstance().getEditor();
		editor.setSetting("settings_key_user_name", "alice");
		editor.commit();

		// preference screens keep list values as text and check boxes as booleans
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("screen", Context.MODE_PRIVATE);
		// Writing to preferences stores check boxes as booleans, and vibration is on by default.
		editor.saveToPreferences(prefs);
		assertTrue(prefs.getBoolean("settings_key_vibration", false));
		// The text "2" loads back into the int call mode 2.
		prefs.edit().putString("settings_key_default_call", "2").putBoolean("settings_key_vibration", false).commit();
		editor.loadFromPreferences(prefs);
		editor.commit();

		// A new instance has only what was committed, including the values loaded from the screen.
		SettingsManagerImpl.release();
		SettingsManagerImpl reloaded = SettingsManagerImpl.getInstance();
		assertEquals("alice", reloaded.getUserName());
		assertEquals(2, reloaded.getCallMode());
		assertFalse(reloaded.isButtonsVibrationEnabled());

		// Resetting brings back the empty user name and call mode 0.
		reloaded.getEditor().resetToDefaults();
		assertEquals("", reloaded.getUserName());
		assertEquals(0, reloaded.getCallMode());
	}
}
