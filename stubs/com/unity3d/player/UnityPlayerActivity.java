// Stand-in for Unity's launcher activity, which the game supplies at run time; not part of the plug-in.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's activity also builds its player view.
        UnityPlayer.currentActivity = this;
    }
}
