/*
 * Pairs each constant with a Notification priority value, and PRIORITY_FROM_VALUE searches the
 * constants for the reverse lookup. LocalNotificationReceiver applies the value only below Android
 * O.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;

/**
 * ローカル通知の優先度です. The values are Notification's priorities; an unknown value is DEFAULT.
 */
public enum LocalNotificationPriority {
    MIN(Notification.PRIORITY_MIN),
    LOW(Notification.PRIORITY_LOW),
    DEFAULT(Notification.PRIORITY_DEFAULT),
    HIGH(Notification.PRIORITY_HIGH),
    MAX(Notification.PRIORITY_MAX);

    private final int priorityValue;

    LocalNotificationPriority(int priorityValue) {
        this.priorityValue = priorityValue;
    }

    public int getPriorityValue() {
        return priorityValue;
    }

    /**
     * Linear search over the five constants, e.g. Notification.PRIORITY_HIGH (1) gives HIGH, while
     * 5 matches none and gives DEFAULT.
     */
    public static LocalNotificationPriority PRIORITY_FROM_VALUE(int value) {
        for (LocalNotificationPriority priority : values()) {
            if (priority.priorityValue == value) {
                return priority;
            }
        }
        return DEFAULT;
    }
}
