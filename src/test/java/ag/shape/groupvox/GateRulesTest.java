/*
 * Exercises the gate's command-line rules directly and then through the app. ProtocolCommand
 * parsing and escaping, ExtOptsParser splitting of extOpts and ids values, and malformed lines are
 * checked without a gate. The last two tests start the gate and log in a second client. They then
 * watch how the app stores the members of a joined chat and how it pages fb group members in the
 * group info list.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ag.shape.groupvox.gate_service.net.protocol.ExtOptsParser;
import ag.shape.groupvox.gate_service.net.protocol.ProtocolCommand;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.GroupInfoActivity;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the gate's command lines and of how the app reads what the gate says about chats. */
@RunWith(RobolectricTestRunner.class)
public class GateRulesTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void aLineParsesIntoTypedValuesAndEscapedTextComesBackWhole() {
        // The text holds each character the escape rule changes: parentheses, backslash, bar,
        // newline and carriage return.
        String text = "a (b) c\\d|e\nf\rg";
        ProtocolCommand cmd = new ProtocolCommand("Msg  id(7) text(" + ProtocolCommand.escape(text)
                + ") code(30) size(12) end(TRUE) extOpts(status=start)");
        assertEquals("Msg", cmd.getName());
        assertEquals(text, cmd.getText());
        // Escaping puts a backslash before each parenthesis, doubles a backslash, and writes \l
        // for the bar and \n and \r for the line breaks.
        assertEquals("a \\(b\\) c\\\\d\\le\\nf\\rg", ProtocolCommand.escape(text));
        assertEquals(30, cmd.getCode());
        assertEquals(12, cmd.getIntParam("size"));
        // end(TRUE) reads as FALSE, so the upper-case spelling is not taken as true.
        assertEquals(Boolean.FALSE, cmd.getParam("end"));
        // Fields missing from the line fall back to defaults (direction true, time 0), while a
        // missing message id throws instead.
        assertTrue(cmd.getDirection());
        assertEquals(0, cmd.getTime());
        assertThrows(IllegalArgumentException.class, cmd::getMsgId);
        // A raw '(' or '|' is taken as it is; an unknown name leaves the command nameless.
        assertEquals("x(y|z", new ProtocolCommand("Alert msg(x(y|z)").getMsg());
        assertNull(new ProtocolCommand("Hello id(1)").getName());
    }

    @Test
    public void malformedLinesAreRejected() {
        // Each line must make the constructor throw; among them are an unknown escape, an unclosed
        // value, params not split by a space, a non-numeric size and a trailing backslash.
        for (String line : new String[] {"Msg text(a\\qb)", "Msg text(abc", "Msg id(1)x(2)", "Msg size(big)",
                "Err code(300) desc(x)", "Msg i-d(1)", "Msg text(a\\"}) {
            assertThrows(line, RuntimeException.class, () -> new ProtocolCommand(line));
        }
    }

    @Test
    public void extOptsAndIdListsSplitAsTheGateWritesThem() {
        // A value may hold spaces, colons, '?' and '=', so only the first '=' splits; with a
        // repeated key the last value wins.
        Hashtable<String, String> opts = ExtOptsParser.parseToHashtable("uploadUrl=h:80/up?a=b c&downloadUrl=d&status=x&status=start");
        assertEquals("h:80/up?a=b c", opts.get("uploadUrl"));
        assertEquals("d", opts.get("downloadUrl"));
        assertEquals("start", opts.get("status"));
        assertTrue(ExtOptsParser.parseToHashtable("").isEmpty());
        // A piece without '=' throws in the table form, while parseToList keeps such a bare piece
        // as its own value.
        assertThrows(StringIndexOutOfBoundsException.class, () -> ExtOptsParser.parseToHashtable("a=1&b"));
        assertEquals(Arrays.asList("1", "b", "3"), ExtOptsParser.parseToList("a=1&b&c=3"));

        // parseIds needs the ids= prefix and then '&'-separated id|name pairs; without the prefix
        // it returns an empty table, and a pair with no bar throws.
        Hashtable<String, String> ids = ExtOptsParser.parseIds("ids=100001|Alice Smith&100002|Bob Jones");
        assertEquals("Alice Smith", ids.get("100001"));
        assertEquals("Bob Jones", ids.get("100002"));
        assertTrue(ExtOptsParser.parseIds("100001|Alice Smith").isEmpty());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ExtOptsParser.parseIds("ids=100001"));
    }

    @Test
    public void aJoinNamesEveryMemberEvenOnesTheAppHasNotMet() throws Exception {
        host.startGate();
        GateClient bob = GateClient.login("100002");
        ChatsActivity chats = ChatScreens.openChats(host);
        // Dave is no friend of Alice's: the join is the first the app hears of him.
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(ag_d) ids(100001&100004)");
        // The create reaches the app only through the gate, so the test polls storage until the
        // chat appears.
        host.waitFor("the new chat", 10000, () -> host.storage().getGroup("ag_d") != null);
        Set<String> members = new HashSet<String>();
        for (Contact member : host.storage().getGroup("ag_d").getParticipants()) {
            members.add(member.getNick());
        }
        assertEquals(new HashSet<String>(Arrays.asList("Bob Jones", "Dave Brown")), members);
        // The member unknown before the join is also saved as a contact, under the name the join
        // gave.
        assertEquals("Dave Brown", host.storage().getContact("100004").getNick());
        ChatScreens.waitForChat(host, chats, "ag_d");
        bob.close();
    }

    @Test
    public void aFullPageOfFacebookMembersShowsAndLeavesPullingOn() throws Exception {
        host.startGate();
        GateClient bob = GateClient.login("100002");
        bob.send("Chat action(create) tr(0) lgn(100002) dlgid(fbg1)");
        ChatsActivity chats = ChatScreens.openChats(host);
        ChatScreens.waitForMembers(host, chats, "fbg1", 1);
        ChatScreens.contextMenu(host, chats, "fbg1", R.string.menu_group_info);
        final GroupInfoActivity info = (GroupInfoActivity) host.startNext();
        host.waitFor("the gate", 10000, () -> ChatScreens.gateOf(info) != null);
        StringBuilder page = new StringBuilder("ids=");
        // Builds one page of 50 id|name pairs, with ids 200000 to 200049.
        for (int i = 0; i < 50; i++) {
            page.append(i > 0 ? "&" : "").append(200000 + i).append("|Member ").append(i);
        }
        // The join is fed straight into the screen's gate binding, as if the gate had sent it.
        ChatScreens.gateOf(info).simulateCommandFromGate("Chat action(join) type(fb) dlgid(fbg1) ids(" + page + ") lgn(100001)");
        host.waitFor("the page", 5000, () -> true);

        PullToRefreshListView list = (PullToRefreshListView) info.findViewById(R.id.groupInfoListParticipants);
        ListView rows = list.getRefreshableView();
        // The chat's own members (a separator and Bob), then a separator and the page.
        assertEquals(2 + 1 + 50, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        // A full page leaves pulling from the end on so that more members can load, and no refresh
        // is left running.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, list.getMode());
        assertFalse(list.isRefreshing());
        bob.close();
    }
}
