/*
 * Lists the boolean priority settings and gives each its default, which PrioritySettings uses when
 * the key has no stored value.
 */
package ag.shape.groupvox.core.priority_settings;

public enum BooleanPrioritySettingKeys
{

	USE_TALK_BUTTON_AS_PTT,
	REQUEST_PUSH_TOKEN_AFTER_PUSH_TOKEN_UNREGISTERED,

	;

	public static boolean getDefaultBooleanPrioritySettings(BooleanPrioritySettingKeys aKey)
	{
		switch (aKey)
		{
			case USE_TALK_BUTTON_AS_PTT:
				return true;
			case REQUEST_PUSH_TOKEN_AFTER_PUSH_TOKEN_UNREGISTERED:
				return false;
			default:
				return false;
		}
	}
}
