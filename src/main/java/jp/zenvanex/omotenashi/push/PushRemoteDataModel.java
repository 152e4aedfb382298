/*
 * Read-only view of one remote push, parsed once in the constructor from its JSON object.
 * "message" is required. "v2" and its category and priority strings are mapped to enums. Each
 * getter returns a parsed field or the whole object.
 */
package jp.zenvanex.omotenashi.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リモートプッシュ通知のデータです. Built from the object that holds "message" (with "message",
 * "title" and "id"), the optional "v2" (with "category", "priority" and "image") and the optional
 * "extra", the game's payload.
 */
public class PushRemoteDataModel {

    public enum CategoryType {
        PROMO, SOCIAL
    }

    public enum PriorityType {
        HIGH, LOW
    }

    private final JSONObject mJson;
    private final String mMessage;
    private final String mTitle;
    private final String mNotificationId;
    private final CategoryType mCategory;
    private final PriorityType mPriority;
    private final String mLargeImageUrl;
    private final JSONObject mExtra;

    private PushRemoteDataModel(JSONObject json) throws JSONException {
        mJson = json;
        // getJSONObject throws when "message" is missing or not an object, so fromJson fails.
        JSONObject message = json.getJSONObject("message");
        mMessage = message.optString("message", null);
        mTitle = message.optString("title", null);
        mNotificationId = message.optString("id", null);
        JSONObject v2 = json.optJSONObject("v2");
        // With no "v2" object, category, priority and image are all null.
        mCategory = v2 == null ? null : categoryOf(v2.optString("category"));
        // optString without a fallback returns "" for a missing key. That reaches the default
        // case, and so the value becomes null, never an exception.
        mPriority = v2 == null ? null : priorityOf(v2.optString("priority"));
        mLargeImageUrl = v2 == null ? null : v2.optString("image", null);
        // Null when "extra" is absent or is not a JSON object.
        mExtra = json.optJSONObject("extra");
    }

    public static PushRemoteDataModel fromJson(JSONObject json) throws JSONException {
        return new PushRemoteDataModel(json);
    }

    private static CategoryType categoryOf(String value) {
        // The match is case-sensitive, so "Promo" or "PROMO" gives null. value is never null here,
        // because optString returns "" instead.
        switch (value) {
            case "promo":
                return CategoryType.PROMO;
            case "social":
                return CategoryType.SOCIAL;
            default:
                return null;
        }
    }

    private static PriorityType priorityOf(String value) {
        // Likewise, only exactly "high" or "low" maps. For example, "medium" gives null.
        switch (value) {
            case "high":
                return PriorityType.HIGH;
            case "low":
                return PriorityType.LOW;
            default:
                return null;
        }
    }

    /**
     * The whole push, as fromJson read it.
     */
    public JSONObject getJsonData() {
        return mJson;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public CategoryType getCategory() {
        return mCategory;
    }

    public PriorityType getPriority() {
        return mPriority;
    }

    public String getLargeImageUrl() {
        return mLargeImageUrl;
    }

    public JSONObject getExtra() {
        return mExtra;
    }
}
