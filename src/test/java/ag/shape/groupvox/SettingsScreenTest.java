/*
 * Drives the settings screen, a SettingsActivityAPI11 hosting a SettingsFragment, by clicking
 * preference rows in its ListView as a user would. The tests check that each preference writes its
 * ISettings key and updates its checked state, enabled state or title. Further tests cover the
 * confirmation that deletes files under PTTConstants.MEDIA_FILES_PATH, and the send-logs row,
 * which uploads a gzipped log and opens a mail chooser holding its URL. openSettings waits until
 * the list has an adapter, because tap finds rows through that adapter. nextActivity passes over
 * unrelated activity starts.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.AboutActivity;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.dialogs.ClearMediaDataConfirmDialog;
import ag.shape.groupvox.visual.settings.SettingsActivityAPI11;
import ag.shape.groupvox.visual.settings.SettingsFragment;
import ag.shape.groupvox.visual.settings.SettingsHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsScreenShowsPreferencesAndSavesAChange() {
        ISettings settings = host.signIn("100001", "Alice Smith");
        SettingsFragment fragment = openSettings();

        // The test compares against the stored value rather than a fixed default, so it holds
        // whichever state sign-in left.
        boolean before = settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED);
        CheckBoxPreference enabled = (CheckBoxPreference) fragment.findPreference(SettingsHelper.UI_SETTINGS_NOTIFICATION_ENABLED_KEY);
        assertEquals(before, enabled.isChecked());

        // One tap must change both the check box and the stored setting.
        tap(fragment, SettingsHelper.UI_SETTINGS_NOTIFICATION_ENABLED_KEY);
        assertEquals(!before, enabled.isChecked());
        assertEquals(!before, settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED));
    }

    @Test
    public void eachPreferenceChangesItsSettingAndShowsIt() {
        ISettings settings = host.signIn("100001", "Alice Smith");
        ChatsActivity chats = host.start(ChatsActivity.class);
        // Settings are opened through the chats menu, and the test uses the intent the app itself
        // started.
        shadowOf(chats).clickMenuItem(R.id.chats_opts_menu_settings);
        SettingsFragment fragment = openSettings(nextActivity(SettingsActivityAPI11.class));

        // Notifications off disables the ringtone, vibrate and LED items only.
        tap(fragment, SettingsHelper.UI_SETTINGS_NOTIFICATION_ENABLED_KEY);
        assertFalse(settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED));
        assertFalse(fragment.findPreference(SettingsHelper.UI_SETTINGS_NOTIFICATION_RINGTON_KEY).isEnabled());
        assertFalse(fragment.findPreference(SettingsHelper.UI_SETTINGS_NOTIFICATION_VIBRATE_KEY).isEnabled());
        assertFalse(fragment.findPreference(SettingsHelper.UI_SETTINGS_NOTIFICATION_LED_KEY).isEnabled());
        assertTrue(fragment.findPreference(SettingsHelper.UI_SETTINGS_NOTIFICATION_PLAY_SOUND_KEY).isEnabled());
        // Notifications are switched back on so the LED and ringtone rows can be used further
        // down.
        tap(fragment, SettingsHelper.UI_SETTINGS_NOTIFICATION_ENABLED_KEY);
        assertTrue(fragment.findPreference(SettingsHelper.UI_SETTINGS_NOTIFICATION_LED_KEY).isEnabled());

        // Each check box writes its own setting.
        String[] keys = { SettingsHelper.UI_SETTINGS_NOTIFICATION_VIBRATE_KEY, SettingsHelper.UI_SETTINGS_NOTIFICATION_USE_VOLUME_DOWN_KEY,
                SettingsHelper.UI_SETTINGS_NOTIFICATION_PLAY_SOUND_KEY, SettingsHelper.UI_SETTINGS_NOTIFICATION_RECORDING_SOUNDS_KEY };
        // This array is matched with keys by index: keys[i] must write settingKeys[i].
        BooleanSettingKeys[] settingKeys = { BooleanSettingKeys.NOTIFICATION_VIBRATE, BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON,
                BooleanSettingKeys.PLAY_SOUND_ENABLED, BooleanSettingKeys.RECORDING_SOUND_ENABLED };
        for (int i = 0; i < keys.length; i++) {
            boolean before = settings.getBooleanProperty(settingKeys[i]);
            tap(fragment, keys[i]);
            // The preference key is the assertion message, so a failure names the row.
            assertEquals(keys[i], !before, settings.getBooleanProperty(settingKeys[i]));
            assertEquals(keys[i], !before, ((CheckBoxPreference) fragment.findPreference(keys[i])).isChecked());
        }

        // The LED list: picking "Red" stores its value and shows its name.
        tap(fragment, SettingsHelper.UI_SETTINGS_NOTIFICATION_LED_KEY);
        // The LED row opens a list dialog, and this picks it up as the latest dialog shown.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 2 is clicked, and the wait below checks that "#FF0000" was stored for it.
        choices.getListView().performItemClick(null, 2, 2);
        // The list posts its dismiss to the dialog's window, which the host never attaches: dismiss it as that would.
        choices.dismiss();
        // The check polls rather than reading once, so a later write still passes.
        host.waitFor("LED dialog closed", 2000, () -> "#FF0000".equals(settings.getStringProperty(StringSettingKeys.NOTIFICATION_LED_COLOR)));
        assertEquals(app.getString(R.string.preferences_notification_led_label) + ": Red",
                fragment.findPreference(SettingsHelper.UI_SETTINGS_NOTIFICATION_LED_KEY).getTitle().toString());

        // The ringtone picker's answer "silent" is stored as no sound and named in the title.
        tap(fragment, SettingsHelper.UI_SETTINGS_NOTIFICATION_RINGTON_KEY);
        // The ringtone row starts the system ringtone picker for a result. The test answers it
        // directly.
        Intent picker = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The answer is OK with an empty intent that names no picked ringtone, which the app
        // stores as "" and titles as the silent ringtone.
        shadowOf(fragment.getActivity()).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("", settings.getStringProperty(StringSettingKeys.NOTIFICATION_RINGTON));
        assertEquals(app.getString(R.string.preferences_notification_rington_label) + ": " + app.getString(R.string.preferences_silent_ringtone_name),
                fragment.findPreference(SettingsHelper.UI_SETTINGS_NOTIFICATION_RINGTON_KEY).getTitle().toString());

        tap(fragment, "about");
        // nextActivity fails on its timeout if AboutActivity is never started.
        nextActivity(AboutActivity.class);
    }

    @Test
    public void clearMediaCacheAsksThenDeletesTheVoiceFiles() throws IOException {
        host.signIn("100001", "Alice Smith");
        File dir = new File(PTTConstants.MEDIA_FILES_PATH);
        dir.mkdirs();
        // A file is created before settings open. createNewFile returning true shows it did not
        // already exist.
        File voice = new File(dir, "m1.spx");
        assertTrue(voice.createNewFile());
        SettingsFragment fragment = openSettings();

        tap(fragment, "clear_media_cache");
        final SettingsActivityAPI11 activity = (SettingsActivityAPI11) fragment.getActivity();
        host.waitFor("confirmation", 2000, () -> activity.getSupportFragmentManager().findFragmentByTag("clear-media-data-confirmation") != null);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("clear-media-data-confirmation");
        assertTrue(confirm instanceof ClearMediaDataConfirmDialog);
        // The file must survive until the confirmation is accepted; only showing the dialog must
        // not delete anything.
        assertTrue(voice.exists());
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor("voice files deleted", 2000, () -> !voice.exists());
        // Afterwards the whole media folder is empty, not only this one file.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void sendLogsUploadsTheZippedLogAndMailsItsUrl() throws IOException {
        host.startGate();
        ISettings settings = host.signIn("100001", "Alice Smith");
        // A known line is logged so it can be found in the uploaded log below.
        Logger.i("a line to send");
        tap(openSettings(), "send_logs");
        // A one-element array lets the lambda store the started intent for use after the wait.
        final Intent[] chooser = new Intent[1];
        host.waitFor("mail chooser", 20000, () -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The URL is taken as the last line of the mail text.
        String url = text.substring(text.lastIndexOf('\n') + 1);
        assertTrue(text, url.startsWith("https://logs.example/logs/"));

        // The URL gives back what the log server got: the gzipped log, starting with its header.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The URL's content is gunzipped to get back the plain log text the server received.
        try (InputStream in = new GZIPInputStream(new URL(url).openStream())) {
            in.transferTo(log);
        }
        String sent = log.toString(StandardCharsets.UTF_8);
        assertTrue(sent, sent.startsWith("App version: 1.1\n"));
        // The log header includes the installation id stored in settings.
        assertTrue(sent, sent.contains("Installation: " + settings.getStringProperty(StringSettingKeys.INST_ID) + "\n"));
        assertTrue(sent, sent.contains("a line to send"));
    }

    /** Opens the settings screen and waits until its preferences are shown. */
    private SettingsFragment openSettings() {
        return openSettings(new Intent(app, SettingsActivityAPI11.class));
    }

    private SettingsFragment openSettings(Intent intent) {
        final SettingsActivityAPI11 activity = host.start(SettingsActivityAPI11.class, intent);
        final SettingsFragment[] fragment = new SettingsFragment[1];
        // The fragment is looked up on each poll, because it may not exist yet when the activity
        // starts.
        host.waitFor("settings shown", 10000, () -> {
            fragment[0] = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
            // The list must have an adapter before tap can map preferences to rows.
            return fragment[0] != null && fragment[0].getView() != null
                    && ((ListView) fragment[0].getView().findViewById(android.R.id.list)).getAdapter() != null;
        });
        return fragment[0];
    }

    /** Waits for the app to start the given activity, passing over any other it starts. */
    private Intent nextActivity(Class<?> expected) {
        final Intent[] next = new Intent[1];
        // Every started activity is consumed, and the wait stops only at one whose class matches.
        host.waitFor(expected.getSimpleName(), 10000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && expected.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /** Taps the preference's row in the list, as the user does. */
    private static void tap(SettingsFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the Preference object. A key with no row,
            // including one findPreference can't find, ends in the AssertionError below.
            if (adapter.getItem(i) == preference) {
                // Clicking by position makes the list's item-click path handle the row, as a
                // user's touch would.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }
}
