/*
 * Reads the application's meta-data once at construction through AppControllerAccessor and answers
 * typed lookups from that Bundle, with the caller's default when a key is absent.
 */
package jp.zenvanex.omotenashi.core;

import android.os.Bundle;

/**
 * AndroidManifest.xml の application の meta-data を読みます. Without meta-data every read gives
 * its default.
 */
public class MetaDataAccessor {
    private final Bundle mMetaData;

    public MetaDataAccessor(AppControllerAccessor accessor) {
        Bundle metaData = accessor.getApplicationInfo().metaData;
        // A null metaData, meaning the application has no meta-data, is replaced by an empty
        // Bundle, so lookups return defaults instead of failing.
        mMetaData = metaData != null ? metaData : new Bundle();
    }

    public boolean containsKey(String key) {
        return mMetaData.containsKey(key);
    }

    public Object getObject(String key) {
        return mMetaData.get(key);
    }

    public String getString(String key, String defaultValue) {
        return mMetaData.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        // Bundle.getInt also returns the default when the key holds another type, such as the
        // string "10".
        return mMetaData.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mMetaData.getBoolean(key, defaultValue);
    }
}
