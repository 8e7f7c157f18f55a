/*
 * Static wrappers around the GCM client registrar, each using the application context. They
 * register when no id is stored, unregister, read the token, and check device and manifest
 * support.
 */
package ag.shape.groupvox.base.push_service;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.utils.Logger;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import org.apache.commons.lang.StringUtils;

public class GCMHelper {
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static void registerInGCMService() {
		Context context = PTTApp.getInstance().getApplicationContext();
		final String regId = GCMRegistrar.getRegistrationId(context);

		// Registration is skipped when an id is already stored; the registrar reports the outcome
		// later through the intent service callbacks.
		if (StringUtils.isEmpty(regId)) {
			Logger.i("No existing Push registrationId. Registering in Push service...");
			// Failures are only logged, so callers never see an exception from this method.
			try {
				GCMRegistrar.register(context, GCM_SENDER_ID);
			} catch (Exception ex) {
				Logger.e("Error while registering in GCM service: ", ex);
			}
		} else {
			Logger.i("Already registered in Push service, registrationId: " + regId);
		}
	}

	public static void unregisterInGCMService() {
		GCMRegistrar.unregister(PTTApp.getInstance().getApplicationContext());
	}

	public static String getGCMServiceToken() {
		String token = GCMRegistrar.getRegistrationId(PTTApp.getInstance().getApplicationContext());
		// Null becomes the empty string, so callers can use the token without a null check.
		return token != null ? token : StringUtils.EMPTY;
	}

	public static boolean isGCMServiceRegistered() {
		return GCMRegistrar.isRegistered(PTTApp.getInstance().getApplicationContext());
	}

	public static void checkIsGCMServiceAvailable() throws IllegalStateException, UnsupportedOperationException {
		Context context = PTTApp.getInstance().getApplicationContext();
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
	}
}
