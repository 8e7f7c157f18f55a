/*
 * Checks the app's startup under Robolectric, each test with its own host that is closed
 * afterwards. The tests cover the global setup done when the application is created and its push
 * registration. They also cover the chats screen sending a newly signed-in user to the intro until
 * its button is pressed, and a network change reaching the app and the sign-in screen's warning.
 * Started activities are read from Robolectric's queue of started intents instead of being
 * launched by it.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.core.TopExceptionHandler;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.SignInActivity;
import ag.shape.groupvox.visual.WhatIsGroupVoxActivity;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * JUnit makes a new instance per test, so each test gets a new host, which close releases
     * afterwards.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartUpPreparesTheAppAndRegistersForPush() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler);
        assertEquals(app.getString(R.string.app_name), PTTConstants.APP_NAME);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, PTTConstants.SCREEN_WIDTH);
        assertTrue(PTTApp.getInstance().isConnectivityAvailable());

        final ISettings settings = host.storage().getSettings();
        // The token is polled for up to 10000 ms before it is compared with the registrar's id.
        host.waitFor("push token", 10000,
                () -> StringUtils.isNotEmpty(settings.getStringProperty(StringSettingKeys.PUSH_TOKEN)));
        assertEquals(GCMRegistrar.getRegistrationId(app), settings.getStringProperty(StringSettingKeys.PUSH_TOKEN));
        assertTrue(StringUtils.isNotEmpty(settings.getStringProperty(StringSettingKeys.IMEI)));
    }

    @Test
    public void introShowsUntilItsButtonIsPressed() {
        // The intro flag is not set here, so the chats screen is expected to start the intro.
        ISettings settings = host.signIn("100001", "Alice Smith");
        host.start(ChatsActivity.class);
        Intent intro = nextActivity();
        assertEquals(WhatIsGroupVoxActivity.class.getName(), intro.getComponent().getClassName());

        final WhatIsGroupVoxActivity activity = host.start(WhatIsGroupVoxActivity.class, intro);
        // The button's handler writes through the activity's settings, so the click waits until
        // the activity holds them.
        host.waitFor("intro's storage", 10000, () -> AndroidHost.settingsOf(activity) != null);
        activity.findViewById(R.id.what_is_groupvox_btn).performClick();
        assertTrue(settings.getBooleanProperty(BooleanSettingKeys.WHAT_IS_GROUPVOX_ALREADY_SHOWN));
        assertEquals(ChatsActivity.class.getName(), nextActivity().getComponent().getClassName());

        final ChatsActivity chats = host.start(ChatsActivity.class);
        final ListView chatsList = (ListView) chats.findViewById(R.id.lstChats);
        host.waitFor("chats list", 10000, () -> chatsList.getAdapter() != null);
        // Every remaining started intent is drained, and none may be the intro now that its flag
        // is set.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(WhatIsGroupVoxActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void connectivityChangesReachTheApp() {
        final SignInActivity signIn = host.start(SignInActivity.class);
        host.waitFor("sign-in's storage", 10000, () -> AndroidHost.settingsOf(signIn) != null);

        // With the network off, tapping sign-in must show the unavailable warning as a toast
        // within 2000 ms.
        host.setNetwork(false);
        assertFalse(PTTApp.getInstance().isConnectivityAvailable());
        signIn.findViewById(R.id.fb_login_button).performClick();
        host.waitFor("toast", 2000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.network_unavailable_warning), ShadowToast.getTextOfLatestToast());

        host.setNetwork(true);
        assertTrue(PTTApp.getInstance().isConnectivityAvailable());
    }

    /**
     * A one-element array carries the intent out of the lambda, which can only capture effectively
     * final locals; reading the queue removes the intent, so it is kept when found.
     */
    private Intent nextActivity() {
        final Intent[] next = new Intent[1];
        host.waitFor("next activity", 10000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }
}
