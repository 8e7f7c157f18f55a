/*
 * Both the broadcast path and the on-demand path run through notifyListener, which asks
 * ConnectivityManager for the active network and passes the listener a single true/false.
 */
package ag.shape.groupvox.core;

import ag.shape.groupvox.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the network state to its listener: on every CONNECTIVITY_CHANGE broadcast and whenever
 * requestConnectivityStatus is called. Connected means the active network is connected.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private final IConnectivityEvents mListener;

	public ConnectivityReceiver(IConnectivityEvents listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.v("ConnectivityReceiver > onReceive: " + intent);

		notifyListener(context);
	}

	public void requestConnectivityStatus() {

		// There is no broadcast Context here, so the application instance is used to look up the
		// system service.
		notifyListener(PTTApp.getInstance());
	}

	private void notifyListener(Context context) {
		// Stays false when the service or the active network is missing, so the listener still
		// hears false.
		boolean connected = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			connected = info != null && info.isConnected();
			Logger.d("ConnectivityReceiver > active network: " + info);
		}

		// Called on every call and broadcast, even if the state is unchanged, so the listener can
		// get the same value twice.
		mListener.onConnectivityChanged(connected);
	}

}
