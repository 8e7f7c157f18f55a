/*
 * Checks how GCM pushes become system notifications under Robolectric. Each push is a RECEIVE
 * broadcast to the app's package. The tests then look in the shadow NotificationManager for the
 * chat notification (tag NEW_MESSAGE_TAG, id 1) or the info notification (untagged, id 0). Every
 * test shares one AndroidHost, closed after it, which signs in, stores chats, starts screens and
 * waits on conditions within a timeout. Further tests cover the warning shown at each gate session
 * while no push token is stored, how PTTGCMCommand parses push extras and picks the author's name,
 * and how NotificationCenter rings and vibrates only for the first message of a burst.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.push_service.PTTGCMCommand;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.NotificationCenter;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.ConversationActivity;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.dialogs.PushNotAvailableDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushAndNotificationsTest {

    /**
     * Chat notifications are looked up under this tag with id 1. In the burst test the second
     * message lands on the same tag and id, replacing the first.
     */
    private static final String NEW_MESSAGE_TAG = "groupvox-new-message";

    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is read again before each test, because Robolectric gives each test a fresh application
     * and so a fresh notification manager.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void notificationManager() {
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushesBecomeNotificationsAndEarlyOnesWaitForStorage() {
        // The push starts the service, whose storage binding answers only later on the main thread:
        // the push waits in the service's queue until then.
        push(chatMessage("m1", "200002", "hello").putExtra("nick", "Bob").putExtra("badge", "2"));
        // Skip any other service the broadcast started until GCMIntentService's start turns up. If
        // none does, getNextStartedService returns null and getComponent throws, which fails the
        // test.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!GCMIntentService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric records service starts but does not run them, so the service is built from
        // the recorded intent and its lifecycle is driven by hand, onCreate before onStartCommand.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).get();
        service.onCreate();
        service.onStartCommand(started, 0, 1);
        // The main looper is not idled during this sleep, so the storage binding cannot answer
        // yet. Zero notifications shows the push is still queued rather than dropped or handled
        // early.
        sleep(300);
        assertEquals(0, notifications.size());

        host.waitFor("new-message notification", 10000, () -> notifications.getNotification(NEW_MESSAGE_TAG, 1) != null);
        Notification n = notifications.getNotification(NEW_MESSAGE_TAG, 1);
        // The title is the app name followed by the "badge" extra in parentheses, so badge "2"
        // gives "<app name> (2)". The text is the nick, a colon and the body.
        assertEquals(app.getString(R.string.app_name) + " (2)", text(n, Notification.EXTRA_TITLE));
        assertEquals("Bob: hello", text(n, Notification.EXTRA_TEXT));

        // An intent carrying only "alert" parses as a system message (see
        // pushCommandNeedsAnAlertOrEveryChatKey) and shows as the untagged notification with id 0.
        push(new Intent().putExtra("alert", "Server maintenance at noon"));
        host.waitFor("info notification", 10000, () -> notifications.getNotification(0) != null);
        assertEquals("Server maintenance at noon", text(notifications.getNotification(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutPushTokenTheGateSessionWarnsUntilToldNotTo() {
        final ISettings settings = host.signIn("100001", "Alice Smith");
        final ChatsActivity chats = host.start(ChatsActivity.class);
        // The test waits for a real token first so that clearing it below is an observable change.
        host.waitFor("push token", 10000, () -> !settings.getStringProperty(StringSettingKeys.PUSH_TOKEN).isEmpty());
        // A GCM error clears the token.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        host.waitFor("token cleared", 10000, () -> settings.getStringProperty(StringSettingKeys.PUSH_TOKEN).isEmpty());
        // The gate must be bound before the test can simulate gate commands on it.
        host.waitFor("gate bound", 10000, () -> ChatScreens.gateOf(chats) != null);

        // Each gate session (its "Id" with a session id) sends the empty token and warns,
        // until the warning is accepted with its box ticked.
        for (boolean tick : new boolean[] { false, true }) {
            // The same session id is sent both times. The first pass leaves the box unticked, so
            // the warning must come back. The second pass ticks it, which stops later warnings.
            ChatScreens.gateOf(chats).simulateCommandFromGate("Id sid(s1)");
            host.waitFor("warning", 5000, () -> chats.getSupportFragmentManager().findFragmentByTag("pushNotAvailable-alert") != null);
            final PushNotAvailableDialog warning = (PushNotAvailableDialog) chats.getSupportFragmentManager().findFragmentByTag("pushNotAvailable-alert");
            host.waitFor("warning shown", 5000, () -> warning.getDialog() != null);
            AlertDialog dialog = (AlertDialog) warning.getDialog();
            assertEquals(app.getString(R.string.push_not_available_right_now),
                    ((TextView) dialog.findViewById(R.id.do_not_show_again_alert_text)).getText().toString());
            ((CheckBox) dialog.findViewById(R.id.do_not_show_again_checkbox)).setChecked(tick);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The check compares against this warning instance rather than against null, so it
            // passes once this dialog is gone, whatever the tag finds afterwards.
            host.waitFor("warning closed", 5000, () -> chats.getSupportFragmentManager().findFragmentByTag("pushNotAvailable-alert") != warning);
            assertEquals(tick, settings.getBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_PUSH_NOT_AVAILABLE_ALERT));
        }
        // After the box was ticked, a new session (s2) must not bring the warning back.
        ChatScreens.gateOf(chats).simulateCommandFromGate("Id sid(s2)");
        // The condition is true at once. The call only lets the host do its waiting work before
        // the check that no warning appeared.
        host.waitFor("session handled", 1000, () -> true);
        assertNull(chats.getSupportFragmentManager().findFragmentByTag("pushNotAvailable-alert"));
    }

    @Test
    public void notificationsFollowSettingsOpenTheirScreenAndClearWithTheChatsList() throws PendingIntent.CanceledException {
        ISettings settings = host.signIn("100001", "Alice Smith");
        final IStorageService storage = host.storage();
        // Bob and group g1 are stored so the push can be tied to a known chat and contact. The
        // wait below makes sure both are readable first.
        storage.addContact(new Contact("200002", "Bob", ContactType.PTT));
        storage.addGroup(new Group("g1", GroupType.PTT, new ArrayList<Contact>(), "Team", 1L, "", "", 1, 0));
        host.waitFor("chat stored", 5000, () -> storage.getGroup("g1") != null && storage.getContact("200002") != null);
        // Vibration and a red LED are switched on so the notification's vibrate pattern and LED
        // colour can be checked against these settings.
        settings.setBooleanProperty(BooleanSettingKeys.NOTIFICATION_VIBRATE, true);
        settings.setStringProperty(StringSettingKeys.NOTIFICATION_LED_COLOR, "#FF0000");

        // A message to a stored chat: the nick comes from the stored contact, tapping opens the chat.
        push(chatMessage("m1", "200002", "hi").putExtra("dialogId", "g1"));
        host.waitFor("new-message notification", 10000, () -> notifications.getNotification(NEW_MESSAGE_TAG, 1) != null);
        Notification n = notifications.getNotification(NEW_MESSAGE_TAG, 1);
        assertEquals("Bob: hi", text(n, Notification.EXTRA_TEXT));
        // "#FF0000" becomes the ARGB value 0xFFFF0000, with full alpha added in front of red FF,
        // green 00, blue 00.
        assertEquals(0xFFFF0000, n.ledARGB);
        assertNotNull(n.vibrate);
        // String.valueOf turns the sound Uri into a string, or into "null" when there is none, for
        // comparison with the stored ringtone.
        assertEquals(settings.getStringProperty(StringSettingKeys.NOTIFICATION_RINGTON), String.valueOf(n.sound));
        // Firing the tap intent should open ConversationActivity with g1 as the first entry of its
        // "groups" extra.
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("g1", open.<Group>getParcelableArrayListExtra("groups").get(0).getId());

        // The info notification opens the chats list.
        push(new Intent().putExtra("alert", "Welcome"));
        host.waitFor("info notification", 10000, () -> notifications.getNotification(0) != null);
        notifications.getNotification(0).contentIntent.send();
        assertEquals(ChatsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Opening the chats list clears them.
        host.start(ChatsActivity.class);
        // The check is immediate after start, so clearing happens while the chats list starts, not
        // later.
        assertEquals(0, notifications.size());

        // Nothing for the chat that is open (the pushes are handled in order, so once the
        // alert after it shows, the message has been skipped).
        host.start(ConversationActivity.class, open);
        // The alert is pushed straight after the message. Because pushes are handled in order,
        // waiting for the alert proves the message was already processed.
        push(chatMessage("m2", "200002", "again").putExtra("dialogId", "g1"));
        push(new Intent().putExtra("alert", "After"));
        host.waitFor("alert after the message", 10000, () -> notifications.getNotification(0) != null);
        assertNull(notifications.getNotification(NEW_MESSAGE_TAG, 1));

        // Nothing at all while notifications are off.
        settings.setBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED, false);
        // A different contact, whose chat is not open, shows that the disabled setting alone
        // blocks the notification.
        push(chatMessage("m3", "300003", "elsewhere"));
        push(new Intent().putExtra("alert", "Off"));
        // There is nothing positive to wait for when nothing should appear, so a fixed sleep plus
        // a trivially true wait gives the pushes time to be handled.
        sleep(500);
        host.waitFor("pushes handled", 1000, () -> true);
        assertNull(notifications.getNotification(NEW_MESSAGE_TAG, 1));
        // The info notification still reads "After", which shows the "Off" alert never replaced
        // it.
        assertEquals("After", text(notifications.getNotification(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void pushCommandNeedsAnAlertOrEveryChatKey() {
        // Taking away any single one of these five keys must make parsing fail. The key is passed
        // as the assertion message, so a failure names the missing key.
        for (String key : new String[] { "msgId", "contactId", "contentType", "tr", "login" }) {
            Intent partial = chatMessage("m1", "200002", "hi");
            partial.removeExtra(key);
            assertThrows(key, IllegalArgumentException.class, () -> new PTTGCMCommand(partial));
        }
        // An empty intent has neither an alert nor the chat keys, and is rejected too.
        assertThrows(IllegalArgumentException.class, () -> new PTTGCMCommand(new Intent()));

        PTTGCMCommand alert = new PTTGCMCommand(new Intent().putExtra("alert", "Hi all"));
        assertTrue(alert.isSystemMessage());
        assertEquals("Hi all", alert.getSystemMessageText());

        // The body is null, yet a VOICE content type still parses. The badge string "3" is parsed
        // to the number 3.
        PTTGCMCommand voice = new PTTGCMCommand(chatMessage("m1", "200002", null).putExtra("contentType", "VOICE")
                .putExtra("dialogId", "g1").putExtra("badge", "3"));
        Message msg = voice.getMessage();
        assertEquals(MessageType.VOICE, msg.getType());
        assertEquals("m1", msg.getId());
        assertEquals("g1", msg.getGroupId());
        assertEquals(3, voice.getUnreadBadge());
        assertEquals(MessageType.TEXT, new PTTGCMCommand(chatMessage("m1", "200002", "hi")).getMessage().getType());
        // A badge that isn't a number, such as "many", gives 0 instead of an exception.
        assertEquals(0, new PTTGCMCommand(chatMessage("m1", "200002", "hi").putExtra("badge", "many")).getUnreadBadge());
    }

    @Test
    public void theAuthorIsNamedByTopicThenNickThenDisplayNameThenId() {
        // With no nick, display or topic, the author's nick falls back to the contactId, "200002".
        Intent push = chatMessage("m1", "200002", "hi");
        assertEquals("200002", new PTTGCMCommand(push).getMessage().getAuthor().getNick());
        push.putExtra("display", "B. Brown");
        assertEquals("B. Brown", new PTTGCMCommand(push).getMessage().getAuthor().getNick());
        // An empty topic does not count, so "Bob" from nick wins here. The non-empty "Team" set
        // next wins over everything.
        push.putExtra("nick", "Bob").putExtra("topic", "");
        assertEquals("Bob", new PTTGCMCommand(push).getMessage().getAuthor().getNick());
        push.putExtra("topic", "Team");
        assertEquals("Team", new PTTGCMCommand(push).getMessage().getAuthor().getNick());
    }

    @Test
    public void aBurstOfMessagesRingsAndVibratesOnlyOnce() {
        ISettings settings = host.signIn("100001", "Alice Smith");
        settings.setBooleanProperty(BooleanSettingKeys.NOTIFICATION_VIBRATE, true);
        settings.setStringProperty(StringSettingKeys.NOTIFICATION_RINGTON, "content://media/internal/audio/media/7");
        Contact bob = new Contact("200002", "Bob");
        NotificationCenter center = NotificationCenter.getInstance();

        // The first argument is the unread count shown in the title (2 gives "(2)" below). A voice
        // message with a null body is described by the new_voice_message string.
        center.createNewMessageNotification(1, new Message("m1", bob, null, "g1", 1L, MessageType.VOICE), null, settings);
        Notification first = notifications.getNotification(NEW_MESSAGE_TAG, 1);
        assertEquals("Bob: " + app.getString(R.string.new_voice_message), text(first, Notification.EXTRA_TEXT));
        assertEquals("content://media/internal/audio/media/7", String.valueOf(first.sound));
        assertNotNull(first.vibrate);
        // With null as the third argument, tapping opens the chats list rather than a
        // conversation.
        assertEquals(ChatsActivity.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        // An empty LED colour leaves FLAG_SHOW_LIGHTS unset on the second notification.
        settings.setStringProperty(StringSettingKeys.NOTIFICATION_LED_COLOR, "");
        center.createNewMessageNotification(2, new Message("m2", bob, "hi", "g1", 2L, MessageType.TEXT), null, settings);
        Notification second = notifications.getNotification(NEW_MESSAGE_TAG, 1);
        assertEquals(app.getString(R.string.app_name) + " (2)", text(second, Notification.EXTRA_TITLE));
        // The second notification of the burst carries no sound and no vibration, even though both
        // settings are still on.
        assertNull(second.sound);
        assertNull(second.vibrate);
        assertEquals(0, second.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    /**
     * The intent holds the five extras PTTGCMCommand requires, plus the body. Tests remove keys
     * from it or add more extras.
     */
    private static Intent chatMessage(String msgId, String contactId, String body) {
        return new Intent().putExtra("msgId", msgId).putExtra("contactId", contactId).putExtra("contentType", "text")
                .putExtra("tr", "0").putExtra("login", "100001").putExtra("body", body);
    }

    /** Delivers a GCM message as the GCM service does: a RECEIVE broadcast to the app's package. */
    private void push(Intent extras) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtras(extras));
        // Idling the main looper delivers the broadcast to the app's receivers before push
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Notification notification, String key) {
        // A missing extra becomes the string "null", so a failed comparison shows readable text
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep is turned into a test failure rather than being ignored.
            throw new AssertionError(e);
        }
    }
}
