// Stand-in for the AppsFlyer SDK class com.appsflyer.AppsFlyerLib (not served): no install tracking is sent.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    private AppsFlyerLib() {
    }

    public static void sendTracking(Context context, String devKey) {
        // no install tracking in this build
    }
}
