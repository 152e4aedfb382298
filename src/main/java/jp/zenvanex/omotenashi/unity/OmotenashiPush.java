/*
 * Connects Unity to push and local notifications in both directions. Unity calls the static
 * permission helpers and the instance methods; most of them switch to the UI thread and forward to
 * the static Push API. As the PushCallback, it turns each notification event into a flat map of
 * strings, serializes it with createJson, and sends it through UnitySendMessage to a fixed method
 * name on the GameObject named in OmotenashiBase. Both initialize methods need the OmotenashiBase
 * core to exist when their UI-thread code runs, and they then handle any pending launch intent.
 */
package jp.zenvanex.omotenashi.unity;

import android.Manifest;
import android.app.Activity;
import android.text.format.DateFormat;

import com.google.firebase.FirebaseOptions;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.push.Push;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushLocalDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;

import org.json.JSONException;
import org.json.JSONObject;

public class OmotenashiPush implements PushCallback {

    /**
     * The permission result comes back to the activity's onRequestPermissionsResult with this
     * request code, 101.
     */
    public static final int PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION = 101;

    public static boolean isNotificationAuthorized() {
        return Push.isNotificationAuthorized(UnityPlayer.currentActivity.getApplicationContext());
    }

    public static void requestPermission(){
        UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION);
    }

    /**
     * プッシュ通知のデータコンテナ MAP形式シリアライズキー
     */
    private static final String MAPDATA_TITLE = "title";
    /**
     * Keys of the JSON maps sent to Unity, shared by the remote and local notification callbacks,
     * so changing one changes what the Unity side must read.
     */
    private static final String MAPDATA_MESSAGE = "message";
    private static final String MAPDATA_ID = "id";
    private static final String MAPDATA_LABEL = "label";
    private static final String MAPDATA_IMAGE= "image";
    private static final String MAPDATA_SCHEDULED = "scheduled";
    private static final String MAPDATA_SCHEDULE_ID = "scheduleId";
    private static final String MAPDATA_EXTRA = "extra";

    /**
     * OmotenashiCore の機能も使うためその参照をセットする。
     */
    private final OmotenashiBase base;

    /**
     * コンストラクタ
     */
    public OmotenashiPush(OmotenashiBase base) {
        // Kept only so that initialization can fetch the core through getCore.
        this.base = base;
    }

    /**
     * 初期化 (Firebase)
     * XML に Firebase設定 の google-service のリソースを持っているのを前提
     */
    public void initializeByDefaultFirebase() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            // The check runs on the UI thread, so the exception is thrown there, not to the Unity
            // caller. When called on the UI thread it runs at once, ahead of a core creation that
            // is still posted, so base initialization must already have run.
            Omotenashi core = this.base.getCore();
            if (core == null) {
                throw new IllegalStateException("OmotenashiBase should be initialized before " +
                        "OmotenashiPush.");
            }

            // Null options tell Push to use the default Firebase settings from resources;
            // processIntent then handles any intent the activity was launched with.
            Push.initialize(
                    activity.getApplicationContext(), null, this, core);
            Push.processIntent(activity.getApplicationContext());
        });
    }

    /**
     * 初期化
     */
    public void initialize(String firebaseApiKey, String firebaseProjectId,
                           String firebaseApplicationId, String firebaseSenderId) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            Omotenashi core = this.base.getCore();
            if (core == null) {
                throw new IllegalStateException("OmotenashiBase should be initialized before " +
                        "OmotenashiPush.");
            }

            // Builds Firebase options from the four strings passed in from Unity instead of from
            // resources; the rest matches initializeByDefaultFirebase.
            FirebaseOptions firebaseOption = new FirebaseOptions.Builder()
                    .setApiKey(firebaseApiKey)
                    .setProjectId(firebaseProjectId)
                    .setApplicationId(firebaseApplicationId)
                    .setGcmSenderId(firebaseSenderId)
                    .build();

            Push.initialize(
                    activity.getApplicationContext(), firebaseOption, this, core);
            Push.processIntent(activity.getApplicationContext());
        });
    }

    public boolean canScheduleExactAlarms() {
        return Push.canScheduleExactAlarms(UnityPlayer.currentActivity.getApplicationContext());
    }

    /**
     * プッシュ通知開始
     * @param appId AppId
     */
    public void startPush(String appId) {
        // A null appId is ignored without a log line.
        if(appId == null) {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(
                () -> Push.startPush(appId)
        );
    }

    /**
     * ローカル通知登録
     * @param scheduledSec 通知日時 (UNIX時間 秒)
     */
    public void scheduleLocalNotification(String label, String title, long scheduledSec, String message, int priority, int hours, String image, String extra)
    {
        // Only title, message and extra are required; label and image may be null and are passed
        // on as they are.
        if(title == null || message == null || extra == null) {
            OmoteLog.e("ローカル通知登録時の引数が不正であるため登録をキャンセルします");
            return;
        }

        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            final Calendar calTimeStamp = Calendar.getInstance();
            // Converts seconds to milliseconds, for example 90 to 90000, which is 90 seconds after
            // the epoch.
            calTimeStamp.setTimeInMillis(scheduledSec * 1000);
            Push.scheduleLocalNotification(
                    activity.getApplicationContext(),
                    label,
                    title,
                    calTimeStamp,
                    message,
                    LocalNotificationPriority.PRIORITY_FROM_VALUE(priority),
                    hours, image, extra);
        });
    }

    /**
     * ローカル通知キャンセル
     * @param label キャンセルするローカル通知のラベル
     */
    public void cancelLocalNotification(String label) {
        // A null label is refused, so a null label never reaches Push as a cancel key.
        if(label == null) {
            OmoteLog.e("ローカル通知キャンセルのラベルが不正であるためキャンセルしません");
            return;
        }

        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.cancelLocalNotification(
                activity.getApplicationContext(), label)
        );
    }

    /**
     * すべてのローカル通知キャンセル
     */
    public void cancelAllLocalNotification() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.cancelAllLocalNotification(
                activity.getApplicationContext())
        );
    }

    /**
     * 既存のローカル通知再スケジュール登録
     */
    public void rescheduleLocalNotification() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.rescheduleLocalNotification(
                activity.getApplicationContext())
        );
    }

    /**
     * OSからみたプッシュ通知が許可されているかどうか
     * @return Ture 通知許可済み False 通知非許可
     */
    public boolean isNotificationsEnabled() {
        // Unlike most methods here, this runs on the caller's thread and returns the result
        // directly.
        return Push.isRemoteNotificationEnabled(UnityPlayer.currentActivity.getApplicationContext());
    }

    /**
     * プッシュ通知の有効/無効を設定する
     * @param enabled Ture: on False: Off
     */
    public void setNotificationsEnabled(boolean enabled) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(
                () -> Push.setNotificationsEnabled(
                        activity.getApplicationContext(), enabled));
    }

    /**
     * アプリ開発者はアプリに復帰時、このメソッドを呼び出してください<br />
     * アプリに復帰時にIntentを保持している場合、保持しているIntent処理をします。<br />
     */
    public void focus() {
        // Lets Push handle an intent that brought the app back to the front, such as a
        // notification tap while the app was alive.
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(
                () -> Push.processIntent(activity.getApplicationContext()));
    }

    /**
     * PushCallback 実装部分
     */

    /**
     * registrationTokenを受け取った場合呼び出されます。
     *
     * @param registrationToken 新しいregistrationToken
     */
    @Override
    public void onRegistrationTokenReceived(String registrationToken) {
        // The token is sent as the raw message string, not as JSON.
        UnityPlayer.currentActivity.runOnUiThread(
                () -> UnityPlayer.UnitySendMessage(
                        OmotenashiBase.getGameObjectName(),
                        CALLBACK_METHOD_TOKEN_RECEIVED, registrationToken));
    }

    /**
     * プッシュ通知からのタップによる起動時に呼び出されます。
     *
     * @param pushData プッシュ通知で配信されたユーザーデータ
     * @param raw プッシュ通知で配信された生データ
     */
    @Override
    public void onLaunchFromRemotePushNotification(PushRemoteDataModel pushData, JSONObject
            raw) {
        // プッシュデータ インテントタップ
        Map<String, String> data = new HashMap<>();

        // The id, message and title are always put; extra is included only when present, so
        // otherwise its key is missing from the JSON.
        data.put(MAPDATA_ID, pushData.getNotificationId());
        data.put(MAPDATA_MESSAGE, pushData.getMessage());
        data.put(MAPDATA_TITLE, pushData.getTitle());
        if (pushData.getExtra() != null) {
            data.put(MAPDATA_EXTRA, pushData.getExtra().toString());
        }

        String dataJson = createJson(data);

        UnityPlayer.UnitySendMessage(
                OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_LAUNCH_PUSH, dataJson);
    }

    /**
     * ローカル通知からのタップによる起動時に呼び出されます。
     *
     * @param pushData ローカル通知で配信されたユーザーデータ
     */
    @Override
    public void onLaunchFromLocalNotification(PushLocalDataModel pushData) {
        // 日付文字列を変換
        String scheduledDateString =
                DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", pushData.getScheduledAt()).toString();

        // ローカル通知データ インテントタップ
        Map<String, String> data = new HashMap<>();

        // The scheduled time is formatted in the device's local time zone with no offset in the
        // string, so Unity must read it as local time.
        data.put(MAPDATA_SCHEDULE_ID, pushData.getScheduledId());
        data.put(MAPDATA_LABEL, pushData.getId());
        data.put(MAPDATA_SCHEDULED, scheduledDateString);
        data.put(MAPDATA_TITLE, pushData.getTitle());
        data.put(MAPDATA_MESSAGE, pushData.getMessage());
        // A null image path or extra makes JSONObject drop that key instead of writing a value.
        data.put(MAPDATA_IMAGE, pushData.getImagePath());
        data.put(MAPDATA_EXTRA, pushData.getExtraString());

        String dataJson = createJson(data);

        UnityPlayer.UnitySendMessage(
                OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_LAUNCH_LOCAL, dataJson);
    }

    /**
     * アプリフォアグランド状態でのプッシュ通知受信時に呼び出されます。
     *
     * @param pushData プッシュ通知で配信されたユーザーデータ
     */
    @Override
    public void onRemoteNotificationReceivedInForeground(PushRemoteDataModel pushData) {

        // Sends the same fields as a launch from a remote push, but to the foreground-receive
        // method.
        Map<String, String> data = new HashMap<>();

        data.put(MAPDATA_ID, pushData.getNotificationId());
        data.put(MAPDATA_MESSAGE, pushData.getMessage());
        data.put(MAPDATA_TITLE, pushData.getTitle());
        if (pushData.getExtra() != null) {
            data.put(MAPDATA_EXTRA, pushData.getExtra().toString());
        }

        String dataJson = createJson(data);

        UnityPlayer.UnitySendMessage(
                OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND, dataJson);
    }

    /**
     * アプリバックグラウンド状態でのプッシュ通知受信時に呼び出されます。
     *
     * @param pushData プッシュ通知で配信されたユーザーデータ
     */
    @Override
    public void onRemoteNotificationReceivedInBackground(PushRemoteDataModel pushData) {
        /* Do nothing in Android */
    }

    /**
     * アプリフォアグランド状態でのローカル通知受信時に呼び出されます。
     *
     * @param pushData ローカル通知で配信されたユーザーデータ
     */
    @Override
    public void onLocalNotificationReceivedInForeground(PushLocalDataModel pushData) {
        // 日付文字列を変換
        String scheduledDateString =
                DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", pushData.getScheduledAt()).toString();

        // Unlike the launch case, this map carries neither title nor image.
        Map<String, String> data = new HashMap<>();

        data.put(MAPDATA_SCHEDULE_ID, pushData.getScheduledId());
        data.put(MAPDATA_LABEL, pushData.getId());
        data.put(MAPDATA_SCHEDULED, scheduledDateString);
        data.put(MAPDATA_MESSAGE, pushData.getMessage());
        data.put(MAPDATA_EXTRA, pushData.getExtraString());

        String dataJson = createJson(data);

        UnityPlayer.UnitySendMessage(
                OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND, dataJson);
    }

    /**
     * アプリバックグラウンド状態でのローカル通知受信時に呼び出されます。
     *
     * @param pushData ローカル通知で配信されたユーザーデータ
     */
    @Override
    public void onLocalNotificationReceivedInBackground(PushLocalDataModel pushData) {
        /* Do nothing in Android */
    }

    /**
     * OS設定の通知をONにした場合に呼ばれます
     *
     * @param result プッシュ通知のON/OFF設定結果
     */
    @Override
    public void onNotificationEnableChanged(Result result) {

        Map<String, String> data = new HashMap<>();

        // The result is sent as its numeric value in string form.
        data.put("result", String.valueOf(result.getResultValue()));

        String dataJson = createJson(data);

        UnityPlayer.UnitySendMessage(
                OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED, dataJson);
    }

    /**
     * 通知の国設定が変更された場合に呼ばれます。
     *
     * @param result 国設定の変更結果
     */
    @Override
    public void onNotificationCountryChanged(Result result) {
        Map<String, String> data = new HashMap<>();

        // Same shape as the enable-change callback; only the Unity method name differs.
        data.put("result", String.valueOf(result.getResultValue()));

        String dataJson = createJson(data);

        UnityPlayer.UnitySendMessage(
                OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED, dataJson);
    }

    public void updateCountry(String country) {
        // A null country is ignored without a log line.
        if (country == null) {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(
                () -> {
                    Push.updateCountry(country);
                });
    }

    public void openExactAlarmSettings() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.openExactAlarmSettings(
                activity.getApplicationContext())
        );
    }

    /**
     * Method names that the Unity GameObject must define; renaming one on either side makes those
     * messages go nowhere.
     */
    private static final String CALLBACK_METHOD_TOKEN_RECEIVED = "CallbackOnTokenReceived";
    private static final String CALLBACK_METHOD_LAUNCH_PUSH = "CallbackOnLaunchFromPushNotification";
    private static final String CALLBACK_METHOD_LAUNCH_LOCAL = "CallbackOnLaunchFromLocalNotification";
    private static final String CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND = "CallbackOnReceivedLocalNotificationInForeground";
    private static final String CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND = "CallbackOnReceivedPushNotificationInForeground";
    private static final String CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED = "CallbackOnNotificationEnableChanged";
    private static final String CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED = "CallbackOnNotificationCountryChanged";


    /**
     * Null values are dropped by JSONObject.put, and a failing entry is logged and skipped, so
     * Unity may receive fewer keys than the map held.
     */
    private String createJson(Map<String, String> data) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                OmoteLog.e("Cannot append JSON element: %s = %s",
                        entry.getKey(), entry.getValue());
            }
        }
        return object.toString();
    }

}
