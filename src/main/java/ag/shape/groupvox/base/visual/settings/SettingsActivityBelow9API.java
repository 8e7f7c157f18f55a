/*
 * Settings screen for older platforms, built on a SherlockPreferenceActivity that loads the
 * settings XML itself. Instead of extending PTTBaseActivity, it holds a
 * SettingsActivityBelow9APIBase and forwards each lifecycle step to it. That object calls back
 * through nowGateServiceAvailable once the gate service connects. Preference changes and label
 * refreshes go through a SettingsHelper, and finish compares the app language with the value
 * captured in onCreate.
 */
package ag.shape.groupvox.base.visual.settings;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.priority_settings.StringPrioritySettingKeys;
import ag.shape.groupvox.base.gate_service.IGateService;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.utils.Logger;

import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingsActivityBelow9API extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {

    private final SettingsHelper mSettingsHelper = new SettingsHelper(this);
    private String mOldAppLangValue;
    /**
     * Not an activity the system starts; it is created here and driven by the forwarding calls
     * below.
     */
    private final SettingsActivityBelow9APIBase pttBaseActivity = new SettingsActivityBelow9APIBase(this);

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each lifecycle method calls super first, then the same step on the wrapped base.
        pttBaseActivity.onCreate(savedInstanceState);

        Logger.d("+ " + SettingsActivityBelow9API.this.getClass().getSimpleName() + ".onCreate();");

        addPreferencesFromResource(R.xml.settings);
        getSupportActionBar().setTitle(R.string.settings_activity_title);
        // This activity is the change listener, so every edit passes through onPreferenceChange to
        // the helper.
        mSettingsHelper.setPreferenceChangeListeners(getPreferenceScreen(), this);
        mSettingsHelper.setupListenersForActions(getPreferenceScreen());

        mOldAppLangValue = PTTApp.getInstance().getPrioritySetting()
                .getStringPrioritySetting(StringPrioritySettingKeys.CUSTOM_APP_LANGUAGE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pttBaseActivity.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pttBaseActivity.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        pttBaseActivity.onPostResume();
        // Labels are refreshed on each resume and again when the services arrive, since either can
        // happen first.
        mSettingsHelper.updateAllPreferenceLabels(this.getPreferenceScreen());
    }

    @Override
    protected void onStop() {
        super.onStop();
        pttBaseActivity.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        pttBaseActivity.onStart();
    }


    @Override
    public void finish() {
        final String mNewAppLangValue = PTTApp.getInstance().getPrioritySetting()
                .getStringPrioritySetting(StringPrioritySettingKeys.CUSTOM_APP_LANGUAGE);

        mSettingsHelper.setActivityResultIfSettingsChanged(SettingsActivityBelow9API.this,
                mNewAppLangValue, mOldAppLangValue);

        super.finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.alc(this, ".onOptionsItemSelected(), Up navigation");
                finish();
                return true;
        }
        // Items other than Up go to the wrapped base rather than to the Sherlock superclass.
        return pttBaseActivity.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The helper's answer decides whether the new value is stored; false rejects the change.
        return mSettingsHelper.processOnChangePreference(preference, newValue,
                this.getPreferenceScreen());
    }


    /**
     * Called by the wrapped base from onGateServiceConnected; labels are refreshed here because
     * the services may arrive after onPostResume already showed them.
     */
    public void nowGateServiceAvailable(final IGateService gateService, final IStorageService storage){
        Logger.d(SettingsActivityBelow9API.this.getClass().getSimpleName() + ".nowStorageAvailableCallback()");
        mSettingsHelper.setServices(gateService, storage);
        mSettingsHelper.updateAllPreferenceLabels(this.getPreferenceScreen());
    }
}
