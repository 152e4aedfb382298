package jp.co.zenvanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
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
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.net.URI;

import jp.co.zenvanex.cute.audioplugins.HeadphoneDetector;
import jp.co.zenvanex.cute.audioplugins.MediaSessionListenerService;
import jp.co.zenvanex.cute.audioplugins.OtherAudioChecker;
import jp.co.zenvanex.sdpathgetter.SDPathGetter;
import jp.co.zenvanex.shadowversewb_activity.ShadowverseWbActivity;
import jp.co.zenvanex.unity2slack.screenshothandle.ScreenShotHandle;
import jp.zenvanex.omotenashi.server.OmotenashiServer;
import jp.zenvanex.omotenashi.push.AppLauncherActivity;
import jp.zenvanex.omotenashi.push.PushRemoteListenerService;
import jp.zenvanex.omotenashi.unity.OmotenashiBase;
import jp.zenvanex.omotenashi.unity.OmotenashiPush;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The start: Android (Robolectric) launches the game activity, and this class does what the
 * game's Unity scripts do, calling each plug-in entry point. Lines starting with "[Unity]" are
 * what Unity receives; lines starting with ">" are the calls made and what they returned.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
  private ShadowverseWbActivity activity;
  private Application app;
  private OmotenashiBase base;
  private OmotenashiServer server;
  private OmotenashiPush push;
  private PushRemoteListenerService fcmService;

  private static int logsShown = 0;

  /** Prints the Omotenashi log lines written since the last call, then the line. */
  private static void say(String line) {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Omotenashi");
    for (; logsShown < logs.size(); logsShown++) {
      System.out.println("  (log " + "??VDIWE".charAt(logs.get(logsShown).type) + ") " + logs.get(logsShown).msg);
    }
    System.out.println("> " + line);
  }

  private static void idle() {
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void run() throws Exception {
    gameActivity();
    headphones();
    otherAppAudio();
    sdCard();
    screenShots();
    omotenashiCore();
    pushStartAndToken();
    remotePush();
    localNotifications();
    notificationSettings();
    say("done");
  }

  /** Lets the requests in flight reach the server and their results come back on the main thread. */
  private static void settle() throws InterruptedException {
    for (int i = 0; i < 10; i++) {
      Thread.sleep(50);
      idle();
    }
  }

  /** Job 8: the Omotenashi core through its Unity bridge, with the server stand-in. */
  private void omotenashiCore() throws Exception {
    String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
        .metaData.getString("OMOTENASHI_SERVER_URL");
    server = OmotenashiServer.start(URI.create(url).getPort());
    say("Omotenashi server stand-in at " + url);

    base = new OmotenashiBase();
    say("unregister(\"OnUnregistered\", true) before initialize()");
    base.unregister("OnUnregistered", true);
    base.initialize();
    idle();
    say("initialize(); setDebugLogEnabled(true); setSandbox(true); sendSession(\"user-1\", \"1.2.40\")");
    base.setDebugLogEnabled(true);
    base.setSandbox(true);
    base.sendSession("user-1", "1.2.40");
    settle();
    say("sendConversion(...)");
    base.sendConversion("{\"productId\":\"crystal_pack_100\",\"price\":120,\"currency\":\"JPY\"}");
    settle();
    say("isRequestEnabled() = " + base.isRequestEnabled() + "; setRequestEnabled(false); sendSession(\"user-1\", \"1.2.40\")");
    base.setRequestEnabled(false);
    base.sendSession("user-1", "1.2.40");
    settle();
    say("isRequestEnabled() = " + base.isRequestEnabled() + "; setRequestEnabled(true)");
    base.setRequestEnabled(true);
    server.stop();
    say("server down: sendSession(\"user-1\", \"1.2.40\")");
    base.sendSession("user-1", "1.2.40");
    settle();
    server = OmotenashiServer.start(URI.create(url).getPort());
    say("server up again: unregister(\"OnUnregistered\", true)");
    base.unregister("OnUnregistered", true);
    settle();
    base.setDebugLogEnabled(false);
  }

  /** Jobs 1, 2, 3: the splash, its removal, and the permission listener. */
  private void gameActivity() throws Exception {
    activity = Robolectric.buildActivity(ShadowverseWbActivity.class).setup().get();
    app = activity.getApplication();
    View unityView = shadowOf(activity).getContentView();
    View splash = ((ViewGroup) unityView).getChildAt(0);
    say("launched " + activity.getClass().getSimpleName() + ": splash " + splash.getClass().getSimpleName()
        + " at " + bounds(splash) + ", background " + splash.getBackground().getClass().getSimpleName()
        + ", Unity view's system UI flags 0x" + Integer.toHexString(unityView.getSystemUiVisibility()));

    View decor = activity.getWindow().getDecorView();
    InsetsState state = new InsetsState();
    state.setDisplayFrame(new Rect(0, 0, decor.getWidth(), decor.getHeight()));
    state.setDisplayCutout(new DisplayCutout(Insets.of(0, 60, 0, 0), null, new Rect(120, 0, 200, 60), null, null));
    decor.getViewRootImpl().getInsetsController().onStateChanged(state);
    decor.requestLayout();
    idle();
    say("display cutout of 60 px on top: splash at " + bounds(splash));

    Thread unityThread = new Thread(activity::RemoveSplashView);
    unityThread.start();
    unityThread.join();
    idle();
    say("RemoveSplashView() from Unity's thread: splash attached = " + (splash.getParent() != null));

    ShadowverseWbActivity.setRequestPermissionListener(ok -> say("RequestPermissionListener.OnComplete(" + ok + ")"));
    String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    say("permission result code 0, both granted");
    activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    say("permission result code 0, one denied");
    activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    say("permission result code 5 (not the listener's)");
    activity.onRequestPermissionsResult(5, asked, new int[] {PackageManager.PERMISSION_GRANTED});
  }

  private static String bounds(View v) {
    return "(" + v.getLeft() + "," + v.getTop() + ")-(" + v.getRight() + "," + v.getBottom() + ")";
  }

  /** Job 4. */
  private void headphones() {
    AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    HeadphoneDetector detector = new HeadphoneDetector();
    say("getHeadphoneType() = " + detector.getHeadphoneType() + ", isHeadphoneOn() = " + detector.isHeadphoneOn());
    detector.enableDetect("AudioManagerObject");
    idle();
    AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
    say("wired headphones plugged in");
    shadowOf(audioManager).addOutputDevice(wired, true);
    idle();
    say("getHeadphoneType() = " + detector.getHeadphoneType() + ", isHeadphoneOn() = " + detector.isHeadphoneOn());
    say("Bluetooth headphones connected");
    shadowOf(audioManager).addOutputDevice(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), true);
    idle();
    detector.disableDetect();
    say("disableDetect(); wired headphones unplugged");
    shadowOf(audioManager).removeOutputDevice(wired, true);
    idle();
    say("getHeadphoneType() = " + detector.getHeadphoneType());
  }

  /** Job 5. */
  private void otherAppAudio() {
    // Android's part: the listener service the plug-in binds, and a music app's media session.
    MediaSessionListenerService service = Robolectric.buildService(MediaSessionListenerService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, MediaSessionListenerService.class), service.onBind(new Intent()));
    MediaController musicApp = new MediaController(app, new MediaSession(app, "music-app").getSessionToken());
    shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(musicApp);

    OtherAudioChecker checker = new OtherAudioChecker();
    checker.setUnityCallbackTargetName("SoundManager");
    idle();
    say("started service: " + shadowOf(app).getNextStartedService().getComponent().getShortClassName());
    say("hasNotificationAccessPermission() = " + checker.hasNotificationAccessPermission()
        + ", isOtherAudioPlaying() = " + checker.isOtherAudioPlaying());
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(musicApp).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
    say("permission granted, music app playing: hasNotificationAccessPermission() = "
        + checker.hasNotificationAccessPermission() + ", isOtherAudioPlaying() = " + checker.isOtherAudioPlaying());
    for (int s : new int[] {PlaybackState.STATE_PLAYING, PlaybackState.STATE_BUFFERING, PlaybackState.STATE_PAUSED}) {
      say("music app playback state " + s);
      shadowOf(musicApp).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(s, 0, 1f).build());
      idle();
    }
    checker.stopOtherAudio();
    say("stopOtherAudio(): focus requested " + shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
        .getLastAudioFocusRequest().durationHint + " (AUDIOFOCUS_GAIN)");
    checker.enableAudioFocus(false);
    ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    say("enableAudioFocus(false): the requested focus is abandoned = "
        + (audio.getLastAbandonedAudioFocusListener() == audio.getLastAudioFocusRequest().listener));
  }

  /** Job 6. */
  private void sdCard() {
    StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
    say("no SD card: getSDPath() = \"" + SDPathGetter.getSDPath(app) + "\"");
    // The plug-in checks /proc/mounts of the machine it runs on, so the card is a path mounted here.
    shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", new File("/storage/emulated/0"), "Internal",
        UserHandle.CURRENT, Environment.MEDIA_MOUNTED).build());
    shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", new File("/proc"), "SD card",
        UserHandle.CURRENT, Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
    say("SD card mounted at /proc: getSDPath() = \"" + SDPathGetter.getSDPath(app) + "\", Dbg_getBuildVersion() = "
        + SDPathGetter.Dbg_getBuildVersion() + ", Dbg_CheckNumber() = " + SDPathGetter.Dbg_CheckNumber());
  }

  /** Job 7. */
  private void screenShots() throws InterruptedException {
    ScreenShotHandle.initialize("ScreenShotObserver", "OnScreenShotTaken");
    say("a screenshot is saved");
    activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    Thread.sleep(300);
    ScreenShotHandle.onPause();
    say("onPause(); a screenshot is saved");
    activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    Thread.sleep(300);
    ScreenShotHandle.onResume();
    say("onResume(); a screenshot is saved");
    activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    Thread.sleep(300);
    ScreenShotHandle.terminate();
  }

  /** The running app's process, as the activity manager lists it. */
  private void appInForeground(boolean foreground) {
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
        app.getPackageName(), android.os.Process.myPid(), null);
    process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    say("the app is now in the " + (foreground ? "foreground" : "background"));
  }

  private NotificationManager notifications() {
    return app.getSystemService(NotificationManager.class);
  }

  private void printNotifications() {
    for (StatusBarNotification posted : shadowOf(notifications()).getActiveNotifications()) {
      Notification n = posted.getNotification();
      say("  notification #" + posted.getId() + " on channel \"" + n.getChannelId() + "\": title \""
          + n.extras.getString(Notification.EXTRA_TITLE) + "\", text \"" + n.extras.getString(Notification.EXTRA_TEXT)
          + "\", style " + n.extras.getString(Notification.EXTRA_TEMPLATE) + ", small icon 0x"
          + Integer.toHexString(n.getSmallIcon().getResId()) + (n.extras.get(Notification.EXTRA_PICTURE) == null ? ""
              : ", picture " + ((android.graphics.Bitmap) n.extras.get(Notification.EXTRA_PICTURE)).getWidth() + "px wide"));
    }
  }

  /** The user taps the notification: Android starts its intent, then Unity calls focus(). */
  private void tap(int id) {
    StatusBarNotification posted = null;
    for (StatusBarNotification n : shadowOf(notifications()).getActiveNotifications()) {
      if (n.getId() == id) {
        posted = n;
      }
    }
    Intent tapped = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
    say("the user taps notification #" + id + ": " + tapped.getComponent().getShortClassName());
    Robolectric.buildActivity(AppLauncherActivity.class, tapped).setup();
    Intent launched = shadowOf(app).getNextStartedActivity();
    say("  started " + launched.getComponent().getShortClassName() + " with " + launched.getExtras());
    say("focus()");
    push.focus();
    idle();
    say("focus() again");
    push.focus();
    idle();
  }

  /** Job 9: push start and token, FCM's part played here. */
  private void pushStartAndToken() throws Exception {
    push = new OmotenashiPush(base);
    say("new OmotenashiPush(base).initialize(apiKey, projectId, applicationId, senderId)");
    push.initialize("example-api-key", "example-project", "1:100000000000:android:0a1b2c3d", "100000000000");
    idle();
    say("notification channel \"default\" is named \"" + notifications().getNotificationChannel("default").getName() + "\"");
    say("initializeByDefaultFirebase() (the app has no default Firebase configuration)");
    push.initializeByDefaultFirebase();
    idle();
    fcmService = Robolectric.setupService(PushRemoteListenerService.class);
    say("FCM: onNewToken(\"fcm-token-1\") before startPush");
    fcmService.onNewToken("fcm-token-1");
    idle();
    say("setNotificationsEnabled(true) before startPush");
    push.setNotificationsEnabled(true);
    idle();
    say("startPush(\"app-1\")");
    push.startPush("app-1");
    settle();
    say("FCM: onNewToken(\"fcm-token-2\") after startPush");
    fcmService.onNewToken("fcm-token-2");
    settle();
  }

  private static RemoteMessage remoteMessage(String message, String v2, String extra) {
    Map<String, String> data = new HashMap<>();
    data.put("message", message);
    if (v2 != null) {
      data.put("v2", v2);
    }
    if (extra != null) {
      data.put("extra", extra);
    }
    return new RemoteMessage(data, RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_HIGH);
  }

  /** The app's splash_logo PNG, used here as a picture to show in notifications. */
  private byte[] splashLogo() throws java.io.IOException {
    try (InputStream in = app.getResources().openRawResource(
        app.getResources().getIdentifier("splash_logo", "drawable", app.getPackageName()))) {
      return in.readAllBytes();
    }
  }

  /** Jobs 10 and 11 (remote): pushes in the foreground and the background, then a tap. */
  private void remotePush() throws Exception {
    HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    byte[] png = splashLogo();
    images.createContext("/banner.png", exchange -> {
      exchange.sendResponseHeaders(200, png.length);
      exchange.getResponseBody().write(png);
      exchange.close();
    });
    images.start();
    String imageHost = "http://127.0.0.1:" + images.getAddress().getPort();

    appInForeground(true);
    say("FCM: onMessageReceived(a push with a title)");
    fcmService.onMessageReceived(remoteMessage("{\"message\":\"Daily missions are refreshed!\",\"title\":\"Missions\",\"id\":\"11\"}",
        "{\"category\":\"promo\",\"priority\":\"high\"}", "{\"scene\":\"missions\"}"));
    idle();
    printNotifications();

    appInForeground(false);
    say("FCM: onMessageReceived(a push without title or image)");
    fcmService.onMessageReceived(remoteMessage("{\"message\":\"Your card pack is waiting.\",\"id\":\"12\"}",
        null, "{\"scene\":\"shop\"}"));
    idle();
    say("FCM: onMessageReceived(a silent push)");
    fcmService.onMessageReceived(remoteMessage("{\"message\":\"\",\"id\":\"13\"}", null, "{\"sync\":true}"));
    idle();
    say("FCM: onMessageReceived(a push with an image)");
    fcmService.onMessageReceived(remoteMessage("{\"message\":\"A new card set is out!\",\"title\":\"New set\",\"id\":\"14\"}",
        "{\"category\":\"social\",\"image\":\"" + imageHost + "/banner.png\"}", "{\"scene\":\"news\"}"));
    settle();
    say("FCM: onMessageReceived(a push whose image is missing)");
    fcmService.onMessageReceived(remoteMessage("{\"message\":\"Maintenance tonight.\",\"title\":\"Notice\",\"id\":\"15\"}",
        "{\"image\":\"" + imageHost + "/missing.png\"}", null));
    settle();
    say("FCM: onMessageReceived(a push whose id is not a number)");
    fcmService.onMessageReceived(remoteMessage("{\"message\":\"Hello\",\"id\":\"abc\"}", null, null));
    idle();
    printNotifications();
    images.stop(0);

    tap(14);
    appInForeground(true);
  }

  private void printAlarms() throws JSONException {
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      say("  alarm at " + new java.util.Date(alarm.getTriggerAtMs()) + " for " + label(shadowOf(alarm.operation).getSavedIntent())
          + (alarm.getWindowLengthMs() == 0 ? ", exact" : ", inexact"));
    }
  }

  private static String label(Intent alarmIntent) throws JSONException {
    return new JSONObject(alarmIntent.getStringExtra("envelop")).getString("LOCAL_DATA_KEY_LABEL");
  }

  /** Android's part: the alarm of a label goes off. */
  private void alarmGoesOff(String label) throws JSONException {
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      if (label.equals(label(intent))) {
        say("the alarm of \"" + label + "\" goes off");
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle();
      }
    }
  }

  /** Jobs 12 and 11 (local). */
  private void localNotifications() throws Exception {
    long now = System.currentTimeMillis() / 1000;
    File picture = new File(app.getFilesDir(), "event.png");
    java.nio.file.Files.write(picture.toPath(), splashLogo());
    say("canScheduleExactAlarms() = " + push.canScheduleExactAlarms());
    say("scheduleLocalNotification(\"daily\", in 1 h), then again for \"daily\" in 2 h");
    push.scheduleLocalNotification("daily", "Daily reward", now + 3600, "Your daily reward is ready.", 0, 201, null, "{\"reward\":\"daily\"}");
    push.scheduleLocalNotification("daily", "Daily reward", now + 7200, "Your daily reward is waiting.", 0, 201, null, "{\"reward\":\"daily\"}");
    say("scheduleLocalNotification(\"event\", in 90 min, with a picture)");
    push.scheduleLocalNotification("event", "Event", now + 5400, "The new event starts now!", 1, 202, picture.getPath(), "{\"event\":7}");
    say("scheduleLocalNotification(\"gone\", a minute ago)");
    push.scheduleLocalNotification("gone", "Late", now - 60, "Too late.", 0, 203, null, "{}");
    say("scheduleLocalNotification(\"untitled\", title null)");
    push.scheduleLocalNotification("untitled", null, now + 600, "No title.", 0, 204, null, "{}");
    say("scheduleLocalNotification(\"cancelled\", in 3 h), then cancelLocalNotification(\"cancelled\")");
    push.scheduleLocalNotification("cancelled", "Cancelled", now + 10800, "Never shown.", 0, 205, null, "{}");
    push.cancelLocalNotification("cancelled");
    idle();
    printAlarms();
    say("rescheduleLocalNotification()");
    push.rescheduleLocalNotification();
    idle();
    printAlarms();
    shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setCanScheduleExactAlarms(true);
    say("the user allows exact alarms: canScheduleExactAlarms() = " + push.canScheduleExactAlarms());
    app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
    idle();
    printAlarms();
    say("openExactAlarmSettings()");
    push.openExactAlarmSettings();
    idle();
    Intent settings = shadowOf(app).getNextStartedActivity();
    say("  started " + settings.getAction() + " for " + settings.getData());

    appInForeground(true);
    alarmGoesOff("daily");
    appInForeground(false);
    alarmGoesOff("event");
    printNotifications();
    tap(202);
    appInForeground(true);
    say("rescheduleLocalNotification() after both went off");
    push.rescheduleLocalNotification();
    idle();
    printAlarms();
    say("scheduleLocalNotification(\"weekly\"), then cancelAllLocalNotification()");
    push.scheduleLocalNotification("weekly", "Weekly", now + 86400 * 7, "A new week!", 0, 206, null, "{}");
    push.cancelAllLocalNotification();
    idle();
    push.rescheduleLocalNotification();
    idle();
    say("  alarms left after rescheduling: " + shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
  }

  /** Job 13. */
  private void notificationSettings() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    say("permission denied: isNotificationAuthorized() = " + OmotenashiPush.isNotificationAuthorized());
    OmotenashiPush.requestPermission();
    say("requestPermission(): asked for " + List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
        + " with code " + shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    say("permission granted: isNotificationAuthorized() = " + OmotenashiPush.isNotificationAuthorized());
    shadowOf(notifications()).setNotificationsEnabled(false);
    say("app notifications switched off: isNotificationsEnabled() = " + push.isNotificationsEnabled());
    shadowOf(notifications()).setNotificationsEnabled(true);
    say("switched on: isNotificationsEnabled() = " + push.isNotificationsEnabled());
    say("setNotificationsEnabled(false)");
    push.setNotificationsEnabled(false);
    settle();
    say("updateCountry(\"JP\"), updateCountry(\"US\")");
    push.updateCountry("JP");
    settle();
    push.updateCountry("US");
    settle();
    server.stop();
    say("server down: setNotificationsEnabled(true)");
    push.setNotificationsEnabled(true);
    settle();
  }
}
