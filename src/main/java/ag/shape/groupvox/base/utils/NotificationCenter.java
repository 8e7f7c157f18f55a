/*
 * Posts status-bar notifications through one lazily created instance: a notification for each
 * incoming chat message and a notification for informational text. Both are skipped when the
 * notifications-enabled setting is off. createNewMessageNotification also skips muted groups and
 * messages for the conversation currently on screen, then builds the notification. It shares
 * setNotificationSettings with createInfoNotification to apply the ringtone, vibration and LED
 * settings. The time of the last message notification is kept across calls, so a burst of messages
 * within two seconds updates the notification silently.
 */
package ag.shape.groupvox.base.utils;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.visual.ChatsActivity;
import ag.shape.groupvox.base.visual.ConversationActivity;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import org.apache.commons.lang.StringUtils;

/**
 * Responsible for showing notifications about:
 * - New messages (all mediums)
 * - System message
 */
@SuppressWarnings("deprecation")
public class NotificationCenter {

    /**
     * LED blink pattern applied only when a LED color is configured: 300 ms on, 8000 ms off.
     */
    private static final int LED_ON_MS = 300;
    private static final int LED_OFF_MS = 8000;

    /**
     * Assigned to Notification.vibrate, which the platform reads as alternating off/on durations
     * in ms starting with a delay: here a 100 ms pause, then a 500 ms buzz.
     */
    private static final long mVibrationValues[] = {100, 500};

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static NotificationCenter mInstance;
    /**
     * Large icon for info notifications, taken once from the app icon in the constructor; message
     * notifications use the author's avatar instead.
     */
    private final Bitmap mSystemNotifLargeBitmap;

    /**
     * Wall-clock ms at which the last message notification was posted; read and written only by
     * createNewMessageNotification.
     */
    private long mLastNewMsNotifTime;
    private NotificationManager mNotificationManager;

    private NotificationCenter() {
        Logger.d("Initializing Notification Center");
        mNotificationManager = (NotificationManager) PTTApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mLastNewMsNotifTime = 0; // To be able to create the first notification!

        // The cast requires the app icon resource to be a bitmap drawable; any other drawable type
        // throws ClassCastException and no instance is created.
        BitmapDrawable bitmapDrawable = ((BitmapDrawable) PTTApp.getInstance().getResources().getDrawable(R.drawable.app_icon));
        mSystemNotifLargeBitmap = bitmapDrawable.getBitmap();
    }

