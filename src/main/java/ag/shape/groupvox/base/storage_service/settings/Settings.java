/*
 * Stores application settings in a SQLite-backed persistent dictionary held in a table named by
 * SETTINGS_TABLE_NAME. Every getter and setter converts its enum key to a string with toString(),
 * which gives the constant's name because the key enums don't override it. The stored key is
 * therefore the constant name, and renaming a constant leaves its saved value unreachable. Each
 * getter passes the matching static default method's result as the fallback argument. That lets
 * callers and other code get defaults without an instance.
 */
package ag.shape.groupvox.base.storage_service.settings;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.storage_service.database.SqlLitePersistentDictionary;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.Logger;

import android.database.sqlite.SQLiteDatabase;

/**
 * Represents group of parameters related with the application.
 *
 * There is a persistent dictionary behind this class.
 */
public class Settings implements ISettings
{
	public static final String SETTINGS_TABLE_NAME = "Settings";

	private final SqlLitePersistentDictionary mDictionary;

	/**
	 * init() is called right after construction so the dictionary is ready before any getter or
	 * setter runs.
	 */
	public Settings(SQLiteDatabase db)
	{
		mDictionary = new SqlLitePersistentDictionary(db, SETTINGS_TABLE_NAME, true);
		mDictionary.init();
	}

	@Override
	public void printAllSettingsToLog()
	{
		mDictionary.printAllDataToLog();
	}

	@Override
	public String getStringProperty(StringSettingKeys key)
	{
		// The fallback is defaultStringValue(key), which can be null for some keys, so callers of
		// this getter must handle null.
		String value =  mDictionary.getString(key.toString(), defaultStringValue(key));

		return value;
	}

	@Override
	public void setStringProperty(StringSettingKeys key, String property)
	{
		mDictionary.putString(key.toString(), property);
	}

	@Override
	public int getIntProperty(IntSettingKeys key)
	{
		return mDictionary.getInt(key.toString(), defaultIntValue(key));
	}

	@Override
	public void setIntProperty(IntSettingKeys key, int property)
	{
		mDictionary.putInt(key.toString(), property);
	}

	@Override
	public long getLongProperty(LongSettingKeys key)
	{
		return mDictionary.getLong(key.toString(), defaultLongValue(key));
	}

	@Override
	public void setLongProperty(LongSettingKeys key, long property)
	{
		mDictionary.putLong(key.toString(), property);
	}

	@Override
	public boolean getBooleanProperty(BooleanSettingKeys key)
	{
		return mDictionary.getBoolean(key.toString(), defaultBooleanValue(key));
	}

	@Override
	public void setBooleanProperty(BooleanSettingKeys key, boolean property)
	{
		mDictionary.putBoolean(key.toString(), property);
	}

	@Override
	public void awaitShutdown()
	{
		mDictionary.awaitShutdown();
	}

	@Override
	public boolean isValid()
	{
		return mDictionary.isValidState();
	}

