/*
 * Handles two broadcasts. On the exact-alarm permission change it may reschedule local
 * notifications, depending on ConfigModel. On its own action it parses the "envelop" JSON into a
 * PushLocalDataModel, passes the model to NotificationPool.removeSameNotification and tells the
 * PushCallback whether the app is in the foreground or background. Only in the background, show()
 * builds a launch Intent for the configured activity carrying the same envelop and posts a
 * notification assembled with NotifierUtility and ConfigModel under the model's notification id.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the alarm of a local notification, and, when the manifest asks for it, the exact alarm
 * permission change, which sets the pooled alarms again.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    /**
     * The action carried by the local notification alarm intents; broadcasts with any other action
     * are ignored further down.
     */
    static final String ACTION_LOCAL_NOTIFICATION = "jp.zenvanex.omotenashi.push.LOCAL_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked first, and the method returns whether or not it reschedules, so a permission
        // change never posts a notification.
        if (AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(intent.getAction())) {
            if (new ConfigModel(context).isRescheduleExactAlarmPermissionStateChanged()) {
                Push.rescheduleLocalNotification(context);
            }
            return;
        }
        if (!ACTION_LOCAL_NOTIFICATION.equals(intent.getAction())) {
            return;
        }

        PushLocalDataModel model;
        try {
            // If the envelop is not valid JSON, the stack trace is logged, and no callback or
            // notification follows.
            model = PushLocalDataModel.fromJson(new JSONObject(intent.getStringExtra("envelop")));
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
            return;
        }
        // Runs before the foreground check, so it happens in the foreground as well as the
        // background.
        new NotificationPool(context).removeSameNotification(model);

        // In the foreground the app only gets the callback; no system notification is posted.
        boolean isForeground = AppForegroundDetector.isAppForeground(context);
        // With no callback registered, a background alarm still posts its notification, and a
        // foreground alarm has no visible effect.
        PushCallback callback = PushInternal.getInstance().getCallback();
        if (callback != null) {
            if (isForeground) {
                callback.onLocalNotificationReceivedInForeground(model);
            } else {
                callback.onLocalNotificationReceivedInBackground(model);
            }
        }
        if (!isForeground) {
            show(context, model);
        }
    }

    private void show(Context context, PushLocalDataModel model) {
        ConfigModel config = new ConfigModel(context);
        String action = NotificationType.Type.Local.getAction();
        Intent launch = new Intent();
        // The launch Intent targets the configured activity explicitly in this package. Its extras
        // carry the local action and the same envelop JSON, so the launched activity can rebuild
        // the model.
        launch.setClassName(context.getPackageName(), config.getTargetLaunchActivityName());
        launch.setAction(action);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setFlags(config.getIntentFlags());
        launch.putExtra("action", action);
        launch.putExtra("envelop", model.getJsonData().toString());

        NotifierUtility notifier = new NotifierUtility(context, model.getTitle(), model.getMessage(),
                model.getNotificationId(), model.getImagePath(), launch);
        Notification.Builder builder = notifier.createBuilder();
        builder.setSmallIcon(config.getNotificationSmallIcon());
        builder.setTicker(config.getNotificationTitle());
        notifier.setLargeIcon(config, builder);
        notifier.setMessageTitle(config, builder);
        builder.setContentText(notifier.getMessageText());
        // Below Android O the model's priority is set on the builder; on O and later no priority
        // is set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(model.getLocalNotificationPriority().getPriorityValue());
        }
        notifier.setDefaults(config, builder);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        notifier.setContentIntent(builder);
        notifier.setBigPictureStyle(builder, notifier.getImage());
        // The model's time in milliseconds becomes the notification's timestamp, and setShowWhen
        // makes it visible.
        builder.setWhen(model.getTimeInMillis());
        builder.setShowWhen(true);
        // Posted under the model's notification id, so a later notification with the same id
        // replaces it; the example's tap(202) finds it by that id.
        notifier.getManager().notify(model.getNotificationId(), builder.build());
    }
}
