/*
 * Keeps priority settings in a properties file inside a priority_sett directory under the given
 * prefix. The constructor creates the directory and loads the file, writing an empty one on first
 * run. Each setter updates the in-memory Properties and rewrites the whole file at once. Getters
 * fall back to the key enum's default when no value is stored, and file errors are only logged.
 */
package ag.shape.groupvox.core.priority_settings;

import ag.shape.groupvox.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PrioritySettings implements IPrioritySettings
{
	private static final String PRIORITY_SETTINGS_FILENAME = "priority_settings.ini";

	private final Properties mProperties = new Properties();
	private final File mPropertyDir;

	public PrioritySettings(String priorityDirPrefix)
	{
		mPropertyDir = new File( priorityDirPrefix + "/priority_sett");
		if (!mPropertyDir.exists())
		{
			// A failed mkdirs is only logged; loading continues, and later writes then fail and
			// are logged too.
			boolean result = mPropertyDir.mkdirs();
			if (!result)
			{
				Logger.w("Can't create directory for priority settings: " + mPropertyDir.getPath());
			}
		}
		loadPrioritySettings();
	}

	private void loadPrioritySettings()
	{
		FileInputStream input = null;
		try
		{
			File propertyFile = new File(mPropertyDir, PRIORITY_SETTINGS_FILENAME);

			if (!propertyFile.exists())
			{
				Logger.d("Priority settings file doesn't exists yet, will use default values. filePath: " + propertyFile.getPath());
				// Writes the still empty Properties so the file exists afterwards; defaults come
				// from the enums, not from the file.
				storePrioritySettings();
				return;
			}
			input = new FileInputStream(propertyFile);
			mProperties.load(input);
		}
		catch (Exception e)
		{
			Logger.e("Can't load priority settings", e);
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	private void storePrioritySettings()
	{
		FileOutputStream output = null;
		try
		{
			File propertyFile = new File(mPropertyDir, PRIORITY_SETTINGS_FILENAME);

			output = new FileOutputStream(propertyFile);
			mProperties.store(output, null);
		}
		catch (Exception e)
		{
			Logger.e("Can't store priority settings", e);
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	@Override
	public String getStringPrioritySetting(StringPrioritySettingKeys aKey)
	{
		// Keys are stored under the enum constant's name.
		return mProperties.getProperty(aKey.toString(), StringPrioritySettingKeys.getDefaultStringPrioritySettings(aKey));
	}

	@Override
	public void setStringPrioritySetting(StringPrioritySettingKeys aKey, String aValue)
	{
		mProperties.setProperty(aKey.toString(), aValue);
		storePrioritySettings();
	}

	@Override
	public boolean getBooleanPrioritySetting(BooleanPrioritySettingKeys aKey)
	{
		String defValue = String.valueOf(BooleanPrioritySettingKeys.getDefaultBooleanPrioritySettings(aKey));
		// Boolean.valueOf is true only for "true" in any letter case, so any other stored text
		// reads as false, not as the default.
		return Boolean.valueOf(mProperties.getProperty(aKey.toString(), defValue));
	}

	@Override
	public void setBooleanPrioritySetting(BooleanPrioritySettingKeys aKey, boolean aValue)
	{
		mProperties.setProperty(aKey.toString(), String.valueOf(aValue));
		storePrioritySettings();
	}



}
