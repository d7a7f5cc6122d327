/*
 * Coordinates fetching, enriching and deleting notifications by pairing HTTP calls with local
 * database updates. A fetched message list is saved as new notification rows, and a push alarm is
 * scheduled for unread ones. A fetched single message fills in a stored notification's image, and
 * delete requests are sent to the server. An optional ProcessingCallback kept in listener is told
 * when each operation starts and finishes, including on cancel or error. The field is read when
 * the callbacks fire, so replacing it during a request changes who receives finished().
 */
package ru.jalnezo.simedpatientcommon.notifications.repository;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType;
import ru.jalnezo.simedpatientcommon.notifications.models.DeleteMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequestResponse;
import ru.jalnezo.simedpatientcommon.notifications.models.Message;
import ru.jalnezo.simedpatientcommon.notifications.service.NotificationAlarmManagerCreator;

public class MessageRepositoryManager    {
    /**
     * Progress hooks; in this class each call to started() is matched by finished() on success,
     * cancel and error alike.
     */
    public interface ProcessingCallback{
        void started();
        void finished();
    }

    private ProcessingCallback listener;

    public ProcessingCallback getListener() {
        return listener;
    }

    public void setListener(ProcessingCallback listener) {
        this.listener = listener;
    }

    /**
     * Delegates unchanged to startHttpLoading, so the request model alone decides whose messages
     * are loaded.
     */
    public void startHttpLoadingForAllUser(final Context context, GetMessagesRequest getMessagesRequest) {
        startHttpLoading(context, getMessagesRequest);
    }