	/**
	 * Keys not listed here, and most listed ones, fall back to "". FB_APP_ID,
	 * FB_ACCOUNT_ACCESS_TOKEN, FB_PERMISSIONS, VK_APP_ID, VK_ACCOUNT_ACCESS_TOKEN and
	 * VK_PERMISSIONS fall back to null. For example, reading FB_APP_ID passes null as the
	 * fallback.
	 */
	public static String defaultStringValue(StringSettingKeys key)
	{
		switch (key)
		{
			case IMEI:
				return "";
			case INST_ID:
				return "";
			case LAST_GATE_SERVER:
				return "";
			case PROXY_URL:
				return "";


			case FB_APP_ID:
				return null;
			case FB_ACCOUNT_ACCESS_TOKEN:
				return null;
			case FB_PERMISSIONS:
				return null;
			case FB_ACCOUNT_ID:
				return "";
			case FB_ACCOUNT_NAME:
				return "";
			case FB_ACCOUNT_GENDER:
				return "";

			case VK_APP_ID:
				return null;
			case VK_ACCOUNT_ACCESS_TOKEN:
				return null;
			case VK_PERMISSIONS:
				return null;
			case VK_ACCOUNT_ID:
				return "";
			case VK_ACCOUNT_NAME:
				return "";


			case PTT_CONTACTS_HASH:
				return "";
			case FB_CONTACTS_HASH:
				return "";
			case VK_CONTACTS_HASH:
				return "";

			case FB_GROUPS_HASH:
				return "";
			case PTT_GROUPS_HASH:
				return "";
			case VK_GROUPS_HASH:
				return "";

			case MEDIA_SERVICE_UPLOAD:
				return "";
			case MEDIA_SERVICE_DOWNLOAD:
				return "";
			case CUSTOM_MEDIA_SERVER:
				return "";
			case NOTIFICATION_LED_COLOR:
				// The default colour string depends on which build PTTApp.isVKVersion() reports,
				// so the two variants start with different LED colours.
				return PTTApp.isVKVersion() ? "#FF0000" : "#00FFFF";
			case NOTIFICATION_RINGTON:
			{
				// Reads the platform's default notification sound URI. If that throws for any
				// reason, the failure is logged as a warning and "" is used, so a settings read
				// never fails here.
				try
				{
					return android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString();
				}
				catch (Exception e)
				{
					Logger.w("Can't get default system notification sound URI", e);
					return "";
				}
			}
			case HISTORY_SERVICE:
				return "";
			case VK_RECOMMENDED_HASH:
				return "";
			// New enum constants added without a case silently default to "".
			default:
				return "";
		}
	}

	/**
	 * Every branch, including default, returns 0, so any int setting never written reads as 0.
	 */
	public static int defaultIntValue(IntSettingKeys key)
	{
		switch (key)
		{
			case CONNECT_VIA:
				return 0;
			case LAST_GATE_PORT:
				return 0;
			case PROXY_PORT:
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * The seven grouped keys default to true. Every other key, including constants added later
	 * without a case, defaults to false through the default branch.
	 */
	public static boolean defaultBooleanValue(BooleanSettingKeys key)
	{
		switch (key)
		{
			case NOTIFICATION_ENABLED:
			case SSL_CONNECTION:
			case PLAY_SOUND_ENABLED:
			case RECORDING_SOUND_ENABLED:
			case SUGGEST_USER_TO_MAKE_PR_WALL_POST:
			case SHOW_INVITE_BAR_IN_CHATS_LIST:
			case SHOW_RECOMMENDED_GROUPS_IN_CHATS_LIST:
				return true;
			case PROXY_CONNECTION:
				return false;
			case SHOW_MESSAGE_ID:

				return false;
			case VERBOSE_LOG:

				return false;

			case WAS_REDIRECTED:
				return false;

			case DO_NOT_SHOW_FB2PTT_CREATE_GROUP_CONFIRMATION:
				return false;

			case DO_NOT_SHOW_PUSH_NOT_AVAILABLE_ALERT:
				return false;

			case USE_VOLUME_DOWN_AS_PTT_BUTTON:
				return false;

			case NOTIFICATION_VIBRATE:
				return false;

			case WHAT_IS_GROUPVOX_ALREADY_SHOWN:
				return false;

			case USER_SATISFY_CONDITIONS_TO_MAKE_PR_WALL_POST:
				return false;

			case RECOMMENDED_MEDIA_VOLUME_LEVEL_ALREADY_SET:
				return false;

			case NOTIFICATION_SHOW_FIRST_ONLY:
				return false;

			default:
				return false;
		}
	}

	/**
	 * All long keys, listed or not, default to 0.
	 */
	public static long defaultLongValue(LongSettingKeys key)
	{
		switch (key)
		{
			case FB_ACCOUNT_BIRTHDATE:
				return 0;
			case FB_ACCESS_TOKEN_EXPIRES:
				return 0;
			case LAST_GATE_DIFF:
				return 0;

			case LAST_TIME_SUGGEST_USER_TO_MAKE_PR_WALL_POST:
				return 0;
			case LAST_TIME_SUGGEST_USER_TO_MAKE_PR_WALL_POST_AFTER_INVITE_PM:
				return 0;

			default:
				return 0;
		}
	}
}
