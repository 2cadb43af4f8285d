// Stand-in for Unity's player (the engine is not rebuilt here): holds the current activity and
// logs each message that the engine would hand to a GameObject of the running scene.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs "gameObject.method(message)" under tag Unity; nothing reaches a scene.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
