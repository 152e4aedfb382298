/*
 * Receives push events: the token, launches from tapped notifications, notifications received in
 * the foreground or background, and the results of settings sent to the server.
 */
package jp.zenvanex.omotenashi.push;

import org.json.JSONObject;

/**
 * プッシュ通知のイベントを受け取るコールバックです.
 */
public interface PushCallback {

    /**
     * The result of a setting sent to the Omotenashi server.
     */
    enum Result {
        /**
         * getResultValue gives 0 for failure and 1 for success, for callers that pass a number on.
         */
        FAILURE(0),
        SUCCESS(1);

        private final int resultValue;

        Result(int resultValue) {
            this.resultValue = resultValue;
        }

        public int getResultValue() {
            return resultValue;
        }
    }

    /**
     * Called each time PushInternal receives a token, before that token is sent to the server.
     */
    void onRegistrationTokenReceived(String registrationToken);

    /**
     * raw is the whole "extra" object of the launch intent, and pushData is parsed from it.
     */
    void onLaunchFromRemotePushNotification(PushRemoteDataModel pushData, JSONObject raw);

    void onLaunchFromLocalNotification(PushLocalDataModel pushData);

    void onRemoteNotificationReceivedInForeground(PushRemoteDataModel pushData);

    void onRemoteNotificationReceivedInBackground(PushRemoteDataModel pushData);

    void onLocalNotificationReceivedInForeground(PushLocalDataModel pushData);

    void onLocalNotificationReceivedInBackground(PushLocalDataModel pushData);

    /**
     * FAILURE also comes without any request when the core, the app id or the token is missing.
     */
    void onNotificationEnableChanged(Result result);

    void onNotificationCountryChanged(Result result);
}
