/*
 * Connects an Android preference screen to the app's stored settings. A host activity builds the
 * helper, calls setServices to supply the settings store (and optionally the gate service),
 * attaches listeners with setPreferenceChangeListeners and setupListenersForActions, and refreshes
 * the screen with updateAllPreferenceLabels. Each change is routed through
 * processOnChangePreference, which saves the value to the storage settings or to the app's
 * priority settings and then redraws the matching title, checkbox or enabled state. Until
 * setServices has run, changes are refused and refreshing does nothing. Public helpers also clear
 * cached media files and email debug logs.
 */
package ag.shape.groupvox.base.visual.settings;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.core.priority_settings.BooleanPrioritySettingKeys;
import ag.shape.groupvox.base.core.priority_settings.StringPrioritySettingKeys;
import ag.shape.groupvox.base.gate_service.IGateService;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.FeedbackUtility;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.visual.AboutActivity;
import ag.shape.groupvox.base.visual.components.SafeToast;
import ag.shape.groupvox.base.visual.dialogs.ClearMediaDataConfirmDialog;

import android.app.Activity;
import android.content.Context;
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
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class SettingsHelper {

    /**
     * Extra key in the result intent built by setActivityResultIfSettingsChanged; it is set to
     * true when the app language differs from its old value.
     */
    public static final String SETTINGS_ACTIVITY_RESULT_APP_LANG_CHANGED = "appLang";

    public static final int SETTINGS_ACTIVITY_REQUEST_CODE = 54321;

    /**
     * Preference keys. Each must match a key on the shown screen, because the update helpers look
     * them up with findPreference and cast and use the result without a null check.
     */
    public static final String UI_SETTINGS_USE_TALK_BTN_AS_PTT_KEY = "use_talk_button_as_ptt";
    public static final String UI_SETTINGS_APP_LANGUAGE_KEY = "app_language";
    public static final String UI_SETTINGS_NOTIFICATION_ENABLED_KEY = "notification_enabled";
    public static final String UI_SETTINGS_NOTIFICATION_RINGTON_KEY = "notification_rington";
    public static final String UI_SETTINGS_NOTIFICATION_VIBRATE_KEY = "notification_vibrate";
    public static final String UI_SETTINGS_NOTIFICATION_LED_KEY = "notification_led";
    public static final String UI_SETTINGS_NOTIFICATION_USE_VOLUME_DOWN_KEY = "notification_use_volume_down";
    public static final String UI_SETTINGS_NOTIFICATION_FIRST_ONLY_KEY = "notification_show_first_only";
    public static final String UI_SETTINGS_NOTIFICATION_PLAY_SOUND_KEY = "notification_use_play_sound";
    public static final String UI_SETTINGS_NOTIFICATION_RECORDING_SOUNDS_KEY = "notification_use_recording_sound";

    /**
     * Fixed at construction and never null; used to show the confirm dialog, start the About
     * screen and send logs.
     */
    private final Activity mTargetActivity;
    /**
     * Null until setServices runs; processOnChangePreference and updateAllPreferenceLabels both
     * check it before touching stored values.
     */
    private ISettings mSettings;
    /**
     * May stay null; it is only used when non-null and connected.
     */
    private IGateService mGateService;

    /**
     * Read once when the class initializes, so the PTTApp instance must already exist by then. The
     * two arrays are parallel: the id at index i is shown as the name at index i.
     */
    private final static String[] APP_LANGUAGE_IDS = PTTApp.getInstance().getResources().getStringArray(R.array.preferences_general_app_language_ids);
    private final static String[] APP_LANGUAGE_NAMES = PTTApp.getInstance().getResources().getStringArray(R.array.preferences_general_app_language_names);

    /**
     * Parallel arrays like the language ones: the stored LED value at index i is displayed as the
     * name at index i.
     */
    private final static String[] LED_VALUES = PTTApp.getInstance().getResources().getStringArray(R.array.led_color_values);
    private final static String[] LED_NAMES = PTTApp.getInstance().getResources().getStringArray(R.array.preferences_notification_led_display_values);

    public SettingsHelper(Activity targetActivity) {
        if (targetActivity == null) {
            throw new NullPointerException("Can't create SettingsHelper with NULL targetActivity");
        }
        mTargetActivity = targetActivity;
    }

    /**
     * The gate service may be null, but storage may not, because the settings store is taken from
     * it here.
     */
    public void setServices(IGateService gate, IStorageService storage) {
        if (storage == null) {
            throw new NullPointerException("Can't set IStorageService for SettingsHelper - it NULL");
        }
        mGateService = gate;
        mSettings = storage.getSettings();
    }

    /**
     * Returns false only when no settings store is set yet. Keys that match no branch still return
     * true without saving anything, as does the language key outside the VK build. Each matched
     * branch saves the value first and then redraws its preference from that value.
     */
    public boolean processOnChangePreference(Preference preference, Object newValue, PreferenceScreen preferenceScreen) {
        boolean handled = true;
        if (mSettings != null) {
            FlurryManager.logEvent("settings-changed", preference.getKey(), String.valueOf(newValue));
            if (UI_SETTINGS_NOTIFICATION_ENABLED_KEY.equals(preference.getKey())) {
                // Boolean.TRUE.equals turns null or any non-Boolean value into false rather than
                // throwing.
                final boolean value = Boolean.TRUE.equals(newValue);
                mSettings.setBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED, value);
                // Besides the checkbox itself, this greys out or re-enables the first-only,
                // ringtone, vibrate and LED preferences.
                updateNotificationDependedPrefs(preferenceScreen, value);
            } else if (UI_SETTINGS_NOTIFICATION_FIRST_ONLY_KEY.equals(preference.getKey())) {
                final boolean value = Boolean.TRUE.equals(newValue);
                mSettings.setBooleanProperty(BooleanSettingKeys.NOTIFICATION_SHOW_FIRST_ONLY, value);
                updateBooleanPref(preferenceScreen, UI_SETTINGS_NOTIFICATION_FIRST_ONLY_KEY, value);
                // The server is told only while connected; when offline the value is only stored
                // locally.
                if (mGateService != null && mGateService.isConnected()) {
                    mGateService.sendPushOnlyFirstMessage(value);
                }
            } else if (UI_SETTINGS_NOTIFICATION_RINGTON_KEY.equals(preference.getKey())) {
                // The raw ringtone URI string is stored; updateRingtonPref turns it into a
                // readable title.
                final String ringtone = String.valueOf(newValue);
                mSettings.setStringProperty(StringSettingKeys.NOTIFICATION_RINGTON, ringtone);
                updateRingtonPref(preferenceScreen, ringtone);
            } else if (UI_SETTINGS_APP_LANGUAGE_KEY.equals(preference.getKey())) {
                // Only the VK build handles language changes. Other builds remove this preference
                // in setPreferenceChangeListeners, so it should not reach here.
                if (PTTApp.isVKVersion()) {
                    final String newLang = String.valueOf(newValue);
                    // Language is kept in the priority settings, not in mSettings, and is read
                    // back from there in updateAllPreferenceLabels.
                    PTTApp.getInstance().getPrioritySetting().setStringPrioritySetting(StringPrioritySettingKeys.CUSTOM_APP_LANGUAGE, newLang);
                    updateAppLanguagePref(preferenceScreen, newLang);
                }
            } else if (UI_SETTINGS_NOTIFICATION_LED_KEY.equals(preference.getKey())) {
                final String ledColor = String.valueOf(newValue);
                mSettings.setStringProperty(StringSettingKeys.NOTIFICATION_LED_COLOR, ledColor);
                updateLEDPref(preferenceScreen, ledColor);
            } else if (UI_SETTINGS_NOTIFICATION_USE_VOLUME_DOWN_KEY.equals(preference.getKey())) {
                final boolean value = Boolean.TRUE.equals(newValue);
                mSettings.setBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON, value);
                updateBooleanPref(preferenceScreen, UI_SETTINGS_NOTIFICATION_USE_VOLUME_DOWN_KEY, value);
            } else if (UI_SETTINGS_USE_TALK_BTN_AS_PTT_KEY.equals(preference.getKey())) {
                final boolean value = Boolean.TRUE.equals(newValue);
                // Like the language, this flag is kept in the priority settings rather than in
                // mSettings.
                PTTApp.getInstance().getPrioritySetting().setBooleanPrioritySetting(BooleanPrioritySettingKeys.USE_TALK_BUTTON_AS_PTT, value);
                updateBooleanPref(preferenceScreen, UI_SETTINGS_USE_TALK_BTN_AS_PTT_KEY, value);
            } else if (UI_SETTINGS_NOTIFICATION_VIBRATE_KEY.equals(preference.getKey())) {
                final boolean value = Boolean.TRUE.equals(newValue);
                mSettings.setBooleanProperty(BooleanSettingKeys.NOTIFICATION_VIBRATE, value);
                updateBooleanPref(preferenceScreen, UI_SETTINGS_NOTIFICATION_VIBRATE_KEY, value);
            } else if (UI_SETTINGS_NOTIFICATION_PLAY_SOUND_KEY.equals(preference.getKey())) {
                final boolean value = Boolean.TRUE.equals(newValue);
                mSettings.setBooleanProperty(BooleanSettingKeys.PLAY_SOUND_ENABLED, value);
                updateBooleanPref(preferenceScreen, UI_SETTINGS_NOTIFICATION_PLAY_SOUND_KEY, value);
            } else if (UI_SETTINGS_NOTIFICATION_RECORDING_SOUNDS_KEY.equals(preference.getKey())) {
                final boolean value = Boolean.TRUE.equals(newValue);
                mSettings.setBooleanProperty(BooleanSettingKeys.RECORDING_SOUND_ENABLED, value);
                updateBooleanPref(preferenceScreen, UI_SETTINGS_NOTIFICATION_RECORDING_SOUNDS_KEY, value);
            }
        } else {
            // Returning false lets the preference framework reject the change, so the screen keeps
            // the old value.
            Logger.w("WARNING! Settings value has changed, but DB still to available yet, so this change will be ignored; pref: " + preference.getKey() + ", newValue: " + newValue);
            handled = false;
        }
        return handled;
    }

    /**
     * Walks the tree recursively. Nested groups are descended into but get no listener themselves;
     * only leaf preferences do.
     */
    public void setPreferenceChangeListeners(PreferenceGroup screen, Preference.OnPreferenceChangeListener listener) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            final Preference preference = screen.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                setPreferenceChangeListeners((PreferenceGroup) preference, listener);
            } else if (!PTTApp.isVKVersion() && StringUtils.equals(preference.getKey(), UI_SETTINGS_APP_LANGUAGE_KEY)) {
                // remove if this is not VK version
                screen.removePreference(preference);
                // Removing shifts later items down by one. For example, after removing index 2,
                // the item at 3 moves to 2, and i-- makes the next loop step check index 2 again
                // instead of skipping it.
                i--;
            } else {
                preference.setOnPreferenceChangeListener(listener);
            }
        }
    }

    /**
     * Needs a settings store that is both set and valid; otherwise nothing is redrawn.
     * Notification-enabled goes first because it also sets the enabled state of its dependent
     * preferences.
     */
    public void updateAllPreferenceLabels(PreferenceScreen screen) {
        if (mSettings != null && mSettings.isValid()) {
            boolean currentEnabled = mSettings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED);
            updateNotificationDependedPrefs(screen, currentEnabled);

            boolean firstOnly = mSettings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_SHOW_FIRST_ONLY);
            updateBooleanPref(screen, UI_SETTINGS_NOTIFICATION_FIRST_ONLY_KEY, firstOnly);

            String currentRington = mSettings.getStringProperty(StringSettingKeys.NOTIFICATION_RINGTON);
            updateRingtonPref(screen, currentRington);

            // The language preference only exists on the screen in the VK build, so looking it up
            // in other builds would find nothing.
            if (PTTApp.isVKVersion()) {
                String currentAppLang = PTTApp.getInstance().getPrioritySetting().getStringPrioritySetting(StringPrioritySettingKeys.CUSTOM_APP_LANGUAGE);
                updateAppLanguagePref(screen, currentAppLang);
            }

            String currentLED = mSettings.getStringProperty(StringSettingKeys.NOTIFICATION_LED_COLOR);
            updateLEDPref(screen, currentLED);

            boolean currentUseVolumeDown = mSettings.getBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON);
            updateBooleanPref(screen, UI_SETTINGS_NOTIFICATION_USE_VOLUME_DOWN_KEY, currentUseVolumeDown);

            boolean useTalkBtnAsPtt = PTTApp.getInstance().getPrioritySetting().getBooleanPrioritySetting(BooleanPrioritySettingKeys.USE_TALK_BUTTON_AS_PTT);
            updateBooleanPref(screen, UI_SETTINGS_USE_TALK_BTN_AS_PTT_KEY, useTalkBtnAsPtt);

            boolean currentVibrate = mSettings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_VIBRATE);
            updateBooleanPref(screen, UI_SETTINGS_NOTIFICATION_VIBRATE_KEY, currentVibrate);

            boolean currentPlaySound = mSettings.getBooleanProperty(BooleanSettingKeys.PLAY_SOUND_ENABLED);
            updateBooleanPref(screen, UI_SETTINGS_NOTIFICATION_PLAY_SOUND_KEY, currentPlaySound);

            boolean currentRecordingSound = mSettings.getBooleanProperty(BooleanSettingKeys.RECORDING_SOUND_ENABLED);
            updateBooleanPref(screen, UI_SETTINGS_NOTIFICATION_RECORDING_SOUNDS_KEY, currentRecordingSound);
        }
    }

    /**
     * Looks up the clear-cache, send-logs and about entries by key; the screen must contain all
     * three.
     */
    public void setupListenersForActions(PreferenceScreen screen) {
        final Preference clearMedia = screen.findPreference("clear_media_cache");
        clearMedia.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean isConfirmation = false;
                // A FragmentActivity host gets a confirmation dialog first; any other host clears
                // the cache at once, without asking.
                if (mTargetActivity instanceof FragmentActivity) {
                    new ClearMediaDataConfirmDialog().showNow(((FragmentActivity) mTargetActivity));
                    isConfirmation = true;
                } else {
                    doClearMediaCache();
                }
                // Records whether the confirmation dialog was shown or the cache was cleared
                // directly.
                FlurryManager.logEvent("settings-clear-cache", "confirmation", String.valueOf(isConfirmation));
                return true;
            }
        });

        final Preference sendLogs = screen.findPreference("send_logs");
        sendLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FlurryManager.logEvent("settings-send-logs");
                // mSettings may still be null here; doSendLogs handles that by showing a toast.
                doSendLogs(mSettings, mTargetActivity);
                return true;
            }
        });

        final Preference about = screen.findPreference("about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FlurryManager.logEvent("menu-about", "source", "Settings");
                mTargetActivity.startActivity(new Intent(mTargetActivity, AboutActivity.class));
                return true;
            }
        });
    }

    /**
     * Deletes only the direct children of the media directory. A non-empty subdirectory fails
     * File.delete and is not counted. listFiles returns null when the directory is missing, so the
     * count is then 0.
     */
    public void doClearMediaCache() {
        final File dir = new File(PTTConstants.MEDIA_FILES_PATH);
        Logger.v("Clearing all media files in dir: " + dir);
        int filesCnt = 0;
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File child : files) {
                if (child.delete()) {
                    filesCnt++;
                }
            }
        }
        Logger.v("... media files deleted: " + filesCnt);
    }

    /**
     * Sets a result only when the two values differ. StringUtils.equals is null-safe and treats
     * two nulls as equal. When the values match, the activity's result is left untouched.
     */
    public void setActivityResultIfSettingsChanged(Activity activity, String newAppLangValue, String oldAppLangValue) {
        Logger.v("newAppLangValue: " + newAppLangValue + ", mOldAppLangValue: " + oldAppLangValue);
        if (!(StringUtils.equals(oldAppLangValue, newAppLangValue))) {
            Intent data = new Intent("ptt_settings_changed");
            data.putExtra(SETTINGS_ACTIVITY_RESULT_APP_LANG_CHANGED, true);
            activity.setResult(Activity.RESULT_OK, data);
        }
    }

    /**
     * Builds the title shown for the stored ringtone value. A null or empty value shows the
     * silent-ringtone name. Otherwise the title comes from RingtoneManager, and falls back to the
     * URI string if no ringtone is found or reading its title throws.
     */
    private void updateRingtonPref(PreferenceScreen screen, String rowRingtonValue) {
        // update ringtone title - find ringtone name
        Uri ringtonURI = null;
        if (StringUtils.isNotEmpty(rowRingtonValue)) {
            ringtonURI = Uri.parse(rowRingtonValue);
        }
        String rowIpChange = null;
        Ringtone rt = null;
        if (ringtonURI == null) {
            rowIpChange = PTTApp.getInstance().getString(R.string.preferences_silent_ringtone_name);
        } else {
            rt = RingtoneManager.getRingtone(PTTApp.getInstance(), ringtonURI);
            rowIpChange = ringtonURI.toString();
        }

        if (rt != null) {
            try {
                // Lowercasing with Locale.US keeps the case mapping the same whatever the device
                // locale is.
                rowIpChange = rt.getTitle(PTTApp.getInstance()).toLowerCase(Locale.US);
            } catch (Exception ex) {
                Logger.w("Can't get ringtone title", ex);
            }
        }

        final String title = PTTApp.getInstance().getString(R.string.preferences_notification_rington_label) + ": " + rowIpChange;
        final RingtonePreference ringtonePref = (RingtonePreference) screen.findPreference(UI_SETTINGS_NOTIFICATION_RINGTON_KEY);
        Logger.v("setting ringtone pref;  defValue: " + rowRingtonValue + ",  title: " + title);
        // The raw URI string is kept as the default value, while only the title shows the readable
        // name.
        ringtonePref.setDefaultValue(rowRingtonValue);
        ringtonePref.setTitle(title);
    }

    /**
     * An unknown language id gives an empty name, so the title ends with ": ".
     */
    private void updateAppLanguagePref(PreferenceScreen screen, String rowAppLang) {
        final String localizedAppLang = convertRowValue2Localized(rowAppLang, APP_LANGUAGE_IDS, APP_LANGUAGE_NAMES);

        final String title = PTTApp.getInstance().getString(R.string.preferences_general_app_language_title) + ": " + localizedAppLang;
        final ListPreference appLangPref = (ListPreference) screen.findPreference(UI_SETTINGS_APP_LANGUAGE_KEY);
        Logger.v("setting app LANG pref;  defValue: " + rowAppLang + ",  title: " + title);
        appLangPref.setDefaultValue(rowAppLang);
        // Also calls setValue so the list dialog opens with the current language selected.
        appLangPref.setValue(rowAppLang);
        appLangPref.setTitle(title);
    }

    private void updateLEDPref(PreferenceScreen screen, String rowLEDValue) {
        final String localizedLEDColorName = convertRowValue2Localized(rowLEDValue, LED_VALUES, LED_NAMES);

        final String title = PTTApp.getInstance().getString(R.string.preferences_notification_led_label) + ": " + localizedLEDColorName;
        final ListPreference ledPref = (ListPreference) screen.findPreference(UI_SETTINGS_NOTIFICATION_LED_KEY);
        Logger.v("setting LED pref;  defValue: " + rowLEDValue + ",  title: " + title);
        ledPref.setDefaultValue(rowLEDValue);
        // Also calls setValue so the list dialog highlights the stored color.
        ledPref.setValue(rowLEDValue);
        ledPref.setTitle(title);
    }

    /**
     * The key must belong to a CheckBoxPreference, or the cast fails.
     */
    private void updateBooleanPref(PreferenceScreen screen, String prefKey, boolean newPrefValue) {
        final CheckBoxPreference boolPref = (CheckBoxPreference) screen.findPreference(prefKey);
        Logger.v("setting bool pref, key: " + prefKey + ", newValue: " + newPrefValue);
        boolPref.setDefaultValue(newPrefValue);
        boolPref.setChecked(newPrefValue);
    }

    /**
     * Play sound, recording sound, volume-down and talk-button preferences are not tied to this
     * switch and stay enabled.
     */
    private void updateNotificationDependedPrefs(PreferenceScreen screen, boolean value) {
        final CheckBoxPreference enabledPref = (CheckBoxPreference) screen.findPreference(UI_SETTINGS_NOTIFICATION_ENABLED_KEY);
        Logger.v("setting NotificationEnabled pref;  defValue: " + value);
        enabledPref.setDefaultValue(value);
        enabledPref.setChecked(value);

        final Preference firstOnly = screen.findPreference(UI_SETTINGS_NOTIFICATION_FIRST_ONLY_KEY);
        firstOnly.setEnabled(value);

        final Preference ringtone = screen.findPreference(UI_SETTINGS_NOTIFICATION_RINGTON_KEY);
        ringtone.setEnabled(value);

        final Preference vibrate = screen.findPreference(UI_SETTINGS_NOTIFICATION_VIBRATE_KEY);
        vibrate.setEnabled(value);

        final Preference led = screen.findPreference(UI_SETTINGS_NOTIFICATION_LED_KEY);
        led.setEnabled(value);
    }

    /**
     * Linear search over the parallel arrays; returns "" when nothing matches, including when
     * value is null. For example, if value equals rowValuesList[1], the result is
     * localizedValue[1]. The loop runs to localizedValue.length, so rowValuesList must be at least
     * that long.
     */
    private static String convertRowValue2Localized(String value, String[] rowValuesList, String[] localizedValue) {
        String localizedAppLang = "";
        for (int i = 0; i < localizedValue.length; i++) {
            if (StringUtils.equals(value, rowValuesList[i])) {
                localizedAppLang = localizedValue[i];
                break;
            }
        }
        return localizedAppLang;
    }

    /**
     * Static, so it can be called without a helper. With no settings store it only shows a "please
     * wait" toast. Otherwise it writes every setting to the log before emailing the logs, so the
     * sent logs include the current settings.
     */
    public static void doSendLogs(ISettings settings, Context targetActivity) {
        if (settings == null) {
            // we have no settings yet - so we have no logs - ignore now
            SafeToast.showToastAnyThread(PTTApp.getInstance().getString(R.string.please_wait_white_app_initialized));
        } else {
            settings.printAllSettingsToLog();
            Logger.v("Sending logs to devs");
            FeedbackUtility.emailDebugLogsToSupport(targetActivity, settings);
        }
    }
}
