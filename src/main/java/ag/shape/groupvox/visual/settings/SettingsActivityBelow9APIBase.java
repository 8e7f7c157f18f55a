/*
 * Companion base activity created directly by SettingsActivityBelow9API rather than by the system,
 * so it has no window or context of its own. The window, base context, package name and service
 * binding are all taken from the host activity. When storage becomes available, the loaded
 * settings are passed back to the host.
 */
package ag.shape.groupvox.visual.settings;

import ag.shape.groupvox.visual.base.PTTBaseActivity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.Window;

class SettingsActivityBelow9APIBase extends PTTBaseActivity {
	
	private final SettingsActivityBelow9API mHostActivity;
	
	public SettingsActivityBelow9APIBase(SettingsActivityBelow9API hostActivity) {
		mHostActivity = hostActivity;
		mShouldUseActivityLifecycle = false;
	}

	@Override
	public Window getWindow() {
		return mHostActivity.getWindow();
	}
	
	@Override
	public Context getBaseContext() {
		return mHostActivity.getBaseContext();
	}
	
	@Override
	public String getPackageName() {
		return mHostActivity.getPackageName();
	}
	
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return mHostActivity.bindService(service, conn, flags);
	}
	
	@Override
	public void onStorageAvailable() {
		super.onStorageAvailable();
		
		mHostActivity.nowStorageAvailableCallback(mBoundStorageService.getSettings());
	}

}
