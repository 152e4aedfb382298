package jp.co.zenvanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.URI;

import jp.co.zenvanex.cute.audioplugins.HeadphoneDetector;
import jp.co.zenvanex.cute.audioplugins.MediaSessionListenerService;
import jp.co.zenvanex.cute.audioplugins.OtherAudioChecker;
import jp.co.zenvanex.sdpathgetter.SDPathGetter;
import jp.co.zenvanex.shadowversewb_activity.ShadowverseWbActivity;
import jp.co.zenvanex.unity2slack.screenshothandle.ScreenShotHandle;
import jp.zenvanex.omotenashi.server.OmotenashiServer;
import jp.zenvanex.omotenashi.unity.OmotenashiBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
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

  private static void say(String line) {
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
    OmotenashiServer server = OmotenashiServer.start(URI.create(url).getPort());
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
    this.server = server;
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
    say("enableAudioFocus(false): focus abandoned = " + (shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
        .getLastAbandonedAudioFocusListener() != null));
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
}
