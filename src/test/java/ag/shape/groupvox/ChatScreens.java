package ag.shape.groupvox;

import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.gate_service.IGateService;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.ConversationActivity;
import ag.shape.groupvox.visual.CreateChatActivity;
import ag.shape.groupvox.visual.base.PTTBaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** The chat screens as the user reaches them, for the chat tests: the chats list, its rows and menus, a conversation. */
final class ChatScreens {

    private ChatScreens() {
    }

    /**
     * Alice is signed in and past the intro; the chats list opens and logs in at the gate, which
     * stops its connection animation and enables the items that need the gate.
     */
    static ChatsActivity openChats(AndroidHost host) {
        return openChats(host, "100001", "Alice Smith");
    }

    static ChatsActivity openChats(AndroidHost host, String userId, String name) {
        ISettings settings = host.signIn(userId, name);
        settings.setBooleanProperty(BooleanSettingKeys.WHAT_IS_GROUPVOX_ALREADY_SHOWN, true);
        return loggedIn(host, host.start(ChatsActivity.class));
    }

    /** Turns the device on the chats list; the new list logs in at the gate again. */
    static ChatsActivity rotate(AndroidHost host, ChatsActivity chats) {
        return loggedIn(host, host.rotate(chats));
    }

    private static ChatsActivity loggedIn(AndroidHost host, final ChatsActivity chats) {
        // The login stops the gate animation and enables the items that need the gate.
        host.waitFor("gate login", 15000, () -> AndroidHost.optionsMenu(chats).findItem(R.id.chats_opts_menu_new).isEnabled()
                && chats.findViewById(R.id.imgGateConnectionAnimationPanel).getVisibility() == View.GONE);
        return chats;
    }

    /** Picks New chat in the chats list's menu; the new-chat screen opens on the tab given by its title. */
    static CreateChatActivity openNewChat(AndroidHost host, ChatsActivity chats, int tabTitle) {
        host.closeFinished();
        AndroidHost.clickMenuItem(chats, R.id.chats_opts_menu_new);
        final CreateChatActivity create = (CreateChatActivity) host.startNext();
        host.waitFor("the new-chat screen's storage", 10000, () -> AndroidHost.settingsOf(create) != null);
        ActionBar bar = create.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (create.getString(tabTitle).equals(String.valueOf(bar.getTabAt(i).getText()))) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
        return create;
    }

