/*
 * Static helpers that work on the activity Unity's player currently holds. They check a manifest
 * permission, logging what is lost when it is missing and reporting is asked for, and read the
 * app's version name. Every log line goes out at info level under one fixed tag.
 */
package com.evvivan.u3d.plugins.flurry;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Helper for permission checks, logging and app information.
 */
class PluginHelper {
	
	private static final String TAG = "FlurryBridge";
	
	static boolean checkPermission(String permission, boolean report, String consequence) {
		Activity activity = UnityPlayer.currentActivity;
		boolean granted = activity.getPackageManager().checkPermission(permission,
				activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		if(!granted && report) {
			log("Permission " + permission + " is missing, " + consequence + ".");
		}
		return granted;
	}
	
	static void log(String message) {
		Log.i(TAG, message);
	}
	
	static String getVersionName() {
		Activity activity = UnityPlayer.currentActivity;
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {
			// A missing package gives null instead of an exception, so callers of getVersionName
			// must handle null.
			return null;
		}
	}
	
}
