/*
 * Plain stand-in for the Unity engine's player activity: an Activity that shows no game, so that
 * the game's Android side can be started without the engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
