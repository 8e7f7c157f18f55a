/*
 * Turns a Facebook user JSON object into typed fields. The id and name are required and their
 * absence throws `JSONException`. Gender and birthday are optional. The birthday string is also
 * converted to epoch milliseconds, and a birthday that cannot be parsed is dropped rather than
 * failing the whole object.
 */
package ag.shape.groupvox.base.core.facebook;

import ag.shape.groupvox.base.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAccountParams
{
	/**
	 * Expects month/day/year in the US locale; "04/15/1990" parses to midnight of that day in the
	 * default time zone.
	 */
	private static final SimpleDateFormat FB_BIRTHDAY_DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

	private String id;
	private String name;
	private String gender;
	private String birthday;
	private long birthdateTime;

	public FacebookAccountParams(JSONObject json) throws JSONException
	{
		if (json == null)
			throw new JSONException("Can't use NULL Facebook json");

		if (json.has("id"))
			id = json.getString("id");
		else
			throw new JSONException("Missing mandatory FB param: id");

		if (json.has("name"))
			name = json.getString("name");
		else
			throw new JSONException("Missing mandatory FB param: name");

		if (json.has("gender"))
			gender = json.getString("gender");

		// Without this key, `birthday` stays null and `birthdateTime` stays 0, so `hasBirthday()`
		// returns false.
		if (json.has("birthday"))
		{
			try
			{
				birthday = json.getString("birthday");
				birthdateTime = FB_BIRTHDAY_DATE_FORMATTER.parse(birthday).getTime();
			}
			catch (ParseException ignore)
			{
				Logger.e("Can't parse FB birthday: " + birthday, ignore);

				// Both fields are reset together, so a bad value such as "1990" leaves no partial
				// birthday behind.
				birthday = null;
				birthdateTime = 0;
			}
		}
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getGender()
	{
		return gender;
	}

	public boolean hasBirthday()
	{
		// Requires both the raw string and a nonzero time, which is the state only a successful
		// parse leaves.
		return StringUtils.isNotEmpty(birthday) && birthdateTime != 0;
	}

	public long getBirthdateTime()
	{
		return birthdateTime;
	}

	@Override
	public String toString()
	{
		return "FacebookAccountParams{" +
			"id='" + id + '\'' +
			", name='" + name + '\'' +
			", gender='" + gender + '\'' +
			", birthday='" + birthday + '\'' +
			", birthdateTime=" + birthdateTime +
			'}';
	}
}
