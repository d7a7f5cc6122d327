/*
 * Static wrappers that write to android.util.Log at the debug, info, warning and error levels
 * under a tag the caller chooses.
 */
package ru.jalnezo.simedpatientcommon;

import android.util.Log;

/**
 * Журнал приложения: обёртка над android.util.Log.
 */
public class SLogger {

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so a null is logged as text
        // rather than passed on.
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
