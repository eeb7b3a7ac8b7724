package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity, which hosts the game's player. Here it is a plain
 * Activity, so that CustomUnityActivity runs without the engine.
 */
public class UnityPlayerActivity extends Activity
{
}
