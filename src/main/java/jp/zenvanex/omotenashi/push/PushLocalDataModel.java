/*
 * Read-only view of one pooled local notification, built from the JSON object that the pool stores
 * and that alarmIntent carries as "envelop". The constructor reads every field once. The getters
 * return those values, and getScheduledAt builds a Calendar from the stored milliseconds.
 */
package jp.zenvanex.omotenashi.push;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ローカル通知のデータです. Built from the LOCAL_DATA_KEY_* object that NotificationPool makes:
 * the label, the generated scheduled id, the time, the notification id and the priority are
 * required; title, message, image path and extra may be absent.
 */
public class PushLocalDataModel {
    private final JSONObject mJson;
    private final String mId;
    private final String mScheduledId;
    private final long mTimeInMillis;
    private final String mTitle;
    private final String mMessage;
    private final int mNotificationId;
    private final String mImagePath;
    private final String mExtra;
    private final LocalNotificationPriority mPriority;

    /**
     * Each required get call throws JSONException when its key is absent, so fromJson fails
     * instead of building a partial model.
     */
    private PushLocalDataModel(JSONObject json) throws JSONException {
        mJson = json;
        mId = json.getString("LOCAL_DATA_KEY_LABEL");
        mScheduledId = json.getString("LOCAL_DATA_KEY_SCHEDULED_ID");
        mTimeInMillis = json.getLong("LOCAL_DATA_KEY_WHEN");
        mNotificationId = json.getInt("LOCAL_DATA_KEY_NOTIFICATION_ID");
        mPriority = LocalNotificationPriority.PRIORITY_FROM_VALUE(json.getInt("LOCAL_DATA_KEY_PRIORITY"));
        // optString with a null fallback leaves optional text fields null when absent, not empty.
        mTitle = json.optString("LOCAL_DATA_KEY_TITLE", null);
        mMessage = json.optString("LOCAL_DATA_KEY_MESSAGE", null);
        mImagePath = json.optString("LOCAL_DATA_KEY_IMAGE_PATH", null);
        mExtra = json.optString("LOCAL_DATA_KEY_EXTRA", null);
    }

    public static PushLocalDataModel fromJson(JSONObject json) throws JSONException {
        return new PushLocalDataModel(json);
    }

    /**
     * Returns the object passed to fromJson itself, so changes to it show in later calls and in
     * the envelope built from it.
     */
    public JSONObject getJsonData() {
        return mJson;
    }

    /**
     * The caller's label.
     */
    public String getId() {
        return mId;
    }

    /**
     * The id generated for this schedule.
     */
    public String getScheduledId() {
        return mScheduledId;
    }

    public Calendar getScheduledAt() {
        // A new Calendar is built in the default time zone on each call, so a caller changing it
        // leaves the model unchanged. For example, 0 ms becomes midnight 1 January 1970 UTC, shown
        // in local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mTimeInMillis);
        return calendar;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getExtraString() {
        return mExtra;
    }

    public LocalNotificationPriority getLocalNotificationPriority() {
        return mPriority;
    }
}
