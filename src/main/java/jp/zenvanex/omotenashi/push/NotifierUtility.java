package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

/**
 * 通知の組み立てと発行に使う共通処理です.
 */
class NotifierUtility {

    private final Context mContext;
    private final String mTitle;
    private final String mMessage;
    private final int mNotificationId;
    private final String mImagePath;
    private final Intent mIntent;

    /**
     * @param imagePath a local image file shown as the big picture; may be null
     * @param intent    started when the user taps the notification
     */
    NotifierUtility(Context context, String title, String message, int notificationId, String imagePath, Intent intent) {
        mContext = context;
        mTitle = title;
        mMessage = message;
        mNotificationId = notificationId;
        mImagePath = imagePath;
        mIntent = intent;
    }

    Notification.Builder createBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(mContext, Push.NOTIFICATION_CHANNEL_ID);
        }
        return new Notification.Builder(mContext);
    }

    NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    int getNotificationId() {
        return mNotificationId;
    }

    String getMessageText() {
        return mMessage;
    }

    /**
     * The decoded image file, or null without one or when it can't be read.
     */
    Bitmap getImage() {
        return TextUtils.isEmpty(mImagePath) ? null : BitmapFactory.decodeFile(mImagePath);
    }

    void setLargeIcon(ConfigModel config, Notification.Builder builder) {
        if (config.getNotificationLargeIcon() == 0) {
            return;
        }
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), config.getNotificationLargeIcon());
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
    }

    /**
     * Without a title, the app's label is shown.
     */
    void setMessageTitle(ConfigModel config, Notification.Builder builder) {
        builder.setContentTitle(TextUtils.isEmpty(mTitle) ? config.getNotificationTitle() : mTitle);
    }

    void setDefaults(ConfigModel config, Notification.Builder builder) {
        builder.setDefaults(config.getDefaultNotificationOptions());
    }

    void setContentIntent(Notification.Builder builder) {
        builder.setContentIntent(PendingIntent.getActivity(mContext, mNotificationId, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    void setBigTextStyle(Notification.Builder builder) {
        builder.setStyle(new Notification.BigTextStyle().bigText(mMessage));
    }

    /**
     * A null bitmap, an image that failed to load, falls back to the big text style.
     */
    void setBigPictureStyle(Notification.Builder builder, Bitmap bitmap) {
        if (bitmap == null) {
            setBigTextStyle(builder);
            return;
        }
        builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(mMessage));
    }
}
