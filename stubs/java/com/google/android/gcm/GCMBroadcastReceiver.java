// Stand-in for the Google Cloud Messaging client class com.google.android.gcm.GCMBroadcastReceiver (not served): passes GCM intents on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest for the REGISTRATION and RECEIVE actions. Starts the service
 * &lt;package&gt;.GCMIntentService with the received intent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(serviceIntent);
    }
}
