// Stand-in for Unity's proxy activity (the engine is not rebuilt here): it only has to exist.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}
