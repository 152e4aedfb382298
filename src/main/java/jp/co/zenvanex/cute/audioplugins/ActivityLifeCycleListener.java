/*
 * Keeps one flag that is set on each activity resume to whether AudioManager reports music as
 * active. A caller can later ask whether music was already playing when the app last came to the
 * front.
 */
package jp.co.zenvanex.cute.audioplugins;

import android.app.Activity;
import android.app.Application;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * Records whether music was playing each time an activity of this app resumes.
 */
class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {
    private final AudioManager mAudioManager;
    /**
     * Stays false until the first activity resume is seen.
     */
    private boolean mIsMusicActiveOnLastResumed = false;

    ActivityLifeCycleListener(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    boolean getIsMusicActiveOnLastResumed() {
        return mIsMusicActiveOnLastResumed;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Overwritten on every resume of any activity in the application, so only the latest
        // resume counts.
        mIsMusicActiveOnLastResumed = mAudioManager.isMusicActive();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
