/*
 * Checks that opening the launcher when the storage file is missing leads to exactly one sign-in
 * screen. The test first lets the app's start-up service connections end and deletes the database.
 * It then starts ChatsActivity and expects SignInActivity next. Once the launcher's settings have
 * loaded, no further activity may be started.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.storage_service.StorageConstants;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.SignInActivity;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherWithoutAccountLeadsToOneSignIn() {
        AndroidHost host = new AndroidHost();
        // A first start where the launcher looks before the storage file is written: the app's own
        // storage read is over (its service ended) and the file is gone.
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper until the start-up services unbind or ten seconds pass.
        while (!shadowOf(app).getBoundServiceConnections().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the file only after the app's own storage read has ended sets up the
        // first-start case the test is about.
        app.deleteDatabase(StorageConstants.DB_NAME);

        final ChatsActivity launcher = host.start(ChatsActivity.class);
        Activity signIn = host.startNext();
        assertEquals(SignInActivity.class, signIn.getClass());
        assertNotNull(signIn.findViewById(R.id.fb_login_button));
        host.waitFor("the launcher's storage", 10000, () -> AndroidHost.settingsOf(launcher) != null);
        // The short pause gives a late second sign-in time to start before the check.
        host.pause(300);
        assertNull("a second sign-in", shadowOf(app).getNextStartedActivity());
        host.close();
    }
}
