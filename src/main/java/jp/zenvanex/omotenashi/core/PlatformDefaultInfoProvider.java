/*
 * Builds a new JSON object on each call with the fixed platform name, the OS release, the device
 * model, the package name and the app version name. Omotenashi.request puts it under "platform" in
 * every request body.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and app facts that every request carries.
 */
public class PlatformDefaultInfoProvider {

    public JSONObject getInfo(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("platform", "android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        info.put("packageName", context.getPackageName());
        try {
            info.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
        }
        return info;
    }
}
