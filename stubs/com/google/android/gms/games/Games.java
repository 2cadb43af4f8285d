// Stand-in for Google Play Games (the games service is not rebuilt here): logs what it is asked.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    private static final String TAG = "Games";

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();

    /**
     * The client is ignored and only a log line is written, whereas Play Games' signOut signs the
     * player out.
     */
    public static void signOut(GoogleApiClient client) {
        Log.i(TAG, "signOut");
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            Log.i(TAG, "unlock " + id);
        }

        public static void increment(GoogleApiClient client, String id, int steps) {
            Log.i(TAG, "increment " + id + " by " + steps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected");
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }
}
