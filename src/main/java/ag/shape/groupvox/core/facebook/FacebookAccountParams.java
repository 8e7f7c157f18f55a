/*
 * Turns a Facebook profile JSON object into id, name, optional gender and optional birthday. The
 * birthday string is parsed into epoch milliseconds, and hasBirthday is true only when both the
 * string and the parsed time are set.
 */
package ag.shape.groupvox.core.facebook;

import ag.shape.groupvox.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAccountParams {
    /**
     * One static instance is shared by every object of this class. It uses a US month/day/year
     * pattern, so "07/04/1990" parses to midnight of that day in the default time zone.
     */
    private static final SimpleDateFormat FB_BIRTHDAY_DATE_FORMATTER =
            new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    private String id;
    private String name;
    private String gender;
    private String birthday;
    /**
     * Stays 0 when the birthday is absent or unparseable, and hasBirthday uses 0 as the "no
     * birthday" marker.
     */
    private long birthdateTime;

    /**
     * Parses the Facebook "me" response; "id" and "name" are mandatory.
     */
    public FacebookAccountParams(JSONObject json) throws JSONException {
        // A null input raises the same JSONException type as a missing field, so callers handle a
        // single exception type.
        if(json == null)
            throw new JSONException("Can't use NULL Facebook json");

        // mandatory parameters
        if(!json.has("id"))
            throw new JSONException("Missing mandatory FB param: id");
        id = json.getString("id");

        if(!json.has("name"))
            throw new JSONException("Missing mandatory FB param: name");
        name = json.getString("name");

        // optional parameters
        if(json.has("gender"))
            gender = json.getString("gender");

        // a birthday of bad format is dropped
        if(json.has("birthday")) {
            try {
                birthday = json.getString("birthday");
                // The raw string is assigned before parsing. On failure the catch block must reset
                // it, otherwise hasBirthday would still see a non-empty string.
                birthdateTime = FB_BIRTHDAY_DATE_FORMATTER.parse(birthday).getTime();
            }
            catch (ParseException e) {
                Logger.e("Can't parse FB birthday: " + birthday, e);
                // Resets both fields together, so a bad birthday looks the same as an absent one.
                birthday = null;
                birthdateTime = 0;
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public boolean hasBirthday() {
        // Both conditions must hold. A string that was set but failed to parse leaves
        // birthdateTime at 0 and makes this false.
        return StringUtils.isNotEmpty(birthday) && birthdateTime != 0;
    }

    public long getBirthdateTime() {
        return birthdateTime;
    }

    @Override
    public String toString() {
        return "FacebookAccountParams{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", birthday='" + birthday + '\'' +
                ", birthdateTime=" + birthdateTime +
                '}';
    }
}
