/*
 * Ringtone preference whose restored ringtone is always the URI parsed from its default value, so
 * the picker starts from that default instead of a persisted selection.
 */
package ag.shape.groupvox.base.visual.settings;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class PersistentLessRingtonePreference extends RingtonePreference {

    public PersistentLessRingtonePreference(Context context) {
        super(context);
    }

    public PersistentLessRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersistentLessRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Uri mDefaultRingtone;

    /**
     * Any non-null default is turned into a string and parsed as a URI; a null default clears the
     * field, so restoring then yields null.
     */
    @Override
    public void setDefaultValue(Object defaultValue) {
        if (defaultValue != null) {
            mDefaultRingtone = Uri.parse(String.valueOf(defaultValue));
        }else{
            mDefaultRingtone = null;
        }
        super.setDefaultValue(defaultValue);
    }

    @Override
    protected Uri onRestoreRingtone() {
        return mDefaultRingtone;
    }

}
