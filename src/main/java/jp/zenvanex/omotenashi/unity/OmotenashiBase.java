/*
 * Wraps a single Omotenashi core for calls coming from Unity. initialize posts the core's creation
 * to the main looper, and each other method reads it through getCore, logging and skipping the
 * call, or sending "Fail", while it is null. sendConversion and sendSession are also posted to the
 * main looper, so they run after an earlier initialize post; the other calls read the core at once
 * on the caller's thread. Results reach Unity through UnitySendMessage to the GameObject named in
 * the static field, which OmotenashiCallback and OmotenashiPush also read. tearDown drops the core
 * so that a later initialize builds a new one.
 */
package jp.zenvanex.omotenashi.unity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.core.PlatformDefaultInfoProvider;

/**
 * OmotenashiBase
 *
 * OmotenashiCoreのラッパークラス
 */
public class OmotenashiBase {

    /**
     * 依存するフレームワークコアライブラリ
     */
    private Omotenashi omotenashi;

    /**
     * Static, so every instance and both callback classes send to the same GameObject;
     * "OmotePlugin" is used until setGameObjectName changes it.
     */
    private static String sendGameObjectName = "OmotePlugin";

    public static String getGameObjectName() {
        return sendGameObjectName;
    }

    public static void setGameObjectName(String gameObjectName) {
        sendGameObjectName = gameObjectName;
    }

    /**
     * コンストラクタ
     */
    public OmotenashiBase() {
    }

    /**
     * OmotenashiCore 初期化
     */
    public synchronized void initialize() {
        // Needs Unity's current activity to be set; only its application context is captured by
        // the posted lambda.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // This catches only a core that is already built; a creation that is still pending is
        // caught by the same check inside the lambda.
        if (omotenashi != null) {
            return;
        }

        // Core creation is posted to the main looper, so getCore() stays null until that post
        // runs. Posts made later on the same looper run after it, in order; a second post made
        // before the first ran finds the core built and keeps it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (omotenashi != null) {
                return;
            }
            omotenashi = new Omotenashi(context, new PlatformDefaultInfoProvider());
            omotenashi.setCallbackBlock(new OmotenashiCallback());
        });
    }

    public void tearDown() {
        // Only the reference is dropped; getCore returns null afterwards until another initialize
        // has run its post.
        omotenashi = null;
    }

    /**
     * Conversion 通知
     * @param purchaseInfo 購入情報
     */
    public void sendConversion(String purchaseInfo) {
        // A null purchase info is dropped without a log line.
        if (purchaseInfo == null) return;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting here keeps this call behind a pending core creation posted earlier on the same
        // looper, as the comment above initialize explains.
        mainHandler.post(() -> {
            Omotenashi core = getCore();
            if (core == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }

            core.sendConversion(purchaseInfo);
        });
    }

    public void sendSession(String userId, String version) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            Omotenashi core = getCore();
            if (core == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }

            core.sendSession(userId, version);
        });
    }

    /**
     * Reads the core on the caller's thread, so it returns false until the creation post has run.
     */
    public boolean isRequestEnabled() {
        Omotenashi core = getCore();
        if (core == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return false;
        }

        return core.isRequestEnabled();
    }

    public void setRequestEnabled(boolean enable) {
        Omotenashi core = getCore();
        if (core == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }

        core.setRequestEnabled(enable);
    }

    public void setDebugLogEnabled(boolean enable) {
        Omotenashi core = getCore();
        if (core == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }

        // The flag is set through the static method, but only after the same initialization check
        // as the other calls.
        Omotenashi.setDebugLogEnabled(enable);
    }

    public void unregister(String callbackFunctionName, boolean deleteCache) {
        if (TextUtils.isEmpty(callbackFunctionName)) {
            OmoteLog.w("unregister function name is not set.");
            return;
        }

        Omotenashi core = getCore();
        if (core == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            // Unity gets "Fail" at once under the same callback name it would use for the result,
            // so the Unity side handles both cases in one place.
            UnityPlayer.UnitySendMessage(
                    sendGameObjectName, callbackFunctionName, "Fail");
            return;
        }

        // The core reports success asynchronously, and the result goes to Unity as "Success" or
        // "Fail" under the caller's function name.
        core.unregister(deleteCache,
                isSuccess -> {
                    UnityPlayer.UnitySendMessage(
                            sendGameObjectName, callbackFunctionName, isSuccess ? "Success" : "Fail");
                });
    }

    public void setSandbox(boolean mode) {
        // runOnUiThread runs the lambda at once when already on the UI thread and posts it
        // otherwise, so the core check happens at that time, not when setSandbox is called.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            Omotenashi core = getCore();
            if (core == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }

            core.setSandbox(mode);
        });
    }

    /**
     * 内部アクセサ
     */
    Omotenashi getCore() {
        return this.omotenashi;
    }

    /**
     * 初期化されているかどうか
     */
    boolean isInitialized() {
        return this.omotenashi != null;
    }
}
