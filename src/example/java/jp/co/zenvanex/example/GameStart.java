/*
 * Runs the game's Android plug-ins end to end under Robolectric, in the order the Unity scripts
 * call them: the activity and splash, headphone detection, other apps' audio, the SD card path,
 * screenshots, then the Omotenashi requests and the push flow against a local server listening on
 * the manifest's URL. Robolectric shadows play Android's part in each step: audio devices, the
 * media session service, storage volumes, running processes, alarms and notifications. After each
 * call, settle() lets background threads finish and runs what they posted to the main thread.
 * say() then prints the new Omotenashi log lines and the step's own line. All steps share one
 * Application, and tap() needs the OmotenashiPush created in step 7.
 */
package jp.co.zenvanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;

import jp.co.zenvanex.cute.audioplugins.HeadphoneDetector;
import jp.co.zenvanex.cute.audioplugins.MediaSessionListenerService;
import jp.co.zenvanex.cute.audioplugins.OtherAudioChecker;
import jp.co.zenvanex.sdpathgetter.SDPathGetter;
import jp.co.zenvanex.shadowversewb_activity.ShadowverseWbActivity;
import jp.co.zenvanex.unity2slack.screenshothandle.ScreenShotHandle;
import jp.zenvanex.omotenashi.push.AppLauncherActivity;
import jp.zenvanex.omotenashi.push.PushRemoteListenerService;
import jp.zenvanex.omotenashi.server.OmotenashiServer;
import jp.zenvanex.omotenashi.unity.OmotenashiBase;
import jp.zenvanex.omotenashi.unity.OmotenashiPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The start: Android (Robolectric) launches the game activity, and this class does what the
 * game's Unity scripts do, calling each plug-in entry point once. Lines starting with "[Unity]" are
 * what Unity receives; lines starting with ">" are the calls made and what they returned.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
  /**
   * Set at the start of run() from the activity; inForeground() and tap() read it for system
   * services and the package name.
   */
  private Application app;
  /**
   * Assigned in step 7; tap() calls focus() on it, so tap() must not run before then.
   */
  private OmotenashiPush push;
  /**
   * Count of "Omotenashi" log entries already printed, so each entry is printed once across all
   * say() calls; it is static because say() is static.
   */
  private static int logsShown = 0;

  /** Prints the Omotenashi log lines written since the last call, then the line. */
  private static void say(String line) {
    // ShadowLog returns every entry for the tag since the run began, so printing starts at index
    // logsShown rather than at zero.
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Omotenashi");
    for (; logsShown < logs.size(); logsShown++) {
      // The entry's type is Android's log priority number and indexes the string, so Log.WARN (5)
      // prints W; indexes 0 and 1 are not log priorities and get placeholders.
      System.out.println("  (log " + "??VDIWE".charAt(logs.get(logsShown).type) + ") " + logs.get(logsShown).msg);
    }
    System.out.println("> " + line);
  }

  /** Runs what is posted to the main thread, after letting requests in flight come back. */
  private static void settle() throws InterruptedException {
    // Ten rounds of a 50 ms sleep and an idle take about 500 ms. The sleep lets executor threads
    // and HTTP calls finish and post their results. The idle runs those posts, and any work they
    // start is handled in a later round.
    for (int i = 0; i < 10; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
  }

  @Test
  public void run() throws Exception {
    // 1. The game activity: splash, its removal from Unity's thread, a permission result.
    ShadowverseWbActivity activity = Robolectric.buildActivity(ShadowverseWbActivity.class).setup().get();
    app = activity.getApplication();
    View splash = ((ViewGroup) shadowOf(activity).getContentView()).getChildAt(0);
    say("launched: " + splash.getClass().getSimpleName() + " at (" + splash.getLeft() + "," + splash.getTop()
        + ")-(" + splash.getRight() + "," + splash.getBottom() + ")");
    // RemoveSplashView runs on its own thread, as it does from Unity. join() waits for the call,
    // and settle() runs what it posted to the main thread, so the parent check below sees the
    // result.
    Thread unityThread = new Thread(activity::RemoveSplashView);
    unityThread.start();
    unityThread.join();
    settle();
    say("RemoveSplashView(): splash attached = " + (splash.getParent() != null));
    // The listener is set before the permission result is delivered, so the OnComplete line is
    // printed for that result.
    ShadowverseWbActivity.setRequestPermissionListener(ok -> say("RequestPermissionListener.OnComplete(" + ok + ")"));
    activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_GRANTED});

    // 2. Headphones.
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    HeadphoneDetector detector = new HeadphoneDetector();
    // Detection is enabled, and settled, before the device is added, so its registration is in
    // place when the device appears.
    detector.enableDetect("AudioManagerObject");
    settle();
    say("wired headphones plugged in");
    // The true argument makes Robolectric notify the registered audio device callbacks instead of
    // only adding the device to the list.
    shadowOf(audio).addOutputDevice(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
    settle();

    // 3. Other apps' audio: the user gives the listener service notification access, Android binds
    // it; a music app plays.
    ComponentName listener = new ComponentName(app, MediaSessionListenerService.class);
    // Access is granted and the service's binder is registered for its component, so a bindService
    // to the listener reaches this service instance.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(listener, true);
    MediaSessionListenerService service = Robolectric.buildService(MediaSessionListenerService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(listener, service.onBind(new Intent()));
    MediaController musicApp = new MediaController(app, new MediaSession(app, "music-app").getSessionToken());
    // Registering the controller makes the music app's session visible through
    // MediaSessionManager.
    shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(musicApp);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    OtherAudioChecker checker = new OtherAudioChecker();
    checker.setUnityCallbackTargetName("SoundManager");
    settle();
    say("a music app plays");
    PlaybackState playing = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build();
    // Both calls are needed: the first makes getPlaybackState() report playing when polled, the
    // second fires the callbacks registered on the controller.
    shadowOf(musicApp).setPlaybackState(playing);
    shadowOf(musicApp).executeOnPlaybackStateChanged(playing);
    settle();
    say("isOtherAudioPlaying() = " + checker.isOtherAudioPlaying());
    checker.stopOtherAudio();
    // A non-null last focus request shows that stopOtherAudio() asked AudioManager for audio
    // focus.
    say("stopOtherAudio(): audio focus requested = " + (shadowOf(audio).getLastAudioFocusRequest() != null));

    // 4. SD card: the plug-in checks the machine's /proc/mounts, so the card is a path mounted here.
    shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(new StorageVolumeBuilder(
        "card", new File("/proc"), "SD card", UserHandle.CURRENT, Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
    // The quotes make an empty result visible in the output.
    say("getSDPath() = \"" + SDPathGetter.getSDPath(app) + "\"");

    // 5. Screenshots.
    ScreenShotHandle.initialize("ScreenShotObserver", "OnScreenShotTaken");
    say("a screenshot is saved");
    // Notifying the external images URI is what a saved screenshot looks like to an observer on
    // MediaStore; the 300 ms sleep gives the observer time before terminate().
    app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    Thread.sleep(300);
    ScreenShotHandle.terminate();

    // 6. The Omotenashi core, with the server stand-in on the manifest's URL.
    String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
        .metaData.getString("OMOTENASHI_SERVER_URL");
    // The port comes from the same manifest URL that Omotenashi posts to, so the requests reach
    // this server.
    OmotenashiServer server = OmotenashiServer.start(URI.create(url).getPort());
    OmotenashiBase base = new OmotenashiBase();
    base.initialize();
    say("initialize(); sendSession(\"user-1\", \"1.2.40\")");
    // sendSession stores "user-1", which unregister later sends as userId.
    base.sendSession("user-1", "1.2.40");
    settle();
    say("sendConversion(...)");
    base.sendConversion("{\"productId\":\"crystal_pack_100\",\"price\":120,\"currency\":\"JPY\"}");
    settle();
    say("unregister(\"OnUnregistered\", true)");
    // With true, Omotenashi clears its preferences only if the server accepts, so the user id from
    // sendSession is gone afterwards.
    base.unregister("OnUnregistered", true);
    settle();

    // 7. Push start and token; the example plays FCM.
    push = new OmotenashiPush(base);
    push.initialize("example-api-key", "example-project", "1:100000000000:android:0a1b2c3d", "100000000000");
    PushRemoteListenerService fcm = Robolectric.setupService(PushRemoteListenerService.class);
    say("initialize(...); FCM: onNewToken(\"fcm-token-1\")");
    // The token is delivered before startPush, as FCM would deliver it.
    fcm.onNewToken("fcm-token-1");
    settle();
    say("startPush(\"app-1\")");
    push.startPush("app-1");
    settle();

    // 8. Remote pushes in the foreground and the background, the tap and focus().
    inForeground(true);
    say("FCM: a push in the foreground");
    fcm.onMessageReceived(new RemoteMessage(Map.of("message",
        "{\"message\":\"Daily missions are refreshed!\",\"title\":\"Missions\",\"id\":\"11\"}"),
        RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_HIGH));
    settle();
    inForeground(false);
    say("FCM: a push in the background");
    fcm.onMessageReceived(new RemoteMessage(Map.of("message",
        "{\"message\":\"A new card set is out!\",\"title\":\"New set\",\"id\":\"14\"}", "extra", "{\"scene\":\"news\"}"),
        RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_HIGH));
    settle();
    // Id 14 comes from the background push's JSON; the foreground push (id 11) is not tapped.
    tap(14);

    // 9. A local notification; its alarm goes off in the background.
    say("scheduleLocalNotification(\"event\", in 1 h)");
    // The time is in seconds: currentTimeMillis()/1000 + 3600 is one hour ahead. 202 is the
    // notification id that tap() looks for later.
    push.scheduleLocalNotification("event", "Event", System.currentTimeMillis() / 1000 + 3600,
        "The new event starts now!", 0, 202, null, "{\"event\":7}");
    settle();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    say("in the background, its alarm goes off");
    // Firing the next scheduled alarm skips the hour. The process is still marked background from
    // step 8, so LocalNotificationReceiver posts the notification that tap(202) finds.
    shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
    settle();
    tap(202);

    // 10. Notification settings.
    say("isNotificationAuthorized() = " + OmotenashiPush.isNotificationAuthorized());
    OmotenashiPush.requestPermission();
    // requestPermission() asks through the activity, and the shadow records the request code it
    // used.
    say("requestPermission(): asked with code " + shadowOf(activity).getLastRequestedPermission().requestCode);
    say("setNotificationsEnabled(false)");
    push.setNotificationsEnabled(false);
    settle();
    say("updateCountry(\"JP\")");
    push.updateCountry("JP");
    settle();
    // The server is stopped only after the last request has settled.
    server.stop();
    say("done");
  }

  /** Android's part: the app's process, as the activity manager lists it. */
  private void inForeground(boolean foreground) {
    // The process name is the package name because AppForegroundDetector matches on it; FOREGROUND
    // counts as foreground and CACHED does not.
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
        app.getPackageName(), android.os.Process.myPid(), null);
    process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    // setProcesses replaces the whole list, so each call leaves exactly one process.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
  }

  /** The user taps a posted notification: Android starts its intent, then Unity calls focus(). */
  private void tap(int id) throws InterruptedException {
    // If no active notification has the id, nothing is printed and focus() is not called.
    for (StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
      if (posted.getId() == id) {
        Notification n = posted.getNotification();
        say("notification #" + id + " posted: \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\", \""
            + n.extras.getString(Notification.EXTRA_TEXT) + "\"; the user taps it");
        // Starting AppLauncherActivity with the intent saved in the notification's content
        // PendingIntent reproduces what a tap makes Android do.
        Robolectric.buildActivity(AppLauncherActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        // Prints the class of the next activity recorded as started after the launcher activity
        // was set up.
        say("started " + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName() + "; focus()");
        push.focus();
        settle();
      }
    }
  }
}
