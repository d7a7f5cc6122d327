/*
 * Shows messages to the user as toasts. Message always shows a long toast. Debug always logs its
 * message and also shows a short toast only when the debug setting equals 3.
 */
package ru.jalnezo.simedpatientcommon;

import android.content.Context;
import android.widget.Toast;

/**
 * Всплывающие сообщения пользователю.
 */
public class ToastMaster {

    /** Сообщение пользователю. */
    public static void Message(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Отладочное сообщение: показывается только в режиме отладки, иначе пишется в журнал. */
    public static void Debug(Context context, String message) {
        // The log entry is written before the check, so debug messages reach the log in every
        // mode.
        SLogger.d("ToastMaster", message);
        // The setting is read from resources on each call; 0 and every value other than 3 show no
        // toast.
        if (DataPathDefault.getIsDebug(context) == 3) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
