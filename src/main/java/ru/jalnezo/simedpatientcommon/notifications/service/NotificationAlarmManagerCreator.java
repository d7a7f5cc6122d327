/*
 * Turns stored notifications into alarms that broadcast to NotificationAlarmReceiver, with the
 * notification id as a string extra. The push alarm fires once at the notification's start time.
 * Each notification gets its own PendingIntent because the request code is derived from its id, so
 * scheduling the same id again replaces the earlier alarm.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

public class NotificationAlarmManagerCreator {
    /**
     * Nothing is scheduled when the notification is missing, or when dateEnd is set and the
     * comparison of now against it is positive.
     */
    public static void createPushAlarmManager(Context context, int notificationId) {
        DBHelper dbHelper = new DBHelper(context);
        NotificationApp notification = dbHelper.ReadNotification(notificationId);
        if (notification != null) {
            DateTimeHelper currentTimeHelper = new DateTimeHelper();

            DateTimeHelper dateTimeHelper = new DateTimeHelper();
            dateTimeHelper.Parce(notification.dateStart);

            DateTimeHelper dateTimeHelper2 = null;
            if (!TextUtils.isEmpty(notification.dateEnd)) {
                dateTimeHelper2 = new DateTimeHelper();
                dateTimeHelper2.Parce(notification.dateEnd);
            }

            if (dateTimeHelper2 == null || currentTimeHelper.CompareDate(dateTimeHelper2) <= 0) {

                // When now compares at or beyond the start, the trigger becomes now plus three
                // seconds instead of the stored start.
                if (currentTimeHelper.CompareDate(dateTimeHelper) >= 0)
                    dateTimeHelper = currentTimeHelper.addSeconds(3);

                int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                // FLAG_IMMUTABLE is added only from API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    intentFlag = intentFlag | PendingIntent.FLAG_IMMUTABLE;

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context, NotificationAlarmReceiver.class);
                alarmIntent.putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, "" + notificationId);
                // The request code is the id plus 333, so notification 7 uses 340.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId + 333, alarmIntent, intentFlag);
                if (alarmManager != null)
                    alarmManager.set(AlarmManager.RTC_WAKEUP, dateTimeHelper.getTimeInMillis(), pendingIntent);
            }
        }
    }

    public static void createTestAlarmManager(Context context, String message) {
        DateTimeHelper dateTimeHelper = new DateTimeHelper();
    }

    /**
     * Repeating alarm for one notification id: the first trigger is one minute from now, then
     * roughly every 60 000 ms.
     */
    public static void createHttpRequestAlarmManager(Context context, int notificationId) {
        DateTimeHelper dateTimeHelper = new DateTimeHelper();
        dateTimeHelper.setDateTimeNow();
        dateTimeHelper = dateTimeHelper.addMinutes(1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, NotificationAlarmReceiver.class);
        // The action and the +444 offset keep this PendingIntent apart from the push alarm for the
        // same id. NotificationAlarmReceiver does not read the action, so each firing still shows
        // the notification.
        alarmIntent.setAction("NotificationHttpRequestAlarm");
        alarmIntent.putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, "" + notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId + 444, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (alarmManager != null)
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, dateTimeHelper.getTimeInMillis(), 60 * 1000, pendingIntent);
    }
}
