/*
 * Routes a message to SLogger at the severity picked by an int level, synchronously on the calling
 * thread.
 */
package ru.jalnezo.simedpatientcommon.log;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.SLogger;

/**
 * Запись событий в журнал приложения.
 */
public class AddToLogAsync {
    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    public static void addToLog(Context context, int level, String tag, String message) {
        switch (level) {
            case ERROR:
                SLogger.e(tag, message);
                break;
            case WARNING:
                SLogger.w(tag, message);
                break;
            // Any level other than ERROR or WARNING, including an unknown value like 5, is logged
            // as info.
            default:
                SLogger.i(tag, message);
        }
    }
}
