/*
 * Typed contract for reading and writing application settings: each value type has its own key
 * enum, so a key is only ever read or written through the getter and setter of its own type.
 */
package ag.shape.groupvox.base.storage_service.settings;

import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;

public interface ISettings
{
	public void printAllSettingsToLog();

	public String getStringProperty(StringSettingKeys key);

	public void setStringProperty(StringSettingKeys key, String property);

	public int getIntProperty(IntSettingKeys key);

	public void setIntProperty(IntSettingKeys key, int property);

	public long getLongProperty(LongSettingKeys key);

	public void setLongProperty(LongSettingKeys key, long property);

	public boolean getBooleanProperty(BooleanSettingKeys key);

	public void setBooleanProperty(BooleanSettingKeys key, boolean property);

	/**
	 * Settings forwards this call and isValid straight to its backing dictionary.
	 */
	public void awaitShutdown();

	public boolean isValid();
}
