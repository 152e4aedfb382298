/*
 * Shared setup for push tests. It registers the Unity message collector and the Omotenashi host,
 * initializes the core and then OmotenashiPush, and creates the FCM service. Helpers look up
 * posted notifications by id and simulate a tap followed by the game's focus call. Rules run
 * before @Before, so the server and activity already exist when startPush runs.
 */
package jp.zenvanex.omotenashi.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import jp.co.zenvanex.UnityMessages;
import jp.zenvanex.omotenashi.OmotenashiHost;
import jp.zenvanex.omotenashi.unity.OmotenashiBase;
import jp.zenvanex.omotenashi.unity.OmotenashiPush;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Unity's start of push: the core, then OmotenashiPush initialized, and FCM's service. */
public abstract class PushTestBase {
  /**
   * Declared before host, so Unity messages are collected from the moment the host starts.
   */
  @Rule public final UnityMessages unity = new UnityMessages();
  @Rule public final OmotenashiHost host = new OmotenashiHost();
  OmotenashiPush push;
  PushRemoteListenerService fcm;

  @Before
  public void startPush() {
    OmotenashiBase base = new OmotenashiBase();
    base.initialize();
    // Lets work the core posts to the main thread finish before push is initialized on top of it.
    ShadowLooper.idleMainLooper();
    // The push state is a singleton that outlives one test: no app id yet.
    PushInternal.getInstance().startPush(null);
    push = new OmotenashiPush(base);
    push.initialize("api-key", "project", "1:1:android:1", "1");
    ShadowLooper.idleMainLooper();
    // Creates the FCM service and runs its lifecycle, so tests can call onNewToken and
    // onMessageReceived on it directly.
    fcm = Robolectric.setupService(PushRemoteListenerService.class);
  }

  NotificationManager notifications() {
    return host.app.getSystemService(NotificationManager.class);
  }

  /**
   * Returns the active notification with that id, or null when none has been posted, which tests
   * use to check that nothing was shown.
   */
  Notification posted(int id) {
    for (StatusBarNotification posted : shadowOf(notifications()).getActiveNotifications()) {
      if (posted.getId() == id) {
        return posted.getNotification();
      }
    }
    return null;
  }

  /** The user taps the notification; the launched game then calls focus(). */
  Intent tapAndFocus(Notification notification) {
    // Gets the intent held by the notification's PendingIntent and launches AppLauncherActivity
    // with it, as the system would on a tap.
    Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
    Robolectric.buildActivity(AppLauncherActivity.class, tapped).setup();
    push.focus();
    ShadowLooper.idleMainLooper();
    // Returns the activity that AppLauncherActivity started.
    return shadowOf(host.app).getNextStartedActivity();
  }
}
