// Stand-in for Unity's player activity (the engine is not rebuilt here): it only makes itself
// the player's current activity, where the engine would also start rendering the scene.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
