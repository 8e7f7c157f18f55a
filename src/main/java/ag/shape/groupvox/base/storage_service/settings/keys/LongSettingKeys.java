/*
 * Keys for long-valued settings; each constant's name becomes the key stored by Settings.
 */
package ag.shape.groupvox.base.storage_service.settings.keys;

public enum LongSettingKeys
{
	LAST_GATE_DIFF,
	FB_ACCOUNT_BIRTHDATE,
	FB_ACCESS_TOKEN_EXPIRES,
	LAST_TIME_SUGGEST_USER_TO_MAKE_PR_WALL_POST,
	LAST_TIME_SUGGEST_USER_TO_MAKE_PR_WALL_POST_AFTER_INVITE_PM,
}
