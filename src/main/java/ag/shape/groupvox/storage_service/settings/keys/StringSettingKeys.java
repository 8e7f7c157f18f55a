/*
 * Names the string settings by storage key; NOTIFICATION_LED_COLOR and NOTIFICATION_RINGTON are
 * read by NotificationCenter for LED and sound.
 */
package ag.shape.groupvox.storage_service.settings.keys;

public enum StringSettingKeys {
    IMEI,
    INST_ID,
    LAST_GATE_SERVER,
    PROXY_URL,
    FB_APP_ID,
    FB_PERMISSIONS,
    FB_ACCOUNT_ID,
    FB_ACCOUNT_NAME,
    FB_ACCOUNT_ACCESS_TOKEN,
    FB_ACCOUNT_GENDER,
    PTT_CONTACTS_HASH,
    FB_CONTACTS_HASH,
    PTT_GROUPS_HASH,
    FB_GROUPS_HASH,
    MEDIA_SERVICE_UPLOAD,
    MEDIA_SERVICE_DOWNLOAD,
    PUSH_TOKEN,
    CUSTOM_MEDIA_SERVER,
    NOTIFICATION_LED_COLOR,
    NOTIFICATION_RINGTON;
}
