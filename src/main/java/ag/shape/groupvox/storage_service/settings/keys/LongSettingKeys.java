/*
 * Names the long settings; constant names are their storage keys.
 */
package ag.shape.groupvox.storage_service.settings.keys;

public enum LongSettingKeys {
    LAST_GATE_DIFF, FB_ACCOUNT_BIRTHDATE, FB_ACCESS_TOKEN_EXPIRES;
}
