/*
 * Drives the new-chat screen against the gate with a second signed-in client. The tests cover
 * three paths: ticking friends and pressing create, picking an event or group row, and inviting
 * when no friends use the app. Each test opens the chats list through ChatScreens helpers and acts
 * on CreateChatActivity rows. It then checks the ConversationActivity that host.startNext returns
 * and, where a chat is new, the join line the second client receives. The gate is started before
 * each test and the host is closed after it.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.ConversationActivity;
import ag.shape.groupvox.visual.CreateChatActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateChatTest {

    private final AndroidHost host = new AndroidHost();

    @Before
    public void startGate() {
        // Every test here talks to the gate, so it is started before any screen opens.
        host.startGate();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void tickedFriendsMakeANewChatThatOpensWhileAOneToOneChatIsReused() throws Exception {
        GateClient bob = GateClient.login("100002");
        // The second client creates a one-to-one chat with the signed-in user, so the friend
        // tapped later already shares a chat.
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_bob) ids(100001)");
        ChatsActivity chats = ChatScreens.openChats(host);
        // Waits until that chat is listed with its one member, so the later create can find it and
        // reuse it.
        ChatScreens.waitForMembers(host, chats, "ag_bob", 1);

        CreateChatActivity create = ChatScreens.openNewChat(host, chats, R.string.tab_friends);
        // listRow only finds the row without ticking it, so pressing create with nothing ticked
        // must show the empty-contacts toast and start no activity.
        ChatScreens.listRow(host, create, R.id.lstItems, "Carol White");
        create.findViewById(R.id.btnCreateConversation).performClick();
        // Idling the main looper lets the toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(create.getString(R.string.create_chat_with_empty_contacts_warning), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ChatScreens.tapRow(host, create, R.id.lstItems, "Bob Jones");
        create.findViewById(R.id.btnCreateConversation).performClick();
        // One ticked friend who already shares ag_bob opens that chat instead of a new one, and
        // the create screen finishes.
        assertEquals("ag_bob", ((ConversationActivity) host.startNext()).getGroup().getId());
        assertTrue(create.isFinishing());

        create = ChatScreens.openNewChat(host, chats, R.string.tab_friends);
        ChatScreens.tapRow(host, create, R.id.lstItems, "Bob Jones");
        ChatScreens.tapRow(host, create, R.id.lstItems, "Carol White");
        create.findViewById(R.id.btnCreateConversation).performClick();
        // With two friends ticked a new chat is made; its join line names a dlgid other than
        // ag_bob, and the opened conversation must have that id.
        String join = bob.await(line -> line.startsWith("Chat action(join)") && !line.contains("dlgid(ag_bob)"), 5000);
        ConversationActivity conversation = (ConversationActivity) host.startNext();
        assertEquals(GateClient.value(join, "dlgid"), conversation.getGroup().getId());
        // The title is a comma-joined list of member names; comparing them as sets ignores their
        // order.
        assertEquals(new HashSet<String>(Arrays.asList("Bob Jones", "Carol White")),
                new HashSet<String>(Arrays.asList(String.valueOf(conversation.getSupportActionBar().getTitle()).split(","))));
        bob.close();
    }

    @Test
    public void aFacebookEventOrGroupBecomesAReadOnlyChatThatOpens() throws Exception {
        GateClient bob = GateClient.login("100002");
        ChatsActivity chats = ChatScreens.openChats(host);
        IStorageService storage = host.storage();

        CreateChatActivity create = ChatScreens.openNewChat(host, chats, R.string.tab_events);
        ChatScreens.tapRow(host, create, R.id.lstItems, "Summit day");
        // Turned while it asks, the screen asks again about the same event.
        final CreateChatActivity turned = host.rotate(create);
        // Rotation makes a new activity that binds the gate again, so the dialog is only checked
        // once that gate is connected.
        host.waitFor("the gate", 10000, () -> ChatScreens.gateOf(turned) != null && ChatScreens.gateOf(turned).isConnected());
        create = turned;
        // The confirmation is looked up by its fragment tag on the turned screen, not the old one.
        AlertDialog dialog = ChatScreens.dialog(host, create, "fb2ptt-confirmation");
        assertEquals(create.getString(R.string.create_ptt_from_fb_event_confirm_text, "Summit day"),
                ((TextView) dialog.findViewById(R.id.do_not_show_again_alert_text)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.do_not_show_again_checkbox)).setChecked(true);
        // Confirming with the box ticked both joins fbe1 and stores the do-not-show-again setting
        // that is checked below.
        ChatScreens.ok(dialog);
        bob.await(line -> line.startsWith("Chat action(join)") && line.contains("dlgid(fbe1)"), 5000);
        ConversationActivity conversation = (ConversationActivity) host.startNext();
        assertEquals("Summit day", conversation.getSupportActionBar().getTitle());
        assertTrue(AndroidHost.settingsOf(create).getBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_FB2PTT_CREATE_GROUP_CONFIRMATION));

        // Asked not to confirm again, a group's row makes its chat at once.
        create = ChatScreens.openNewChat(host, chats, R.string.tab_groups);
        ChatScreens.tapRow(host, create, R.id.lstItems, "Hiking club");
        // No confirmation fragment exists, because the setting stored above skips it.
        assertNull(create.getSupportFragmentManager().findFragmentByTag("fb2ptt-confirmation"));
        bob.await(line -> line.startsWith("Chat action(join)") && line.contains("dlgid(fbg1)"), 5000);
        assertEquals("fbg1", ((ConversationActivity) host.startNext()).getGroup().getId());
        // The stored type can lag behind the join, so the test polls until both chats read as PTT
        // before it checks read-only.
        host.waitFor("both stored as PTT chats", 5000, () -> storage.getGroup("fbe1").getType() == GroupType.PTT
                && storage.getGroup("fbg1").getType() == GroupType.PTT);
        assertTrue(storage.getGroup("fbe1").isReadOnly() && storage.getGroup("fbg1").isReadOnly());
        bob.close();
    }

    @Test
    public void inviteOffersTheSystemsShareChooserWithTheInviteText() {
        ChatsActivity chats = ChatScreens.openChats(host, "100004", "Dave Brown");
        // The invite menu item starts a chooser, which assertInvite checks.
        AndroidHost.clickMenuItem(chats, R.id.chats_opts_menu_invite);
        assertInvite(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Without friends on the app, the new-chat screen's button invites them.
        CreateChatActivity create = ChatScreens.openNewChat(host, chats, R.string.tab_friends);
        // With no friends on the app, the create button carries the invite label instead.
        Button button = (Button) create.findViewById(R.id.btnCreateConversation);
        assertEquals(create.getString(R.string.empty_ptt_contacts_list_invite_link), button.getText().toString());
        button.performClick();
        assertInvite(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Checks that a chooser intent wraps a plain-text ACTION_SEND carrying the app's invite_text
     * string.
     */
    private static void assertInvite(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invite_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
