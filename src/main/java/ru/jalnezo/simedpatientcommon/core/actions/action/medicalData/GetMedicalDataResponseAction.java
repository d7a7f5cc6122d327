/*
 * Processes the server's reply to a medical-data request and brings the locally stored documents
 * of one reception record in line with it. The JSON constructor parses the reply and finds the
 * stored action under actionGUID to learn the clinic patient. On failure, run drops that action
 * and raises a notification. On success it sorts each offered item into one of three cases:
 * already on disk, which goes on the list to delete from the server; same file name, which updates
 * the record; or new, which writes an empty record. Each updated or new record is then downloaded,
 * checked by MD5 and saved. Last, run swaps the request action for a response action, posts the
 * deletions and broadcasts a refresh.
 */
package ru.jalnezo.simedpatientcommon.core.actions.action.medicalData;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsConverter;
import ru.jalnezo.simedpatientcommon.core.actions.models.BaseActionRequestModel;
import ru.jalnezo.simedpatientcommon.core.actions.models.MedicalDataItem;
import ru.jalnezo.simedpatientcommon.core.actions.models.MedicalDataResponse;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientSimpleActionType;
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteTransferDataRequest;
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest;
import ru.jalnezo.simedpatientcommon.core.api.responses.GetTransferDataResponse;
import ru.jalnezo.simedpatientcommon.core.database.ActionsDBHelper;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.ReceptionDocumentStorageSaver;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class GetMedicalDataResponseAction implements Runnable{
    private final Context context;

    /**
     * Parsed reply; its guid is the reception-record GUID that documents are stored under, and its
     * items are the documents the server offers.
     */
    private MedicalDataResponse model;

    private final String actionGUID;

    private final BaseActionRequestModel baseRequestModel;

    /**
     * Stays null when no action is stored under actionGUID, and in that case run skips rewriting
     * the action.
     */
    private Clinic_PatientDataModel clinic_patientDataModel;

    public GetMedicalDataResponseAction(
            Context context,
            String responseJson,
            String actionGUID,
            BaseActionRequestModel baseRequestModel) {
        this(context, actionGUID, baseRequestModel);
        JsonHelper<MedicalDataResponse> jsonHelper = new JsonHelper<>();
        // setModel must run after the three-argument constructor has set actionGUID, because it
        // looks the action up by that GUID.
        this.setModel(jsonHelper.ImportFromJSON(responseJson, MedicalDataResponse.class));
    }

    public GetMedicalDataResponseAction(
            Context context,
            String actionGUID,
            BaseActionRequestModel baseRequestModel) {
        this.context = context;
        this.actionGUID = actionGUID;
        this.baseRequestModel = baseRequestModel;
    }

    private void setModel(MedicalDataResponse model) {
        // Assigned before getActionAtGUID is called, because that method throws when model is
        // still null.
        this.model = model;

        ActionEntity actionEntity = getActionAtGUID(actionGUID);
        if (actionEntity != null)
            clinic_patientDataModel = getClinicPatient(actionEntity.clinicPatientId);
    }

    @Override
    public void run() {
        SLogger.i("Action", "Обработка экшена \"GetMedicalDataResponseAction\"");
        // Holds only items whose file already exists on disk; these are the only items sent for
        // deletion from the server.
        List<MedicalDataItem> doneItems = new ArrayList<>();

        DBHelper dbHelper = new DBHelper(context);
        ReceptionRecordDocumentsDBHelper receptionRecordDocumentsDBHelper = new ReceptionRecordDocumentsDBHelper(dbHelper);
        ActionsDBHelper actionsDBHelper = new ActionsDBHelper(dbHelper);
        // Read once before the loop, so records written or updated during the loop are matched
        // only through these same in-memory objects, never re-read from the database.
        List<ReceptionDocumentEntity> existDocuments = receptionRecordDocumentsDBHelper.readAllDocumentsAtReceptionRecordGUID(model.guid);
        // Failure branch: doneItems stays empty, so deleteDataFromServer at the end posts nothing.
        if (!model.success) {
            actionsDBHelper.deleteActionsAtGUID(actionGUID);
            // The server's error text is appended only when it is not empty; otherwise the text
            // ends after the fixed sentence.
            String text = "Не удалось загрузить выписку. "
                    + (TextUtils.isEmpty(model.error) ? "" : model.error);

            String name = "Загрузка выписки";
            NotificationApp notificationApp = addNotificationToDatabase(dbHelper, text, name, 0, "", "CancelRecordResponseAction", NotificationType.Notification);
            PushNotificationHelper pushNotificationHelper = PushNotificationHelper.newInstance(context, notificationApp);
            pushNotificationHelper.build();
        }
        else {
            for (MedicalDataItem item : model.items) {
                SLogger.i("Action", "Получен документ: " + item.name + " | fileName:" + item.fileName + " | hash:" + item.hash + " | guid:" + item.guid);

                ReceptionDocumentEntity savedEntity = null;

                ReceptionDocumentEntity existDocumentAtHash = getDocumentAtHash(existDocuments, item.hash);
                // A hash match counts only if the file is really on disk; a record whose download
                // never finished has no path and falls through to the file-name check.
                if (existDocumentAtHash != null && documentIsExists(existDocumentAtHash)) {
                    SLogger.i("Action", "Найден документ по hash: " + existDocumentAtHash.title + " | fileName:" + existDocumentAtHash.fileName + " | hash:" + existDocumentAtHash.hash + " | documentGuid:" + existDocumentAtHash.documentGUID);

                    doneItems.add(item);
                    SLogger.i("Action", "Файл будет удалён с сервера");

                } else {
                    // Example: a stored report.pdf with hash A and an offered report.pdf with hash
                    // B do not match by hash, so they reach this branch and the stored record
                    // takes hash B and the new GUID.
                    ReceptionDocumentEntity existDocumentAtFileName = getDocumentAtFileName(existDocuments, item.fileName);
                    if (existDocumentAtFileName != null) {
                        SLogger.i("Action", "Найден документ по имени: " + existDocumentAtFileName.title + " | fileName:" + existDocumentAtFileName.fileName + " | hash:" + existDocumentAtFileName.hash + " | documentGuid:" + existDocumentAtFileName.documentGUID);

                        // The old GUID is kept and passed to updateDocument alongside the entity,
                        // which by then already carries the new GUID.
                        String oldHash = existDocumentAtFileName.hash, oldGuid = existDocumentAtFileName.documentGUID;
                        // Clearing data and path makes documentIsExists false for this record
                        // until the new download is saved.
                        existDocumentAtFileName.data = null;
                        existDocumentAtFileName.documentPath = null;
                        existDocumentAtFileName.hash = item.hash;
                        existDocumentAtFileName.documentGUID = item.guid;

                        savedEntity = receptionRecordDocumentsDBHelper.updateDocument(existDocumentAtFileName, oldGuid);
                        SLogger.i("Action", "Файл будет заменён. " + item.hash + " != " + oldHash);
                    } else {
                        // сохранить запись с медиаданными без данных
                        savedEntity = saveDocumentEntityWithoutData(receptionRecordDocumentsDBHelper, model.guid, item);
                        SLogger.i("Action", "Новый файл будет загружен");
                    }
                }

                // savedEntity is null on a hash match, so downloads start only for updated or
                // newly written records.
                if (savedEntity != null)
                    startLoadingDocument(savedEntity);
            }

            // The whole parsed reply, re-serialized, becomes the payload of the stored response
            // action.
            String payload = new JsonHelper<>().ExportToJSON(model);
            String date = new DateTimeHelper().getFullDateForSending();
            if (clinic_patientDataModel != null) {
                ActionEntity actionEntity = new ActionEntity(
                        0,
                        clinic_patientDataModel.Id,
                        PatientActionType.get_medical_data_response,
                        PatientSimpleActionType.custom_action,
                        actionGUID,
                        payload,
                        date,
                        ActionsConverter.SourceType.In.name(),
                        true,
                        model.guid
                );

                // Deleting before writing replaces the request action with a
                // get_medical_data_response action under the same GUID, with source In.
                actionsDBHelper.deleteActionsAtGUID(actionGUID);
                actionsDBHelper.writeAction(actionEntity);
            } else {
                SLogger.i("Action", "Экшен не найден по guid: " + actionGUID);
            }
        }

        // Runs after both branches; deleteDataFromServer returns early when doneItems is empty.
        deleteDataFromServer(doneItems, dbHelper);

        // Received by NecessityUpdateReceptionDocuments, which notifies its listener to reload
        // documents.
        Intent intent = new Intent(NecessityUpdateReceptionDocuments.RECEPTION_RECORD_DOCUMENTS_BROADCAST);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the first record whose file name equals the given one exactly, or null.
     */
    private ReceptionDocumentEntity getDocumentAtFileName(List<ReceptionDocumentEntity> existDocuments, String fileName) {
        for (ReceptionDocumentEntity item : existDocuments) {
            if (item.fileName.equals(fileName))
                return item;
        }

        return null;
    }

    private ReceptionDocumentEntity getDocumentAtHash(List<ReceptionDocumentEntity> existDocuments, String hash) {
        for (ReceptionDocumentEntity item : existDocuments) {
            // Both sides are trimmed, so surrounding whitespace in a stored or offered hash does
            // not prevent a match.
            if (item.hash.trim().equals(hash.trim()))
                return item;
        }

        return null;
    }

    /**
     * True only when the path is not empty and points at an existing regular file, not a
     * directory.
     */
    private boolean documentIsExists(ReceptionDocumentEntity documentEntity) {
        if (!TextUtils.isEmpty(documentEntity.documentPath)) {
            File file = new File(documentEntity.documentPath);
            if (file.exists() && file.isFile()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first record with an exactly equal document GUID, or null.
     */
    private ReceptionDocumentEntity getDocumentAtGuid(List<ReceptionDocumentEntity> existDocuments, String documentGUID) {
        for (ReceptionDocumentEntity item : existDocuments) {
            if (item.documentGUID.equals(documentGUID))
                return item;
        }

        return null;
    }
    /**
     * Returns the first record matching both the GUID and the file name, or null.
     */
    private ReceptionDocumentEntity getDocumentAtGuidAndFileName(List<ReceptionDocumentEntity> existDocuments, String documentGUID, String fileName) {
        for (ReceptionDocumentEntity item : existDocuments) {
            if (item.documentGUID.equals(documentGUID) && item.fileName.equals(fileName))
                return item;
        }

        return null;
    }

    /**
     * Posts a GetTransferDataRequest for the document's GUID with the base model's barcode,
     * medorgId and phone to the server URL plus the get_transfer_data path. It then decodes the
     * Base64 data from the reply and saves it only when its MD5 matches the stored hash.
     */
    private void startLoadingDocument(final ReceptionDocumentEntity document) {
        String url = DataPathDefault.getServerUrl(context);
        url += context.getResources().getString(R.string.get_transfer_data);

        GetTransferDataRequest getTransferDataRequest;
        try {
            getTransferDataRequest = new GetTransferDataRequest();
            getTransferDataRequest.dataGUID = document.documentGUID;

            getTransferDataRequest.barcode = baseRequestModel.barcode;
            getTransferDataRequest.medorgId = baseRequestModel.medorgId;
            getTransferDataRequest.phone = baseRequestModel.phone;
            HttpHelper<GetTransferDataResponse> httpHelper = new HttpHelper<>();
            ResponseModel<GetTransferDataResponse> answer = httpHelper.SendPost(url, getTransferDataRequest, GetTransferDataResponse.class);

            final ReceptionDocumentEntity receptionDocumentEntity = document;
            // When saving finishes, the callback writes the resulting URI path into the record,
            // which is the path documentIsExists checks on later replies.
            ReceptionDocumentStorageSaver saver = new ReceptionDocumentStorageSaver(document, new OnSimpleProcessingChangesListener<Uri>(){
                @Override
                public void onPostExecute(Uri uri) {
                    super.onPostExecute(uri);

                    ReceptionRecordDocumentsDBHelper recordDocumentsDBHelper = new ReceptionRecordDocumentsDBHelper(GetMedicalDataResponseAction.this.context);
                    // сохранение пути в документе
                    receptionDocumentEntity.documentPath = uri.getPath();

                    recordDocumentsDBHelper.updateDocument(receptionDocumentEntity, receptionDocumentEntity.documentGUID);
                }
            });
            // The 16-byte MD5 digest encodes to 24 Base64 characters ending in "==", and the line
            // break that Base64.DEFAULT appends is stripped before the comparison.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] dataBytes = Base64.decode(answer.data.data, Base64.DEFAULT);
            byte[] thedigest = md.digest(dataBytes);
            for (int i = 0; i < thedigest.length; i++) {
                String hex = Integer.toHexString(0xff & thedigest[i]);
                while (hex.length() < 2) hex = "0" + hex;
            }

            String hashBase64 = Base64.encodeToString(thedigest, Base64.DEFAULT).replace("\n", "").replace("\r", "");

            // The comparison is exact, with no trimming. On a mismatch nothing is saved, the
            // record keeps a null path, and the item stays on the server because it never enters
            // doneItems.
            if (hashBase64.equals(document.hash)) {
                saver.save(context, dataBytes);

                NotificationApp notificationApp = addNotificationToDatabase(
                        new DBHelper(context),
                        document.title,
                        "Получены медицинские данные",
                        3,
                        "" + document.id,
                        "GetMedicalDataResponseAction",
                        NotificationType.Notification
                );

                pushNotification(notificationApp);
                Intent intent = new Intent(NecessityUpdateReceptionDocuments.RECEPTION_RECORD_DOCUMENTS_BROADCAST);
                context.sendBroadcast(intent);
            } else {
                SLogger.i("DocumentAction", "Хэш не совпадает! ");
            }

        } catch (Exception e) {
            // Any failure, such as a network error, missing reply data or bad Base64, is logged
            // and swallowed, so run carries on with the next item.
            SLogger.e("DocumentAction", "Ошибка во время загрузки файла. " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds a notification for baseRequestModel.medorgId stamped with the current time, stores it
     * through dbHelper, and copies the returned row id, cast to int, into notificationId before
     * returning it.
     */
    private NotificationApp addNotificationToDatabase(
            DBHelper dbHelper,
            String text,
            String name,
            int notificationType,
            String actionGUID,
            String obj_name,
            NotificationType requestSendType) {

        String currentDateTime = new DateTimeHelper().setDateTimeNowNotTimeZone().toString();

        NotificationApp newNotification = new NotificationApp(
                baseRequestModel.medorgId,
                0,
                name,
                text,
                currentDateTime,
                null,
                false,
                false,
                requestSendType,
                obj_name,
                0,
                notificationType,
                actionGUID,
                false,
                0,
                0
        );

        newNotification.notificationId = (int) dbHelper.AddNotification(newNotification);

        return newNotification;
    }

    private void pushNotification(NotificationApp notificationApp) {
        try {
            // Push failures are logged and not rethrown, so the broadcast that follows in
            // startLoadingDocument still goes out.
            PushNotificationHelper pushNotificationHelper = PushNotificationHelper.newInstance(context, notificationApp);
            pushNotificationHelper.build();
        } catch (Exception e) {
            SLogger.e("ActionResponse", e.getLocalizedMessage());
        }
    }

    /**
     * Сохранение записи в БД без данных(Data)
     */
    private ReceptionDocumentEntity saveDocumentEntityWithoutData(ReceptionRecordDocumentsDBHelper receptionRecordDocumentsDBHelper, String receptionRecordGuid, MedicalDataItem item) {
        // The document path starts as null, so documentIsExists stays false until
        // startLoadingDocument saves the file.
        ReceptionDocumentEntity receptionDocumentEntity = new ReceptionDocumentEntity(receptionRecordGuid, item.guid, item.name, item.fileName, item.hash, (String) null);
        return receptionRecordDocumentsDBHelper.writeDocument(receptionDocumentEntity);
    }

    private void deleteDataFromServer(List<MedicalDataItem> doneItems, DBHelper dbHelper) {
        DeleteTransferDataRequest deleteDataFromServerModel = getDeleteDataFromServerModel(doneItems);

        // An empty list sends no request at all.
        if (deleteDataFromServerModel.dataGUIDs.isEmpty()) return;

        String url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.delete_transfer_data);
        // ответ сервера не используется
        HttpAsyncHelper<String> httpAsyncHelper = new HttpAsyncHelper<>(url, new OnSimpleProcessingChangesListener<String>(){
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        });
        // Fire-and-forget: the callback only calls the superclass, so the outcome of the deletion
        // has no effect here.
        httpAsyncHelper.post(deleteDataFromServerModel, String.class);
    }

    private DeleteTransferDataRequest getDeleteDataFromServerModel(List<MedicalDataItem> models) {
        DeleteTransferDataRequest responseModel = new DeleteTransferDataRequest();
        // Only the GUIDs of the done items are sent, with the same barcode, medorgId and phone
        // that were used to download.
        responseModel.dataGUIDs =  getGUIDs(models);
        responseModel.barcode = baseRequestModel.barcode;
        responseModel.medorgId = baseRequestModel.medorgId;
        responseModel.phone = baseRequestModel.phone;

        return responseModel;
    }

    Clinic_PatientDataModel getClinicPatient(int id) {
        return new DBHelper(context).ReadClinic_Patient(id);
    }

    ActionEntity getActionAtGUID(String guid)
    {
        if (model != null) {
            ActionsDBHelper actionsDBHelper = new ActionsDBHelper(context);
            ActionEntity actionEntity = null;
            List<ActionEntity> entities = actionsDBHelper.readActionsAt(guid);
            if (entities!= null && entities.size()>0)
                actionEntity = entities.get(0);

            return actionEntity;
        }

        throw new NullPointerException("Отсутствует модель CancelRecordResponseData");
    }

    private List<String> getGUIDs(List<MedicalDataItem> models) {
        List<String> guids = new ArrayList<>();

        for (MedicalDataItem item : models)
            guids.add(item.guid);

        return guids;
    }
}
