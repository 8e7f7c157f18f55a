// Stand-in for the Google Cloud Messaging client class com.google.android.gcm.GCMRegistrar (not served): local registration ids, delivered through the app's own receiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * Registration ids are made on the device and kept in the app's SharedPreferences. A new id reaches
 * the app the same way a server answer would: a REGISTRATION broadcast to the app's package, which
 * GCMBroadcastReceiver hands to the app's GCMIntentService.
 */
public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS_NAME = "gcm_registrar";
    private static final String PREF_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * @throws UnsupportedOperationException if the platform is older than API level 8
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * @throws IllegalStateException if the app's manifest does not declare GCMBroadcastReceiver or a subclass of it
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers of package " + packageName);
        }
        if (packageInfo.receivers != null) {
            for (ActivityInfo receiver : packageInfo.receivers) {
                if (isGCMBroadcastReceiver(context, receiver.name)) {
                    return;
                }
            }
        }
        throw new IllegalStateException("No receiver " + GCMBroadcastReceiver.class.getName() + " in the manifest of " + packageName);
    }

    private static boolean isGCMBroadcastReceiver(Context context, String className) {
        try {
            return GCMBroadcastReceiver.class.isAssignableFrom(Class.forName(className, false, context.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Makes a registration id (or keeps the stored one) and sends it to the app as a REGISTRATION
     * intent.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            regId = UUID.randomUUID().toString().replace("-", "");
            getPrefs(context).edit().putString(PREF_REG_ID, regId).commit();
        }

        Intent intent = new Intent(INTENT_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    /**
     * @return the stored registration id, or "" if there is none
     */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(PREF_REG_ID, "");
    }

    /**
     * Forgets the stored registration id.
     *
     * @return the id that was stored, or "" if there was none
     */
    static String clearRegistrationId(Context context) {
        String oldRegId = getRegistrationId(context);
        getPrefs(context).edit().remove(PREF_REG_ID).commit();
        return oldRegId;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
