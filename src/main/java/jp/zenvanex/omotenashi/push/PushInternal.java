package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Consumer;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.core.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【内部向け】プッシュ通知の状態 (コールバック、コア、AppId、トークン) を保持します.
 */
class PushInternal {
    private static final PushInternal sInstance = new PushInternal();
    private static final String PREFERENCES_NAME = "omotenashi_push";
    private static final String PREF_TOKEN = "token";

    private SharedPreferences mPreferences;
    private PushCallback mCallback;
    private Omotenashi mCore;
    private String mAppId;
    private String mToken;

    static PushInternal getInstance() {
        return sInstance;
    }

    /**
     * Keeps the callback and the core, and reads the token kept from an earlier run: the token
     * arrives only when it changes.
     */
    synchronized void initialize(Context context, PushCallback callback, Omotenashi core) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mCallback = callback;
        mCore = core;
        if (mToken == null) {
            mToken = mPreferences.getString(PREF_TOKEN, null);
        }
    }

    synchronized PushCallback getCallback() {
        return mCallback;
    }

    synchronized void startPush(String appId) {
        mAppId = appId;
        if (mToken != null) {
            sendTokenToOmotenashi();
        }
    }

    /**
     * Keeps the token, gives it to the callback, and registers it once startPush has an app id.
     */
    synchronized void registerTokenToOmotenashi(String token) {
        mToken = token;
        if (mPreferences != null) {
            mPreferences.edit().putString(PREF_TOKEN, token).apply();
        }
        if (mCallback != null) {
            mCallback.onRegistrationTokenReceived(token);
        }
        if (mAppId != null) {
            sendTokenToOmotenashi();
        }
    }

    private void sendTokenToOmotenashi() {
        request(RequestResponse.RequestType.REGISTER_TOKEN, "token", mToken, null);
    }

    /**
     * Sends the app id, the token and one value to the server through the core. Without a core, an
     * app id or a token nothing is sent and the listener is told of a failure.
     *
     * @param listener told the result on the main thread; may be null
     */
    synchronized void request(RequestResponse.RequestType type, String key, Object value, Consumer<PushCallback.Result> listener) {
        if (mCore == null || mAppId == null || mToken == null) {
            OmoteLog.w("Push is not started: %s is not sent.", type.getEndpoint());
            if (listener != null) {
                listener.accept(PushCallback.Result.FAILURE);
            }
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("appId", mAppId);
            params.put("token", mToken);
            params.put(key, value);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
            return;
        }
        mCore.request(type, params, listener == null ? null : result -> listener.accept(
                result.getIsSuceess() ? PushCallback.Result.SUCCESS : PushCallback.Result.FAILURE));
    }
}
