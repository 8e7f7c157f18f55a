package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.SignInActivity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherWithoutAccountLeadsToSignIn() {
        AndroidHost host = new AndroidHost();
        ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        host.waitFor("sign-in screen", 10000, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(SignInActivity.class.getName(), next[0].getComponent().getClassName());

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next[0]).setup().get();
        assertNotNull(signIn.findViewById(R.id.fb_login_button));
    }
}
