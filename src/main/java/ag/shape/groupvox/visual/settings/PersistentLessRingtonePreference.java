/*
 * Ringtone picker preference whose current selection comes from the value last passed to
 * setDefaultValue, not from stored preferences. SettingsHelper pushes the stored ringtone string
 * in that way, so the picker opens on that ringtone.
 */
package ag.shape.groupvox.visual.settings;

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
	
    /**
     * Parsed form of the latest default value; null means the picker is told no ringtone is
     * selected.
     */
    private Uri mDefaultRingtone;
    
    @Override
    public void setDefaultValue(Object defaultValue) {
    	if (defaultValue != null) 
    		mDefaultRingtone = Uri.parse(String.valueOf(defaultValue));
    	else 
    		mDefaultRingtone = null;
    	
    	super.setDefaultValue(defaultValue);
    }
    
    @Override
    protected Uri onRestoreRingtone() {
    	return mDefaultRingtone;
    }
}
