// Stand-in for Flurry Analytics' agent (the served versions lack these calls): logs under tag
// "FlurryAgent" what it would report, in place of the upload.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }

    /**
     * These setters have empty bodies, so the log level, version name, HTTPS, location and
     * crash-capture settings have no effect here, unlike in the Flurry SDK, where they configure
     * the agent.
     */
    public static void setLogLevel(int level) {
    }

    public static void setVersionName(String versionName) {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void logEvent(String eventName, boolean timed) {
        Log.i(TAG, "event " + eventName + " timed=" + timed);
    }

    public static void logEvent(String eventName, Map<String, String> params, boolean timed) {
        Log.i(TAG, "event " + eventName + " " + params + " timed=" + timed);
    }

    public static void endTimedEvent(String eventName) {
        Log.i(TAG, "end " + eventName);
    }

    public static void endTimedEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, "end " + eventName + " " + params);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.i(TAG, "error " + errorId + ": " + message);
    }

    public static void onPageView() {
        Log.i(TAG, "page view");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }

    public static void setAge(int age) {
        Log.i(TAG, "age " + age);
    }

    public static void setGender(byte gender) {
        Log.i(TAG, "gender " + gender);
    }
}
