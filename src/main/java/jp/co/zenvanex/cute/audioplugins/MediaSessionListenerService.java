/*
 * Runs as a notification listener service so the app may read other apps' active media sessions,
 * and attaches one MediaController.Callback to every active session. An in-process client gets the
 * instance through LocalBinder and calls addCallback. That subscribes to session-list changes and
 * registers the callback on the current controllers, and later changes are compared against the
 * registered set. addCallback uses the manager fetched in onCreate, so it works only after
 * creation, and onDestroy removes the listener. The service also reports whether notification
 * listener access is granted.
 */
package jp.co.zenvanex.cute.audioplugins;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaSessionListenerService extends NotificationListenerService {
    private static final String TAG = "MediaSessionListenerService";

    private MediaController.Callback mCallback;
    private MediaSessionManager mManager;
    /**
     * Controllers that currently carry mCallback. updateMediaControllers replaces the whole set on
     * each call.
     */
    private Set<MediaController> mRegisteredControllers;
    private final IBinder mBinder = new LocalBinder();
    // 登録と解除で同じインスタンスを使う
    private final MediaSessionManager.OnActiveSessionsChangedListener mSessionsChangedListener = this::updateMediaControllers;

    public MediaSessionListenerService() {
        mRegisteredControllers = new HashSet<>();
    }

    /**
     * Without listener access, adding the listener throws SecurityException, which is logged;
     * mCallback is stored but no controller gets it. Controllers already registered are not
     * registered again, so a second call with a different callback reaches only sessions that are
     * new.
     */
    public void addCallback(MediaController.Callback callback) {

        mCallback = callback;
        try {
            ComponentName cn = new ComponentName(this, this.getClass());
            mManager.addOnActiveSessionsChangedListener(mSessionsChangedListener, cn);
            List<MediaController> controllers = mManager.getActiveSessions(cn);
            updateMediaControllers(controllers);
        } catch (SecurityException e) {
            Log.e("MediaMonitor", "権限がありません", e);
        }
    }

    /**
     * Compares by set membership. For example, registered {A,B} with a new list [B,C] unregisters
     * A, registers C, leaves B untouched, then stores {B,C}.
     */
    private void updateMediaControllers(List<MediaController> controllers) {
        Set<MediaController> newSet = new HashSet<>(controllers);
        for (MediaController controller : mRegisteredControllers) {
            if (!newSet.contains(controller)) {
                controller.unregisterCallback(mCallback);
            }
        }
        for (MediaController controller : controllers) {
            if (!mRegisteredControllers.contains(controller)) {
                controller.registerCallback(mCallback);
            }
        }
        // This is assigned only after both loops, so the second loop still checks against the old
        // set.
        mRegisteredControllers = newSet;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns the service object itself, which works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        MediaSessionListenerService getService() {
            return MediaSessionListenerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than in the constructor, because the service has no usable context
        // until it is created.
        mManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
    }

    // リスナーを解除
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any failure during removal is logged so that destruction still completes.
        try {
            mManager.removeOnActiveSessionsChangedListener(mSessionsChangedListener);
        } catch (Exception ex) {
            Log.e(TAG, "リスナー解除エラー", ex);
        }
    }

    public boolean hasNotificationAccessPermission(Activity activity) {
        if (activity == null) {
            return false;
        }
        // From API 33 this asks NotificationManager whether this listener service has notification
        // listener access. Below that it looks for the package name in the
        // enabled_notification_listeners setting; an unset value counts as not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return activity.getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(
                    new ComponentName(activity, MediaSessionListenerService.class));
        } else {
            String pkgName = activity.getApplicationContext().getPackageName();
            String flat = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
            // A substring match of the package name against the setting's text.
            return flat != null && flat.contains(pkgName);
        }
    }
}
