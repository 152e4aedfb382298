/*
 * Wraps a Context to reach its PackageManager and the app's own ApplicationInfo, fetched with
 * GET_META_DATA so the manifest meta-data Bundle is filled in.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * アプリの PackageManager と、meta-data 付きの ApplicationInfo を取得します.
 */
public class AppControllerAccessor {
    private final Context mContext;

    public AppControllerAccessor(Context context) {
        mContext = context;
    }

    public PackageManager getPackageManager() {
        return mContext.getPackageManager();
    }

    public ApplicationInfo getApplicationInfo() {
        try {
            return getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked NameNotFoundException becomes an unchecked IllegalStateException, so
            // callers such as MetaDataAccessor need no try block.
            throw new IllegalStateException(e);
        }
    }
}
