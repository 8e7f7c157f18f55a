/*
 * Checks how the chats list is ordered, how a conversation's rows are grouped, and how stored
 * chats are looked up and merged. The first two tests build ChatsAdapterData and
 * ConversationAdapterData from plain model objects, with no screen. The third writes contacts and
 * chats through host storage and waits for them to appear. It then checks single-participant
 * lookup and mergeGroups. The helpers at the end build groups and messages with fixed fields and
 * compute noon times for two days.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageDisplayType;
import ag.shape.groupvox.model.MessageFactory;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.visual.adapters.chats.ChatsAdapterData;
import ag.shape.groupvox.visual.adapters.conversation.ConversationAdapterData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the chats list, a conversation's rows and the stored chats keep. */
@RunWith(RobolectricTestRunner.class)
public class ListAndStorageRulesTest {

    @Test
    public void chatsStayNewestFirstAndEqualTimesKeepTheirOrder() {
        ChatsAdapterData chats = new ChatsAdapterData();
        // Sorted by last-modified time, newest first; b and d both have 300 and keep their input
        // order.
        chats.fillItems(Arrays.asList(chat("a", 100), chat("b", 300), chat("c", 200), chat("d", 300)));
        assertEquals("b d c a", ids(chats));
        chats.addItem(chat("e", 300));
        chats.addItem(chat("f", 150));
        // Added items slot in by time: e at 300 goes after the earlier b and d, and f at 150 goes
        // between c at 200 and a at 100.
        assertEquals("b d e c f a", ids(chats));
        // A message makes its chat the newest.
        chats.updateLastModified("a");
        // After the update, a sorts ahead of every other chat, including those at 300.
        assertEquals("a b d e c f", ids(chats));
    }

    @Test
    public void aConversationGetsADateRowPerDayAndCompactRowsForTheSameAuthor() {
        // Noon on two adjacent days keeps offsets of a few seconds on the same day in any time
        // zone.
        long day1 = noon(-1);
        long day2 = noon(0);
        Message bob1 = text("100002", "Bob Jones", day1);
        Message bob2 = text("100002", "Bob Jones", day1 + 1000);
        Message left = MessageFactory.newSystemMessageLeaveChat("Carol White", "ag_c1", day1 + 2000);
        Message bobVoice = new Message("v1", new Contact("100002", "Bob Jones"), "", "ag_c1", day1 + 3000, MessageType.VOICE);
        Message alice = text("100001", "Alice Smith", day2);
        Message aliceVoice = new Message("v2", new Contact("100001", "Alice Smith"), "", "ag_c1", day2 + 1000, MessageType.VOICE);
        ConversationAdapterData rows = new ConversationAdapterData();
        rows.fillItems(Arrays.asList(bob1, bob2, left, bobVoice, alice));
        rows.addItem(aliceVoice);
        rows.addItem(text("100002", "Bob Jones", day2 + 2000));

        List<MessageDisplayType> types = new ArrayList<MessageDisplayType>();
        for (int i = 0; i < rows.getItemsCount(); i++) {
            types.add(rows.getItem(i).getDisplayType());
        }
        // A date row starts each day, and the first row of a run by one author is full while later
        // ones are compact. The system message breaks the run, so the voice message after it is
        // full again. A text after another author's row is full.
        assertEquals(Arrays.asList(MessageDisplayType.DISPLAY_DATE_SEPARATOR, MessageDisplayType.DISPLAY_TEXT_FULL,
                MessageDisplayType.DISPLAY_TEXT_COMPACT, MessageDisplayType.DISPLAY_SYSTEM, MessageDisplayType.DISPLAY_VOICE_FULL,
                MessageDisplayType.DISPLAY_DATE_SEPARATOR, MessageDisplayType.DISPLAY_TEXT_FULL, MessageDisplayType.DISPLAY_VOICE_COMPACT,
                MessageDisplayType.DISPLAY_TEXT_FULL), types);
        // Row 5 is the second date separator, and it carries the time of the new day's first
        // message.
        assertEquals(day2, rows.getItem(5).getCreationDateUTC());

        // Playing on goes to the next voice message, past texts and days; the last one has none.
        assertEquals(bobVoice, rows.getNextVoiceMessage(bob1));
        assertEquals(aliceVoice, rows.getNextVoiceMessage(bobVoice));
        assertNull(rows.getNextVoiceMessage(aliceVoice));

        // A new avatar reaches every row of its author.
        rows.updateAvatar("100002", "h2");
        // getLastItem is the text added last, so the update also reaches rows added after
        // fillItems.
        for (Message message : Arrays.asList(bob1, bob2, bobVoice, rows.getLastItem())) {
            assertEquals("h2", message.getAuthor().getAvatarHash());
        }
    }