    /** The row of a friends or Facebook groups list that shows this name, once it does. */
    static View listRow(AndroidHost host, Activity screen, int listId, String name) {
        final ListView list = (ListView) screen.findViewById(listId);
        final View[] row = new View[1];
        host.waitFor(name + " in the list", 10000, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View view = list.getAdapter().getView(i, null, list);
                TextView label = (TextView) (view.findViewById(R.id.new_friend_nick) != null
                        ? view.findViewById(R.id.new_friend_nick) : view.findViewById(R.id.new_group_topic));
                if (name.equals(label.getText().toString())) {
                    row[0] = view;
                    view.setTag(R.id.lstItems, i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    /** Taps the row of a friends list (ticking or unticking the friend) or of a Facebook groups list, by the name it shows. */
    static void tapRow(AndroidHost host, Activity screen, int listId, String name) {
        ListView list = (ListView) screen.findViewById(listId);
        View row = listRow(host, screen, listId, name);
        if (row.findViewById(R.id.new_friend_content_panel) != null) {
            row.findViewById(R.id.new_friend_content_panel).performClick();
        } else {
            int position = (Integer) row.getTag(R.id.lstItems);
            list.performItemClick(row, position, position);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog a screen shows under this fragment tag, once it shows it. */
    static AlertDialog dialog(AndroidHost host, FragmentActivity screen, String tag) {
        final DialogFragment[] fragment = new DialogFragment[1];
        host.waitFor("dialog " + tag, 5000, () -> (fragment[0] = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(tag)) != null && fragment[0].getDialog() != null);
        return (AlertDialog) fragment[0].getDialog();
    }

    /** Presses a dialog's OK button and lets the screen act on it. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chats list's position of a chat, once the list shows it. */
    static int waitForChat(AndroidHost host, ChatsActivity chats, String chatId) {
        final ListView list = (ListView) chats.findViewById(R.id.lstChats);
        final int[] position = new int[1];
        host.waitFor("chat " + chatId + " in the list", 10000, () -> (position[0] = positionOf(list, chatId)) >= 0);
        return position[0];
    }

    /** Waits until the chats list knows a chat's members: as many as given, besides the user. */
    static void waitForMembers(AndroidHost host, ChatsActivity chats, String chatId, int count) {
        final ListView list = (ListView) chats.findViewById(R.id.lstChats);
        host.waitFor("the members of " + chatId, 10000, () -> positionOf(list, chatId) >= 0
                && ((Group) list.getAdapter().getItem(positionOf(list, chatId))).getParticipants().size() == count);
    }

    private static int positionOf(ListView list, String chatId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (chatId.equals(((Group) adapter.getItem(i)).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** A row of the chats list as the list draws it. */
    static View chatRow(AndroidHost host, ChatsActivity chats, String chatId) {
        ListView list = (ListView) chats.findViewById(R.id.lstChats);
        int position = waitForChat(host, chats, chatId);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a chat's row; its conversation opens. */
    static ConversationActivity openChat(AndroidHost host, ChatsActivity chats, String chatId) {
        int position = waitForChat(host, chats, chatId);
        ((ListView) chats.findViewById(R.id.lstChats)).performItemClick(chatRow(host, chats, chatId), position, position);
        final ConversationActivity conversation = (ConversationActivity) host.startNext();
        host.waitFor("the conversation's storage", 10000, () -> AndroidHost.settingsOf(conversation) != null);
        return conversation;
    }

    /** Long-presses a chat's row and picks an item of the context menu that opens, by its title. */
    static void contextMenu(AndroidHost host, ChatsActivity chats, String chatId, int titleRes) {
        final ListView list = (ListView) chats.findViewById(R.id.lstChats);
        final int position = waitForChat(host, chats, chatId);
        host.waitFor("the row laid out", 5000, () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String title = chats.getString(titleRes);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** The gate service a screen is bound to, or null before it is. */
    static IGateService gateOf(PTTBaseActivity screen) {
        return AndroidHost.field(PTTBaseActivity.class, screen, "mBoundGateService");
    }

    /** Scrolls a list to its top or its end, pulls it on with the finger and lets go. */
    static void pull(PullToRefreshListView view, boolean fromEnd) {
        ListView list = view.getRefreshableView();
        list.setSelection(fromEnd ? list.getCount() - 1 : 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        float step = fromEnd ? -30 : 30;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y + 20 * step, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The conversation's rows as the list draws them: "date", "text <nick>: <text>", "voice <nick>", "system: <text>"; a compact row has no nick. */
    static List<String> rows(ConversationActivity conversation) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < messages(conversation).getCount(); i++) {
            View row = row(conversation, i);
            if (row.findViewById(R.id.message_date_separator) != null) {
                rows.add("date");
            } else if (row.findViewById(R.id.message_system_text) != null) {
                rows.add("system: " + text(row, R.id.message_system_text));
            } else {
                String nick = row.findViewById(R.id.message_nick) != null ? " " + text(row, R.id.message_nick) : "";
                rows.add(row.findViewById(R.id.message_text) != null ? "text" + nick + ": " + text(row, R.id.message_text)
                        : "voice" + nick);
            }
        }
        return rows;
    }

    /** The drawn row of the conversation's i-th item. */
    static View row(ConversationActivity conversation, int i) {
        return messages(conversation).getView(i, null, null);
    }

    private static ListAdapter messages(ConversationActivity conversation) {
        ListAdapter adapter = ((PullToRefreshListView) conversation.findViewById(R.id.lstConversations)).getRefreshableView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The status icon beside a conversation row's time. */
    static Drawable status(ConversationActivity conversation, int i) {
        return ((TextView) row(conversation, i).findViewById(R.id.message_time_with_status)).getCompoundDrawables()[0];
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
