/*
 * Unity player activity that puts a splash view over the player and hides the system bars at
 * creation. A decor-view layout listener keeps the splash inside the display cutout's safe area
 * until RemoveSplashView takes it and the listener away. Permission results for request code 0 go
 * to a static listener registered through setRequestPermissionListener.
 */
package jp.co.zenvanex.shadowversewb_activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayerActivity;

public class ShadowverseWbActivity extends UnityPlayerActivity {
  /**
   * Static, so one listener is shared by every instance and survives activity recreation; while it
   * is null, results are not forwarded.
   */
  static RequestPermissionListener requestPermissionListener;
  SplashView splashView;
  View.OnLayoutChangeListener _onLayoutChangeListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AddSplashView();
    // Sticky immersive mode hides the status and navigation bars, and the layout flags let content
    // extend under them.
    mUnityPlayer.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_FULLSCREEN);
  }

  public static void setRequestPermissionListener(RequestPermissionListener listener) {
    requestPermissionListener = listener;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Only request code 0 reaches the listener. An empty grantResults, a cancelled request,
      // counts as failure.
      case 0: {
        // For example, grantResults [GRANTED, DENIED] gives false because of the second entry.
        boolean isSucceeded = grantResults.length > 0;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            isSucceeded = false;
            break;
          }
        }
        if (requestPermissionListener != null) {
          requestPermissionListener.OnComplete(isSucceeded);
        }
        break;
      }
    }
    // The superclass still sees every request code, including 0.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private void AddSplashView() {
    // The guard makes repeat calls do nothing while a splash is present.
    if (splashView == null) {
      splashView = new SplashView(this);
      mUnityPlayer.addView(splashView);

      _onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          if (splashView == null) {
            return;
          }
          // getRootWindowInsets needs API 23 and getDisplayCutout needs API 28; on older devices
          // or without a cutout, the splash keeps the layout its parent gave it.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
          }
          WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
          if (insets == null) {
            return;
          }
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
          }
          DisplayCutout displayCutout = insets.getDisplayCutout();
          if (displayCutout == null) {
            return;
          }
          // For a 1080x2400 view with a top safe inset of 80 and no other insets, the splash spans
          // 0,80 to 1080,2400.
          splashView.layout(
              displayCutout.getSafeInsetLeft(),
              displayCutout.getSafeInsetTop(),
              v.getWidth() - displayCutout.getSafeInsetRight(),
              v.getHeight() - displayCutout.getSafeInsetBottom());
        }
      };
      getWindow().getDecorView().addOnLayoutChangeListener(_onLayoutChangeListener);
    }
  }

  /**
   * May be called from any thread, because the view removal is posted to the UI thread.
   */
  public void RemoveSplashView() {
    if (splashView != null) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mUnityPlayer.removeView(splashView);
          // Clearing splashView also makes any layout callback that is still queued return early.
          splashView = null;
          if (_onLayoutChangeListener != null) {
            getWindow().getDecorView().removeOnLayoutChangeListener(_onLayoutChangeListener);
            _onLayoutChangeListener = null;
          }
        }
      });
    }
  }
}
