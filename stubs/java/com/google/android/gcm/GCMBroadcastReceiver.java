// Stand-in for the Google Cloud Messaging client class com.google.android.gcm.GCMBroadcastReceiver (not served): passes GCM intents on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest for the REGISTRATION and RECEIVE actions. Starts the service named by
 * getGCMIntentServiceClassName with the received intent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(serviceIntent);
    }

    /**
     * The service that gets the intents; by default &lt;package&gt;.GCMIntentService.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
