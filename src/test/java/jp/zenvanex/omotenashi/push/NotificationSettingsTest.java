package jp.zenvanex.omotenashi.push;

import static jp.zenvanex.omotenashi.OmotenashiHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import jp.zenvanex.omotenashi.unity.OmotenashiPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest extends PushTestBase {

  /**
   * Registers a token and app id, then waits for the registration result. Clearing afterwards
   * leaves only the lines from the rest of the test.
   */
  private void started() throws InterruptedException {
    fcm.onNewToken("token-1");
    push.startPush("app-1");
    await(() -> unity.text().contains("CallbackOnRequestResult"));
    unity.clear();
  }

  @Test
  public void theServerIsToldAndUnityGetsEachResult() throws Exception {
    started();
    push.setNotificationsEnabled(false);
    await(() -> unity.text().contains("CallbackOnNotificationEnableChanged"));
    push.updateCountry("JP");
    await(() -> unity.text().contains("CallbackOnNotificationCountryChanged"));
    String sent = unity.text();
    // Each server request carries the app id and token given in started().
    assertTrue(sent.contains("[server] POST /push/enabled {\"appId\":\"app-1\",\"token\":\"token-1\",\"enabled\":false"));
    assertTrue(sent.contains("[Unity] OmotePlugin.CallbackOnNotificationEnableChanged({\"result\":\"1\"})"));
    assertTrue(sent.contains("[server] POST /push/country {\"appId\":\"app-1\",\"token\":\"token-1\",\"country\":\"JP\""));
    assertTrue(sent.contains("[Unity] OmotePlugin.CallbackOnNotificationCountryChanged({\"result\":\"1\"})"));
  }

  @Test
  public void beforeStartPushOrWithTheServerDownTheResultIsAFailure() throws Exception {
    // Before startPush there is no app id, so both calls fail straight away and need only the main
    // looper idled, not await.
    push.setNotificationsEnabled(true);
    push.updateCountry("JP");
    ShadowLooper.idleMainLooper();
    assertEquals("[Unity] OmotePlugin.CallbackOnNotificationEnableChanged({\"result\":\"0\"})\n"
        + "[Unity] OmotePlugin.CallbackOnNotificationCountryChanged({\"result\":\"0\"})\n", unity.text());
    started();
    // With the server stopped after registration, the request fails and Unity gets result "0".
    host.server.stop();
    push.updateCountry("US");
    await(() -> unity.text().contains("CallbackOnNotificationCountryChanged"));
    assertTrue(unity.text().endsWith("[Unity] OmotePlugin.CallbackOnNotificationCountryChanged({\"result\":\"0\"})\n"));
  }

  @Test
  public void permissionAndSwitchAreReadFromTheSystem() {
    shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(OmotenashiPush.isNotificationAuthorized());
    OmotenashiPush.requestPermission();
    // The request is made through the launched host activity with request code 101.
    assertEquals(101, shadowOf(host.activity).getLastRequestedPermission().requestCode);
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(OmotenashiPush.isNotificationAuthorized());
    // isNotificationsEnabled follows NotificationManager's app-wide switch, separate from the
    // runtime permission.
    assertTrue(push.isNotificationsEnabled());
    shadowOf(notifications()).setNotificationsEnabled(false);
    assertFalse(push.isNotificationsEnabled());
  }
}