    @Test
    public void theOneToOneChatIsFoundAndASyncReplacesOnlyItsOwnType() {
        // A host is made here only for its storage.
        IStorageService storage = new AndroidHost().storage();
        Contact bob = new Contact("100002", "Bob Jones", ContactType.PTT);
        Contact carol = new Contact("100003", "Carol White", ContactType.PTT);
        storage.addContact(bob);
        storage.addContact(carol);
        storage.addGroup(group("ag_bob", GroupType.PTT, "", 1, bob));
        storage.addGroup(group("ag_both", GroupType.PTT, "", 1, bob, carol));
        storage.addGroup(group("ag_trip", GroupType.PTT, "Trip", 1, carol));
        storage.addGroup(group("fbg1", GroupType.FACEBOOK, "Hiking club", 0));
        // Waits until the last added group can be read back before querying.
        waitFor(storage, "fbg1");

        // Only ag_bob has exactly that one member with an empty topic; ag_both has two members.
        assertEquals("ag_bob", storage.getGroupWithSingleParticipant("100002", "").getId());
        // The third contact's only single-member chat has the topic Trip, so a lookup with an
        // empty topic finds nothing.
        assertNull(storage.getGroupWithSingleParticipant("100003", ""));
        assertEquals("ag_trip", storage.getGroupWithSingleParticipant("100003", "Trip").getId());

        // The gate's list of PTT chats: one kept with a new topic, one new; the others of that type go.
        storage.mergeGroups(GroupType.PTT, Arrays.asList(group("ag_bob", GroupType.PTT, "Bob's", 0), group("ag_new", GroupType.PTT, "", 1)));
        // The new chat appearing shows that the merge has been applied.
        waitFor(storage, "ag_new");
        assertNull(storage.getGroup("ag_both"));
        assertNull(storage.getGroup("ag_trip"));
        // A merge of PTT chats leaves the group of another type untouched.
        assertEquals("Hiking club", storage.getGroup("fbg1").getTopic());
        Group kept = storage.getGroup("ag_bob");
        assertEquals("Bob's", kept.getTopic());
        // The kept chat keeps its stored privilege 1 and its members, though the incoming copy had
        // privilege 0 and none; only the topic comes from the copy.
        assertEquals(1, kept.getPrivilege());
        assertEquals(Arrays.asList(bob), kept.getParticipants());
        assertEquals(2, storage.getGroupsCount(GroupType.PTT));
    }

    private static void waitFor(IStorageService storage, String groupId) {
        // A new host is used only for its waitFor polling.
        new AndroidHost().waitFor("group " + groupId, 5000, () -> storage.getGroup(groupId) != null);
    }

    private static Group chat(String id, long lastModified) {
        // Only the id and the last-modified time vary, and the list order depends on the time.
        return new Group(id, GroupType.PTT, new ArrayList<Contact>(), "", lastModified, "", "", 1, 0);
    }

    private static Group group(String id, GroupType type, String topic, int privilege, Contact... members) {
        return new Group(id, type, new ArrayList<Contact>(Arrays.asList(members)), topic, 1000, "", "h", privilege, 0);
    }

    private static String ids(ChatsAdapterData chats) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < chats.getItemsCount(); i++) {
            ids.append(i > 0 ? " " : "").append(chats.getItem(i).getId());
        }
        return ids.toString();
    }

    private static Message text(String authorId, String nick, long time) {
        return new Message("t" + time, new Contact(authorId, nick), "hi", "ag_c1", time, MessageType.TEXT);
    }

    /** Noon of today plus the given days, in the device's time zone. */
    private static long noon(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Hour and minute are set to 12:00; seconds stay as they were, which is enough since both
        // days only need times in the middle of the day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        return day.getTimeInMillis();
    }
}