    /**
     * started() is called before the request is issued rather than in onPreExecute, unlike the
     * other two operations.
     */
    public void startHttpLoading(final Context context, GetMessagesRequest model) {
        Log.i("Firebase","startHTTPLoader = "+model.barcode);
        if(listener!=null){
            listener.started();
        }
        MessageHttpRepository messageRep = MessageRepositoryFactory.create(MessageHttpRepository.class);
        messageRep.loadingAllMessages(context, model, new OnAsynchronousProcessingChangesListener<GetMessagesRequestResponse>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(GetMessagesRequestResponse result) {
                // A null response or message list stores nothing but still reaches finished()
                // below.
                if (result != null && result.messages != null) {
                    List<Integer> messagesRemoteIDs = new ArrayList<>();
                    for (Message m : result.messages) {
                        messagesRemoteIDs.add(m.id);
                    }
                    DBHelper dbHelper = new DBHelper(context);
                    // The ids are collected first so the database is queried once for the whole
                    // batch.
                    List<Integer> notAddingMessageRemoteIDs = dbHelper.NotAddedRemoteMessageIDs(messagesRemoteIDs);
                    NotificationApp notificationApp;
                    for (Message m : result.messages) {
                        // Only messages whose id is in the list returned by
                        // NotAddedRemoteMessageIDs become rows; the double negation acts as a
                        // plain contains check.
                        if (!!notAddingMessageRemoteIDs.contains(m.id)) {
                            notificationApp = new NotificationApp();
                            notificationApp.content = m.message;
                            notificationApp.title = m.title;
                            // The clinic id and user barcode come from the request, not the
                            // message, so rows are tagged with the clinic and user that were
                            // queried.
                            notificationApp.clinicId = model.medorgId;
                            notificationApp.remoteMessageId = m.id;
                            notificationApp.dateStart = m.сreationDate;
                            notificationApp.dateEnd = m.expiryDate;
                            // Server type 1 maps to Notification, and any other value, 0 included,
                            // maps to Mailing.
                            notificationApp.type = m.type == 1 ? NotificationType.Notification : NotificationType.Mailing;
                            // An unread message needs a push and is stored as not shown, while a
                            // read one is stored as already shown and gets no push.
                            notificationApp.isNeedPush = !m.readed;
                            notificationApp.isShown = m.readed;
                            notificationApp.memorandumValue = "HttpAlarmManager";
                            notificationApp.isImageExist = m.imageExists;
                            notificationApp.objectType = m.objectType;
                            notificationApp.objectId = m.objectId;
                            notificationApp.userBarcode=model.barcode;
                            notificationApp.allowRecord = m.allowRecord;
                            notificationApp.recordObjectType = m.recordObjectType;
                            notificationApp.recordObjectID = m.recordObjectID;
                            long idNotify = dbHelper.AddNotification(notificationApp);
                            // Only a positive id from AddNotification leads to an alarm, and only
                            // for unread messages; the long id is narrowed to int before the alarm
                            // is created with it.
                            if (idNotify > 0) {
                                if (notificationApp.isNeedPush) {
                                    notificationApp.notificationId = (int) idNotify;
                                    NotificationAlarmManagerCreator.createPushAlarmManager(context, notificationApp.notificationId);
                                }
                            }
                        }
                    }
                }
                if (listener != null) {
                    listener.finished();
                }
            }

            @Override
            public void onCancelled() {
                if (listener != null) {
                    listener.finished();
                }
            }

            @Override
            public void onError(Exception ex) {
                if (listener != null) {
                    listener.finished();
                }
            }

            @Override
            public void doInBackground() {

            }
        });
    }

    /**
     * Here started() is sent from onPreExecute, so it fires only once the helper begins its work.
     */
    public void startHttpNotificationImageLoading(final Context context, GetMessageRequest model) {
        MessageHttpRepository.loadingMessageData(context, model, new OnAsynchronousProcessingChangesListener<Message>() {
            @Override
            public void onPreExecute() {
                if (listener != null) {
                    listener.started();
                }
            }

            @Override
            public void onPostExecute(Message response) {
                if (response != null) {
                    // A null or empty image leaves the database untouched; otherwise only the
                    // first row stored for this remote id receives the image.
                    if (!TextUtils.isEmpty(response.image)) {
                        DBHelper dbHelper = new DBHelper(context);
                        List<NotificationApp> notificationAppList = dbHelper.ReadNotificationsAtRemoteMessageId(response.id);
                        if (notificationAppList.size() > 0) {
                            NotificationApp notificationApp = notificationAppList.get(0);
                            dbHelper.EditNotificationImage(notificationApp.notificationId, response.image);
                        }
                    }
                }
                if (listener != null) {
                    listener.finished();
                }
            }

            @Override
            public void onCancelled() {
                if (listener != null) {
                    listener.finished();
                }
            }

            @Override
            public void onError(Exception ex) {
                if(listener!=null){
                    listener.finished();
                }
            }

            @Override
            public void doInBackground() {

            }
        });
    }

    /**
     * Both the shared listener and the per-call callback are notified.
     * removeNotificationFromServerAllUser posts once per model with this same listener object, so
     * each of them receives one started/finished pair per request. For example, three requests
     * give three pairs, and an empty list gives none.
     */
    public void startHttpNotificationRemoving(final Context context, List<DeleteMessageRequest> models, ProcessingCallback callback) {
        MessageHttpRepository.removeNotificationFromServerAllUser(context,models, new OnAsynchronousProcessingChangesListener<Integer>() {
            @Override
            public void onPreExecute() {
                if (listener != null) {
                    listener.started();
                }
                if (callback != null) {
                    callback.started();
                }
            }

            @Override
            public void onPostExecute(Integer statusCode) {
                // The status is only logged; a null or non-200 code still ends in finished(), and
                // nothing is retried.
                if (statusCode != null) {
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        Log.i("MessageRepoMngr", "Успешное удаление сообщения с сервера");
                    }
                }
                if (listener != null) {
                    listener.finished();
                }
                if (callback != null) {
                    callback.finished();
                }
            }

            @Override
            public void onCancelled() {
                Log.i("MessageRepoMngr", "Удаление сообщения с сервера отменено");
                if (listener != null) {
                    listener.finished();
                }
                if (callback != null) {
                    callback.finished();
                }
            }

            @Override
            public void onError(Exception ex) {
                Log.i("MessageRepoMngr", "Удаление сообщения с сервера завершилось с ошибкой. " + ex.getMessage());
                if (listener != null) {
                    listener.finished();
                }
                if (callback != null) {
                    callback.finished();
                }
            }

            @Override
            public void doInBackground() {

            }
        });
    }
}
