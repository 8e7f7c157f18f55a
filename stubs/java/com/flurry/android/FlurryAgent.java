// Stand-in for the Flurry Analytics SDK class com.flurry.android.FlurryAgent (not served): no analytics are collected or sent.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Every method body here is empty, so settings, sessions and events are dropped, where Flurry's
 * SDK records and uploads them.
 */
public class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogLevel(int logLevel) {
    }

    public static void setLogEnabled(boolean isEnabled) {
    }

    public static void setLogEvents(boolean isEnabled) {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setGender(byte gender) {
    }

    public static void setAge(int age) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onPageView() {
    }

    public static void onEvent(String eventId) {
    }

    public static void onEvent(String eventId, Map<String, String> params) {
    }
}
