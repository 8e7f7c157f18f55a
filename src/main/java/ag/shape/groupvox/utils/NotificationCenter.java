/*
 * Posts the app's status-bar notifications: alerts for new messages and informational alerts, each
 * suppressed when NOTIFICATION_ENABLED is off. A lazily created single instance keeps the
 * notification manager, the app icon bitmap used as the large icon for info alerts, and the time
 * of the last message alert. A message alert is skipped when the user is already viewing that
 * group's conversation, and one that comes within the consecutive-notification timeout gets no
 * sound or vibration. setNotificationSettings applies ringtone, vibration and LED values from
 * settings to each notification.
 */
package ag.shape.groupvox.utils;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.ConversationActivity;
import ag.shape.groupvox.visual.base.PTTBaseActivity;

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

public class NotificationCenter {
    /**
     * Vibrate pattern: off for 100 ms, then on for 500 ms.
     */
    private static final long[] mVibrationValues = { 100L, 500L };
    /**
     * LED timing: lit for 300 ms, then dark for 8000 ms, repeating.
     */
    private static final int LED_ON_MS = 300;
    private static final int LED_OFF_MS = 8000;

    private static NotificationCenter mInstance;
    private NotificationManager mNotificationManager;

    /**
     * Starts at 0, so the gap measured for the first message alert is the whole current epoch time
     * in milliseconds.
     */
    private long mLastNewMsNotifTime;
    private final Bitmap mSystemNotifLargeBitmap;

    /**
     * Reads the notification service and resources through the application instance, so that
     * instance must exist first; the icon drawable is cast to BitmapDrawable, which throws
     * ClassCastException if the resource is any other drawable type.
     */
    private NotificationCenter() {
        Logger.d("Initializing Notification Center");

        mNotificationManager = (NotificationManager) PTTApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mLastNewMsNotifTime = 0;

        BitmapDrawable bitmapDrawable = (BitmapDrawable) PTTApp.getInstance().getResources().getDrawable(R.drawable.app_icon);
        mSystemNotifLargeBitmap = bitmapDrawable.getBitmap();
    }

    public static NotificationCenter getInstance() {

        if (mInstance == null)
            mInstance = new NotificationCenter();

        return mInstance;
    }

    /**
     * unreadCounter goes into the title, e.g. 3 gives the app name followed by " (3)"; a null
     * group makes the alert open the chat list instead of a conversation.
     */
    public void createNewMessageNotification(int unreadCounter, Message msg, Group group, ISettings settings) {

        if (!settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED))
            return;

        // StringUtils.equals also treats two null group ids as equal, so that case is skipped too.
        PTTBaseActivity activeActivity = PTTApp.getInstance().getActiveActivity();
        if (activeActivity != null && activeActivity instanceof ConversationActivity) {
            Group activeGroup = ((ConversationActivity) activeActivity).getGroup();

            if (activeGroup != null) {
                String activeGrpId = activeGroup.getId();
                String targetGrpId = msg.getGroupId();

                if (StringUtils.equals(activeGrpId, targetGrpId)) {
                    Logger.d("Notification to active conversation, skipping it; grpId: " + targetGrpId + ", topic: " + activeGroup.getDisplayTopic());
                    return;
                }
            }
        }

        Context context = PTTApp.getInstance();

        final String notifTitle = context.getString(R.string.app_name) + " (" + unreadCounter + ")";
        final String notifDesc;

        String msgAuthor = msg.getAuthor().getNick();
        // Text messages show their text, and every other type shows the generic new-voice-message
        // string.
        if (msg.getType() == MessageType.TEXT) {
            notifDesc = msgAuthor + ": " + msg.getText();
        } else {
            notifDesc = msgAuthor + ": " + context.getString(R.string.new_voice_message);
        }

        Intent notificationIntent;
        if (group == null)
            notificationIntent = new Intent(context, ChatsActivity.class);
        else
            notificationIntent = PTTBaseActivity.createIntentWithGroupParameter(context, ConversationActivity.class, group);

        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP
        // removes activities above an existing instance of the target.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces the earlier pending intent for message
        // alerts, so tapping opens the newest group; info alerts use request code 1, so the two
        // never overwrite each other.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.status_bar_new_msg)
                        .setLargeIcon(msg.getAuthor().getAvatar())
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(notifTitle)
                        .setContentText(notifDesc);

        Notification notification = nb.getNotification();
        // Consecutive means no more than TIMEOUT_BETWEEN_CONSECUTIVE_NOTIFICATIONS ms have passed
        // since the last message alert; for instance, with a timeout of 5000, an alert 2000 ms
        // after the previous one passes true and plays no sound.
        setNotificationSettings(notification, System.currentTimeMillis() - mLastNewMsNotifTime <= PTTConstants.TIMEOUT_BETWEEN_CONSECUTIVE_NOTIFICATIONS, settings);

        // The same tag and id are used every time, so each message alert replaces the previous one
        // instead of stacking.
        mNotificationManager.notify("groupvox-new-message", 1, notification);
        // Taken after posting, so the next alert's gap is measured from this one.
        mLastNewMsNotifTime = System.currentTimeMillis();
    }

    /**
     * Info alerts are never treated as consecutive, so sound and vibration settings always apply,
     * and tapping one opens the chat list.
     */
    public void createInfoNotification(String systemMessageText, ISettings settings) {

        if (!settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED))
            return;

        Context context = PTTApp.getInstance();
        Intent notificationIntent = new Intent(context, ChatsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.status_bar_system_msg)
                .setLargeIcon(mSystemNotifLargeBitmap)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(systemMessageText);

        Notification notification = nb.getNotification();
        setNotificationSettings(notification, false, settings);

        // Id 0 with no tag replaces the previous info alert and can't clash with the tagged
        // message alert.
        mNotificationManager.notify(0, notification);
    }

    public void cancelAllNotifications() {
        Logger.v("Cancelling all PTT notifications");

        // Removes every notification this app has posted, message and info alike.
        mNotificationManager.cancelAll();
    }

    /**
     * When isConsecutive is true, sound and vibrate keep what the builder set, and only the LED
     * values are applied.
     */
    private void setNotificationSettings(Notification notification, boolean isConsecutive, ISettings settings) {
        if (!isConsecutive) {
            String rington = settings.getStringProperty(StringSettingKeys.NOTIFICATION_RINGTON);
            // An empty ringtone setting, including the fallback used when the default URI can't be
            // read, means no sound.
            if (StringUtils.isNotEmpty(rington))
                notification.sound = Uri.parse(rington);
            else
                notification.sound = null;

            if (settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_VIBRATE))
                notification.vibrate = mVibrationValues;
            else
                notification.vibrate = null;
        }

        String ledColor = settings.getStringProperty(StringSettingKeys.NOTIFICATION_LED_COLOR);
        if (StringUtils.isNotEmpty(ledColor)) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // Color.parseColor throws IllegalArgumentException if the stored string can't be
            // parsed as a color.
            notification.ledARGB = Color.parseColor(ledColor);
            notification.ledOnMS = LED_ON_MS;
            notification.ledOffMS = LED_OFF_MS;
        } else {
            // An empty color zeroes the LED values, and FLAG_SHOW_LIGHTS is not added on this
            // path.
            notification.ledARGB = 0;
            notification.ledOnMS = 0;
            notification.ledOffMS = 0;
        }
    }

}
