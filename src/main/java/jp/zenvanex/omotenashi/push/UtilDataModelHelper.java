/*
 * Formats a Calendar as a fixed-pattern local date and time, for logging.
 */
package jp.zenvanex.omotenashi.push;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * データモデルの共通処理です.
 */
class UtilDataModelHelper {

    /**
     * The local date and time, e.g. "2026-12-24 18:30:00".
     */
    static String getFormattedDate(Calendar calendar) {
        // Locale.US keeps ASCII digits whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Uses the calendar's own time zone, not the device default, so the wall time printed
        // matches the calendar's fields.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
