/*
 * Schedules, checks and cancels one repeating wake-up alarm that broadcasts to
 * BackgroundAlarmReceiver, with the fields of a GetMessagesRequest packed as string extras. All
 * three methods build the same intent with the same REQUEST_CODE, so isStarted and cancel find the
 * PendingIntent that createBackgroundHttpAlarmManager registered. Extras take no part in
 * PendingIntent matching, so only one such alarm exists at a time, whatever request is passed.
 * Calling create again replaces the stored extras through FLAG_UPDATE_CURRENT and re-registers the
 * alarm in place of the earlier one.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;

public class BackgroundAlarmManagerCreator {
    /**
     * Fallback period in milliseconds, used only when the messages_request_interval_in_millis
     * string resource is empty.
     */
    public static final int INTERVAL_MILLIS_DEFAULT = 1000;
    /**
     * Shared request code that ties create, isStarted and cancel to the same PendingIntent.
     */
    public static final int REQUEST_CODE = 555;

    public static void createBackgroundHttpAlarmManager(Context context, GetMessagesRequest request) {
        try {
            SLogger.w("HttpAlarmManager", "Инициализация BackgroundHttpAlarmManager");

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, BackgroundAlarmReceiver.class);
            // Each value is turned into text with "" + so the receiver can read every extra with
            // getStringExtra and parse it back.
            alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_MEDORG_ID, "" + request.medorgId);
            alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_BARCODE, "" + request.barcode);
            alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_PHONE, "" + request.phone);
            alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_MESSAGE_TYPE, "" + request.messageType);
            alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_ONLY_NEW, "" + request.onlyNew);

            // This time, two minutes ahead, appears only in the log messages; the alarm itself is
            // given System.currentTimeMillis() as its first trigger.
            DateTimeHelper dateTimeHelper = new DateTimeHelper();
            dateTimeHelper = dateTimeHelper.addMinutes(2);

            SLogger.w("HttpAlarmManager", "Установка срабатывания BackgroundHttpAlarmManager на " + dateTimeHelper.getTime());

            // The period comes from a string resource, so "60000" gives repeats about once a
            // minute. A non-numeric value makes parseInt throw, the outer catch logs it, and no
            // alarm is set.
            String intervalString = context.getResources().getString(R.string.messages_request_interval_in_millis);
            int intervalMillis;
            if (!TextUtils.isEmpty(intervalString))
                intervalMillis = Integer.parseInt(intervalString);
            else
                intervalMillis = INTERVAL_MILLIS_DEFAULT;

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Delivery is inexact, so the system may shift or batch firings. RTC_WAKEUP wakes the
            // device, and the first trigger is the current time.
            if (alarmManager != null)
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), intervalMillis, pendingIntent);

            SLogger.w("HttpAlarmManager", "MessagesHttpAlarmManager запущен с периодичностью " + intervalMillis + ", начиная с " + dateTimeHelper.getTime() + " System: " + System.currentTimeMillis() + " | DTH: " + dateTimeHelper.getTimeInMillis());
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal that scheduling did not happen.
            SLogger.e("HttpAlarmManager", "Ошибка  инициализации BackgroundHttpAlarmManager. " + e.toString());
        }
    }

    /**
     * Rebuilds the same intent and request code, so it reports true from registration until cancel
     * removes the PendingIntent.
     */
    public static boolean isStarted(Context context, GetMessagesRequest request){
        Intent alarmIntent = new Intent(context, BackgroundAlarmReceiver.class);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_MEDORG_ID, "" + request.medorgId);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_BARCODE, "" + request.barcode);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_PHONE, "" + request.phone);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_MESSAGE_TYPE, "" + request.messageType);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_ONLY_NEW, "" + request.onlyNew);

        // FLAG_NO_CREATE yields null when no matching alarm intent exists
        boolean alarmUp;
        // FLAG_IMMUTABLE exists only from API 23, so older versions query with FLAG_NO_CREATE
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmUp = (PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
        else
            alarmUp = (PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null);

        return alarmUp;
    }

    public static void cancel(Context context, GetMessagesRequest request) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, BackgroundAlarmReceiver.class);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_MEDORG_ID, "" + request.medorgId);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_BARCODE, "" + request.barcode);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_PHONE, "" + request.phone);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_MESSAGE_TYPE, "" + request.messageType);
        alarmIntent.putExtra(BackgroundAlarmReceiver.ARG_ONLY_NEW, "" + request.onlyNew);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, not just the alarm, is what makes isStarted return
        // false afterwards.
        pendingIntent.cancel();

        SLogger.w("HttpAlarmManager", "MessagesHttpAlarmManager отменен");
    }
}
