/*
 * Receives the alarms from NotificationAlarmManagerCreator and loads the notification named by the
 * id extra. If it still exists, the receiver shows it and updates its stored record.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {

        String notificationIdString = intent.getStringExtra(NOTIFICATION_ID);
        DBHelper dbHelper = new DBHelper(context);

        // A missing or empty id does nothing, while a non-numeric one makes parseInt throw.
        if (!TextUtils.isEmpty(notificationIdString)) {
            NotificationApp notification = dbHelper.ReadNotification(Integer.parseInt(notificationIdString));

            if (notification != null) {
                showNotification(context, dbHelper, notification);
            }
        }


    }

    private void showNotification(Context context, DBHelper dbHelper, NotificationApp notification) {
        // КОД ОТОБРАЖЕНИЯ УВЕДОМЛЕНИЯ
        PushNotificationHelper.newInstance(context, notification).build();

        // After the notification is built, the record is updated through
        // EditNotificationIsNeadPush with true.
        dbHelper.EditNotificationIsNeadPush(notification.notificationId, true);
    }

}
