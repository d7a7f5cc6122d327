/*
 * Reads and writes locally stored notifications through DBHelper and builds the delete requests
 * the server needs for them. The load methods join notification rows with clinic rows into view
 * models for display. The lookup, edit and remove methods are thin wrappers, and each opens a new
 * DBHelper per call. The delete request builders resolve the clinic id, falling back to the
 * application clinic id, and attach the phone and observer barcode of either the current user or
 * each stored user.
 */
package ru.jalnezo.simedpatientcommon.notifications.repository;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationAppViewModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.models.DeleteMessageRequest;

public class MessageDBRepository {
    private static final String TAG = "MessageDBRep";

    /**
     * Pairs each notification with the clinic whose ClinicId equals its clinicId and keeps the
     * order of the notification list. A notification with no matching clinic is left out, and a
     * null result from either read gives an empty list rather than null.
     */
    public List<NotificationAppViewModel> LoadAllNotifications(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        List<NotificationApp> notifications = dbHelper.ReadAllNotifications();
        List<ClinicDataModel> clinics = dbHelper.ReadClinics();
        List<NotificationAppViewModel> notificationsUI = new ArrayList<>();
        if (notifications == null || clinics == null) {
            return notificationsUI;
        }
        for (NotificationApp item : notifications) {
            // The break stops at the first matching clinic, so duplicate clinic rows still yield
            // one view model per notification.
            for (ClinicDataModel clinic : clinics) {
                if (item.clinicId == clinic.ClinicId) {
                    NotificationAppViewModel notificationAppViewModel = new NotificationAppViewModel();
                    notificationAppViewModel.clinicData = clinic;
                    notificationAppViewModel.notificationData = item;
                    notificationsUI.add(notificationAppViewModel);
                    break;
                }
            }
        }
        return notificationsUI;
    }

    /**
     * Same join for a single clinic: all notifications are read and filtered in memory, and a
     * clinicId that ReadClinic returns null for gives an empty list.
     */
    public List<NotificationAppViewModel> LoadNotificationsAtClinicId(Context context, int clinicId) {
        DBHelper dbHelper = new DBHelper(context);
        List<NotificationApp> notifications = dbHelper.ReadAllNotifications();
        ClinicDataModel clinic = dbHelper.ReadClinic(clinicId);
        List<NotificationAppViewModel> notificationsUI = new ArrayList<>();
        if (notifications == null || clinic == null) {
            return notificationsUI;
        }
        for (NotificationApp item : notifications) {
            if (item.clinicId == clinic.ClinicId) {
                NotificationAppViewModel notificationAppViewModel = new NotificationAppViewModel();
                notificationAppViewModel.clinicData = clinic;
                notificationAppViewModel.notificationData = item;
                notificationsUI.add(notificationAppViewModel);
            }
        }
        return notificationsUI;
    }

    /**
     * Returns the first row stored for the remote id, or null when there is none, so callers must
     * check the result for null.
     */
    public NotificationApp ReadAtRemoteMessageId(Context context,int remoteMessageID) {
        DBHelper dbHelper = new DBHelper(context);
        List<NotificationApp> notifications = dbHelper.ReadNotificationsAtRemoteMessageId(remoteMessageID);
        if (notifications.size() == 0) {
            return null;
        } else {
            return notifications.get(0);
        }
    }

    public void EditShown(Context context, int id, boolean isShown) {
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.EditNotificationIsShown(id, isShown);
    }

    public NotificationApp GetNotificationAtId(Context context, int notificationId) {
        DBHelper dbHelper = new DBHelper(context);
        NotificationApp notificationApp = dbHelper.ReadNotification(notificationId);
        return notificationApp;
    }

    public NotificationApp GetNotificationRemoteMessage(Context context, int remoteMessageId) {
        DBHelper dbHelper = new DBHelper(context);
        NotificationApp notificationApp = dbHelper.ReadNotificationsAtRemoteMessageId(remoteMessageId).get(0);
        return notificationApp;
    }

    public void RemoveNotificationFromDB(Context context, NotificationApp notification) {
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.DeleteNotification(notification.notificationId);
    }

    /**
     * Builds the server delete request for the current user. A clinicId of zero or below is
     * replaced by the application clinic id, and the barcode is then looked up against that
     * resolved id. With no current user, phone and barcode stay unset.
     */
    public DeleteMessageRequest getRequestModelToDeleteNotification(Context context, NotificationApp notification) {
        DeleteMessageRequest model = new DeleteMessageRequest();
        model.medorgId = notification.clinicId;
        if (model.medorgId <= 0) {
            model.medorgId = ClinicDataManager.getInstance(context).getApplicationClinicId();
        }
        //Пока userbarcode не логичный удаляем то которое сейчас в конфигурации
        UserDataModel currentUser = UserDataManager.getInstance(context).getCurrentUser();
        if (currentUser != null) {
            model.phone = currentUser.Phone;
            model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(model.medorgId, currentUser.PatientId);
        }
        model.messageId = notification.remoteMessageId;
        return model;
    }

    /**
     * Produces one delete request per stored user that has a non-empty observer barcode for
     * notification.clinicId; an empty user list gives an empty result. The filter uses clinicId as
     * stored, while the per-user builder may substitute the application clinic id when it is zero
     * or below.
     */
    public List<DeleteMessageRequest> getRequestModelToDeleteNotificationAllUsers(Context context, NotificationApp notification) {
        List<DeleteMessageRequest> models = new ArrayList<>();
        List<UserDataModel> users = UserDataManager.getInstance(context).getUsers();
        for (UserDataModel userDataModel : users) {
            String barcodeObserver = UserDataManager.getInstance(context).getBarcodeObserver(notification.clinicId, userDataModel.PatientId);
            if (barcodeObserver != null && !barcodeObserver.equals("")) {
                DeleteMessageRequest model = getRequestModelToDeleteNotification(context, notification, userDataModel);
                models.add(model);
            }

        }
        return models;
    }

    /**
     * Works like the public builder but for a given user instead of the current one; a null user
     * leaves phone and barcode unset.
     */
    private DeleteMessageRequest getRequestModelToDeleteNotification(Context context, NotificationApp notification, UserDataModel selectedUserDataModel) {
        DeleteMessageRequest model = new DeleteMessageRequest();
        model.medorgId = notification.clinicId;
        if (model.medorgId <= 0) {
            model.medorgId = ClinicDataManager.getInstance(context).getApplicationClinicId();
        }
        if (selectedUserDataModel != null) {
            model.phone = selectedUserDataModel.Phone;
            model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(model.medorgId, selectedUserDataModel.PatientId);
        }
        model.messageId = notification.remoteMessageId;
        return model;
    }
}