    public static NotificationCenter getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationCenter();
        }
        return mInstance;
    }

    /**
     * Shows or replaces the single message notification. unreadCounter becomes the badge number,
     * and a null group makes a tap open the chats list instead of a conversation.
     */
    public void createNewMessageNotification(int unreadCounter, Message msg, Group group, ISettings settings) {
        if (!settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED)) {
            return;
        }
        if (group != null && group.isMute()) {
            // Mute rule for the group
            return;
        }
        // A message is dropped when its group id equals that of the ConversationActivity in front;
        // StringUtils.equals also treats two null ids as equal.
        final PTTBaseActivity activity = PTTApp.getInstance().getActiveActivity();
        if (activity != null && activity instanceof ConversationActivity) {
            ConversationActivity cActivity = (ConversationActivity) activity;
            Group cGroup = cActivity.getGroup();
            if (cGroup != null) {
                final String blockedGrpId = cGroup.getId();
                final String incomeGrpId = msg.getGroupId();
                if (StringUtils.equals(blockedGrpId, incomeGrpId)) {
                    Logger.d("Notification to active conversation, skipping it; grpId: " + incomeGrpId + ", topic: " + cGroup.getDisplayTopic());
                    return;
                }
            }
        }

        final Context context = PTTApp.getInstance();

        // The logic notes:
        //  - Ignore incoming message that comes at the same moment or 2 seconds back in time
        //  - Single ticket for first new message
        final boolean ignoreSoundAndVibrations = (System.currentTimeMillis() - mLastNewMsNotifTime) <= 2000;

        final String msgAuthor = msg.getAuthor().getDisplayName();
        final String contentTitle = context.getString(R.string.app_name);
        final String ticker;
        // Every non-TEXT type is shown as a voice message, in both the ticker and the body.
        if (msg.getType() == MessageType.TEXT) {
            ticker = msgAuthor + ": " + msg.getText();
        } else {
            ticker = msgAuthor + ": " + context.getString(R.string.new_voice_message);
        }
        final String contentText;
        if (msg.getType() == MessageType.TEXT) {
            contentText = msg.getText();
        } else {
            contentText = context.getString(R.string.new_voice_message);
        }

        final Intent notificationIntent;
        if (group == null) {
            notificationIntent = new Intent(context, ChatsActivity.class);
        } else {
            notificationIntent = PTTBaseActivity.createIntentWithGroupParameter(context, ConversationActivity.class, group);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT with request code 0 replaces the previous pending intent, so a tap
        // opens the target of the latest message. The author is the title and the app name the
        // subtext.
        final NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.status_bar_new_msg)
                .setLargeIcon(msg.getAuthor().getAvatar())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(msgAuthor)
                .setContentText(contentText)
                .setSubText(contentTitle)
                .setNumber(unreadCounter);

        // Only a non-suppressed notification gets a ticker, so quick follow-ups update the shade
        // without scrolling text.
        if (!ignoreSoundAndVibrations) {
            nb.setTicker(ticker);
        }

        final Notification notification = nb.build();
        // Runs after build() because it writes fields directly on the built Notification object.
        setNotificationSettings(notification, ignoreSoundAndVibrations, settings);

        // A fixed tag and id 1 make each new message replace the previous notification instead of
        // adding another.
        mNotificationManager.notify("groupvox-new-message", 1, notification);
        // Stamped only after a notification is posted; the early returns above leave the
        // two-second window untouched.
        mLastNewMsNotifTime = System.currentTimeMillis(); // new notif made
    }

    /**
     * Posts a text notification that opens the chats list; sound and vibration are never
     * suppressed for it.
     */
    public void createInfoNotification(String msgText, ISettings settings) {
        if (!settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED)) {
            return;
        }

        final Context context = PTTApp.getInstance();
        final Intent notificationIntent = new Intent(context, ChatsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.status_bar_system_msg)
                .setLargeIcon(mSystemNotifLargeBitmap)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msgText);
        final Notification notification = nb.build();
        setNotificationSettings(notification, false, settings);

        // Id 0 without a tag: a new info notification replaces the previous info notification but
        // not the tagged message notification.
        mNotificationManager.notify(0, notification);
    }

    public void cancelAllNotifications() {
        Logger.v("Cancelling all PTT notifications");
        mNotificationManager.cancelAll();
    }

    /**
     * Writes sound, vibration and LED fields onto a built notification. When
     * ignoreSoundAndVibrations is true, sound and vibrate keep whatever build() left there. An
     * empty ringtone clears the sound instead of using a default.
     */
    private void setNotificationSettings(Notification notification, boolean ignoreSoundAndVibrations, ISettings settings) {
        if (!ignoreSoundAndVibrations) {
            final String ringtone = settings.getStringProperty(StringSettingKeys.NOTIFICATION_RINGTON);
            if (StringUtils.isNotEmpty(ringtone)) {
                notification.sound = Uri.parse(ringtone);
            } else {
                notification.sound = null;
            }
            if (settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_VIBRATE)) {
                notification.vibrate = mVibrationValues;
            } else {
                notification.vibrate = null;
            }
        }

        // LED settings apply even to silent updates. Color.parseColor throws
        // IllegalArgumentException on an unrecognized string; e.g. "#FF0000" gives red. An empty
        // value zeroes the color and both timings.
        final String ledColor = settings.getStringProperty(StringSettingKeys.NOTIFICATION_LED_COLOR);
        if (StringUtils.isNotEmpty(ledColor)) {
            // TODO check if we need only slow down the interval or use flags?
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.parseColor(ledColor);
            notification.ledOnMS = LED_ON_MS;
            notification.ledOffMS = LED_OFF_MS;
        } else {
            notification.ledARGB = 0;
            notification.ledOnMS = 0;
            notification.ledOffMS = 0;
        }
    }
}
