/*
 * The constructor reads and normalizes the manifest server URL and opens the "omotenashi_core"
 * preferences. sendSession, sendConversion and unregister build their parameters and go through
 * request(). request() checks the enabled flag, copies the parameters, adds the platform and
 * sandbox fields and hands the POST to a one-thread executor. post() turns the HTTP exchange into
 * a RequestResponse, which is posted back to the main looper. The preferences hold the enabled
 * flag, the sandbox mode and the user id that sendSession stores and unregister sends. Because the
 * executor has one thread, requests go out one at a time in call order.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Omotenashi のコア. Each request is a POST of a JSON body to the server URL set in the manifest
 * (OMOTENASHI_SERVER_URL) plus the request's endpoint, sent off the main thread. Its result comes
 * back on the main thread to the callback block and to the request's own listener.
 */
public class Omotenashi {

    /**
     * Told whether unregister reached the server and it accepted.
     */
    public interface UnregisterListener {
        /**
         * isSuccess is the RequestResponse's flag, which is true only for a 2xx status.
         */
        void onFinished(boolean isSuccess);
    }

    private static final String KEY_SERVER_URL = "OMOTENASHI_SERVER_URL";
    private static final String PREFERENCES_NAME = "omotenashi_core";
    /**
     * Read with default true, so requests are enabled until setRequestEnabled(false) is stored.
     */
    private static final String PREF_REQUEST_ENABLED = "request_enabled";
    private static final String PREF_SANDBOX = "sandbox";
    private static final String PREF_USER_ID = "user_id";

    private final Context mContext;
    private final PlatformDefaultInfoProvider mInfoProvider;
    private final String mServerUrl;
    private final SharedPreferences mPreferences;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so requests are sent in the order request() was called, each waiting for
     * the previous one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Null means no block, and results then reach only the per-request listener.
     */
    private CallbackBlock mCallbackBlock;

    public Omotenashi(Context context, PlatformDefaultInfoProvider infoProvider) {
        // The application context is kept so that this long-lived object holds no activity.
        mContext = context.getApplicationContext();
        mInfoProvider = infoProvider;
        String serverUrl = new MetaDataAccessor(new AppControllerAccessor(mContext)).getString(KEY_SERVER_URL, null);
        if (serverUrl == null) {
            throw new InvalidSettingException(KEY_SERVER_URL, "is not properly defined in AndroidManifest.xml");
        }
        mServerUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        mPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setDebugLogEnabled(boolean enable) {
        // Static, so it affects logging for every instance.
        OmoteLog.debugLogEnabled = enable;
    }

    public void setCallbackBlock(CallbackBlock callbackBlock) {
        mCallbackBlock = callbackBlock;
    }

    public boolean isRequestEnabled() {
        return mPreferences.getBoolean(PREF_REQUEST_ENABLED, true);
    }

    public void setRequestEnabled(boolean enable) {
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so the
        // next isRequestEnabled() already sees it.
        mPreferences.edit().putBoolean(PREF_REQUEST_ENABLED, enable).apply();
    }

    public void setSandbox(boolean mode) {
        mPreferences.edit().putBoolean(PREF_SANDBOX, mode).apply();
    }

    public void sendSession(String userId, String version) {
        // The id is stored before the request, even if requests are disabled, so unregister can
        // send it later.
        mPreferences.edit().putString(PREF_USER_ID, userId).apply();
        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("version", version);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
        request(RequestResponse.RequestType.SESSION, params, null);
    }

    public void sendConversion(String purchaseInfo) {
        JSONObject params = new JSONObject();
        try {
            // The purchase info goes into the body as one JSON string value, not parsed, so the
            // example's product JSON arrives escaped inside it.
            params.put("purchaseInfo", purchaseInfo);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
        request(RequestResponse.RequestType.CONVERSION, params, null);
    }

    /**
     * With deleteCache, the kept settings and user id are cleared once the server has accepted.
     */
    public void unregister(boolean deleteCache, UnregisterListener listener) {
        JSONObject params = new JSONObject();
        try {
            // If sendSession has never stored an id, the value is null, and JSONObject.put with
            // null removes the key, so the body has no userId.
            params.put("userId", mPreferences.getString(PREF_USER_ID, null));
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
        request(RequestResponse.RequestType.UNREGISTER, params, result -> {
            if (result.getIsSuceess() && deleteCache) {
                // clear() removes every key, including request_enabled and sandbox, so they return
                // to their defaults of true and false.
                mPreferences.edit().clear().apply();
            }
            listener.onFinished(result.getIsSuceess());
        });
    }

    /**
     * Sends one request. While requests are disabled nothing is sent and only the listener is told
     * of a failure.
     *
     * @param listener told the result after the callback block; may be null
     */
    public void request(RequestResponse.RequestType type, JSONObject params, CallbackBlock listener) {
        // While disabled, the callback block is never told, and the listener is called at once on
        // the caller's thread with isSuccess false and code 0.
        if (!isRequestEnabled()) {
            OmoteLog.w("Requests are disabled: %s is not sent.", type.getEndpoint());
            if (listener != null) {
                listener.onRequestResult(new RequestResponse(type, false, new JSONObject(), 0));
            }
            return;
        }

        final JSONObject body;
        try {
            // Copying through the string keeps the caller's params unchanged when platform and
            // sandbox are added; those two keys overwrite any same keys in params.
            body = new JSONObject(params.toString());
            body.put("platform", mInfoProvider.getInfo(mContext));
            body.put("sandbox", mPreferences.getBoolean(PREF_SANDBOX, false));
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
            // On a JSON error nothing is sent, and neither the callback block nor the listener is
            // called.
            return;
        }

        mExecutor.execute(() -> {
            RequestResponse result = post(type, body);
            mMainHandler.post(() -> {
                // mCallbackBlock is read when the result is delivered, so a block set after the
                // request was made still receives it; it runs before the listener.
                if (mCallbackBlock != null) {
                    mCallbackBlock.onRequestResult(result);
                }
                if (listener != null) {
                    listener.onRequestResult(result);
                }
            });
        });
    }

    private RequestResponse post(RequestResponse.RequestType type, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            OmoteLog.d("POST %s%s %s", mServerUrl, type.getEndpoint(), body);
            connection = (HttpURLConnection) new URL(mServerUrl + type.getEndpoint()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Each timeout is 10 s. A stalled server can hold the single thread for that long
            // while later requests wait.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any 2xx status counts as success: 204 succeeds with an empty answer, and 404 fails
            // with its body read from the error stream.
            int code = connection.getResponseCode();
            boolean isSuccess = code >= 200 && code < 300;
            // The error stream may be null when the failure has no body; read() then returns "".
            String text = read(isSuccess ? connection.getInputStream() : connection.getErrorStream());
            JSONObject answer;
            try {
                // An empty answer becomes an empty object. Non-JSON text is logged and replaced by
                // an empty object, while isSuccess still follows the status code.
                answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                OmoteLog.w("The answer of %s is not JSON: %s", type.getEndpoint(), text);
                answer = new JSONObject();
            }
            return new RequestResponse(type, isSuccess, answer, code);
        } catch (IOException e) {
            // A connection failure or timeout gives isSuccess false and response code 0, the same
            // shape as the disabled case.
            OmoteLog.w("%s failed: %s", type.getEndpoint(), e);
            return new RequestResponse(type, false, new JSONObject(), 0);
        } finally {
            // Runs on every path, including after an IOException, so each request's connection is
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // try-with-resources closes the stream passed in, even when a read fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Bytes are decoded only after the whole stream is read, so a multi-byte UTF-8
            // character split across two 4096-byte reads is decoded correctly.
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
