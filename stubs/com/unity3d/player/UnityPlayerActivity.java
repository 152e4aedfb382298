// Stand-in for the Unity engine's activity (the engine is not rebuilt here): it creates the player
// view, makes this the current activity and shows the player as its content.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
  protected UnityPlayer mUnityPlayer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mUnityPlayer = new UnityPlayer(this);
    UnityPlayer.currentActivity = this;
    setContentView(mUnityPlayer);
  }
}
