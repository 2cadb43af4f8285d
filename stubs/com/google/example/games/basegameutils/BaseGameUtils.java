// Stand-in for Google's BaseGameUtils sample helper (part of the sign-in flow, not rebuilt here):
// shows the given message in a dialog; no sign-in resolution exists here.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

    public static void showActivityResultError(Activity activity, int requestCode, int actResp,
            String errorDescription) {
        new AlertDialog.Builder(activity).setMessage(errorDescription)
                .setNeutralButton(android.R.string.ok, null).show();
    }

    /**
     * Never resolves: it always shows the fallback message and returns false. The real helper
     * starts resolution when the result has one.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        showActivityResultError(activity, requestCode, 0, fallbackErrorMessage);
        return false;
    }
}
