/*
 * After the device finishes booting, this receiver restarts the periodic background request that
 * fetches the current user's messages. It loads the current user from the database. It then builds
 * a GetMessagesRequest from that user's phone, the application clinic id and a barcode, and passes
 * the request to BackgroundAlarmManagerCreator to schedule. Broadcasts with any other action are
 * ignored.
 */
package ru.jalnezo.simedpatientcommon.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.service.BackgroundAlarmManagerCreator;

public class AndromedaBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Context contextApplication = context.getApplicationContext();
                // Every exception during setup is caught and only reported through a debug toast.
                // A failure at boot therefore leaves no alarm scheduled, but it does not crash the
                // receiver.
                try {
                    ToastMaster.Debug(contextApplication, "myapp - Запуск MessagesHttpAlarmManager" + context.getApplicationContext().getPackageName());
                    UserDataModel currentUser =
                            UserDataManager
                                    .getInstance(contextApplication)
                                    .LoadFromDB()
                                    .getCurrentUser();
                    // Without a stored current user there is no phone or patient id to build the
                    // request from, so no alarm is created.
                    if(currentUser != null) {
                        GetMessagesRequest receiver = new GetMessagesRequest();
                        // The request asks only for new messages with message type 0.
                        receiver.onlyNew = true;
                        receiver.messageType = 0;
                        receiver.phone = currentUser.Phone;
                        receiver.medorgId = ClinicDataManager.getInstance(contextApplication).getApplicationClinicId();
                        // The barcode lookup depends on the clinic id, so medorgId has to be
                        // assigned before this line.
                        receiver.barcode = UserDataManager.getInstance(contextApplication).getBarcodeObserver(receiver.medorgId, currentUser.PatientId);
                        BackgroundAlarmManagerCreator.createBackgroundHttpAlarmManager(contextApplication.getApplicationContext(), receiver);
                    }
                    else{
                        ToastMaster.Debug(contextApplication, "Не создан пользователь, чтобы запустить менеджер сообщений");
                    }
                } catch (Exception ex) {
                    ToastMaster.Debug(contextApplication, ex.toString());
                }
            }
    }
}
