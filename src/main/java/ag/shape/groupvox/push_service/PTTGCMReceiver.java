/*
 * Receives Google Cloud Messaging broadcasts and hands them to one fixed service class.
 */
package ag.shape.groupvox.push_service;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PTTGCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// The full class name is fixed here rather than derived from the app's package.
		return "ag.shape.groupvox.GCMIntentService";
	}
}
