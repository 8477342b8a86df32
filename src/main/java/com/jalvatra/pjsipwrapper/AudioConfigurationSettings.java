/*
 * A settings screen, built in code rather than from XML, that edits the per-device audio
 * configuration returned by PJSIPAudioDevices.getConfigurationForThisDevice(). Each preference
 * reads its starting value from that configuration, and its change listener writes the chosen
 * value straight back. List preferences carry integer values as strings and parse them on change,
 * while checkboxes pass booleans. onCreate builds the whole hierarchy once: a root screen, one
 * category, and six entries in a fixed order.
 */
package com.jalvatra.pjsipwrapper;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class AudioConfigurationSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Each key names one preference in the hierarchy, and the matching title is the text shown for
   * it.
   */
  public static final String MAIN_CATEGORY_KEY = "key_device_audio_configuration";
  public static final String MAIN_CATEGORY_TITLE = "Device Audio Configuration";

  public static final String AUDIO_MODES_KEY = "key_audio_modes";
  public static final String AUDIO_MODES_TITLE = "Audio mode";

  public static final String OPENSL_KEY = "key_opensl";
  public static final String OPENSL_TITLE = "OpenSL";

  public static final String HACKS_SCREEN_KEY = "key_hacks_screen";
  public static final String HACKS_SCREEN_TITLE = "Hacks";

  public static final String AUDIO_SOURCE_KEY = "key_audio_source";
  public static final String AUDIO_SOURCE_TITLE = "Audio source";

  public static final String REC_CHANNEL_KEY = "key_rec_channel";
  public static final String REC_CHANNEL_TITLE = "Rec channel";

  public static final String SAMPLE_RATE_KEY = "key_sample_rate";
  public static final String SAMPLE_RATE_TITLE = "Sample rate";

  public static final String AUDIO_FOCUS_KEY = "key_audio_focus";
  public static final String AUDIO_FOCUS_TITLE = "Audio focus";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    createDeviceAudioConfigurationCategory();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
  }

  /**
   * The root screen must be installed with setPreferenceScreen before entries appear, and the add
   * order below is the display order.
   */
  private void createDeviceAudioConfigurationCategory() {
    PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(this);
    setPreferenceScreen(ps);

    // create category
    PreferenceCategory pc = new PreferenceCategory(this);
    pc.setKey(MAIN_CATEGORY_KEY);
    pc.setTitle(MAIN_CATEGORY_TITLE);
    // The category is attached to the screen before any child is added, so children join a
    // hierarchy that already has its preference manager.
    ps.addPreference(pc);

    pc.addPreference(createAudioModesPreference());
    pc.addPreference(createOpenslPreference());
    pc.addPreference(createHacksPreference());
    pc.addPreference(createAudioSourcePreference());
    pc.addPreference(createRecChannelPreference());
    pc.addPreference(createAudioFocusPreference());
  }

  /**
   * Labels and values are paired by index. "Auto" maps to -1, and the other two map to the
   * AudioManager mode constants written as decimal strings.
   */
  private ListPreference createAudioModesPreference() {
    String[] entries = {"Auto", "MODE_IN_CALL", "MODE_NORMAL"};
    String[] values = {String.valueOf(-1), String.valueOf(AudioManager.MODE_IN_CALL), String.valueOf(AudioManager.MODE_NORMAL)};

    ListPreference audioModes = new ListPreference(this);
    audioModes.setKey(AUDIO_MODES_KEY);
    audioModes.setTitle(AUDIO_MODES_TITLE);
    audioModes.setEntries(entries);
    audioModes.setEntryValues(values);

    int audioModeFromConfig = PJSIPAudioDevices.getConfigurationForThisDevice().audioMode();
    // If the configured number matches none of the entry values, the list opens with no entry
    // selected.
    audioModes.setValue(String.valueOf(audioModeFromConfig));

    audioModes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is the chosen entry value, and every value here is an integer string, so
        // parsing cannot fail. Returning true lets the list keep the new selection.
        int audioMode = Integer.parseInt((String) newValue);
        PJSIPAudioDevices.getConfigurationForThisDevice().audioMode(audioMode);
        return true;
      }
    });

    return audioModes;
  }

  private Preference createOpenslPreference() {
    String[] entries = {"Use if available", "Force use", "Dont use"};
    // Entry order differs from numeric order: "Use if available" stores 1, "Force use" stores 2
    // and "Dont use" stores 0.
    String[] values = {String.valueOf(1), String.valueOf(2), String.valueOf(0)};

    ListPreference list = new ListPreference(this);
    list.setKey(OPENSL_KEY);
    list.setTitle(OPENSL_TITLE);
    list.setEntries(entries);
    list.setEntryValues(values);

    int openslFromConfig = PJSIPAudioDevices.getConfigurationForThisDevice().openSL();
    list.setValue(String.valueOf(openslFromConfig));

    list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        int opensl = Integer.parseInt((String) newValue);
        PJSIPAudioDevices.getConfigurationForThisDevice().openSL(opensl);
        return true;
      }
    });

    return list;
  }

  /**
   * Builds a nested screen with one checkbox per hack. Each checkbox's summary text doubles as the
   * hack number that is checked, added or removed in the configuration.
   */
  private Preference createHacksPreference() {
    String[] entries = {"HACK_SGS", "HACK_TONE", "HACK_SPEAKER"};
    String[] summaries = {String.valueOf(1), String.valueOf(2)};

    PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
    screen.setKey(HACKS_SCREEN_KEY);
    screen.setTitle(HACKS_SCREEN_TITLE);

    // The loop stops at the shorter array. With two numbers it builds two checkboxes, titled with
    // the first two names.
    for (int i = 0; i < entries.length && i < summaries.length; i++) {
      String entry = entries[i];
      final String summary = summaries[i];

      CheckBoxPreference p = new CheckBoxPreference(this);
      p.setTitle(entry);
      p.setSummary(summary);
      p.setChecked(PJSIPAudioDevices.getConfigurationForThisDevice().isHackEnabled(Integer.parseInt(summary)));
      p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          boolean checked = ((Boolean) newValue).booleanValue();
          // The hack number is read back from the displayed summary rather than the captured
          // local, so changing a summary's text changes which hack is toggled.
          String summary = preference.getSummary().toString();
          if (checked) {
            PJSIPAudioDevices.getConfigurationForThisDevice().addHacks(Integer.parseInt(summary));
          } else {
            PJSIPAudioDevices.getConfigurationForThisDevice().removeHacks(Integer.parseInt(summary));
          }
          return true;
        }
      });

      screen.addPreference(p);
    }

    return screen;
  }

  private Preference createAudioSourcePreference() {
    String[] entries = {"Auto", "MIC"};
    // "Auto" stores -1 and "MIC" stores 0 in the configuration's audio source.
    String[] values = {String.valueOf(-1), String.valueOf(0)};

    ListPreference list = new ListPreference(this);
    list.setKey(AUDIO_SOURCE_KEY);
    list.setTitle(AUDIO_SOURCE_TITLE);
    list.setEntries(entries);
    list.setEntryValues(values);

    int audioSourceFromConfig = PJSIPAudioDevices.getConfigurationForThisDevice().audioSource();
    list.setValue(String.valueOf(audioSourceFromConfig));

    list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        int audioSource = Integer.parseInt((String) newValue);
        PJSIPAudioDevices.getConfigurationForThisDevice().audioSource(audioSource);
        return true;
      }
    });

    return list;
  }

  private Preference createRecChannelPreference() {
    String[] entries = {"Default", "MONO"};
    // "Default" stores 0 and "MONO" stores 1 as the recording channel setting.
    String[] values = {String.valueOf(0), String.valueOf(1)};

    ListPreference list = new ListPreference(this);
    list.setKey(REC_CHANNEL_KEY);
    list.setTitle(REC_CHANNEL_TITLE);
    list.setEntries(entries);
    list.setEntryValues(values);

    int recChannelFromConfig = PJSIPAudioDevices.getConfigurationForThisDevice().recChannel();
    list.setValue(String.valueOf(recChannelFromConfig));

    list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        int recChannel = Integer.parseInt((String) newValue);
        PJSIPAudioDevices.getConfigurationForThisDevice().recChannel(recChannel);
        return true;
      }
    });

    return list;
  }

  /**
   * A plain checkbox whose boolean goes straight to the configuration's audio focus flag, with no
   * parsing.
   */
  private Preference createAudioFocusPreference() {
    CheckBoxPreference p = new CheckBoxPreference(this);
    p.setKey(AUDIO_FOCUS_KEY);
    p.setTitle(AUDIO_FOCUS_TITLE);
    p.setChecked(PJSIPAudioDevices.getConfigurationForThisDevice().isAudioFocusEnabled());
    p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean checked = ((Boolean) newValue).booleanValue();
        PJSIPAudioDevices.getConfigurationForThisDevice().audioFocus(checked);
        return true;
      }
    });
    return p;
  }
}
