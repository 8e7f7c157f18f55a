/*
 * Names the boolean settings; each constant's name is its storage key, so renaming one orphans its
 * stored value.
 */
package ag.shape.groupvox.storage_service.settings.keys;

public enum BooleanSettingKeys {
    SSL_CONNECTION,
    PROXY_CONNECTION,
    SHOW_MESSAGE_ID,
    VERBOSE_LOG,
    WAS_REDIRECTED,
    DO_NOT_SHOW_FB2PTT_CREATE_GROUP_CONFIRMATION,
    DO_NOT_SHOW_PUSH_NOT_AVAILABLE_ALERT,
    USE_VOLUME_DOWN_AS_PTT_BUTTON,
    NOTIFICATION_ENABLED,
    NOTIFICATION_VIBRATE,
    WHAT_IS_GROUPVOX_ALREADY_SHOWN,
    PLAY_SOUND_ENABLED,
    RECORDING_SOUND_ENABLED;
}
