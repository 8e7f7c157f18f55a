// Stand-in for the Crittercism crash-reporting SDK class com.crittercism.app.Crittercism (not served): nothing is reported.
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

    private Crittercism() {
    }

    public static void init(Context context, String appId) {
        // no crash reporting in this build
    }

    public static void setUsername(String username) {
        // no crash reporting in this build
    }
}
