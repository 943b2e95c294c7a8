// Stand-in for the Unity engine's UnityPlayer, which the game supplies at run time; not part of the plug-in.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs, unlike Unity, which delivers to the scene.
        Log.d("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
