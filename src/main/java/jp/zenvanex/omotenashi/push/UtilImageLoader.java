/*
 * Downloads one image over HTTP on a new thread and passes the decoded bitmap, or null, to the
 * callback on the main thread. loadAsync starts the thread, load does the blocking fetch and
 * decode, and the result is posted back through a main-looper Handler.
 */
package jp.zenvanex.omotenashi.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * 通知の画像を別スレッドで取得します.
 */
class UtilImageLoader {

    interface CyPushImageLoaderCallback {
        /**
         * Called on the main thread; bitmap is null when the image could not be loaded.
         */
        void callback(Bitmap bitmap);
    }

    private final CyPushImageLoaderCallback mCallback;

    UtilImageLoader(CyPushImageLoaderCallback callback) {
        mCallback = callback;
    }

    void loadAsync(String url) {
        // The Handler is bound to the main looper, so the callback runs on the main thread even
        // when loadAsync is called from another thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, with no cancellation and no reuse.
        new Thread(() -> {
            Bitmap bitmap = load(url);
            mainHandler.post(() -> mCallback.callback(bitmap));
        }).start();
    }

    private static Bitmap load(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 10 seconds, so a stalled server ends in an IOException and a null
            // bitmap.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 gives null, a redirect the connection does not follow
            // included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                OmoteLog.e("Image load failed: %s (HTTP %d)", url, connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, and that null goes to the
                // callback.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            OmoteLog.e("Image load failed: %s (%s)", url, e);
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, on a bad status and
                // on an exception.
                connection.disconnect();
            }
        }
    }
}
