// Stand-in for the Unity engine's main activity, which Unity gives in a real game.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, unlike Unity's own activity, which creates and shows the game's player view.
 */
public class UnityPlayerActivity extends Activity
{
}
