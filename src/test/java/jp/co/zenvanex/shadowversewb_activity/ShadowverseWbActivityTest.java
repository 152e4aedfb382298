/*
 * Checks the game activity's startup splash, its cutout-aware layout and its removal, and how
 * permission results reach the static listener. Each test launches a fresh ShadowverseWbActivity
 * through Robolectric. The splash is expected to sit as a child of the UnityPlayer content view
 * until RemoveSplashView is called, which may happen off the main thread. Cutout tests push a
 * synthetic InsetsState into the decor view's insets controller and then idle the main looper so
 * that layout runs.
 */
package jp.co.zenvanex.shadowversewb_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShadowverseWbActivityTest {
  private ShadowverseWbActivity activity;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(ShadowverseWbActivity.class).setup().get();
  }

  @Test
  public void startsWithTheScaledLogoOnBlackOverTheUnityView() {
    SplashView splash = activity.splashView;
    assertSame(unityView(), splash.getParent());
    LayerDrawable layers = (LayerDrawable) splash.getBackground();
    assertEquals(Color.BLACK, ((ColorDrawable) layers.getDrawable(0)).getColor());
    // A 320x470 view is narrower than the canvas: the width spans 320 * 2048 / 1920 pixels.
    BitmapDrawable logo = (BitmapDrawable) layers.getDrawable(1);
    // The width 341 comes from truncating 341.33; the height is only checked against the known
    // result.
    assertEquals(341, logo.getBitmap().getWidth());
    assertEquals(194, logo.getBitmap().getHeight());
    // Masking keeps only the three immersive bits, so any other UI flags the activity sets do not
    // affect the check.
    int flags = unityView().getSystemUiVisibility();
    assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN, flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
  }

  @Test
  public void splashIsFittedInsideTheCutoutUntilRemovedFromAnotherThread() throws Exception {
    giveCutoutOnTop(80);
    assertEquals(80, activity.splashView.getTop());
    // The splash starts at the bottom edge of the cutout and fills the rest of the decor height,
    // for example a decor height of 470 leaves 390.
    assertEquals(activity.getWindow().getDecorView().getHeight() - 80, activity.splashView.getHeight());

    SplashView splash = activity.splashView;
    // RemoveSplashView is called from a plain thread, as it would be from Unity; joining first and
    // then idling the main looper lets any work posted to the UI thread run before the assertions.
    Thread unity = new Thread(activity::RemoveSplashView);
    unity.start();
    unity.join();
    ShadowLooper.idleMainLooper();
    assertNull(activity.splashView);
    // The layout listener is dropped together with the view, so later layouts no longer try to
    // refit a splash that is gone.
    assertNull(activity._onLayoutChangeListener);
    assertEquals(0, unityView().getChildCount());
    assertNull(splash.getParent());
  }

  @Test
  public void onlyRequestCodeZeroReachesTheListenerTrueWhenEveryGrantIsGiven() {
    List<Boolean> told = new ArrayList<>();
    // The listener is static, so it collects results from every call in this test.
    ShadowverseWbActivity.setRequestPermissionListener(told::add);
    int granted = PackageManager.PERMISSION_GRANTED;
    int denied = PackageManager.PERMISSION_DENIED;
    String[] two = {"a", "b"};
    activity.onRequestPermissionsResult(0, two, new int[] {granted, granted});
    activity.onRequestPermissionsResult(0, two, new int[] {granted, denied});
    activity.onRequestPermissionsResult(1, two, new int[] {granted, granted});
    activity.onRequestPermissionsResult(0, new String[0], new int[0]);
    // Only three values arrive: the call with request code 1 is ignored, and the empty arrays for
    // code 0 give false, not true.
    assertEquals(List.of(true, false, false), told);
  }

  private ViewGroup unityView() {
    // The cast also checks that the content view really is a UnityPlayer.
    return (UnityPlayer) shadowOf(activity).getContentView();
  }

  /**
   * Simulates a display cutout of the given height along the top edge, with a 100-pixel-wide
   * bounding rectangle, covering the whole decor frame. The insets are changed, a layout is
   * requested and the looper is idled so the layout finishes. The closing assertions check that
   * the cutout reached the window insets and that the splash has no layout still pending.
   */
  private void giveCutoutOnTop(int height) {
    View decor = activity.getWindow().getDecorView();
    InsetsState state = new InsetsState();
    state.setDisplayFrame(new Rect(0, 0, decor.getWidth(), decor.getHeight()));
    state.setDisplayCutout(new DisplayCutout(Insets.of(0, height, 0, 0), null,
        new Rect(100, 0, 200, height), null, null));
    decor.getViewRootImpl().getInsetsController().onStateChanged(state);
    decor.requestLayout();
    ShadowLooper.idleMainLooper();
    assertTrue(decor.getRootWindowInsets().getDisplayCutout() != null);
    assertFalse(activity.splashView.isLayoutRequested());
  }
}
