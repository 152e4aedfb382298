/*
 * Reads the push settings from the manifest meta-data once, in the constructor, and serves them
 * through package-private getters. Construction fails fast in two cases: InvalidSettingException
 * when the small-icon key is absent, and IllegalStateException when no launch activity can be
 * found. The proxy flag drives two getters together. When it is on, which is the default,
 * notification intents target AppLauncherActivity with NEW_TASK added, and that activity later
 * calls getLaunchActivityName to reach the real screen. When it is off, they target the launch
 * activity directly.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.InvalidSettingException;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;
import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * プッシュ通知用の AndroidManifest.xml の設定を取得・管理するクラスです.
 */
class ConfigModel {

  /**
   * Channel name used when the channel meta-data is neither a resource id nor a string, for
   * example when the key is absent.
   */
  static final private String NOTIFICATION_CHANNEL_DEFAULT_NAME = "Default";
  private static final String KEY_LAUNCH_ACTIVITY              = "OMOTENASHI_PUSH_LAUNCH_ACTIVITY";
  private static final String KEY_NOTIFICATION_SMALL_ICON      = "OMOTENASHI_PUSH_NOTIFICATION_SMALLICON";
  private static final String KEY_NOTIFICATION_LARGE_ICON      = "OMOTENASHI_PUSH_NOTIFICATION_LARGEICON";
  private static final String KEY_NOTIFICATION_ENABLE_SOUND    = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_SOUND";
  private static final String KEY_NOTIFICATION_ENABLE_VIBRATE  = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_VIBRATE";
  private static final String KEY_NOTIFICATION_ENABLE_LIGHTS   = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_LIGHTS";
  private static final String KEY_USE_INTENT_PROXY_ACTIVITY    = "OMOTENASHI_USE_INTENT_PROXY_ACTIVITY";
  private static final String KEY_NOTIFICATION_CHANNEL_NAME            = "OMOTENASHI_PUSH_NOTIFICATION_CHANNEL_NAME";
  private static final String KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED = "OMOTENASHI_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";

  private final MetaDataAccessor mMetaDataAccessor;

  private final String mNotificationTitle;

  // values acquired from meta data
  private final String mLaunchActivity;
  private final int mNotificationSmallIcon, mNotificationLargeIcon;
  private final boolean mNotificationEnableSound, mNotificationEnableVibrate, mNotificationEnableLights;
  /**
   * Holds the value of the intent-proxy meta-data key, which defaults to true.
   */
  private final boolean mUseOriginalLauncherActivity;
  private final String mNotificationChannelName;

  private final boolean mRescheduleExactAlarmPermissionStateChanged;

  /**
   * Every field is final and filled here, so values are read from the manifest once per instance.
   * Later manifest changes need a new ConfigModel.
   */
  ConfigModel(Context context) {
    AppControllerAccessor appAccessor = new AppControllerAccessor(context);
    mMetaDataAccessor = new MetaDataAccessor(appAccessor);
    mNotificationTitle = appAccessor.getPackageManager().getApplicationLabel(appAccessor.getApplicationInfo()).toString();
    mLaunchActivity = getLaunchActivityNameFromMetaData(appAccessor.getPackageManager(), context.getPackageName());
    mNotificationSmallIcon = getNotificationSmallIconFromMetaData();
    mNotificationLargeIcon = getNotificationLargeIconFromMetaData(appAccessor.getApplicationInfo());
    mNotificationEnableSound = getNotificationEnableSoundFromMetaData();
    mNotificationEnableVibrate = getNotificationEnableVibrateFromMetaData();
    mNotificationEnableLights = getNotificationEnableLightsFromMetaData();
    mNotificationChannelName = getNotificationChannelNameFromManifestFromMetaData(context);
    mUseOriginalLauncherActivity = getUseIntentProxyActivityFromMetaData();
    mRescheduleExactAlarmPermissionStateChanged = isRescheduleExactAlarmPermissionStateChangedFromMetaData();
  }

  /**
   * An Integer value is treated as a string resource id and resolved through the context's
   * resources. A String value is used as written.
   */
  private String getNotificationChannelNameFromManifestFromMetaData(Context context) {
    Object value = mMetaDataAccessor.getObject(KEY_NOTIFICATION_CHANNEL_NAME);
    if (value instanceof Integer) {
      return context.getResources().getString((Integer) value);
    } else if (value instanceof String) {
      String stringValue = (String) value;
      OmoteLog.i("set Notification channel : %s", stringValue);
      return stringValue;
    } else {
      OmoteLog.i("Notification channel name does not defined in resources. Using '" + NOTIFICATION_CHANNEL_DEFAULT_NAME + "'");
      return NOTIFICATION_CHANNEL_DEFAULT_NAME;
    }
  }

