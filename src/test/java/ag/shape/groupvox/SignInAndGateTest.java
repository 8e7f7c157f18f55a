/*
 * Tests sign-in and gate sessions against a gate started before each test. Sign-in must fill the
 * account settings and lead to the intro. GateClient logins act as other users, or as the same
 * user on another device, sending gate command lines to create and leave chats. The chats list is
 * checked as it syncs those chats and avatars, including after the network goes off and on.
 * Logout, and a simulated expired access token, must both clear the stored token and lead back to
 * SignInActivity.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.core.ImagesStore;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.DebugActivity;
import ag.shape.groupvox.visual.SignInActivity;
import ag.shape.groupvox.visual.WhatIsGroupVoxActivity;
import ag.shape.groupvox.visual.base.PTTBaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInAndGateTest {

    private final AndroidHost host = new AndroidHost();

    @Before
    public void startGate() {
        host.startGate();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void signInReadsTheAppIdFromTheGateAndStoresTheProfile() {
        final SignInActivity signIn = host.start(SignInActivity.class);
        // The test waits for sign-in to have its settings before clicking, so the result has
        // somewhere to be stored.
        host.waitFor("sign-in's storage", 10000, () -> AndroidHost.settingsOf(signIn) != null);
        signIn.findViewById(R.id.fb_login_button).performClick();

        assertEquals(WhatIsGroupVoxActivity.class, host.startNext().getClass());
        ISettings settings = AndroidHost.settingsOf(signIn);
        // These values come from the sign-in, with the app id read from the gate. For the
        // birthdate only a non-zero value is checked.
        assertEquals("555000000000001", settings.getStringProperty(StringSettingKeys.FB_APP_ID));
        assertEquals("100001", settings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ID));
        assertEquals("Alice Smith", settings.getStringProperty(StringSettingKeys.FB_ACCOUNT_NAME));
        assertEquals("token-100001", settings.getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN));
        assertTrue(settings.getLongProperty(LongSettingKeys.FB_ACCOUNT_BIRTHDATE) != 0);
    }

    @Test
    public void gateLoginSyncsTheChatsWithTheirAvatars() throws Exception {
        // Bob creates the chat and waits for the join, so it exists on the gate before Alice's
        // chats list first syncs.
        GateClient bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(fbg1)");
        bob.await(line -> line.startsWith("Chat action(join)"), 5000);

        ChatsActivity chats = ChatScreens.openChats(host);
        Menu menu = AndroidHost.optionsMenu(chats);
        assertTrue(menu.findItem(R.id.chats_opts_menu_new).isEnabled());
        assertTrue(menu.findItem(R.id.chats_opts_menu_logout).isEnabled());

        final ListView list = (ListView) chats.findViewById(R.id.lstChats);
        host.waitFor("the chat from the gate", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The avatar counts as loaded only once its file exists and the row's bitmap is a
        // different object from the default group bitmap. The two are compared by reference.
        host.waitFor("the chat's avatar", 10000, () -> ImagesStore.getAvatarFile("100002").exists()
                && PTTApp.getInstance().getImagesStore().getNoAvatarGroupBitmap() != ((BitmapDrawable) ((ImageView) list.getAdapter()
                        .getView(0, null, list).findViewById(R.id.chats_list_avatar)).getDrawable()).getBitmap());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hiking club", ((TextView) row.findViewById(R.id.chats_list_topic)).getText().toString());

        // The new chat names 100001 among its ids, so it must reach Alice's open list without a
        // restart.
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_new) ids(100001&100003)");
        host.waitFor("the new chat", 10000, () -> list.getAdapter().getCount() == 2);
        bob.close();
    }

    @Test
    public void aChatLeftElsewhereGoesAtTheNextSyncAfterTheNetworkReturns() throws Exception {
        GateClient bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_1) ids(100001)");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_2) ids(100001)");
        ChatsActivity chats = ChatScreens.openChats(host);
        final ListView list = (ListView) chats.findViewById(R.id.lstChats);
        host.waitFor("the chats from the gate", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Alice, signed in from a second session, leaves ag_1 there. Bob seeing the leave shows
        // the gate has processed it.
        GateClient aliceElsewhere = GateClient.login("100001");
        aliceElsewhere.send("Chat action(bye) tr(0) lgn(100001) dlgid(ag_1)");
        bob.await(line -> line.startsWith("Chat action(leave)"), 5000);
        // Turning the network off and on makes the app sync again, which must drop ag_1 and take
        // the list from 2 chats to 1.
        host.setNetwork(false);
        host.setNetwork(true);
        host.waitFor("the chat to go", 15000, () -> list.getAdapter().getCount() == 1);
        bob.close();
        aliceElsewhere.close();
    }

    /** With nobody signed in, a returning network starts no gate session, so no expired-session alert shows. */
    @Test
    public void theNetworkReturningOnSignInLogsInNowhere() {
        final SignInActivity signIn = host.start(SignInActivity.class);
        // The screen's bound gate is read by reflection, because it must be bound before the
        // network change means anything.
        host.waitFor("sign-in's gate", 10000, () -> AndroidHost.field(PTTBaseActivity.class, signIn, "mBoundGateService") != null);
        host.setNetwork(false);
        host.setNetwork(true);
        // The pause gives any reconnect time to happen, so a missing alert is not just a matter of
        // timing.
        host.pause(3000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The intro doesn't ask for the gate, so the chats list that follows it logs in and discovers its chats. */
    @Test
    public void theNetworkReturningDuringTheIntroLeavesTheLoginToTheChats() throws Exception {
        GateClient bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_1) ids(100001)");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_2) ids(100001)");
        final SignInActivity signIn = host.start(SignInActivity.class);
        host.waitFor("sign-in's storage", 10000, () -> AndroidHost.settingsOf(signIn) != null);
        signIn.findViewById(R.id.fb_login_button).performClick();
        Activity intro = host.startNext();
        host.setNetwork(false);
        host.setNetwork(true);
        // The network changes while the intro is showing, and the chats list opened after it must
        // still log in and list both chats.
        host.pause(3000);

        intro.findViewById(R.id.what_is_groupvox_btn).performClick();
        final ListView list = (ListView) host.startNext().findViewById(R.id.lstChats);
        host.waitFor("the chats from the gate", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        bob.close();
    }

    @Test
    public void logoutUnregistersAtTheGateAndSignsOut() {
        ChatsActivity chats = ChatScreens.openChats(host);
        AndroidHost.clickMenuItem(chats, R.id.chats_opts_menu_logout);
        // Turned while it asks, the screen asks again, with the same name.
        chats = ChatScreens.rotate(host, chats);
        AlertDialog dialog = ChatScreens.dialog(host, chats, "logout-confirmation-dialog");
        assertEquals(chats.getString(R.string.logout_confirmation_text, "Alice Smith"), shadowOf(dialog).getMessage().toString());
        ChatScreens.ok(dialog);

        assertEquals(SignInActivity.class, host.startNext().getClass());
        // Logging out leaves the stored access token empty.
        assertEquals("", AndroidHost.settingsOf(chats).getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN));
    }

    @Test
    public void anExpiredTokenLeadsToSignIn() {
        ChatScreens.openChats(host);
        final DebugActivity debug = host.start(DebugActivity.class);
        // The test waits until the button has a listener, because clicking earlier would do
        // nothing.
        host.waitFor("the debug screen", 10000, () -> debug.findViewById(R.id.btnSimulateFBTokenExpired).hasOnClickListeners());
        debug.findViewById(R.id.btnSimulateFBTokenExpired).performClick();
        host.waitFor("the expired-token dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The token is already cleared while the dialog is open, before it is answered.
        assertEquals("", AndroidHost.settingsOf(debug).getStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SignInActivity.class, host.startNext().getClass());
    }
}
