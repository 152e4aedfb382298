/*
 * Receives Firebase messages and turns them into app callbacks and, when needed, a system
 * notification. onMessageReceived rebuilds one JSON object from the string entries "message"
 * (required) and "v2" and "extra" (optional), then parses it into a PushRemoteDataModel. It passes
 * that model to the registered PushCallback on the main thread and, only while the app is in the
 * background and the inner message text is non-empty, shows it through PushRemoteNotifier. Token
 * refreshes go straight to PushInternal.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for any remote push messages and handles received messages.
 */
public class PushRemoteListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        if (TextUtils.isEmpty(newToken)) {
            OmoteLog.i("onNewToken received null string");
        } else {
            OmoteLog.i("onNewToken received token : %s", newToken);
        }

        // The token is forwarded even when it is null or empty; only the log line differs.
        PushInternal.getInstance().registerTokenToOmotenashi(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> dataMap = message.getData();
        int prioOriginal = message.getOriginalPriority();
        int prioCurrent = message.getPriority();
        ConfigModel config = new ConfigModel(this.getApplicationContext());
        OmoteLog.v("Remote Notification Received: %s", dataMap.toString());
        OmoteLog.v("OrigianlPriority: %s  Priority: %s"
                , getPriorityString(prioOriginal), getPriorityString(prioCurrent));

        try {
            // Each data entry is itself a JSON string, and get returns null when its key was not
            // sent.
            String messageJson = dataMap.get("message");
            String v2Json = dataMap.get("v2");
            String extraJson = dataMap.get("extra");
            if (messageJson == null) {
                OmoteLog.e("Remote Notification contains no data.");
                return;
            }

            JSONObject object = new JSONObject();
            // Malformed JSON in any of the three entries throws JSONException, which the catch at
            // the bottom only logs, so neither the callback nor the notification happens.
            JSONObject messageObject = new JSONObject(dataMap.get("message"));
            object.put("message", messageObject);
            if (v2Json != null) {
                object.put("v2",new JSONObject(dataMap.get("v2")));
            }

            if (extraJson != null) {
                object.put("extra",new JSONObject(dataMap.get("extra")));
            }

            PushRemoteDataModel remoteModel = PushRemoteDataModel.fromJson(object);

            // The foreground state is read once and captured by the posted lambda, so the callback
            // branch and the notification decision below use the same value.
            boolean isForeground = AppForegroundDetector.isAppForeground(this
                    .getApplicationContext());
            PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                // The callback runs on the main thread after this method has moved on, so for a
                // background message the system notification may be posted before the callback
                // runs.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    if (isForeground) {
                        callback.onRemoteNotificationReceivedInForeground(remoteModel);
                    } else {
                        callback.onRemoteNotificationReceivedInBackground(remoteModel);
                    }
                });
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // A silent message has an empty inner "message" text: its callback has already been
            // posted, but no notification is built. If that key is missing, getString throws and
            // the catch ends the method.
            if (TextUtils.isEmpty(messageObject.getString("message"))) {
                OmoteLog.v("type of this Remote Notification is silent.");
                return;
            }

            // In the foreground the callback alone delivers the message, and no system
            // notification is shown.
            if (isForeground) {
                return;
            }

            Context context = this.getApplicationContext();
            Intent intent = new Intent();
            // The intent names the configured launch activity explicitly within this package,
            // marks the remote type through its action, and carries extras built from the model,
            // so tapping the notification reopens the app with this data.
            intent.setClassName(context.getPackageName(),
                    config.getTargetLaunchActivityName());
            intent.setAction(NotificationType.Type.Remote.getAction());
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(config.getIntentFlags());
            intent.putExtras(AppLaunchIntentFactory.createBundleExtra(remoteModel));

            new PushRemoteNotifier(context, remoteModel, intent)
                    .show(config);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    /**
     * Used only for the log line; any value other than high or normal yields "PRIORITY_UNKNOWN".
     */
    private String getPriorityString(int priority) {
        switch (priority) {
            case RemoteMessage.PRIORITY_HIGH:
                return "PRIORITY_HIGH";
            case RemoteMessage.PRIORITY_NORMAL:
                return "PRIORITY_NORMAL";
            default:
                return "PRIORITY_UNKNOWN";
        }
    }
}
