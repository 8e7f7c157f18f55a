/*
 * Fragment-based settings screen for API 11 and above. Once the storage service reports its
 * settings, they are handed to a shared SettingsHelper, and a SettingsFragment holding that helper
 * replaces the content view. The helper gets the support fragment manager, so clearing the media
 * cache first shows a confirmation dialog, and the deletion itself runs here when that dialog is
 * confirmed.
 */
package ag.shape.groupvox.visual.settings;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.visual.base.BaseDialog;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.dialogs.ClearMediaDataConfirmDialog;

import android.annotation.TargetApi;
import android.os.Bundle;

@TargetApi(11)
public class SettingsActivityAPI11 extends PTTBaseActivity {
	
	private final SettingsHelper mSettingsHelper = new SettingsHelper(this, getSupportFragmentManager());
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(R.string.settings_activity_title);
	}
	
	@Override
	public void onStorageAvailable() {
		super.onStorageAvailable();
		
		mSettingsHelper.setStorageSettings(mBoundStorageService.getSettings());
		
		// The fragment is created only after setStorageSettings, so it is never given a helper
		// without settings.
		PTTApp.getInstance().runInUIThread(new Runnable() {
			public void run() {
				SettingsFragment fragment = new SettingsFragment();
				fragment.setSettingsHelper(mSettingsHelper);
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			}
		});
	}
	
	@Override
	public void onDialogPositiveClick(BaseDialog dialog) {
		super.onDialogPositiveClick(dialog);
		if(dialog instanceof ClearMediaDataConfirmDialog) {
			mSettingsHelper.doClearMediaCache();
		}
	}
	

}
