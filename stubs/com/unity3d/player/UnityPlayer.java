// Stand-in for the Unity engine's player view (the engine is not rebuilt here). It holds only the
// members that this project's plug-ins call, and prints each message that Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
  public static Activity currentActivity;

  public UnityPlayer(Context context) {
    super(context);
  }

  public static void UnitySendMessage(String gameObject, String method, String message) {
    System.out.println("[Unity] " + gameObject + "." + method + "(" + message + ")");
  }
}
