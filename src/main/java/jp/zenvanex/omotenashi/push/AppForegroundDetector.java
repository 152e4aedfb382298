/*
 * Decides whether the app is in the foreground by finding, among the running processes, the one
 * whose name equals the package name and checking its importance.
 */
package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * アプリがフォアグラウンドかどうかを、実行中のプロセスから判定します.
 */
class AppForegroundDetector {

    static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            // A null process list counts as background.
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                // The first process with the package's name decides; only IMPORTANCE_FOREGROUND
                // counts, so IMPORTANCE_VISIBLE or IMPORTANCE_CACHED give false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        // No process named after the package also counts as background.
        return false;
    }
}
