/*
 * Preference-activity settings screen for older platforms. Its superclass is fixed by the action
 * bar library, so a SettingsActivityBelow9APIBase companion supplies the shared base-activity
 * behaviour. The overridden lifecycle callbacks and menu selection are forwarded to that
 * companion, and it calls back nowStorageAvailableCallback once the storage settings exist. Until
 * then SettingsHelper has no settings, so widgets keep their XML state and edits are refused.
 */
package ag.shape.groupvox.visual.settings;

import ag.shape.groupvox.R;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.utils.Logger;

import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingsActivityBelow9API extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * No fragment manager is given, so clearing the media cache runs at once without a
	 * confirmation dialog.
	 */
	private final SettingsHelper mSettingsHelper = new SettingsHelper(this, null);
	
	private final SettingsActivityBelow9APIBase pttBaseActivity;
	
	public SettingsActivityBelow9API() {
		pttBaseActivity = new SettingsActivityBelow9APIBase(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pttBaseActivity.onCreate(savedInstanceState);
		
		Logger.d("+ "+getClass().getSimpleName()+".onCreate();");
		
		addPreferencesFromResource(R.xml.settings);
		
		getSupportActionBar().setTitle(R.string.settings_activity_title);
		
		// Listeners are attached only after the XML is inflated, because they are set on the
		// preferences that inflation creates.
		mSettingsHelper.setPreferenceChangeListeners(getPreferenceScreen(), this);
		mSettingsHelper.setupListenersForActions(getPreferenceScreen());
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

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostResume() {		
		super.onPostResume();
		pttBaseActivity.onPostResume();
		
		// Refreshes widgets from storage on each resume; this does nothing until the storage
		// callback has supplied settings.
		mSettingsHelper.updateAllPreferenceLabels(getPreferenceScreen());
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
	public boolean onOptionsItemSelected(MenuItem item) {
		return pttBaseActivity.onOptionsItemSelected(item);
	}
	
	@SuppressWarnings("deprecation")
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return mSettingsHelper.processOnChangePreference(preference, newValue, getPreferenceScreen());
	}

	@SuppressWarnings("deprecation")
	public void nowStorageAvailableCallback(ISettings settings) {
		Logger.d(getClass().getSimpleName()+".nowStorageAvailableCallback()");
		
		mSettingsHelper.setStorageSettings(settings);
		mSettingsHelper.updateAllPreferenceLabels(getPreferenceScreen());
	}

}