  /**
   * An explicit meta-data name wins when it is non-empty. Otherwise the first launcher activity
   * that belongs to this package is used, in the order queryIntentActivities returns them.
   */
  private String getLaunchActivityNameFromMetaData(PackageManager packageManager, String packageName) {
    String launchActivity = mMetaDataAccessor.getString(KEY_LAUNCH_ACTIVITY, "");

    if (!TextUtils.isEmpty(launchActivity))
      return launchActivity;

    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    List<ResolveInfo> ls = packageManager.queryIntentActivities(intent, 0);
    for (ResolveInfo info : ls) {
      ActivityInfo activityInfo = info.activityInfo;
      if (packageName.equals(activityInfo.packageName)) {
        return activityInfo.name;
      }
    }

    throw new IllegalStateException("Launch activity is not defined.");
  }

  /**
   * The key must be present, because a notification cannot be built without a small icon. The
   * default of 0 is therefore only reached when the stored value is not an int.
   */
  private int getNotificationSmallIconFromMetaData() {
    if (!mMetaDataAccessor.containsKey(KEY_NOTIFICATION_SMALL_ICON)) {
      throw new InvalidSettingException(KEY_NOTIFICATION_SMALL_ICON, "is not properly defined in AndroidManifest.xml");
    }
    return mMetaDataAccessor.getInt(KEY_NOTIFICATION_SMALL_ICON, 0);
  }

  /**
   * A missing or zero value falls back to the application's own icon.
   */
  private int getNotificationLargeIconFromMetaData(ApplicationInfo ai) {
    int largeIcon = mMetaDataAccessor.getInt(KEY_NOTIFICATION_LARGE_ICON, 0);
    return largeIcon == 0 ?
        ai.icon :
        largeIcon;
  }

  /**
   * Sound, vibrate and lights each default to on, so they are switched off only by setting their
   * key to false.
   */
  private boolean getNotificationEnableSoundFromMetaData() {
    return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_SOUND, true);
  }

  private boolean getNotificationEnableVibrateFromMetaData() {
    return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_VIBRATE, true);
  }

  private boolean getNotificationEnableLightsFromMetaData() {
    return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_LIGHTS, true);
  }

  private boolean getUseIntentProxyActivityFromMetaData() {
    return mMetaDataAccessor.getBoolean(KEY_USE_INTENT_PROXY_ACTIVITY, true);
  }

  /**
   * Unlike the other flags, this one defaults to false.
   */
  private boolean isRescheduleExactAlarmPermissionStateChangedFromMetaData() {
    return mMetaDataAccessor.getBoolean(KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED, false);
  }

  String getLaunchActivityName() {
    return mLaunchActivity;
  }

  String getNotificationTitle() {
    return mNotificationTitle;
  }

  int getNotificationSmallIcon() {
    return mNotificationSmallIcon;
  }

  int getNotificationLargeIcon() {
    return mNotificationLargeIcon;
  }

  /**
   * The method starts with all three default bits set and clears each disabled one. Example: sound
   * false, vibrate and lights true gives DEFAULT_SOUND|DEFAULT_VIBRATE|DEFAULT_LIGHTS = 7, which
   * becomes 7 & ~1 = 6, that is vibrate plus lights.
   */
  int getDefaultNotificationOptions() {
    int result = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

    if (!mNotificationEnableSound) {
      result &= ~Notification.DEFAULT_SOUND;
    }

    if (!mNotificationEnableVibrate) {
      result &= ~Notification.DEFAULT_VIBRATE;
    }

    if (!mNotificationEnableLights) {
      result &= ~Notification.DEFAULT_LIGHTS;
    }

    return result;
  }

  boolean getUseIntentProxyActivity() {
    return mUseOriginalLauncherActivity;
  }

  /**
   * With the proxy on, the tap opens AppLauncherActivity, which forwards the payload to
   * getLaunchActivityName.
   */
  String getTargetLaunchActivityName() {
    if (getUseIntentProxyActivity()) {
      return AppLauncherActivity.class.getCanonicalName();
    } else {
      return getLaunchActivityName();
    }

  }

  boolean isRescheduleExactAlarmPermissionStateChanged() {
    return mRescheduleExactAlarmPermissionStateChanged;
  }

  /**
   * NEW_TASK is added only in the proxy case, where the notification opens AppLauncherActivity and
   * that activity then starts the launch activity itself.
   */
  int getIntentFlags() {
    if (getUseIntentProxyActivity()) {
      return Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    } else {
      return Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    }

  }

  String getNotificationChannelName() {
    return mNotificationChannelName;
  }
}
