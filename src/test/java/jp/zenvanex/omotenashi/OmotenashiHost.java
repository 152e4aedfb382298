/*
 * JUnit rule shared by the Omotenashi tests. Before each test it starts the local server on a free
 * port, launches the game activity and writes that server's URL into the app's manifest metadata.
 * After the test it stops the server. It also provides a foreground switch and a polling helper
 * for background work.
 */
package jp.zenvanex.omotenashi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.zenvanex.shadowversewb_activity.ShadowverseWbActivity;
import jp.zenvanex.omotenashi.server.OmotenashiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game as the Omotenashi tests need it: the activity launched, and the server stand-in on a
 * free port that the manifest setting points at.
 */
public class OmotenashiHost extends ExternalResource {
  public ShadowverseWbActivity activity;
  public Application app;
  public OmotenashiServer server;

  @Override
  protected void before() throws Exception {
    // Port 0 lets the system pick a free port; the real port is read back for the URL below.
    server = OmotenashiServer.start(0);
    activity = Robolectric.buildActivity(ShadowverseWbActivity.class).setup().get();
    app = activity.getApplication();
    // The URL is written after the activity has been set up, so only code that reads the metadata
    // after before() returns sees this server.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.putString("OMOTENASHI_SERVER_URL", "http://127.0.0.1:" + server.getPort());
  }

  @Override
  protected void after() {
    server.stop();
  }

  public void inForeground(boolean foreground) {
    // Replaces the whole running-process list with a single entry for this package, so foreground
    // checks see only the chosen importance.
    ActivityManager.RunningAppProcessInfo process =
        new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
    process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
  }

  /** Lets background work finish and its results reach the main thread. */
  public static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 200 times at 25 ms intervals, about five seconds, and idles the main looper on
    // every pass so callbacks that background work posts to the UI thread run. It returns quietly
    // on timeout and leaves failures to the assertions that follow.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      ShadowLooper.idleMainLooper();
    }
  }
}
