/*
 * Tells a Unity object whether another app is playing audio, and lets Unity take or release audio
 * focus to interrupt it. The Means constant fixes the detection method, and it is currently the
 * media-session path. For that path the constructor starts and binds MediaSessionListenerService,
 * and once connected hands it a callback that forwards playing and paused or stopped states to
 * Unity as "true" or "false". isOtherAudioPlaying switches on the same constant to pick one of
 * four probes. Set the Unity target name before playback changes arrive, because messages go to
 * whatever name is stored.
 */
package jp.co.zenvanex.cute.audioplugins;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class OtherAudioChecker {

    private final String TAG = "OtherAudioChecker";
    private final Activity mActivity;
    private final AudioManager mAudioManager;
    /**
     * Set to true by the focus listener on any focus change, and cleared when focus is abandoned.
     */
    private boolean mIsEnableAudioFocus = false;

    private MediaSessionListenerService mMediaSessionListenerService;
    public final String METHOD_NAME = "OtherAppBgmPlayingChanged";
    private final ServiceConnection mConnection;
    private final MediaController.Callback mCallback;
    private String mUnityObjectName;
    private ActivityLifeCycleListener mActivityLifeCycleListener;
    /**
     * Decides both what the constructor sets up and which probe isOtherAudioPlaying uses, so the
     * two always follow the same value.
     */
    private static final CheckMeans Means = CheckMeans.MEDIA_SESSION_MANAGER;

    public OtherAudioChecker() {
        // Binding completes asynchronously. Until it does, mMediaSessionListenerService is null
        // and hasNotificationAccessPermission returns false.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MediaSessionListenerService.LocalBinder binder = (MediaSessionListenerService.LocalBinder) iBinder;
                mMediaSessionListenerService = binder.getService();
                mMediaSessionListenerService.addCallback(mCallback);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mMediaSessionListenerService = null;
            }
        };

        // Though assigned after mConnection, this is read only when the binding completes, and by
        // then the constructor has finished.
        mCallback = new MediaController.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackState playbackState) {
                if (playbackState == null) return;
                // Other states, such as buffering, send nothing.
                switch (playbackState.getState()) {
                    case PlaybackState.STATE_STOPPED:
                    case PlaybackState.STATE_PAUSED:
                        notifyPlaybackStateToUnity(false);
                        break;
                    case PlaybackState.STATE_PLAYING:
                        notifyPlaybackStateToUnity(true);
                        break;
                }
            }
        };
        mActivity = UnityPlayer.currentActivity;

        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        if (Means == CheckMeans.MEDIA_SESSION_MANAGER) {
            Intent listenerServiceIntent = new Intent(mActivity.getApplication(), MediaSessionListenerService.class);
            // Starting the service as well as binding it keeps it running even when no client is
            // bound.
            mActivity.startService(listenerServiceIntent);
            // サービスのライフサイクルをActivityのライフサイクルと紐づける
            mActivity.bindService(listenerServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        if (Means == CheckMeans.ACTIVITY_LIFECYCLE_LISTENER) {
            // Created only for this method, and isOtherAudioPlayingByActivityLifeCycleListener
            // dereferences it.
            mActivityLifeCycleListener = new ActivityLifeCycleListener(mAudioManager);
            mActivity.registerActivityLifecycleCallbacks(mActivityLifeCycleListener);
        }
    }

    public void setUnityCallbackTargetName(String objectName) {
        mUnityObjectName = objectName;
    }

    private void notifyPlaybackStateToUnity(boolean isPlaying) {
        UnityPlayer.UnitySendMessage(mUnityObjectName, METHOD_NAME, String.valueOf(isPlaying));
    }

    public boolean hasNotificationAccessPermission() {
        if (mMediaSessionListenerService == null) return false;
        return mMediaSessionListenerService.hasNotificationAccessPermission(mActivity);
    }

    /**
     * Returns false unless the service is bound and access is granted. Only the first controller
     * is inspected, so sessions [paused A, playing B] give false. Every exception is logged and
     * turned into false.
     */
    public boolean isOtherAudioPlayingByMediaSessionManager() {
        try {
            Context context = mActivity;
            if (!hasNotificationAccessPermission()) {
                return false;
            }

            MediaSessionManager mgr = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName cn = new ComponentName(context, MediaSessionListenerService.class);
            List<MediaController> controllers = mgr.getActiveSessions(cn);
            if (controllers.size() < 1) {
                return false;
            }
            PlaybackState playbackState = controllers.get(0).getPlaybackState();
            return (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING);
        } catch (NullPointerException ex) {
            // null参照が起きた場合に備えてキャッチ
            Log.e(TAG, "null参照エラー", ex);
            return false;
        } catch (SecurityException ex) {
            // 許可がないときに出る
            Log.e(TAG, "権限エラー", ex);
            return false;
        } catch (Exception ex) {
            // 上記2つ以外の何かのせいでエラーが起きたとき
            Log.e(TAG, "予期せぬエラーが発生", ex);
            return false;
        }
    }

    public boolean isOtherAudioPlaying() {
        switch (Means) {
            case UNITY_PLAYER_REFLECTION:
                return isOtherAudioPlayingByUnityPlayerReflection();
            case MEDIA_SESSION_MANAGER:
                return isOtherAudioPlayingByMediaSessionManager();
            case ACTIVITY_LIFECYCLE_LISTENER:
                return isOtherAudioPlayingByActivityLifeCycleListener();
            case AUDIO_PLAYBACK_CONFIGURATION:
                return isOtherAudioPlayingByAudioPlaybackConfiguration();
            default:
                return false;
        }
    }

    /**
     * Mutes Unity's own master audio so that isMusicActive reflects only other sources, then
     * unmutes it. If the reflection fails, the error is printed and the check runs with Unity
     * audio still audible.
     */
    private boolean isOtherAudioPlayingByUnityPlayerReflection() {
        nativeMuteMasterAudio(true);
        boolean result = mAudioManager.isMusicActive();
        nativeMuteMasterAudio(false);
        return result;
    }

    private boolean isOtherAudioPlayingByActivityLifeCycleListener() {
        return mActivityLifeCycleListener.getIsMusicActiveOnLastResumed();
    }

    private boolean isOtherAudioPlayingByAudioPlaybackConfiguration() {
        int count = 0;
        for(AudioPlaybackConfiguration config : mAudioManager.getActivePlaybackConfigurations()) {
            // Counts by matching the text form of each configuration. For example, three entries
            // with two showing state:started give a count of 2, so the result is true.
            if (config.toString().contains("state:started")) count++;
        }
        // 自分自身の再生も数えられるため、2以上で他の再生ありとみなす
        return count >= 2;
    }

    private void nativeMuteMasterAudio(boolean flag) {
        try {
            UnityPlayer player = getUnityPlayer();
            Class<?> clazz = UnityPlayer.class;
            // The method is looked up by name and made accessible because it is not public. A
            // missing method is printed, not thrown.
            Method method = clazz.getDeclaredMethod("nativeMuteMasterAudio", boolean.class);
            method.setAccessible(true);
            method.invoke(player, flag);
        } catch (NullPointerException | NoSuchMethodException |
                 InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the UnityPlayer held in UnityPlayerActivity's mUnityPlayer field. The return inside
     * finally makes the method return null on lookup failure and also discards any other
     * exception, such as a ClassCastException when the activity is another type.
     */
    private UnityPlayer getUnityPlayer() {
        UnityPlayer player = null;
        try {
            UnityPlayerActivity activity = (UnityPlayerActivity) mActivity;
            Class<?> clazz = UnityPlayerActivity.class;
            Field field = clazz.getDeclaredField("mUnityPlayer");
            field.setAccessible(true);
            player = (UnityPlayer) field.get(activity);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        } finally {
            return player;
        }
    }

    /**
     * Takes lasting AUDIOFOCUS_GAIN focus, which prompts other players to pause or stop. The focus
     * stays held until enableAudioFocus(false) abandons it.
     */
    public void stopOtherAudio() {
        requestAudioFocus();
    }

    public void enableAudioFocus(boolean isEnable) {
        if (isEnable) {
            requestAudioFocus();
            return;
        } else {
            abandonAudioFocus();
            return;
        }
    }

    /**
     * Abandoning finds the focus request by its listener, so both use this one.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int i) {
                    // Any change, including a loss of focus, sets the flag to true.
                    mIsEnableAudioFocus = true;
                }
            };

    private void requestAudioFocus() {
        // Requests focus for the music stream with no duration limit, and the returned result is
        // not checked.
        mAudioManager.requestAudioFocus(
            mAudioFocusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        );
    }

    private void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        mIsEnableAudioFocus = false;
    }
    /**
     * Only MEDIA_SESSION_MANAGER and ACTIVITY_LIFECYCLE_LISTENER need setup in the constructor;
     * the other two probe on demand.
     */
    private enum CheckMeans {
        MEDIA_SESSION_MANAGER, UNITY_PLAYER_REFLECTION, ACTIVITY_LIFECYCLE_LISTENER, AUDIO_PLAYBACK_CONFIGURATION
    }
}
