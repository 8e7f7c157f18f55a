/*
 * Preference fragment for the newer settings screen. It loads the settings XML and, when a
 * SettingsHelper was supplied before onCreate, routes change events and label refreshes through
 * it. Without a helper it still shows the preferences, but every change is rejected.
 */
package ag.shape.groupvox.visual.settings;

import ag.shape.groupvox.R;
import ag.shape.groupvox.utils.Logger;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

@TargetApi(11)
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private SettingsHelper mSettingsHelper = null;

    /**
     * Call this before the fragment is added, since onCreate wires the listeners only if the
     * helper is present.
     */
    public void setSettingsHelper(SettingsHelper settingsHelper) {
        mSettingsHelper = settingsHelper;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
        // A fragment re-created by the framework from saved state comes back without a helper;
        // then no listeners are wired and only the warning is logged.
        if (mSettingsHelper != null) {
            mSettingsHelper.setPreferenceChangeListeners(getPreferenceScreen(), SettingsFragment.this);
            mSettingsHelper.setupListenersForActions(getPreferenceScreen());
        }else{
            Logger.w("Creating SettingsFragment with NULL mSettingsHelper, some functions of Settings may not work");
        }
    }

    @Override
    public void onResume() {
        Logger.alc(this, ".onResume();");
        super.onResume();
        if (mSettingsHelper != null) {
            mSettingsHelper.updateAllPreferenceLabels(getPreferenceScreen());
        }
    }

    @Override
    public void onPause() {
        Logger.alc(this, ".onPause();");
        super.onPause();
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false when no helper is set leaves the stored value unchanged.
        return mSettingsHelper != null && mSettingsHelper.processOnChangePreference(preference, newValue,
                this.getPreferenceScreen());
    }


}
