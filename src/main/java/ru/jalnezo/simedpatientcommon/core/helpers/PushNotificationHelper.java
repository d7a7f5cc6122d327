/*
 * Builds and posts Android notifications for the patient app from NotificationApp records, keeping
 * one NotificationCompat.Builder per instance. newInstance fills the id, clinic id, texts and tap
 * action into the builder, and the three-argument build does the same with the tap action only on
 * request. setChannel then sets sound, lights and vibration, through a channel on Android 8.0 and
 * later or on the builder itself before that. The no-argument build posts the result under
 * notificationId, while the three-argument build only returns it. notificationId and clinicId must
 * be set before setIntent, which reads both, and manager exists only after a build call, so
 * clearNotifications does nothing before that.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ru.jalnezo.simedpatientcommon.IApplicationViewProvider;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;
import ru.jalnezo.simedpatientcommon.start.SplashActivity;

public class PushNotificationHelper {

    /**
     * Channel id shared by the builder and by the channel created in setChannel; on Android 8.0
     * and later a notification is shown under the channel whose id it names.
     */
    private static final String channel_id = "simed_patient_channel";
    public static final String TAG = "PushNotificationHelper";

    private final Context mContext;
    private NotificationManagerCompat manager;
    private NotificationCompat.Builder compatBuilder;
    private int notificationId;
    private int clinicId;

    public static PushNotificationHelper newInstance(Context mContext, NotificationApp notificationApp){
        // With no record the helper has id 0, no texts and no tap action, so posting it shows only
        // the small icon with auto-cancel set.
        if(notificationApp == null)
            return new PushNotificationHelper(mContext, 0);
        final PushNotificationHelper helper = new PushNotificationHelper(mContext, notificationApp.notificationId);
        // The id is set here, ahead of setIntent, because it serves both as the PendingIntent
        // request code and as the id that notify posts under.
        helper.notificationId = notificationApp.notificationId;
        helper.clinicId = notificationApp.clinicId;
        // The title doubles as the ticker; setMessages drops it as content title when it equals
        // the content.
        helper.setMessages(notificationApp.title, notificationApp.title, notificationApp.content);
        helper.setIntent(notificationApp.objectType, notificationApp.objectId);
        return helper;
    }

    private PushNotificationHelper setIntent(int type,String targetID){
        Intent intent;
        // Targets go to SplashActivity only when there is an object id and the application
        // implements IApplicationViewProvider; otherwise MainIntentAndListener receives them.
        if(!TextUtils.isEmpty(targetID) && mContext.getApplicationContext() instanceof IApplicationViewProvider){
            Log.i(TAG, "objectType" + type + "objectId = " + targetID);
            intent = new Intent(mContext, SplashActivity.class);
            // Here every extra is a string, e.g. type 3 and clinic 12 become "3" and "12", whereas
            // the other branch puts target_type as an int, so each receiving activity must read
            // the type its branch writes.
            intent.putExtra("target_type", "" + type);
            intent.putExtra("target_id", targetID);
            intent.putExtra("clinic_id", "" + clinicId);
        }else{
            intent = new Intent(mContext, MainIntentAndListener.class);
            intent.putExtra("target_type", type);
            intent.putExtra("target_id", targetID);
        }

        // SINGLE_TOP with CLEAR_TOP reuses a running instance of the target activity and removes
        // activities above it rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notificationId as request code keeps one PendingIntent per notification; extras
        // alone do not tell PendingIntents apart, so with a shared code an earlier one carrying
        // its old extras could be returned.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationId, intent,  PendingIntent.FLAG_IMMUTABLE);
        compatBuilder.setContentIntent(contentIntent);
        return this;
    }

    /**
     * Requests only new messages of type 0 for the stored user's phone, the application clinic and
     * that patient's barcode; when no current user is stored nothing is requested.
     */
    private void loadNotificationInBD(){
        Log.i(TAG, "Загрузка всех сообщений");
        UserDataModel userModel = ApplicationDataManager.getInstance(mContext).getUserManager().LoadFromDB().getCurrentUser();
        if(userModel != null){
            Log.i(TAG, "USER not null");
            MessageRepositoryManager manager = new MessageRepositoryManager();

            GetMessagesRequest request = new GetMessagesRequest();
            request.onlyNew = true;
            request.messageType = 0;
            request.phone = userModel.Phone;
            request.medorgId = ClinicDataManager.getInstance(mContext).getApplicationClinicId();
            request.barcode = UserDataManager.getInstance(mContext)
                    .getBarcodeObserver(request.medorgId, userModel.PatientId);

            manager.startHttpLoading(mContext, request);
            Log.i(TAG, "Загрузка всех сообщений для "+ userModel.Phone + " bar = " + request.barcode + " med = "+request.medorgId);
        }
    }

    public PushNotificationHelper(Context mContext) {
        this(mContext, 0);
    }

    /** Shows the notification (stored under notification.notificationId). */
    public static void sendPushNotification(Context context, NotificationApp notification) {
        newInstance(context, notification).build();
    }

    public PushNotificationHelper(Context mContext, int notificationId) {
        this.mContext = mContext;
        this.compatBuilder = new NotificationCompat.Builder(mContext, channel_id);
        this.compatBuilder.setAutoCancel(true);
        this.compatBuilder.setSmallIcon(R.drawable.notif_icon);
    }

    /**
     * The message must not be null, since equals is called on it; when it equals the title no
     * content title is set, so the text appears only once.
     */
    public PushNotificationHelper setMessages(String ticker,String title, String message){
        this.compatBuilder.setTicker(ticker);
        if(!message.equals(title))compatBuilder.setContentTitle(title);
        this.compatBuilder.setContentText(message);
        return this;
    }

    public PushNotificationHelper setSmallIcon(int resourceID){
        this.compatBuilder.setSmallIcon(resourceID);
        return this;
    }


    public void build(){
        Log.d(TAG, "Build");
        // The manager is created here rather than in the constructor, which is why
        // clearNotifications has an effect only after a build.
        this.manager = NotificationManagerCompat.from(mContext);
        setChannel();

        // The permission result is not used; the notification is posted regardless
        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS);

        // Posting again under the same id replaces the notification already shown with that id.
        manager.notify(notificationId, compatBuilder.build());
    }

    private void setChannel(){

        CharSequence channel_name = mContext.getString(R.string.channel_name);
        String description = mContext.getString(R.string.channel_description);

        // Channels exist from Android 8.0; older versions get the same sound, vibration and lights
        // on the builder instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channel_id, channel_name, importance);
            channel.setDescription(description);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            // The channel ends up with HIGH importance, because the LOW value given to the
            // constructor is overwritten before createNotificationChannel runs.
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            // The pattern waits 1000 ms, vibrates 500 ms, then pauses 1000 ms.
            channel.setVibrationPattern(new long[]{1000, 500, 1000});
            // Once a channel exists, creating it again only updates its name and description, so
            // changing sound, importance, lights or vibration here reaches only installs where the
            // channel is new.
            manager.createNotificationChannel(channel);
            compatBuilder.setChannelId(channel_id);
        } else {
            compatBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{1000, 500, 1000})
                    .setLights(Color.RED, 0, 1);
        }
    }

    /**
     * Builds, without posting, a notification showing the title and content of notification (e.g.
     * for a foreground worker). additionalOption lets it sound and vibrate; openOption adds the tap
     * action that opens the notification's target.
     */
    public Notification build(NotificationApp notification, boolean additionalOption, boolean openOption) {
        this.manager = NotificationManagerCompat.from(mContext);
        // Id and clinic id are taken before setIntent, which reads both; the notification argument
        // must not be null.
        this.notificationId = notification.notificationId;
        this.clinicId = notification.clinicId;
        setMessages(notification.title, notification.title, notification.content);
        setChannel();
        // Without the additional options the notification makes no sound or vibration.
        compatBuilder.setSilent(!additionalOption);
        if (openOption) {
            setIntent(notification.objectType, notification.objectId);
        }
        return compatBuilder.build();
    }

    public void clearNotifications(){
        // cancelAll removes every notification this app has posted, not only those built by this
        // helper.
        if(manager != null)
            manager.cancelAll();
    }

}
