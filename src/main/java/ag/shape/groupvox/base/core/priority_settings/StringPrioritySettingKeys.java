package ag.shape.groupvox.base.core.priority_settings;

import ag.shape.groupvox.base.core.PTTApp;

public enum StringPrioritySettingKeys
{
	CUSTOM_APP_LANGUAGE
	;


	// Default language is set here.
	public static String getDefaultStringPrioritySettings(StringPrioritySettingKeys aKey)
	{
		// Used when no value is stored. The default is chosen on every call, so it follows
		// PTTApp.isVKVersion() at that moment.
		switch (aKey)
		{
			case CUSTOM_APP_LANGUAGE:
				return PTTApp.isVKVersion() ? "ru_RU" : "en_US";
			default:
				return "";
		}
	}
}
