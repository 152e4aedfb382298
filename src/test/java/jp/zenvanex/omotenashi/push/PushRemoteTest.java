/*
 * Covers remote (FCM) push through PushRemoteListenerService: token registration, foreground and
 * background delivery, image notifications and tap-to-launch. Messages are built directly as
 * RemoteMessage data maps and passed to the service, skipping Firebase. Foreground delivery only
 * calls Unity; background delivery posts a notification whose id comes from the payload's "id"
 * field.
 */
package jp.zenvanex.omotenashi.push;

import static jp.zenvanex.omotenashi.OmotenashiHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import jp.co.zenvanex.ShadowverseWorldsBeyond.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushRemoteTest extends PushTestBase {

  /**
   * Builds the data map the service reads: a JSON "message" payload, optional "v2" options, and a
   * fixed "extra" JSON that every callback is expected to pass on as an escaped string.
   */
  private static RemoteMessage message(String message, String v2) {
    Map<String, String> data = new HashMap<>();
    data.put("message", message);
    if (v2 != null) {
      data.put("v2", v2);
    }
    data.put("extra", "{\"scene\":\"shop\"}");
    return new RemoteMessage(data, RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_NORMAL);
  }

  @Test
  public void theTokenReachesUnityAndIsRegisteredUnderTheAppIdInEitherOrder() throws Exception {
    assertEquals("Notifications", notifications().getNotificationChannel("default").getName());
    // A token that arrives before startPush still reaches Unity at once; registering it with the
    // server waits for the app id.
    fcm.onNewToken("token-1");
    ShadowLooper.idleMainLooper();
    assertTrue(unity.text().contains("OmotePlugin.CallbackOnTokenReceived(token-1)"));
    push.startPush("app-1");
    await(() -> unity.text().contains("CallbackOnRequestResult"));
    fcm.onNewToken("token-2");
    // Split gives three parts once CallbackOnRequestResult has appeared twice, one result for each
    // token.
    await(() -> unity.text().split("CallbackOnRequestResult").length == 3);
    String sent = unity.text();
    assertTrue(sent.contains("[server] POST /push/token {\"appId\":\"app-1\",\"token\":\"token-1\""));
    assertTrue(sent.contains("OmotePlugin.CallbackOnTokenReceived(token-2)"));
    assertTrue(sent.contains("[server] POST /push/token {\"appId\":\"app-1\",\"token\":\"token-2\""));
  }

  @Test
  public void inTheForegroundOnlyUnityIsToldAndInTheBackgroundANotificationIsShown() {
    host.inForeground(true);
    fcm.onMessageReceived(message("{\"message\":\"Missions\",\"title\":\"Daily\",\"id\":\"11\"}", null));
    ShadowLooper.idleMainLooper();
    assertEquals("[Unity] OmotePlugin.CallbackOnReceivedPushNotificationInForeground("
        + "{\"extra\":\"{\\\"scene\\\":\\\"shop\\\"}\",\"id\":\"11\",\"message\":\"Missions\",\"title\":\"Daily\"})\n",
        unity.text());
    // In the foreground no notification is posted under id 11.
    assertNull(posted(11));

    host.inForeground(false);
    fcm.onMessageReceived(message("{\"message\":\"Your pack is waiting.\",\"id\":\"12\"}",
        "{\"category\":\"promo\",\"priority\":\"low\"}"));
    fcm.onMessageReceived(message("{\"message\":\"\",\"id\":\"13\"}", null));
    fcm.onMessageReceived(message("{\"message\":\"Hello\",\"id\":\"abc\"}", null));
    ShadowLooper.idleMainLooper();
    Notification shown = posted(12);
    // With no title in the payload, the notification uses the title "Card Game".
    assertEquals("Card Game", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your pack is waiting.", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notification.BigTextStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals(R.drawable.notification_icon, shown.getSmallIcon().getResId());
    // The category comes from the "v2" options.
    assertEquals("promo", shown.category);
    assertEquals("default", shown.getChannelId());
    // Only id 12 is shown: the empty message (id 13) and the non-numeric id "abc" post nothing.
    assertEquals(1, notifications().getActiveNotifications().length);
  }

  @Test
  public void anImageIsShownAsBigPictureAndAFailedOneFallsBackToBigText() throws Exception {
    byte[] png;
    try (InputStream in = host.app.getResources().openRawResource(R.drawable.notification_icon)) {
      png = in.readAllBytes();
    }
    // An HTTP server on loopback with port 0, so it gets a free port and stays local.
    HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    images.createContext("/icon.png", exchange -> {
      exchange.sendResponseHeaders(200, png.length);
      exchange.getResponseBody().write(png);
      exchange.close();
    });
    images.start();
    // This local variable hides the host field, so the rule is reached through this.host below.
    String host = "http://127.0.0.1:" + images.getAddress().getPort();
    try {
      this.host.inForeground(false);
      fcm.onMessageReceived(message("{\"message\":\"New set\",\"id\":\"14\"}", "{\"image\":\"" + host + "/icon.png\"}"));
      // No handler is registered for /none.png, so the server answers 404 and the image download
      // fails.
      fcm.onMessageReceived(message("{\"message\":\"Notice\",\"id\":\"15\"}", "{\"image\":\"" + host + "/none.png\"}"));
      // Images are fetched in the background, so the test polls until both notifications are
      // posted.
      await(() -> notifications().getActiveNotifications().length == 2);
    } finally {
      images.stop(0);
    }
    // The image that loads gives BigPicture; the one that fails still posts, falling back to
    // BigText.
    assertEquals(Notification.BigPictureStyle.class.getName(), posted(14).extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals(Notification.BigTextStyle.class.getName(), posted(15).extras.getString(Notification.EXTRA_TEMPLATE));
  }

  @Test
  public void aTapLaunchesTheGameAndFocusSendsTheLaunchOnce() {
    host.inForeground(false);
    fcm.onMessageReceived(message("{\"message\":\"Open me\",\"title\":\"Tap\",\"id\":\"21\"}", null));
    ShadowLooper.idleMainLooper();
    Intent launched = tapAndFocus(posted(21));
    assertEquals("jp.co.zenvanex.shadowversewb_activity.ShadowverseWbActivity", launched.getComponent().getClassName());
    assertTrue(launched.getStringExtra("extra").contains("\"scene\":\"shop\""));
    assertEquals("[Unity] OmotePlugin.CallbackOnLaunchFromPushNotification("
        + "{\"extra\":\"{\\\"scene\\\":\\\"shop\\\"}\",\"id\":\"21\",\"message\":\"Open me\",\"title\":\"Tap\"})\n",
        unity.text());
    push.focus();
    ShadowLooper.idleMainLooper();
    // Calling focus a second time does not resend the launch callback, so the text stays at one
    // line.
    assertEquals(1, unity.text().split("\n").length);
  }
}
