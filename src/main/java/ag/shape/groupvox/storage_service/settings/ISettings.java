/*
 * Declares typed read and write access to persisted settings, one get/set pair per value type,
 * each keyed by its own enum so that a key of one type can't be used with another. It also offers
 * a wait for shutdown and a dump of every stored value to the log.
 */
package ag.shape.groupvox.storage_service.settings;

import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;

public interface ISettings {
    void setStringProperty(StringSettingKeys key, String property);

    String getStringProperty(StringSettingKeys key);

    void setIntProperty(IntSettingKeys key, int property);

    int getIntProperty(IntSettingKeys key);

    void setLongProperty(LongSettingKeys key, long property);

    long getLongProperty(LongSettingKeys key);

    void setBooleanProperty(BooleanSettingKeys key, boolean property);

    boolean getBooleanProperty(BooleanSettingKeys key);

    void awaitShutdown();

    void printAllSettingsToLog();
}
