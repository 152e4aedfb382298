/*
 * Checks that ScreenShotHandle reports image changes to Unity only while it is registered. The
 * test fires MediaStore change notifications through the activity's ContentResolver and reads the
 * messages collected by the UnityMessages rule. The observers post from their own thread, so the
 * test polls with sleeps instead of idling the main looper. It also checks that pausing and
 * terminating stop that thread.
 */
package jp.co.zenvanex.unity2slack.screenshothandle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;
import android.provider.MediaStore;

import jp.co.zenvanex.UnityMessages;
import jp.co.zenvanex.shadowversewb_activity.ShadowverseWbActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotHandleTest {
  @Rule public final UnityMessages unity = new UnityMessages();

  @Test
  public void eachImageChangeIsSentWhileRegistered() throws Exception {
    ShadowverseWbActivity activity = Robolectric.buildActivity(ShadowverseWbActivity.class).setup().get();
    // Clearing the static instance makes initialize build a new handle bound to this test's
    // activity, not one left over from an earlier test.
    ScreenShotHandle._instance = null;
    ScreenShotHandle.initialize("Shot", "OnScreenShot");
    Uri shot = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
    activity.getContentResolver().notifyChange(shot, null);
    awaitMessages(1);
    ScreenShotHandle.onPause();
    // Sent while paused, so it must not produce a message.
    activity.getContentResolver().notifyChange(shot, null);
    ScreenShotHandle.onResume();
    // The internal images URI also counts as an image change once the handle has resumed.
    activity.getContentResolver().notifyChange(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null);
    awaitMessages(2);
    ScreenShotHandle.terminate();
    activity.getContentResolver().notifyChange(shot, null);
    // Gives any stray message after terminate time to arrive before the exact text comparison.
    Thread.sleep(200);
    assertEquals("[Unity] Shot.OnScreenShot()\n[Unity] Shot.OnScreenShot()\n", unity.text());
    // Pause and terminate each quit the observers' thread.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("ScreenShot")) {
        // Waits up to one second per matching thread, so a thread still winding down is not
        // counted as leaked.
        thread.join(1000);
        assertFalse(thread.isAlive());
      }
    }
  }

  /** The observers run on their own HandlerThread. */
  private void awaitMessages(int count) throws InterruptedException {
    // Splitting with limit -1 keeps the empty string after the final newline, so N finished lines
    // give N+1 parts. The loop waits until there are more than count parts, giving up after 100
    // tries of 20 ms (two seconds).
    for (int i = 0; i < 100 && unity.text().split("\n", -1).length <= count; i++) {
      Thread.sleep(20);
    }
    // The extra pause lets a surplus message show up, so the exact comparison later can catch it.
    Thread.sleep(100);
  }
}
