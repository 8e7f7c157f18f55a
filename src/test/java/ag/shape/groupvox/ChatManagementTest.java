/*
 * Robolectric tests that drive the app's chat management screens as user 100001, Alice Smith,
 * against a gate that the host starts before each test and closes after it. A second user logs in
 * to the gate through GateClient and plays the other member: Bob sends protocol lines such as
 * "Chat action(create) ..." and awaits the lines the app sends back. Each test opens the chats
 * list through ChatScreens and acts through the views and menus. It then checks three things: what
 * Bob receives, what the screens draw, and what the app's IStorageService holds.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageDirection;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.visual.AddParticipantsActivity;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.ConversationActivity;
import ag.shape.groupvox.visual.GroupInfoActivity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatManagementTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own host.
     */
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
    public void addedFriendsJoinOnBothSidesWithASystemMessage() throws Exception {
        GateClient bob = GateClient.login("100002");
        // Bob makes two chats with Alice. The second one, ag_c2, is only there so a member change
        // in another chat can be sent while the add screen is open.
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c1) ids(100001)");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c2) ids(100001)");
        ChatsActivity chats = ChatScreens.openChats(host);
        bob.send("Msg tr(0) text(let's ask Carol) lgn(100002) dlgid(ag_c1) msgId(b_1)");
        // A count of 1 means one member besides Alice, which is Bob.
        ChatScreens.waitForMembers(host, chats, "ag_c1", 1);
        ChatScreens.waitForMembers(host, chats, "ag_c2", 1);
        final ConversationActivity conversation = ChatScreens.openChat(host, chats, "ag_c1");
        // Two rows are the date separator and Bob's text.
        host.waitFor("Bob's message", 10000, () -> ChatScreens.rows(conversation).size() == 2);

        AndroidHost.clickMenuItem(conversation, R.id.conversation_opts_menu_add);
        AddParticipantsActivity add = (AddParticipantsActivity) host.startNext();
        // A change to the members of another chat leaves this screen open.
        bob.send("Chat action(invite) tr(0) lgn(100002) dlgid(ag_c2) ids(100003)");
        final IStorageService storage = host.storage();
        // The invite takes ag_c2 from 1 member besides Alice to 2, Bob and Carol.
        host.waitFor("Carol in the other chat", 10000, () -> storage.getGroup("ag_c2").getParticipants().size() == 2);
        // This gives the add screen time to react to the other chat's change before the test
        // checks that it is still open.
        host.pause(300);
        assertFalse(add.isFinishing());
        ChatScreens.tapRow(host, add, R.id.lstParticipants, "Carol White");
        // After Carol is ticked, the list still holds exactly one row.
        assertEquals(1, ((ListView) add.findViewById(R.id.lstParticipants)).getAdapter().getCount());
        add.findViewById(R.id.btnAddParticipants).performClick();

        // Only a join line whose actor is Alice counts, so lines from other sources are skipped.
        String join = bob.await(line -> line.startsWith("Chat action(join)") && line.contains("actorId(100001)"), 5000);
        assertTrue(GateClient.value(join, "ids").contains("100003"));
        // The third row, after the date and Bob's text, is the system line saying that Alice added
        // Carol.
        host.waitFor("the system message", 10000, () -> ChatScreens.rows(conversation).size() == 3);
        assertEquals("system: " + conversation.getString(R.string.user_has_been_added_chat_sys_msg, "Alice Smith", "Carol White"),
                ChatScreens.rows(conversation).get(2));
        assertTrue(add.isFinishing());
        // The title is split on plain commas and compared as a set, so the member order doesn't
        // matter. A space after a comma would make the match fail.
        assertEquals(new HashSet<String>(Arrays.asList("Bob Jones", "Carol White")),
                new HashSet<String>(Arrays.asList(String.valueOf(conversation.getSupportActionBar().getTitle()).split(","))));
        bob.close();
    }

    @Test
    public void groupInfoListsTheMembersAndPullsAFacebookChatsRosterFromTheGate() throws Exception {
        GateClient bob = GateClient.login("100002");
        // No ids are given, so the chat starts with Bob as its only member.
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(fbg1)");
        ChatsActivity chats = ChatScreens.openChats(host);
        ChatScreens.waitForMembers(host, chats, "fbg1", 1);

        ChatScreens.contextMenu(host, chats, "fbg1", R.string.menu_group_info);
        final GroupInfoActivity info = (GroupInfoActivity) host.startNext();
        // Before the pull, the list has the GroupVox separator followed by Bob.
        assertEquals(Arrays.asList("GroupVox", "Bob Jones"), groupInfoRows(info));

        // The pull only gets an answer once the screen is bound to a gate service that is
        // connected.
        host.waitFor("the gate", 10000, () -> ChatScreens.gateOf(info) != null && ChatScreens.gateOf(info).isConnected());
        ChatScreens.pull((PullToRefreshListView) info.findViewById(R.id.groupInfoListParticipants), true);
        // Five rows are the first two, plus a Facebook separator and its two members.
        host.waitFor("the Facebook members", 10000, () -> groupInfoRows(info).size() == 5);
        assertEquals(Arrays.asList("GroupVox", "Bob Jones", "Facebook"), groupInfoRows(info).subList(0, 3));
        // The Facebook members are compared as a set because their order is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("Alice Smith", "Bob Jones")), new HashSet<String>(groupInfoRows(info).subList(3, 5)));
        bob.close();
    }

    @Test
    public void aNewTopicShowsOnBothSides() throws Exception {
        GateClient bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c1) ids(100001)");
        ChatsActivity chats = ChatScreens.openChats(host);

        // The context menu's Set topic item opens the topic dialog.
        ChatScreens.contextMenu(host, chats, "ag_c1", R.string.menu_set_topic);
        // Turned while it asks, the screen asks again for the same chat.
        chats = ChatScreens.rotate(host, chats);
        AlertDialog dialog = ChatScreens.dialog(host, chats, "set-chat-topic-dialog");
        ((EditText) dialog.findViewById(R.id.dialog_edit_text_view)).setText("Weekend (trip)");
        ChatScreens.ok(dialog);

        String topic = bob.await(line -> line.startsWith("Chat action(setTopic)"), 5000);
        // On the wire the parentheses are escaped with backslashes, and GateClient.value returns
        // that raw form.
        assertEquals("Weekend \\(trip\\)", GateClient.value(topic, "topic"));
        // Storage and the chats row hold the topic with its parentheses unescaped.
        host.waitFor("the topic stored", 10000, () -> "Weekend (trip)".equals(host.storage().getGroup("ag_c1").getTopic()));
        assertEquals("Weekend (trip)", ChatScreens.text(ChatScreens.chatRow(host, chats, "ag_c1"), R.id.chats_list_topic));
        bob.close();
    }

    @Test
    public void aClosedChatLeavesTheListAndTheOthersSeeWhoLeft() throws Exception {
        GateClient bob = GateClient.login("100002");
        GateClient carol = GateClient.login("100003");
        // Several member ids are joined with "&".
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c1) ids(100001&100003)");
        ChatsActivity chats = ChatScreens.openChats(host);
        // Two members besides Alice are Bob and Carol.
        ChatScreens.waitForMembers(host, chats, "ag_c1", 2);
        final ConversationActivity conversation = ChatScreens.openChat(host, chats, "ag_c1");

        carol.send("Chat action(bye) tr(0) lgn(100003) dlgid(ag_c1)");
        host.waitFor("Carol's leaving", 10000, () -> ChatScreens.rows(conversation)
                .contains("system: " + conversation.getString(R.string.user_has_leaved_chat_sys_msg, "Carol White")));
        // Once Carol has left, the title names only the remaining member.
        assertEquals("Bob Jones", conversation.getSupportActionBar().getTitle());

        ChatScreens.contextMenu(host, chats, "ag_c1", R.string.menu_close);
        chats = ChatScreens.rotate(host, chats);
        AlertDialog dialog = ChatScreens.dialog(host, chats, "leave-chat-confirmation");
        // The confirmation dialog names the chat by its title, which here is Bob.
        assertEquals("Bob Jones", shadowOf(dialog).getTitle().toString());
        ChatScreens.ok(dialog);
        String left = bob.await(line -> line.startsWith("Chat action(leave)") && line.contains("actorId(100001)"), 5000);
        // The leave line carries Alice's display name in actorNick.
        assertEquals("Alice Smith", GateClient.value(left, "actorNick"));
        // The list is already empty right after OK. Removal from storage is awaited separately
        // below.
        assertEquals(0, ((ListView) chats.findViewById(R.id.lstChats)).getAdapter().getCount());
        host.waitFor("the chat gone from storage", 5000, () -> host.storage().getGroup("ag_c1") == null);
        bob.close();
        carol.close();
    }

    @Test
    public void markingAsSeenClearsTheUnreadCounters() throws Exception {
        GateClient bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c1) ids(100001)");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_c2) ids(100001&100003)");
        final ChatsActivity chats = ChatScreens.openChats(host);
        ChatScreens.waitForChat(host, chats, "ag_c1");
        ChatScreens.waitForChat(host, chats, "ag_c2");
        bob.send("Msg tr(0) text(one) lgn(100002) dlgid(ag_c1) msgId(b_1)");
        bob.send("Msg tr(0) text(two) lgn(100002) dlgid(ag_c2) msgId(b_2)");
        // Each chat's unread counter becomes visible and shows 1.
        host.waitFor("the unread counters", 10000, () -> unread(chats, "ag_c1").equals("1") && unread(chats, "ag_c2").equals("1"));
        IStorageService storage = host.storage();

        ChatScreens.contextMenu(host, chats, "ag_c1", R.string.menu_mark_all_as_seen);
        // The context-menu item clears only ag_c1. Its counter is hidden, so unread() returns "".
        assertEquals("", unread(chats, "ag_c1"));
        assertEquals("1", unread(chats, "ag_c2"));
        // The stored total drops from 2 to 1.
        host.waitFor("one chat read", 5000, () -> storage.getTotalUnreadCounter() == 1);
        // The options-menu item marks every chat as seen at once.
        AndroidHost.clickMenuItem(chats, R.id.chats_opts_menu_mark_all_chats_as_seen);
        assertEquals("", unread(chats, "ag_c2"));
        host.waitFor("all read", 5000, () -> storage.getTotalUnreadCounter() == 0);

        // A voice message stays unread until played, or until its chat is marked as seen.
        storage.addMessage(new Message("b_3", new Contact("100002", "Bob Jones"), "", "ag_c1", System.currentTimeMillis(),
                MessageType.VOICE, MessageDirection.INCOMING, 2000, 500, true, true, false, MessageVoiceStatus.COMPLETE, false));
        // Three rows are the date, Bob's text "one", and the voice message.
        final ConversationActivity conversation = ChatScreens.openChat(host, chats, "ag_c1");
        host.waitFor("the messages", 10000, () -> ChatScreens.rows(conversation).size() == 3);
        // The check is identity against the images store's shared unread drawable.
        assertSame(PTTApp.getInstance().getImagesStore().getMessageUnreadStatus(), ChatScreens.status(conversation, 2));
        AndroidHost.clickMenuItem(conversation, R.id.conversation_opts_menu_mark_all_as_seen);
        // Marking the chat as seen removes the voice row's status icon altogether.
        assertNull(ChatScreens.status(conversation, 2));
        host.waitFor("the voice message read", 5000, () -> storage.getTotalUnreadCounter() == 0);
        bob.close();
    }

    /** A chat row's unread counter, or "" while it is hidden. */
    private String unread(ChatsActivity chats, String chatId) {
        TextView counter = (TextView) ChatScreens.chatRow(host, chats, chatId).findViewById(R.id.chats_list_unread_counter);
        // A hidden counter reads as "", whatever text it still holds.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    /** The group info list's rows as the list has been told of them: separator titles and nicks. */
    private static List<String> groupInfoRows(GroupInfoActivity info) {
        // The pull-to-refresh view wraps the actual ListView, which carries the headers and
        // footers.
        ListView list = ((PullToRefreshListView) info.findViewById(R.id.groupInfoListParticipants)).getRefreshableView();
        List<String> rows = new ArrayList<String>();
        // Header and footer views are skipped. Positions count from the first header, so rows run
        // from the header count to the count minus the footers.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Rows are drawn by the list's own adapter at list positions. Passing a null
            // convertView forces a fresh view each time.
            View row = list.getAdapter().getView(i, null, list);
            // Separator rows have no nick view, so their type title is read instead.
            TextView label = (TextView) (row.findViewById(R.id.group_info_user_nick) != null
                    ? row.findViewById(R.id.group_info_user_nick) : row.findViewById(R.id.group_info_user_type_separator));
            rows.add(label.getText().toString());
        }
        return rows;
    }
}
