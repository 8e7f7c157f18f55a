package ag.shape.groupvox.core.priority_settings;

public enum StringPrioritySettingKeys
{
	CUSTOM_APP_LANGUAGE
	;


	// Default language is set here.
	public static String getDefaultStringPrioritySettings(StringPrioritySettingKeys aKey)
	{
		// Used when no value is stored.
		switch (aKey)
		{
			case CUSTOM_APP_LANGUAGE:
				return "en_US";
			default:
				return "";
		}
	}
}
