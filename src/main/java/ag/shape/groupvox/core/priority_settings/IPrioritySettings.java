/*
 * Typed get and set access to priority settings, keyed by the string and boolean key enums;
 * PrioritySettings implements it.
 */
package ag.shape.groupvox.core.priority_settings;

public interface IPrioritySettings
{
	public String getStringPrioritySetting(StringPrioritySettingKeys aKey);
	public void setStringPrioritySetting(StringPrioritySettingKeys aKey,String aValue);

	public boolean getBooleanPrioritySetting(BooleanPrioritySettingKeys aKey);
	public void setBooleanPrioritySetting(BooleanPrioritySettingKeys aKey, boolean aValue);
}
