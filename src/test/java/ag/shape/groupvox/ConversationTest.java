/*
 * Robolectric tests of the conversation screen for Alice, with Bob played through GateClient on a
 * gate started before each test. They cover four things: stored messages drawn with date
 * separators, compact and system rows; typed texts sent, escaped and acknowledged; incoming texts
 * shown in the open chat or counted as unread with a notification; and history that fills an empty
 * chat and pages older messages on a pull. Rows are read as strings through ChatScreens.rows.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageDirection;
import ag.shape.groupvox.model.MessageFactory;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.ConversationActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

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
    public void aChatsRowOpensItsConversationWithTheStoredMessages() throws Exception {
        GateClient bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c1) ids(100001)");
        // The gate's join line reaches Bob before any of Alice's screens start.
        bob.await(line -> line.startsWith("Chat action(join)"), 5000);
        ChatsActivity chats = ChatScreens.openChats(host);
        IStorageService storage = host.storage();
        Contact bobContact = new Contact("100002", "Bob Jones");
        long now = System.currentTimeMillis();
        // The first message is exactly a day older than the others, so it sits under its own date
        // separator. The remaining three are 3, 2 and 1 seconds old.
        storage.addMessages(Arrays.asList(
                new Message("m1", bobContact, "yesterday's news", "ag_c1", now - 86400000L, MessageType.TEXT),
                new Message("m2", bobContact, "", "ag_c1", now - 3000, MessageType.VOICE, MessageDirection.INCOMING,
                        4000, 900, true, true, false, MessageVoiceStatus.COMPLETE, false),
                new Message("m3", bobContact, "and today", "ag_c1", now - 2000, MessageType.TEXT),
                MessageFactory.newSystemMessageLeaveChat("Carol White", "ag_c1", now - 1000)));

        ChatScreens.waitForMembers(host, chats, "ag_c1", 1);
        ConversationActivity conversation = ChatScreens.openChat(host, chats, "ag_c1");
        // Six rows are four messages plus two date separators.
        host.waitFor("the messages", 10000, () -> ChatScreens.rows(conversation).size() == 6);
        // "text: and today" has no nick because it follows Bob's voice row, which makes it a
        // compact row.
        assertEquals(Arrays.asList("date", "text Bob Jones: yesterday's news", "date", "voice Bob Jones",
                "text: and today", "system: " + conversation.getString(R.string.user_has_leaved_chat_sys_msg, "Carol White")),
                ChatScreens.rows(conversation));
        assertEquals("Bob Jones", conversation.getSupportActionBar().getTitle());
        bob.close();
    }

    @Test
    public void aTypedTextGoesToTheOtherMemberAndItsAckMarksItSent() throws Exception {
        GateClient bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c1) ids(100001)");
        bob.await(line -> line.startsWith("Chat action(join)"), 5000);
        // A text the app could not send before it was closed goes out after the next Auth.
        IStorageService storage = host.storage();
        // The stored text is Alice's own and has not been sent.
        storage.addMessage(MessageFactory.newTextMessage(new Contact("100001", "Alice Smith"), "written offline", "ag_c1"));
        ChatsActivity chats = ChatScreens.openChats(host);
        // It reaches Bob once the chats list logs in at the gate.
        bob.await(line -> line.startsWith("Msg ") && line.contains("text(written offline)"), 10000);

        final ConversationActivity conversation = ChatScreens.openChat(host, chats, "ag_c1");
        // The conversation opens in voice mode, and this menu item switches it to the text field.
        AndroidHost.clickMenuItem(conversation, R.id.conversation_opts_menu_toogle_voice_text);
        EditText field = (EditText) conversation.findViewById(R.id.txtMessage);
        assertEquals(View.VISIBLE, field.getVisibility());
        // A whitespace-only text sends nothing. The later check for exactly three rows relies on
        // this.
        field.setText("   ");
        conversation.findViewById(R.id.btnSendText).performClick();
        field.setText("hello (bob)");
        conversation.findViewById(R.id.btnSendText).performClick();
        // Three rows are the date, the offline text, and the new text, which is compact because it
        // follows Alice's own message.
        host.waitFor("the text shown", 5000, () -> ChatScreens.rows(conversation).size() == 3);
        assertEquals(Arrays.asList("date", "text Alice Smith: written offline", "text: hello (bob)"), ChatScreens.rows(conversation));
        // The field is cleared after a send.
        assertEquals("", field.getText().toString());

        String got = bob.await(line -> line.startsWith("Msg ") && line.contains("dlgid(ag_c1)"), 5000);
        // The parentheses arrive escaped with backslashes.
        assertEquals("hello \\(bob\\)", GateClient.value(got, "text"));
        // The id field carries the sender, Alice.
        assertEquals("100001", GateClient.value(got, "id"));
        final Drawable sent = PTTApp.getInstance().getImagesStore().getMessageSuccessStatus();
        // Row 2's status icon becomes the shared success drawable once Bob's side acknowledges it.
        // Row 1 has to match that same drawable too.
        host.waitFor("the ack", 5000, () -> ChatScreens.status(conversation, 2) == sent);
        assertSame(sent, ChatScreens.status(conversation, 1));
        // Nothing of type TEXT is left unsent.
        host.waitFor("both stored as sent", 5000, () -> storage.getUnsendMessages(MessageType.TEXT, 0).isEmpty());
        bob.close();
    }

    @Test
    public void anIncomingTextShowsInItsOpenChatElseCountsAsUnreadWithANotification() throws Exception {
        GateClient bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c1) ids(100001)");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c2) ids(100001&100003)");
        final ChatsActivity chats = ChatScreens.openChats(host);
        // Waiting for ag_c2 first makes sure both chats exist before ag_c1 opens.
        ChatScreens.waitForChat(host, chats, "ag_c2");
        final ConversationActivity conversation = ChatScreens.openChat(host, chats, "ag_c1");

        bob.send("Msg tr(0) text(are you there?) lgn(100002) dlgid(ag_c1) msgId(b_1)");
        bob.send("Msg tr(0) text(over here) lgn(100002) dlgid(ag_c2) msgId(b_2)");
        host.waitFor("the open chat's message", 10000,
                () -> ChatScreens.rows(conversation).contains("text Bob Jones: are you there?"));
        host.waitFor("the other chat's unread counter", 10000, () -> ChatScreens.chatRow(host, chats, "ag_c2")
                .findViewById(R.id.chats_list_unread_counter).getVisibility() == View.VISIBLE);
        assertEquals("1", ChatScreens.text(ChatScreens.chatRow(host, chats, "ag_c2"), R.id.chats_list_unread_counter));
        Notification notification = shadowOf((NotificationManager) chats.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("groupvox-new-message", 1);
        assertEquals("Bob Jones: over here", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Only the ag_c2 message is unread, because the ag_c1 one was shown in its open chat.
        host.waitFor("one message unread", 5000, () -> host.storage().getTotalUnreadCounter() == 1);

        // Both were acknowledged: the gate has nothing left to hand to Alice's next session.
        GateClient aliceElsewhere = GateClient.login("100001");
        aliceElsewhere.send("Chat action(discover) tr(0) lgn(100001) extOpts(type=ptt)");
        // GroupHash marks the end of the discover answer. Any pending Msg would have arrived
        // before it.
        aliceElsewhere.await(line -> line.startsWith("GroupHash"), 5000);
        assertFalse(aliceElsewhere.has(line -> line.startsWith("Msg ")));
        bob.close();
        aliceElsewhere.close();
    }

    @Test
    public void historyFillsAnEmptyChatAndPullingAtTheTopLoadsOlderMessages() throws Exception {
        GateClient bob = GateClient.login("100002");
        // Alice is not a member while the 52 messages are sent, so she can only get them through
        // history.
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_h) ids(100003)");
        for (int i = 1; i <= 52; i++) {
            String msgId = "b_" + i;
            bob.send("Msg tr(0) text(m" + i + ") lgn(100002) dlgid(ag_h) msgId(" + msgId + ")");
            // Each message is acknowledged before the next one is sent, and the sends are spaced
            // at least two milliseconds apart.
            bob.await(line -> line.equals("MsgAck msgId(" + msgId + ")"), 5000);
            Thread.sleep(2);
        }
        // The invite adds Alice only after all 52 messages exist.
        bob.send("Chat action(invite) tr(0) lgn(100002) dlgid(ag_h) ids(100001)");
        ChatsActivity chats = ChatScreens.openChats(host);
        ChatScreens.waitForChat(host, chats, "ag_h");
        // The device's clock runs an hour behind the gate's.
        ChatScreens.gateOf(chats).simulateCommandFromGate("SrvInfo timeUTC(" + (System.currentTimeMillis() + 3600000L) + ")");

        final ConversationActivity conversation = ChatScreens.openChat(host, chats, "ag_h");
        // Fifty-one rows are a date separator plus the newest fifty messages, m3 to m52.
        host.waitFor("the latest 50 from history", 10000, () -> ChatScreens.rows(conversation).size() == 51);
        assertEquals("text Bob Jones: m3", ChatScreens.rows(conversation).get(1));
        // m52 is a compact row because every message comes from Bob.
        assertEquals("text: m52", ChatScreens.rows(conversation).get(50));

        PullToRefreshListView list = (PullToRefreshListView) conversation.findViewById(R.id.lstConversations);
        // Pulling from the top asks for older history.
        ChatScreens.pull(list, false);
        // The two older messages, m1 and m2, are added above the rest, giving 53 rows.
        host.waitFor("the older ones", 10000, () -> ChatScreens.rows(conversation).size() == 53);
        assertEquals(Arrays.asList("date", "text Bob Jones: m1", "text: m2", "text: m3"), ChatScreens.rows(conversation).subList(0, 4));
        bob.close();
    }
}
