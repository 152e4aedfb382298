/*
 * Public entry point for remote and local notifications. initialize sets up Firebase, stores the
 * callback and core in the PushInternal singleton, and creates the channel. startPush supplies the
 * app id so that the token and later settings can reach the server. processIntent passes a held
 * launch intent to the callback. Local notifications are stored in NotificationPool and scheduled
 * as AlarmManager broadcasts to LocalNotificationReceiver, with one alarm per label. initialize
 * must run before processIntent can deliver anything, and server requests report FAILURE until the
 * core, the app id and a token are all present.
 */
package jp.zenvanex.omotenashi.push;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.core.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ通知とローカル通知の入口です.
 */
public class Push {

    /**
     * The channel that every notification is posted to from API 26.
     */
    static final String NOTIFICATION_CHANNEL_ID = "default";

    /**
     * Initializes Firebase with the options, or with the app's default configuration for null, keeps
     * the callback and the core, and creates the notification channel.
     */
    public static void initialize(Context context, FirebaseOptions options, PushCallback callback, Omotenashi core) {
        if (options == null) {
            // With null options, Firebase reads the default options from the app's resources.
            FirebaseApp.initializeApp(context);
        } else {
            FirebaseApp.initializeApp(context, options);
        }
        PushInternal.getInstance().initialize(context, callback, core);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 NotifierUtility builds every notification on this channel id, so the
            // channel must exist before a notification is posted. Creating it again with the same
            // id only updates its name.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    new ConfigModel(context).getNotificationChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static void startPush(String appId) {
        // If a token was kept from an earlier run, it is sent now. Otherwise it is sent when the
        // token arrives.
        PushInternal.getInstance().startPush(appId);
    }

