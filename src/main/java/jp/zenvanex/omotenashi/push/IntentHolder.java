/*
 * One shared holder for a single Intent. holdIntent replaces any earlier Intent, and getIntent
 * returns it without clearing it; both are synchronized, so a reader on another thread sees the
 * latest Intent.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;

/**
 * 通知から起動したときの Intent を、Push.processIntent で処理されるまで保持します.
 */
class IntentHolder {
    private static final IntentHolder sInstance = new IntentHolder();

    private Intent mIntent;

    static IntentHolder getInstance() {
        return sInstance;
    }

    synchronized void holdIntent(Intent intent) {
        mIntent = intent;
    }

    synchronized Intent getIntent() {
        return mIntent;
    }
}
