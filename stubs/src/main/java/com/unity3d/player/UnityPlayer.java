// Stand-in for Unity's UnityPlayer: only the static currentActivity field the Unity bridge reads; the game (or a test) sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
