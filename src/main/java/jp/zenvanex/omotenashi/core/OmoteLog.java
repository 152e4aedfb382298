/*
 * Static logger that writes every message under the single tag "Omotenashi".
 * Omotenashi.setDebugLogEnabled flips the flag that gates verbose and debug output.
 */
package jp.zenvanex.omotenashi.core;

import android.util.Log;

import java.util.Locale;

/**
 * Omotenashi のログ出力. Verbose and debug lines are written only while
 * Omotenashi.setDebugLogEnabled(true); a message is formatted only when arguments are given.
 */
public final class OmoteLog {
    private static final String TAG = "Omotenashi";

    /**
     * Volatile so that a change made on one thread is seen by logging on Omotenashi's executor
     * thread; package-private so only classes in this package set it.
     */
    static volatile boolean debugLogEnabled = false;

    private OmoteLog() {
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is used unchanged, so OmoteLog.i("100%") prints as is. With
        // arguments, String.format applies, and Locale.US fixes number formatting such as the
        // decimal point.
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    public static void v(String format, Object... args) {
        if (debugLogEnabled) {
            Log.v(TAG, format(format, args));
        }
    }

    public static void d(String format, Object... args) {
        if (debugLogEnabled) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void printStackTrace(Throwable throwable) {
        // Passing the throwable makes Log include the stack trace; this is written whatever the
        // debug flag.
        Log.e(TAG, throwable.toString(), throwable);
    }
}
