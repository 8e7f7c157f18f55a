/*
 * Settings screen for API 11 and later. On creation the activity records the app language. Once
 * the gate service connects, it hands the services to a SettingsHelper and shows a
 * SettingsFragment built on that same helper. On finish it reads the language again so the helper
 * can compare the two and set a result. A confirmed clear-media dialog makes the helper clear the
 * media cache.
 */
package ag.shape.groupvox.base.visual.settings;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.priority_settings.StringPrioritySettingKeys;
import ag.shape.groupvox.base.gate_service.GateServiceBinder;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.visual.base.BaseDialog;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;
import ag.shape.groupvox.base.visual.dialogs.ClearMediaDataConfirmDialog;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

@TargetApi(11)
public class SettingsActivityAPI11 extends PTTBaseActivity {

    /**
     * One helper per activity; the fragment receives this same instance, so the services set here
     * are the ones it works with.
     */
    private final SettingsHelper mSettingsHelper = new SettingsHelper(this);
    private String mOldAppLangValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.settings_activity_title);

        // Captured once so finish() can tell whether the language changed while the screen was
        // open.
        mOldAppLangValue = PTTApp.getInstance().getPrioritySetting()
                .getStringPrioritySetting(StringPrioritySettingKeys.CUSTOM_APP_LANGUAGE);
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onGateServiceConnected(final GateServiceBinder service){
        super.onGateServiceConnected(service);
        // Services are set before the fragment is created below, so the fragment starts with a
        // helper that already holds them.
        mSettingsHelper.setServices(mBoundGateService, mBoundStorageService);

        PTTApp.getInstance().runInUIThread(new Runnable(){
            @Override
            public void run() {
                // The connection callback can arrive after the activity began finishing, and then
                // no fragment is added; commitAllowingStateLoss avoids the exception a plain
                // commit throws once state was saved.
                if (!isFinishing()) {
                    // Display the fragment as the main content.
                    final SettingsFragment settingsFragment = new SettingsFragment();
                    settingsFragment.setSettingsHelper(mSettingsHelper);
                    getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, settingsFragment)
                            .commitAllowingStateLoss();

                }
            }
        });


    }

    @Override
    public void onDialogPositiveClick(BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);
        if (dialog instanceof ClearMediaDataConfirmDialog) {
            mSettingsHelper.doClearMediaCache();
        }
    }


    @Override
    public void finish() {
        final String mNewAppLangValue = PTTApp.getInstance().getPrioritySetting()
                .getStringPrioritySetting(StringPrioritySettingKeys.CUSTOM_APP_LANGUAGE);

        // Runs before super.finish() so any result is set while it can still be delivered to the
        // caller.
        mSettingsHelper.setActivityResultIfSettingsChanged(SettingsActivityAPI11.this, mNewAppLangValue, mOldAppLangValue);

        super.finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar closes the screen through finish(), so the language comparison
        // still runs.
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.alc(this, ".onOptionsItemSelected(), Up navigation");
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
