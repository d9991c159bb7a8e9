// Stand-in for Unity's UnityPlayerActivity: the Activity that hosts the game; the engine is not here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
