package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player. The engine would deliver UnitySendMessage to a method
 * of the game's C# GameObject; here it is written to the log, so that a run shows it.
 */
public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}
}
