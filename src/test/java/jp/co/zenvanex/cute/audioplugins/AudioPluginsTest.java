/*
 * Robolectric tests for the audio plugins. Each test drives shadowed audio outputs or media
 * sessions and compares what was printed as Unity messages, captured by the UnityMessages rule,
 * with the expected lines. launch builds a fresh activity and audio manager shadow before each
 * test.
 */
package jp.co.zenvanex.cute.audioplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import java.util.List;

import jp.co.zenvanex.UnityMessages;
import jp.co.zenvanex.shadowversewb_activity.ShadowverseWbActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioPluginsTest {
  /**
   * The rule redirects System.out for each test, so text() holds only that test's messages.
   */
  @Rule public final UnityMessages unity = new UnityMessages();
  private ShadowverseWbActivity activity;
  private ShadowAudioManager audio;

  @Before
  public void launch() {
    // setup runs the activity through create, start and resume. The audio manager shadow then adds
    // and removes output devices.
    activity = Robolectric.buildActivity(ShadowverseWbActivity.class).setup().get();
    audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
  }

  private static AudioDeviceInfo device(int type) {
    return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
  }

  @Test
  public void headphoneStateIsReadAndSentOnEachOutputChangeWhileDetecting() {
    HeadphoneDetector detector = new HeadphoneDetector();
    // Before detection is enabled and with no output added, the type reads 0.
    assertEquals(0, detector.getHeadphoneType());
    detector.enableDetect("Audio");
    AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    audio.addOutputDevice(wired, true);
    // Device changes are delivered through the main looper, so it must be idled before the
    // detector sees them.
    ShadowLooper.idleMainLooper();
    assertTrue(detector.isHeadphoneOn());
    audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), true);
    ShadowLooper.idleMainLooper();
    detector.disableDetect();
    audio.removeOutputDevice(wired, true);
    ShadowLooper.idleMainLooper();
    // Across enabling, the two additions and the removal after disableDetect, exactly these three
    // lines must be printed.
    assertEquals(
        "[Unity] Audio.ReceiveOnHeadphoneStateChanged(0)\n"
            + "[Unity] Audio.ReceiveOnHeadphoneStateChanged(1)\n"
            + "[Unity] Audio.ReceiveOnHeadphoneStateChanged(2)\n",
        unity.text());
  }

  @Test
  public void lastMatchingOutputWinsAndOtherOutputsLeaveItUnchanged() {
    HeadphoneDetector detector = new HeadphoneDetector();
    // The outputs are listed in the order Bluetooth SCO, USB headset, built-in speaker.
    audio.setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO),
        device(AudioDeviceInfo.TYPE_USB_HEADSET), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
    // getHeadphoneType reads the current outputs without enableDetect being called.
    assertEquals(1, detector.getHeadphoneType());
  }

  @Test
  public void otherAppPlaybackIsReportedThroughTheBoundListenerService() {
    Application app = activity.getApplication();
    MediaSessionListenerService service =
        Robolectric.buildService(MediaSessionListenerService.class).create().get();
    // Binding to the listener service then returns this service's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, MediaSessionListenerService.class), service.onBind(new Intent()));
    MediaController music = new MediaController(app, new MediaSession(app, "music").getSessionToken());
    MediaSessionManager sessions = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
    // Registers the music controller as an active session.
    shadowOf(sessions).addController(music);

    OtherAudioChecker checker = new OtherAudioChecker();
    checker.setUnityCallbackTargetName("Bgm");
    // Notification listener access has not been granted yet.
    assertFalse(checker.hasNotificationAccessPermission());
    ShadowLooper.idleMainLooper();
    // Some step above started a service.
    assertNotNull(shadowOf(app).getNextStartedService());

    PlaybackState playing = state(PlaybackState.STATE_PLAYING);
    shadowOf(music).setPlaybackState(playing);
    // Sessions are read only with notification listener access; posting notifications is not it.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Even with a session playing, the answer stays false without listener access.
    assertFalse(checker.isOtherAudioPlaying());
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
        new ComponentName(app, MediaSessionListenerService.class), true);
    // Granting listener access to the service's component is enough to make the playing session
    // visible.
    assertTrue(checker.isOtherAudioPlaying());

    shadowOf(music).executeOnPlaybackStateChanged(playing);
    shadowOf(music).executeOnPlaybackStateChanged(state(PlaybackState.STATE_BUFFERING));
    shadowOf(music).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED));
    ShadowLooper.idleMainLooper();
    // Three state changes produce only two lines, so not every change is reported.
    assertEquals("[Unity] Bgm.OtherAppBgmPlayingChanged(true)\n"
        + "[Unity] Bgm.OtherAppBgmPlayingChanged(false)\n", unity.text());

    checker.stopOtherAudio();
    // stopOtherAudio requests focus with AUDIOFOCUS_GAIN.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
    // Passing false abandons the focus requested just above.
    checker.enableAudioFocus(false);
    // Focus is abandoned only for the listener it was requested with.
    assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
  }

  private static PlaybackState state(int state) {
    // Position 0 and speed 1 are fixed, so only the state differs between the states built here.
    return new PlaybackState.Builder().setState(state, 0, 1f).build();
  }
}
