package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.SignInActivity;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherWithoutAccountLeadsToSignIn() {
        AndroidHost host = new AndroidHost();
        host.start(ChatsActivity.class);
        Activity signIn = host.startNext();
        assertEquals(SignInActivity.class, signIn.getClass());
        assertNotNull(signIn.findViewById(R.id.fb_login_button));
        host.close();
    }
}