    /**
     * Gives the callback the launch from a tapped notification, once; without a callback the intent
     * stays held.
     */
    public static void processIntent(Context context) {
        Intent intent = IntentHolder.getInstance().getIntent();
        if (intent == null) {
            return;
        }
        PushCallback callback = PushInternal.getInstance().getCallback();
        // The intent is not cleared here, so a later call made after initialize can still deliver
        // it.
        if (callback == null) {
            OmoteLog.w("Push is not initialized: the launch intent is kept.");
            return;
        }
        // The intent is cleared before parsing, so a payload that fails to parse is dropped and
        // not delivered again on the next call.
        IntentHolder.getInstance().holdIntent(null);

        try {
            // If the "action" extra is missing, getNotificationTypeFromAction returns Unknown, and
            // nothing is delivered.
            switch (NotificationType.getNotificationTypeFromAction(intent.getStringExtra("action"))) {
                case Remote:
                    if (intent.hasExtra("extra")) {
                        // The raw object goes to the callback together with the model, so the
                        // callback can also use fields the model does not read.
                        JSONObject raw = new JSONObject(intent.getStringExtra("extra"));
                        callback.onLaunchFromRemotePushNotification(PushRemoteDataModel.fromJson(raw), raw);
                    }
                    break;
                case Local:
                    // "envelop" is the key under which alarmIntent packs the pooled model's JSON.
                    if (intent.hasExtra("envelop")) {
                        callback.onLaunchFromLocalNotification(
                                PushLocalDataModel.fromJson(new JSONObject(intent.getStringExtra("envelop"))));
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    public static boolean isNotificationAuthorized(Context context) {
        // From API 33, posting needs the runtime permission. On older versions this falls back to
        // the app's notification setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return isRemoteNotificationEnabled(context);
    }

    /**
     * Whether the system lets this app's notifications show.
     */
    public static boolean isRemoteNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // areNotificationsEnabled exists only from API 24, so older versions report enabled.
            return true;
        }
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Tells the server whether this device wants pushes; the result goes to onNotificationEnableChanged.
     */
    public static void setNotificationsEnabled(Context context, boolean enabled) {
        PushInternal push = PushInternal.getInstance();
        // The callback is read when the result arrives. If the push is not started, request calls
        // this lambda at once with FAILURE.
        push.request(RequestResponse.RequestType.NOTIFICATION_ENABLED, "enabled", enabled, result -> {
            PushCallback callback = push.getCallback();
            if (callback != null) {
                callback.onNotificationEnableChanged(result);
            }
        });
    }

    /**
     * Tells the server the device's country; the result goes to onNotificationCountryChanged.
     */
    public static void updateCountry(String country) {
        PushInternal push = PushInternal.getInstance();
        push.request(RequestResponse.RequestType.NOTIFICATION_COUNTRY, "country", country, result -> {
            PushCallback callback = push.getCallback();
            if (callback != null) {
                callback.onNotificationCountryChanged(result);
            }
        });
    }

    /**
     * Pools the notification, replacing one with the same label, and sets its alarm. The pool keeps
     * `hours` where it keeps the notification id. A time already passed is dropped by the pool and
     * gets no alarm.
     */
    public static void scheduleLocalNotification(Context context, String label, String title, Calendar scheduledAt,
                                                 String message, LocalNotificationPriority priority, int hours,
                                                 String image, String extra) {
        PushLocalDataModel model = new NotificationPool(context).add(
                title, message, scheduledAt, label, priority, hours, image, extra);
        // A null model gets no alarm. Both times are epoch milliseconds, so a time equal to now
        // still gets an alarm.
        if (model != null && model.getTimeInMillis() >= System.currentTimeMillis()) {
            setAlarm(context, model);
        }
    }

    public static void cancelLocalNotification(Context context, String label) {
        new NotificationPool(context).removeNotificationFromDB(label);
        // The cancel matches the scheduled alarm even without the envelope extra, because
        // PendingIntent matching ignores extras and compares the request code, action and
        // component.
        getAlarmManager(context).cancel(alarmIntent(context, label, null));
    }

    public static void cancelAllLocalNotification(Context context) {
        NotificationPool pool = new NotificationPool(context);
        // Alarms are cancelled from the pooled labels before the rows are removed, because the
        // labels are gone once the rows are deleted.
        for (PushLocalDataModel model : pooled(pool)) {
            getAlarmManager(context).cancel(alarmIntent(context, model.getId(), null));
        }
        pool.removeAllNotification();
    }

    /**
     * Drops the passed notifications and sets the alarm of every pooled one again.
     */
    public static void rescheduleLocalNotification(Context context) {
        NotificationPool pool = new NotificationPool(context);
        pool.removePassedAndSameNotificationFromDB(null);
        // Each alarm replaces any alarm of the same label, so calling this again sets no
        // duplicates.
        for (PushLocalDataModel model : pooled(pool)) {
            setAlarm(context, model);
        }
    }

    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Before API 31, exact alarms need no permission.
            return true;
        }
        return getAlarmManager(context).canScheduleExactAlarms();
    }

    /**
     * Opens the system screen where the user allows this app's exact alarms.
     */
    public static void openExactAlarmSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        // The package Uri opens the screen for this app instead of the list of all apps.
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + context.getPackageName()));
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static List<PushLocalDataModel> pooled(NotificationPool pool) {
        List<PushLocalDataModel> models = new ArrayList<>();
        Iterator<PushLocalDataModel> it = pool.getNotificationObjectListIterator();
        while (it.hasNext()) {
            PushLocalDataModel model = it.next();
            // Null entries from the iterator are skipped, so callers can use getId safely.
            if (model != null) {
                models.add(model);
            }
        }
        return models;
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * One alarm per label: the request code is the label's hash, so a new schedule replaces the alarm
     * of the same label.
     */
    private static PendingIntent alarmIntent(Context context, String label, PushLocalDataModel model) {
        // The explicit component delivers the broadcast only to this app's receiver.
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction(LocalNotificationReceiver.ACTION_LOCAL_NOTIFICATION);
        if (model != null) {
            intent.putExtra("envelop", model.getJsonData().toString());
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the newest model. A
        // mutability flag is required from API 31.
        return PendingIntent.getBroadcast(context, label.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Exact when the system allows it, else inexact.
     */
    private static void setAlarm(Context context, PushLocalDataModel model) {
        PendingIntent intent = alarmIntent(context, model.getId(), model);
        if (canScheduleExactAlarms(context)) {
            // RTC_WAKEUP wakes the device at wall-clock time. The "AllowWhileIdle" variants still
            // fire in Doze, and the inexact one may fire later than the given time.
            getAlarmManager(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, model.getTimeInMillis(), intent);
        } else {
            getAlarmManager(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, model.getTimeInMillis(), intent);
        }
        // getScheduledAt rebuilds the time in the default time zone, so the log shows local time.
        OmoteLog.d("local notification %s set for %s", model.getId(),
                UtilDataModelHelper.getFormattedDate(model.getScheduledAt()));
    }
}
