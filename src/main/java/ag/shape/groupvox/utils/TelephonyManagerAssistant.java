package ag.shape.groupvox.utils;

import ag.shape.groupvox.core.PTTApp;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads phone data through the app's TelephonyManager. Any failure (no telephony, missing
 * permission) gives null instead of an exception.
 */
public class TelephonyManagerAssistant {

    public static String getDeviceId() {
        try {
            TelephonyManager tm = getTelephonyManager();
            if (tm != null) {
                return tm.getDeviceId();
            }
        } catch (Throwable e) {
            Logger.w("Can't read device id: " + e);
        }
        return null;
    }

    /**
     * ISO country code of the network the phone is registered on, e.g. "us"; may be empty.
     */
    public static String getDeviceNetworkCountryIso() {
        try {
            TelephonyManager tm = getTelephonyManager();
            if (tm != null) {
                return tm.getNetworkCountryIso();
            }
        } catch (Throwable e) {
            Logger.w("Can't read network country: " + e);
        }
        return null;
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) PTTApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
