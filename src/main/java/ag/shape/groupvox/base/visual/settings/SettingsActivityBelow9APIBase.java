/*
 * Lets the PTTBaseActivity service logic run without being a launched activity.
 * SettingsActivityBelow9API creates it and calls its lifecycle methods. It clears
 * mShouldUseActivityLifecycle and sends window, context, package, binding and activity-start calls
 * to that host. When the gate service connects, it passes the bound gate and storage services back
 * to the host.
 */
package ag.shape.groupvox.base.visual.settings;

import ag.shape.groupvox.base.gate_service.GateServiceBinder;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.Window;

class SettingsActivityBelow9APIBase extends PTTBaseActivity {
    private
    final SettingsActivityBelow9API mHostActivity;

    public SettingsActivityBelow9APIBase(final SettingsActivityBelow9API hostActivity) {

        super();

        mHostActivity = hostActivity;
        // Set because the system never starts this object; the host calls its lifecycle methods.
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
    public void startActivity(Intent intent) {
        fixIntentContext(intent);
        mHostActivity.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        fixIntentContext(intent);
        mHostActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Rebuilds the component with the host as its package context and the same class name. For
     * example, a target class X becomes X in the host's package. Intents with no component are
     * left as they are.
     */
    private void fixIntentContext(final Intent intent) {
        if (intent != null && intent.getComponent() != null) {
            // Re-create the component against the host activity's package
            intent.setComponent(new ComponentName(mHostActivity, intent.getComponent()
                    .getClassName()));
        }
    }


    @Override
    public void onStorageAvailable() {
        super.onStorageAvailable();
    }


    @Override
    public void onGateServiceConnected(final GateServiceBinder service) {
        super.onGateServiceConnected(service);

        // Hands the base class's bound services to the host after super has handled the
        // connection.
        mHostActivity.nowGateServiceAvailable(mBoundGateService, mBoundStorageService);
    }


}
