// Stand-in for the Unity engine: logs (tag "Unity") what the game's C# side would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
