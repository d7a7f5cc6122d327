/*
 * Builds and posts one system notification from a NotificationApp. newInstance copies the
 * notification's id, clinic id and content into the helper. build makes the tap intent and sets
 * sound, light and vibration, through a channel on Android 8 and later or on the notification
 * itself before that. It then posts the notification under the notification's id. build reads
 * notificationApp fields, so it needs a helper made from a non-null NotificationApp.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ru.jalnezo.simedpatientcommon.IApplicationViewProvider;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;
import ru.jalnezo.simedpatientcommon.start.SplashActivity;

public class NewPushNotificationHelper  {

    public static final String TAG = "PushNotificationHelper";
    private final Context mContext;
    private NotificationApp notificationApp;

    /**
     * NotificationChannel id.
     */
    private static final String channel_id = "simed_patient_channel";
    private int notificationId;
    private int clinicId;

    public static NewPushNotificationHelper newInstance(Context context, NotificationApp notificationApp){
        if (notificationApp == null)
            return new NewPushNotificationHelper(context, 0);

        NewPushNotificationHelper helper = new NewPushNotificationHelper(context, notificationApp.notificationId);
        helper.notificationId = notificationApp.notificationId;
        helper.clinicId = notificationApp.clinicId;
        helper.notificationApp = notificationApp;
        return helper;
    }

    public NewPushNotificationHelper(Context context, int id) {
        mContext = context;
    }

    /**
     * Goes to MainIntentAndListener with target_type as an int when teamName is empty or the
     * application does not implement IApplicationViewProvider. Otherwise it goes to SplashActivity
     * with target_type and clinic_id as strings, so each receiver must read the extras with the
     * matching type.
     */
    private PendingIntent getPendingIntent(int targetId, String teamName){
        Intent intent;
        if(TextUtils.isEmpty(teamName) || !(mContext.getApplicationContext() instanceof IApplicationViewProvider)){
            intent = new Intent(mContext, MainIntentAndListener.class);
            intent.putExtra("target_type", targetId);
            intent.putExtra("target_id", teamName);
        } else {
            intent = new Intent(mContext, SplashActivity.class);
            intent.putExtra("target_type", targetId + "");
            intent.putExtra("target_id", teamName);
            intent.putExtra("clinic_id", clinicId + "");
        }

        // With CLEAR_TOP and SINGLE_TOP together, a running instance of the target activity
        // receives the intent instead of a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // notificationId serves as the request code, which keeps the pending intents of
        // notifications with different ids apart.
        return PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * build calls this only on Android 8 and later. It returns the channel object without
     * registering it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel getChannel() {
            String name = mContext.getString(R.string.channel_name);
            String description = mContext.getString(R.string.channel_description);

            // создаем канал и выставляем приоритет
            NotificationChannel channel = new NotificationChannel(channel_id, name,
                    NotificationManager.IMPORTANCE_LOW);
            // выставляем свойства канала
            channel.setDescription(description);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            // The importance passed to the constructor is replaced here, so the channel ends up at
            // high importance.
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            // Durations in milliseconds alternate off and on: wait 1000, vibrate 500, wait 1000.
            channel.setVibrationPattern(new long[] {1000, 500, 1000});

            return channel;
    }

    public void build() {

        PendingIntent pendingIntent = getPendingIntent(notificationApp.objectType, notificationApp.objectId);
        // создаем уведомление
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channel_id)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(notificationApp.title)
                .setContentText(notificationApp.content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // создаем канал уведомлений
            manager.createNotificationChannel(getChannel());
            builder.setChannelId(channel_id);
        } else {
            // Before Android 8 the same alerts that the channel carries are set on each
            // notification.
            builder
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{1000, 500, 1000})
                    .setLights(Color.RED, 0, 1);
        }

        // разрешение на уведомления запрашивается только начиная с Android 13
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without the permission the method returns silently and nothing is shown.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Posting again with the same notificationId replaces the notification already shown under
        // that id.
        manager.notify(notificationApp.notificationId, builder.build());
    }
}
