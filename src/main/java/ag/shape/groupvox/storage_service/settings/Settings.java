/*
 * Implements the settings interface on a SQLite-backed dictionary kept in one table, using each
 * enum key's toString() as the stored key. Every getter passes the dictionary a fallback value
 * from the matching private default method, and setters write the value straight through.
 */
package ag.shape.groupvox.storage_service.settings;

import ag.shape.groupvox.storage_service.database.SqlLitePersistentDictionary;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;

import android.database.sqlite.SQLiteDatabase;

public class Settings implements ISettings {
    private final SqlLitePersistentDictionary mDictionary;

    private static final String SETTINGS_TABLE_NAME = "Settings";

    /**
     * init() runs inside the constructor, so the table is prepared before any getter or setter can
     * reach the dictionary.
     */
    public Settings(SQLiteDatabase database) {
        mDictionary = new SqlLitePersistentDictionary(database, SETTINGS_TABLE_NAME, true);
        mDictionary.init();
    }

    @Override
    public void printAllSettingsToLog() {
        mDictionary.printAllDataToLog();
    }

    @Override
    public String getStringProperty(StringSettingKeys key) {
        // An enum's toString() is its constant name, e.g. NOTIFICATION_LED_COLOR, so stored rows
        // depend on the names: renaming a constant loses its stored value, while reordering
        // constants does not.
        return mDictionary.getString(key.toString(), defaultStringValue(key));
    }

    @Override
    public void setStringProperty(StringSettingKeys key, String property) {
        mDictionary.putString(key.toString(), property);
    }

    @Override
    public int getIntProperty(IntSettingKeys key) {
        return mDictionary.getInt(key.toString(), defaultIntValue(key));
    }

    @Override
    public void setIntProperty(IntSettingKeys key, int property) {
        mDictionary.putInt(key.toString(), property);
    }

    @Override
    public long getLongProperty(LongSettingKeys key) {
        return mDictionary.getLong(key.toString(), defaultLongValue(key));
    }

    @Override
    public void setLongProperty(LongSettingKeys key, long property) {
        mDictionary.putLong(key.toString(), property);
    }

    @Override
    public boolean getBooleanProperty(BooleanSettingKeys key) {
        return mDictionary.getBoolean(key.toString(), defaultBooleanValue(key));
    }

    @Override
    public void setBooleanProperty(BooleanSettingKeys key, boolean property) {
        mDictionary.putBoolean(key.toString(), property);
    }


    @Override
    public void awaitShutdown() {
        mDictionary.awaitShutdown();
    }


    /**
     * String keys without a case, e.g. IMEI or PUSH_TOKEN, fall through to the empty string,
     * whereas FB_APP_ID, FB_ACCOUNT_ACCESS_TOKEN and FB_PERMISSIONS give null, so readers must
     * handle both null and empty.
     */
    private static String defaultStringValue(StringSettingKeys key) {
        switch (key) {
            case FB_APP_ID: {
                return null;
            }
            case FB_ACCOUNT_ACCESS_TOKEN:
            case FB_PERMISSIONS:
                return null;

            case NOTIFICATION_LED_COLOR:
                return "#00FFFF";

            // If reading the system default notification sound throws, a warning is logged and the
            // empty string is returned, which NotificationCenter treats as no sound.
            case NOTIFICATION_RINGTON:
                try {
                    return android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString();
                } catch (Exception e) {
                    Logger.w("Can't get default system notification sound URI", e);
                    return "";
                }
        }

        return "";
    }

    /**
     * Boolean keys without a case, such as PROXY_CONNECTION or VERBOSE_LOG, default to false.
     */
    private static boolean defaultBooleanValue(BooleanSettingKeys key) {
        switch (key) {
            case SSL_CONNECTION: {
                return true;
            }
            case USE_VOLUME_DOWN_AS_PTT_BUTTON:
                return false;

            case PLAY_SOUND_ENABLED:
            case RECORDING_SOUND_ENABLED:
                return true;

            case NOTIFICATION_ENABLED:
                return true;

            case NOTIFICATION_VIBRATE:
                return false;
        }

        return false;
    }

    /**
     * Every int key, e.g. PROXY_PORT, defaults to 0.
     */
    private static int defaultIntValue(IntSettingKeys key) {
        switch (key) {
        }

        return 0;
    }

    /**
     * Every long key defaults to 0 as well.
     */
    private static long defaultLongValue(LongSettingKeys key) {
        switch (key) {
        }

        return 0;
    }
}
