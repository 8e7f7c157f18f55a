/*
 * Robolectric tests drive the About and Debug screens through an AndroidHost, which stores a
 * signed-in account, starts activities and runs the main looper and started services while polling
 * for a condition. The About tests follow the menu into AboutActivity, check its version text and
 * link intents, and unlock the hidden debug button with taps on the logo and the version. The
 * Debug test seeds settings, presses the screen's buttons, changes its options, leaves with Back
 * and then reads what was saved. The gate test checks URLProvider's mapping from the stored choice
 * to a host. Each test gets a fresh host, closed afterwards.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.gate_service.net.URLProvider;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.visual.AboutActivity;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.DebugActivity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutAndDebugTest {

    /**
     * A new host per test clears NotificationCenter's static instance, so no state from an earlier
     * test carries over.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        // Destroys the started activities newest first, which unbinds their services, then stops
        // the gate if one was started.
        host.close();
    }
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsVersionLinksAndHiddenDebugButton() {
        host.signIn("100001", "Alice Smith").setBooleanProperty(BooleanSettingKeys.WHAT_IS_GROUPVOX_ALREADY_SHOWN, true);
        ChatsActivity chats = host.start(ChatsActivity.class);
        shadowOf(chats).clickMenuItem(R.id.chats_opts_menu_about);
        // The menu click only queues an intent; it is waited for and then started as a real
        // activity.
        AboutActivity about = host.start(AboutActivity.class, nextActivity(AboutActivity.class));

        TextView version = (TextView) about.findViewById(R.id.about_app_version);
        assertEquals(about.getString(R.string.about_version_label) + "1.1", version.getText().toString());
        about.findViewById(R.id.about_fb_logo).performClick();
        // Each logo click queues a view intent; passing null accepts the next started intent of
        // any class.
        assertEquals("http://www.facebook.com/GroupVox", nextActivity(null).getDataString());
        about.findViewById(R.id.about_twitter_logo).performClick();
        assertEquals("http://www.twitter.com/groupvox", nextActivity(null).getDataString());

        View debug = about.findViewById(R.id.about_debug);
        // The logo tap arms the counter: the first two version taps leave the button hidden and
        // the third shows it.
        about.findViewById(R.id.about_app_logo).performClick();
        version.performClick();
        version.performClick();
        assertEquals(View.GONE, debug.getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, debug.getVisibility());
        debug.performClick();
        // Only checks that the Debug screen's intent was queued; it is not started.
        nextActivity(DebugActivity.class);
    }

    @Test
    public void debugScreenHandlersWorkAndLeavingSavesTheSettings() {
        final ISettings settings = host.signIn("100001", "Alice Smith");
        StringSettingKeys[] hashes = { StringSettingKeys.PTT_CONTACTS_HASH, StringSettingKeys.FB_CONTACTS_HASH,
                StringSettingKeys.PTT_GROUPS_HASH, StringSettingKeys.FB_GROUPS_HASH };
        for (StringSettingKeys hash : hashes) {
            settings.setStringProperty(hash, "h");
        }
        final DebugActivity debug = host.start(DebugActivity.class);
        // The buttons get their listeners only later, so this waits until the first clear button
        // has one.
        host.waitFor("debug screen filled", 10000, () -> debug.findViewById(R.id.btnClearPTTCleHash).hasOnClickListeners());
        assertTrue(((CheckBox) debug.findViewById(R.id.useSSL)).isChecked());

        for (int id : new int[] { R.id.btnClearPTTCleHash, R.id.btnClearFBCleHash, R.id.btnClearPTTGroupHash, R.id.btnClearFBGroupHash }) {
            debug.findViewById(id).performClick();
        }
        for (StringSettingKeys hash : hashes) {
            // Each clear button resets its hash from "h" to the empty string.
            assertEquals(hash.name(), "", settings.getStringProperty(hash));
        }

        final IStorageService storage = host.storage();
        debug.findViewById(R.id.btnGenerateGroupsAndMessages).performClick();
        // Generation runs in the background; up to 60 s are allowed for 100 PTT groups to appear.
        host.waitFor("generated chats", 60000, () -> storage.getGroupsCount(GroupType.PTT) == 100);

        ((Spinner) debug.findViewById(R.id.servers)).setSelection(1);
        ((CheckBox) debug.findViewById(R.id.useSSL)).setChecked(false);
        ((CheckBox) debug.findViewById(R.id.show_message_id)).setChecked(true);
        ((CheckBox) debug.findViewById(R.id.verbose_debug_id)).setChecked(true);
        ((EditText) debug.findViewById(R.id.txtMediaServerAddress)).setText("media.example");
        // Back saves the options: spinner position 1 becomes CONNECT_VIA 1, whose host is
        // gatetest1.gate.example.
        debug.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, settings.getIntProperty(IntSettingKeys.CONNECT_VIA));
        assertEquals("gatetest1.gate.example", settings.getStringProperty(StringSettingKeys.LAST_GATE_SERVER));
        assertFalse(settings.getBooleanProperty(BooleanSettingKeys.SSL_CONNECTION));
        assertTrue(settings.getBooleanProperty(BooleanSettingKeys.SHOW_MESSAGE_ID));
        assertTrue(settings.getBooleanProperty(BooleanSettingKeys.VERBOSE_LOG));
        assertEquals("media.example", settings.getStringProperty(StringSettingKeys.CUSTOM_MEDIA_SERVER));

        // A changed gate asks for a restart; its OK closes the screen.
        host.waitFor("restart notice", 5000, () -> debug.getSupportFragmentManager().findFragmentByTag("debug-restart-app-alert") != null);
        DialogFragment notice = (DialogFragment) debug.getSupportFragmentManager().findFragmentByTag("debug-restart-app-alert");
        ((AlertDialog) notice.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The notice's OK finishes the screen; waiting for isFinishing confirms it.
        host.waitFor("screen closed", 2000, debug::isFinishing);
    }

    @Test
    public void debugTapsCountOnlyAfterTheLogo() {
        host.signIn("100001", "Alice Smith");
        AboutActivity about = host.start(AboutActivity.class);
        View logo = about.findViewById(R.id.about_app_logo);
        View version = about.findViewById(R.id.about_app_version);
        View debug = about.findViewById(R.id.about_debug);
        // Three taps before any logo tap don't count.
        for (int i = 0; i < 3; i++) {
            version.performClick();
        }
        logo.performClick();
        version.performClick();
        version.performClick();
        // A second logo tap restarts the count, so the two taps before it are lost and three more
        // are needed.
        logo.performClick();
        version.performClick();
        version.performClick();
        assertEquals(View.GONE, debug.getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, debug.getVisibility());
    }

    @Test
    public void eachGateChoiceHasItsHostAndUnknownOnesFallBackToTheFirst() {
        ISettings settings = host.signIn("100001", "Alice Smith");
        String[] hosts = { "ptt.gate.example", "gatetest1.gate.example", "gatetest2.gate.example" };
        for (int i = 0; i < hosts.length; i++) {
            settings.setIntProperty(IntSettingKeys.CONNECT_VIA, i);
            // Choice i maps to hosts[i]; its label names the failing choice.
            assertEquals(URLProvider.URL_CHOICE_LABELS[i], hosts[i], URLProvider.getConnectUrl(settings));
        }
        // Index 3, one past the last label, is unknown and falls back to hosts[0].
        settings.setIntProperty(IntSettingKeys.CONNECT_VIA, URLProvider.URL_CHOICE_LABELS.length);
        assertEquals(hosts[0], URLProvider.getConnectUrl(settings));
    }

    private Intent nextActivity(Class<?> expected) {
        // A one-slot array, because the lambda can only capture effectively final locals.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents of another class are
        // dropped while polling; after 10 s waitFor throws an AssertionError.
        host.waitFor("next activity", 10000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && (expected == null || expected.getName().equals(next[0].getComponent().getClassName())));
        return next[0];
    }
}
