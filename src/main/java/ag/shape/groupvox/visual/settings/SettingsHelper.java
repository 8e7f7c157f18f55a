/*
 * Bridges the settings preference widgets and the ISettings storage for both settings activities.
 * An activity first attaches change listeners and click actions to its preference screen, then
 * supplies ISettings when storage becomes available. From then on updateAllPreferenceLabels copies
 * stored values into the widgets, and processOnChangePreference writes each user edit to storage
 * before refreshing the affected widgets. Before settings arrive, label updates are skipped, edits
 * are rejected and sending logs only shows a wait message.
 */
package ag.shape.groupvox.visual.settings;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.FlurryManager;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.FeedbackUtility;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.AboutActivity;
import ag.shape.groupvox.visual.components.SafeToast;
import ag.shape.groupvox.visual.dialogs.ClearMediaDataConfirmDialog;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v4.app.FragmentManager;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class SettingsHelper {
	
	/**
	 * Keys of the preference widgets; they must match the keys on the screen, because widgets are
	 * found by them, and each maps to one storage key in processOnChangePreference.
	 */
	public static final String UI_SETTINGS_NOTIFICATION_USE_VOLUME_DOWN_KEY = "notification_use_volume_down";
	public static final String UI_SETTINGS_NOTIFICATION_VIBRATE_KEY = "notification_vibrate";
	public static final String UI_SETTINGS_NOTIFICATION_ENABLED_KEY = "notification_enabled";
	public static final String UI_SETTINGS_NOTIFICATION_LED_KEY = "notification_led";
	public static final String UI_SETTINGS_NOTIFICATION_RINGTON_KEY = "notification_rington";
	public static final String UI_SETTINGS_NOTIFICATION_PLAY_SOUND_KEY = "notification_use_play_sound";
	public static final String UI_SETTINGS_NOTIFICATION_RECORDING_SOUNDS_KEY = "notification_use_recording_sound";
	
	
	/**
	 * Parallel arrays read once when the class loads: LED_NAMES[i] is the display name for stored
	 * value LED_VALUES[i]. Loading them needs the application instance to exist already.
	 */
	private static final String[] LED_VALUES = PTTApp.getInstance().getResources().getStringArray(R.array.led_color_values);
	private static final String[] LED_NAMES = PTTApp.getInstance().getResources().getStringArray(R.array.preferences_notification_led_display_values);
	
	
	
	private final Activity mTargetActivity;
	/**
	 * Null when the host passes no support fragment manager, which makes cache clearing skip the
	 * confirmation dialog.
	 */
	private FragmentManager mFragmentManager;
	
	/**
	 * Storage handle; null until setStorageSettings, and each path that reads or writes it checks
	 * for that first.
	 */
	private ISettings mSettings;
	
	public SettingsHelper(Activity targetActivity, FragmentManager fragmentManager) {
		if (targetActivity == null) {
			throw new NullPointerException("Can't create SettingsHelper with NULL targetActivity");
		}
		mTargetActivity = targetActivity;
		mFragmentManager = fragmentManager;
	}
	
	public void setStorageSettings(ISettings settings) {
		if(settings == null) {
			throw new NullPointerException("Can't set ISettings for SettingsHelper - it NULL");
		}
		mSettings = settings;
	}
	
	/**
	 * Returns the accept flag for the preference framework. It returns false, leaving the widget
	 * unchanged, while storage is not ready, and true otherwise, including for keys not handled
	 * below, which are only recorded as an event. Boolean widgets treat null or non-Boolean values
	 * as false.
	 */
	public boolean processOnChangePreference(Preference preference, Object newValue, PreferenceScreen preferenceScreen) {
		boolean result;
		if (mSettings == null) {
			Logger.w("WARNING! Settings value has changed, but DB still to available yet, so this change will be ignored; " +
					"pref: "+preference.getKey()+", newValue: "+newValue);
			result =  false;
		} else {
			FlurryManager.logEvent("settings-changed", preference.getKey(), String.valueOf(newValue));
			
			if (UI_SETTINGS_NOTIFICATION_ENABLED_KEY.equals(preference.getKey())) {
				boolean value = Boolean.TRUE.equals(newValue);
				mSettings.setBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED, value);
				updateEnabledPref(preferenceScreen, value);
			} else if(UI_SETTINGS_NOTIFICATION_RINGTON_KEY.equals(preference.getKey())) {
				// A silent choice from the ringtone picker arrives as an empty string, which
				// updateRingtonPref shows under the silent name.
				String ringtone = String.valueOf(newValue);
				mSettings.setStringProperty(StringSettingKeys.NOTIFICATION_RINGTON, ringtone);
				updateRingtonPref(preferenceScreen, ringtone);
			} else if (UI_SETTINGS_NOTIFICATION_LED_KEY.equals(preference.getKey())) {
				String ledColor = String.valueOf(newValue);				
				mSettings.setStringProperty(StringSettingKeys.NOTIFICATION_LED_COLOR, ledColor);
				updateLEDPref(preferenceScreen, ledColor);
			} else if (UI_SETTINGS_NOTIFICATION_USE_VOLUME_DOWN_KEY.equals(preference.getKey())) {
				boolean value = Boolean.TRUE.equals(newValue);
				mSettings.setBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON, value);
				updateUseVolumeDownPref(preferenceScreen, value);
			} else if (UI_SETTINGS_NOTIFICATION_VIBRATE_KEY.equals(preference.getKey())) {
				boolean value = Boolean.TRUE.equals(newValue);
				mSettings.setBooleanProperty(BooleanSettingKeys.NOTIFICATION_VIBRATE, value);
				updateVibratePref(preferenceScreen, value);
			} else if (UI_SETTINGS_NOTIFICATION_PLAY_SOUND_KEY.equals(preference.getKey())) {
				boolean value = Boolean.TRUE.equals(newValue);
				mSettings.setBooleanProperty(BooleanSettingKeys.PLAY_SOUND_ENABLED, value);
				updatePlaySoundPref(preferenceScreen, value);
			} else if(UI_SETTINGS_NOTIFICATION_RECORDING_SOUNDS_KEY.equals(preference.getKey())) {
				boolean value = Boolean.TRUE.equals(newValue);
				mSettings.setBooleanProperty(BooleanSettingKeys.RECORDING_SOUND_ENABLED, value);
				updateRecordingSoundPref(preferenceScreen, value);
			}
			
			result = true;
		}
		return result;
	}
	
    /**
     * Walks the tree depth-first. Groups such as categories or nested screens are descended into
     * and get no listener themselves; only leaf preferences receive it.
     */
    public void setPreferenceChangeListeners(PreferenceGroup screen, Preference.OnPreferenceChangeListener listener) 
    {
    	int preferenceCount = screen.getPreferenceCount();
    	
    	for (int i = 0; i < preferenceCount; i++) {
    		Preference preference = screen.getPreference(i);
    		if (preference instanceof PreferenceGroup) {
    			setPreferenceChangeListeners((PreferenceGroup) preference, listener);
    		} else {
    			preference.setOnPreferenceChangeListener(listener);
    		}
    	}
    }
    
    /**
     * Reads each stored value and pushes it into its widget. It does nothing before settings are
     * supplied, so callers may run it on every resume and again once storage arrives.
     */
    public void updateAllPreferenceLabels(PreferenceScreen screen) 
    {
		if (mSettings != null) {
			boolean currentEnabled = mSettings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED);
			updateEnabledPref(screen, currentEnabled);
			String currentRington = mSettings.getStringProperty(StringSettingKeys.NOTIFICATION_RINGTON);
			updateRingtonPref(screen, currentRington);
			String currentLED = mSettings.getStringProperty(StringSettingKeys.NOTIFICATION_LED_COLOR);
			updateLEDPref(screen, currentLED);
			boolean currentUseVolumeDown = mSettings.getBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON);
			updateUseVolumeDownPref(screen, currentUseVolumeDown);
			boolean currentVibrate = mSettings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_VIBRATE);
			updateVibratePref(screen, currentVibrate);
			boolean currentPlaySound = mSettings.getBooleanProperty(BooleanSettingKeys.PLAY_SOUND_ENABLED);
			updatePlaySoundPref(screen, currentPlaySound);
			boolean currentRecordingSound = mSettings.getBooleanProperty(BooleanSettingKeys.RECORDING_SOUND_ENABLED);
			updateRecordingSoundPref(screen, currentRecordingSound);
		}
    }
    
	public void setupListenersForActions(PreferenceScreen screen) {
		// Each key looked up here must exist on the screen; otherwise findPreference returns null
		// and attaching the listener throws.
		screen.findPreference("clear_media_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// With a fragment manager, only the confirmation dialog is shown, and
				// SettingsActivityAPI11 calls doClearMediaCache when it is confirmed. Without one,
				// files are deleted immediately. The logged event records which path ran.
				if(mFragmentManager != null) {
					(new ClearMediaDataConfirmDialog()).showNow(mFragmentManager);
				} else {
					doClearMediaCache();
				}
				FlurryManager.logEvent("settings-clear-cache", "confirmation", String.valueOf(mFragmentManager != null));
				return true;
			}
		});
		
		screen.findPreference("send_logs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FlurryManager.logEvent("settings-send-logs");
				doSendLogs();
				return true;
			}
		});
		
		screen.findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FlurryManager.logEvent("menu-about", "source", "Settings");
				mTargetActivity.startActivity(new Intent(mTargetActivity, AboutActivity.class));
				return true;
			}
		});
	}
	
	/**
	 * Shows a wait message instead of sending while settings are missing. Otherwise the settings
	 * dump is written to the log before emailDebugLogsToSupport is called.
	 */
	public void doSendLogs() {
		if(mSettings == null) {
			SafeToast.showToastAnyThread(PTTApp.getInstance().getString(R.string.please_wait_white_app_initialized));
		} else {
			mSettings.printAllSettingsToLog();
			Logger.v("Sending logs to devs");
			FeedbackUtility.emailDebugLogsToSupport(mTargetActivity, mSettings);
		}
	}
	
	/**
	 * Deletes the direct children of the media directory and logs how many deletions succeeded.
	 * listFiles returns null when the directory is missing or unreadable, which counts as zero.
	 * Subdirectories that still hold files fail to delete and are not counted. For example, three
	 * files with one that cannot be deleted logs 2.
	 */
	public void doClearMediaCache() {
		
		File dir = new File(PTTConstants.MEDIA_FILES_PATH);
		Logger.v("Clearing all media files in dir: "+dir);
		
		int filesCnt = 0;
		
		File files[] = dir.listFiles();
		if (files != null) {
			for (File child : files) {
				if(child.delete()) {
					filesCnt++;
				}
			}
		}
		
		Logger.v("... media files deleted: "+filesCnt);
	}
    
    /**
     * Builds the title as the label plus a ringtone name. Empty or null values show the silent
     * name. Otherwise the name is the ringtone's title in lower case, falling back to the raw URI
     * string when no Ringtone is found or reading its title throws. The raw value is also set as
     * the default, so for PersistentLessRingtonePreference the picker opens on it.
     */
    private void updateRingtonPref(PreferenceScreen screen, String rowRingtonValue) {

		Uri ringtonURI = null;
		if (StringUtils.isNotEmpty(rowRingtonValue)) {
			ringtonURI = Uri.parse(rowRingtonValue);
		}

		Ringtone rt;
		String ringtonName;
		if (ringtonURI == null) {
			rt = null;
			ringtonName = PTTApp.getInstance().getString(R.string.preferences_silent_ringtone_name);
		} else {
			rt = RingtoneManager.getRingtone(PTTApp.getInstance(), ringtonURI);
			ringtonName = ringtonURI.toString();
		}

		if (rt != null) {
			try {
				// US case rules are applied regardless of the device locale.
				ringtonName = rt.getTitle(PTTApp.getInstance()).toLowerCase(Locale.US);
			} catch (Exception ex) {
				Logger.w("Can't get ringtone title", ex);
			}
		}

		String title = PTTApp.getInstance().getString(R.string.preferences_notification_rington_label) + ": " + ringtonName;
		RingtonePreference ringtonePref = (RingtonePreference) screen.findPreference(UI_SETTINGS_NOTIFICATION_RINGTON_KEY);
		Logger.v("setting ringtone pref;  defValue: " + rowRingtonValue + ",  title: " + title);
		ringtonePref.setDefaultValue(rowRingtonValue);
		ringtonePref.setTitle(title);
    }
    
    /**
     * Shows the localized colour name for the stored value and selects that value in the list. A
     * value missing from LED_VALUES leaves an empty name, so the title is just the label and
     * colon.
     */
    private void updateLEDPref(PreferenceScreen screen, String rowLEDValue) 
    {
    	String localizedLEDColorName = getLEDNameByValue(rowLEDValue);

		String title = PTTApp.getInstance().getString(R.string.preferences_notification_led_label) + ": " + localizedLEDColorName;
		ListPreference ledPref = (ListPreference) screen.findPreference(UI_SETTINGS_NOTIFICATION_LED_KEY);
		Logger.v("setting LED pref;  defValue: " + rowLEDValue + ",  title: " + title);
		ledPref.setDefaultValue(rowLEDValue);
		ledPref.setValue(rowLEDValue);
		ledPref.setTitle(title);
    }
    
    /**
     * Sets both the default and the checked state so the box reflects storage. The vibrate,
     * play-sound and recording-sound updaters below follow the same pattern.
     */
    private void updateUseVolumeDownPref(PreferenceScreen screen, boolean currentUseVolumeDown) 
    {
    	CheckBoxPreference useVolumePref = (CheckBoxPreference)screen.findPreference(UI_SETTINGS_NOTIFICATION_USE_VOLUME_DOWN_KEY);
    	Logger.v("setting UseVolumeDown pref;  defValue: " + currentUseVolumeDown);
    	useVolumePref.setDefaultValue(currentUseVolumeDown);
    	useVolumePref.setChecked(currentUseVolumeDown);
    }
    
    /**
     * Besides the box, toggles whether the ringtone, vibrate and LED preferences can be edited;
     * the volume-down and sound options stay enabled either way.
     */
    private void updateEnabledPref(PreferenceScreen screen, boolean value) 
    {
    	CheckBoxPreference enabledPref = (CheckBoxPreference)screen.findPreference(UI_SETTINGS_NOTIFICATION_ENABLED_KEY);
    	Logger.v("setting NotificationEnabled pref;  defValue: " + value);
    	enabledPref.setDefaultValue(value);
    	enabledPref.setChecked(value);
    	
    	screen.findPreference(UI_SETTINGS_NOTIFICATION_RINGTON_KEY).setEnabled(value);
    	screen.findPreference(UI_SETTINGS_NOTIFICATION_VIBRATE_KEY).setEnabled(value);
    	screen.findPreference(UI_SETTINGS_NOTIFICATION_LED_KEY).setEnabled(value);
    }
    
    private void updateVibratePref(PreferenceScreen screen, boolean currentVibrate) 
    {
    	CheckBoxPreference vibratePref = (CheckBoxPreference)screen.findPreference(UI_SETTINGS_NOTIFICATION_VIBRATE_KEY);
    	Logger.v("setting Vibrate pref;  defValue: " + currentVibrate);
    	vibratePref.setDefaultValue(currentVibrate);
    	vibratePref.setChecked(currentVibrate);
    }
    
    private void updatePlaySoundPref(PreferenceScreen screen, boolean currentSounds) {
    	CheckBoxPreference soundsPref = (CheckBoxPreference)screen.findPreference(UI_SETTINGS_NOTIFICATION_PLAY_SOUND_KEY);
    	Logger.v("setting play sounds pref;  defValue: " + currentSounds);
    	soundsPref.setDefaultValue(currentSounds);
    	soundsPref.setChecked(currentSounds);
    }
    
    private void updateRecordingSoundPref(PreferenceScreen screen, boolean currentSounds) {
    	CheckBoxPreference soundsPref = (CheckBoxPreference)screen.findPreference(UI_SETTINGS_NOTIFICATION_RECORDING_SOUNDS_KEY);
    	Logger.v("setting recording sounds pref;  defValue: " + currentSounds);
    	soundsPref.setDefaultValue(currentSounds);
    	soundsPref.setChecked(currentSounds);
    }

    /**
     * Linear search over the parallel arrays, returning the name at the first index whose value
     * equals the input; an input matching no value gives an empty string. Example: if value equals
     * LED_VALUES[1], LED_NAMES[1] is returned. Indexing assumes LED_VALUES is at least as long as
     * LED_NAMES.
     */
    private static String getLEDNameByValue(String value) 
    {
    	for(int i = 0; i < LED_NAMES.length; i++) {
    		if(StringUtils.equals(value, LED_VALUES[i])) {
    			return LED_NAMES[i];
    		}
    	}
    	return "";
    }
    


}
