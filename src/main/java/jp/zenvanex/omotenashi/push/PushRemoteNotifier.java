/*
 * Builds and posts one system notification for a remote push model. The constructor parses the
 * model's notification id into an int and creates a NotifierUtility; if parsing fails, the utility
 * stays null and show() only logs. show() fills a Notification.Builder from ConfigModel and the
 * model, then notify() either loads the large image first and posts from the loader callback with
 * big-picture style, or posts at once with big-text style and a timestamp. The posted id comes
 * from the model, so a later push with the same id replaces the earlier notification.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * REMOTE NOTIFICATION NOTIFIER
 * <p>
 * Android container application notify function.
 * The container application must call show() method.
 */

class PushRemoteNotifier {

    /**
     * Stays null when the notification id is not an integer; show() checks this before using it.
     */
    private NotifierUtility _notifierUtility;

    private final PushRemoteDataModel _model;

    public PushRemoteNotifier(
            Context context,
            PushRemoteDataModel model,
            Intent intent) {
        _model = model;

        try {
            // Examples: "42" parses to 42, while "abc" or a null id throw NumberFormatException,
            // which the catch below logs.
            _notifierUtility = new NotifierUtility(
                    context,
                    model.getTitle(),
                    model.getMessage(),
                    Integer.parseInt(model.getNotificationId()),
                    null,
                    intent
            );
        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", model.getNotificationId());
        }
    }

    public void show(ConfigModel config) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        // The builder comes from the utility, which already holds the title, message and intent;
        // every setter below works on this one builder before it is posted.
        final Notification.Builder builder = _notifierUtility.createBuilder();

        builder.setSmallIcon(config.getNotificationSmallIcon());
        builder.setTicker(config.getNotificationTitle());
        _notifierUtility.setLargeIcon(config, builder);
        _notifierUtility.setMessageTitle(config, builder);
        builder.setContentText(_notifierUtility.getMessageText());
        setCategory(_model, builder);
        setPriority(_model, builder);
        _notifierUtility.setDefaults(config, builder);
        // Auto-cancel removes the notification from the shade once it is tapped.
        builder.setAutoCancel(true);
        _notifierUtility.setContentIntent(builder);

        notify(builder, _model);
    }

    /**
     * Only PROMO and SOCIAL have a category string; any other value or null returns null, and
     * setCategory then leaves the category unset.
     */
    private String getCategoryValue(PushRemoteDataModel.CategoryType type) {
        if (type == null) {
            return null;
        }

        switch (type) {
            case PROMO:
                return "promo";
            case SOCIAL:
                return "social";
            default:
                return null;
        }
    }

    /**
     * Returns PRIORITY_DEFAULT on Android 8.0 and later or for a null type; only HIGH and LOW
     * below 8.0 change the result.
     */
    private int getPriorityValue(PushRemoteDataModel.PriorityType type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || type == null) {
            return Notification.PRIORITY_DEFAULT;
        }

        switch (type) {
            case HIGH:
                return Notification.PRIORITY_HIGH;
            case LOW:
                return Notification.PRIORITY_LOW;
            default:
                return Notification.PRIORITY_DEFAULT;
        }
    }

    private void setCategory(
            PushRemoteDataModel model,
            Notification.Builder builder) {
        String category = getCategoryValue(model.getCategory());
        if (category != null) {
            builder.setCategory(category);
        }
    }

    private void setPriority(
            PushRemoteDataModel model,
            Notification.Builder builder) {
        // From Android 8.0 on, importance comes from the notification channel, so the builder
        // priority is set only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(getPriorityValue(model.getPriority()));
        }
    }

    /**
     * 画像がある場合は画像取得後、Notificationを発行する
     */
    private void notify(final Notification.Builder builder, final PushRemoteDataModel model) {
        // Without a NotificationManager nothing is posted, on either the image or the text path.
        final NotificationManager notificationManager = _notifierUtility.getManager();
        if (notificationManager == null) {
            OmoteLog.e("NotificationManager has not be initialized. (notificationManager is " +
                    "null)");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 on, a notification needs a channel id to be shown, so it uses the
            // shared Push channel.
            builder.setChannelId(Push.NOTIFICATION_CHANNEL_ID);
        }

        if (model.getLargeImageUrl() != null) { //ImageあるのでImageLoaderを使う
            // The builder and manager are captured by the loader callback, so nothing appears
            // until the image load finishes; this path sets neither a timestamp nor big-text
            // style.
            final UtilImageLoader imageLoader = new UtilImageLoader(
                    new UtilImageLoader.CyPushImageLoaderCallback() {
                        @Override
                        public void callback(Bitmap bitmap) {
                            _notifierUtility.setBigPictureStyle(builder, bitmap);
                            notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
                        }
                    }
            );
            imageLoader.loadAsync(model.getLargeImageUrl());
        } else { // 画像なし
            _notifierUtility.setBigTextStyle(builder);
            // Only the text-only path stamps the notification with the current time and shows it.
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);

            // The same id is used as on the image path, so a repeated push replaces its earlier
            // notification.
            notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
        }
    }
}
