/*
 * Keys for string-valued settings, read and written through the string getter and setter. The
 * constant name is the stored key, so renaming one loses its saved value. Defaults come from
 * Settings.defaultStringValue.
 */
package ag.shape.groupvox.base.storage_service.settings.keys;

public enum StringSettingKeys
{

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
	CUSTOM_MEDIA_SERVER,

	NOTIFICATION_LED_COLOR,
	NOTIFICATION_RINGTON,
	VK_APP_ID,
	VK_ACCOUNT_ID,
	VK_PERMISSIONS,
	VK_ACCOUNT_ACCESS_TOKEN,
	VK_ACCOUNT_NAME,

	VK_GROUPS_HASH,
	VK_CONTACTS_HASH,

	HISTORY_SERVICE,

	VK_RECOMMENDED_HASH,
}
