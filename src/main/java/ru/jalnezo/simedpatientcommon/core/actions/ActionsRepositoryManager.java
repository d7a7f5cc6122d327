/*
 * Coordinates patient actions between the server and the local database. createAction posts a new
 * action and, once the server answers, stores it as a local ActionEntity with the returned GUID,
 * reporting progress through an optional listener. processingServerActions, on a new thread,
 * builds a check request for the current user from stored settings and unfinished local actions.
 * It then runs a handler for each action the server returns and deletes local actions the server
 * reports as not found. All methods are static and each opens its own database helpers.
 */
package ru.jalnezo.simedpatientcommon.core.actions;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.actions.models.BaseActionRequestModel;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsResponse;
import ru.jalnezo.simedpatientcommon.core.actions.models.CreateActionRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CreateActionResponse;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.ActionsDBHelper;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

public class ActionsRepositoryManager {

    /** Первое считывание акшенов **/


    public static void startActionsLoading(Context context, CheckActionsRequest request){
        // Runs on the caller's thread: the network request comes first, then the local read for
        // the same barcode and clinic.
        CheckActionsResponse response = ActionsHttpRepository.checkActionsRequest(context, request);
        ActionsDBHelper dbHelper = new ActionsDBHelper(context);
        dbHelper.readActionsAt(request.barcode, request.medorgId);
    }

    /** Отправляем на сервер, затем записываем в БД **/

    public static void createAction(Context context, int patientID, String phone, final CreateActionRequest request, final OnAsynchronousProcessingChangesListener<ActionEntity> listener){
        String sourceType = ActionsConverter.SourceType.Out.toString();
        if (listener != null)
            listener.onPreExecute();

        if (listener != null)
            listener.doInBackground();

        try {
            CreateActionResponse response = ActionsHttpRepository.createActionRequest(context, request);

            // A null response writes nothing and reports onPostExecute(null), so listeners must
            // read null as "not created" rather than as an error.
            if (response != null){
                ActionsDBHelper actionsDBHelper = new ActionsDBHelper(context);
                // The timestamp is the current UTC date and the current time joined by a literal
                // T.
                DateTimeHelper helper = new DateTimeHelper().setDateTimeNowUTC();
                ActionEntity entity = new ActionEntity(0,
                        patientID,
                        request.actionType,
                        request.getSimpleActionType().getSimpleActionTypeCode(),
                        response.GUID,
                        request.actionData,
                        helper.getShortFormattedDate() + "T" + helper.getTime(),
                        sourceType,
                        true,
                        phone);
                // The listener receives the entity returned by writeAction, not the one built
                // above.
                ActionEntity actionEntity = actionsDBHelper.writeAction(entity);
                if (listener != null)
                    listener.onPostExecute(actionEntity);
            }else
                if (listener != null)
                    listener.onPostExecute(null);

        } catch (Exception e) {
            // Network and database failures end up here; with no listener they are dropped.
            if (listener != null)
                listener.onError(e);
        }
    }

    /**
     * Looks up the local patient row id from the request's clinic id and barcode; if no such row
     * exists, it throws before any listener callback runs.
     */
    public static void createAction(Context context, String phone, final CreateActionRequest request, final OnAsynchronousProcessingChangesListener<ActionEntity> listener) throws IllegalStateException{
        DBHelper helper = new DBHelper(context);
        Clinic_PatientDataModel patientData = helper.ReadClinic_Patient(request.medorgId, request.barcode);
        if (patientData != null)
            createAction(context, patientData.Id, phone, request, listener);
        else
            throw new IllegalStateException("Отсутствуют данные об авторизации карты " + request.barcode + " в " + request.medorgId);
    }

    public static void processingServerAction(Context context, PatientAction serverAction, BaseActionRequestModel requestModel){
        // Types the factory does not handle give null and are skipped; a handled action runs on
        // the current thread.
        Runnable actionRun = ActionFactory.createRunnableActionByType(context, serverAction.getActionType(), serverAction.Data, serverAction.ActionGUID, requestModel);
        if (actionRun != null)
            actionRun.run();
    }

    public static void processingServerActions(final Context context){
        Runnable loadingActions = new Runnable() {
            @Override
            public void run() {
                CheckActionsRequest requestModel = getCheckActionsRequestModel(context);
                CheckActionsResponse response = ActionsHttpRepository.checkActionsRequest(context, requestModel);

                // Returned actions are handled before not-found GUIDs are deleted; a null list is
                // skipped.
                if (response != null){
                    if (response.Actions != null)
                        processingAction(response, context, requestModel);

                    if (response.NotFoundedActions != null)
                        deleteAction(response, context);
                }
            }
        };
        // Each call starts a new thread, so the network call and the handlers run off the caller's
        // thread; nothing joins or cancels it.
        new Thread(loadingActions).start();
    }

    /** обработка полученных значений **/
    private static void processingAction(CheckActionsResponse response, Context context, CheckActionsRequest request){
        for (PatientAction action : response.Actions){
            // Each action is guarded on its own so that one failing handler does not stop the
            // rest; its exception is discarded.
            try {
                processingServerAction(context, action, request);
            } catch (Exception e) {

            }
        }
    }

    /** вызывается, когда событие не найдено на стороне сервера **/
    public static void deleteAction(CheckActionsResponse response, Context context){
        // One DBHelper backs the ActionsDBHelper for every deletion; each GUID the server did not
        // find removes the local actions with that GUID.
        DBHelper helper = new DBHelper(context);
        ActionsDBHelper actionsDBHelper = new ActionsDBHelper(helper);
        for (String guid : response.NotFoundedActions){
            actionsDBHelper.deleteActionsAtGUID(guid);
        }
    }

    /** создание модели запроса событий текущего пользователя **/

    public static CheckActionsRequest getCheckActionsRequestModel (Context context){
        CheckActionsRequest requestModel = new CheckActionsRequest();
        UserDataModel userData = UserDataManager.getInstance(context).LoadFromDB().getCurrentUser();
        requestModel.medorgId = DataPathDefault.clinicIdLoadFromXml(context);
        requestModel.phone = userData.Phone;
        requestModel.barcode = UserDataManager.getInstance(context).getBarcodeObserver(requestModel.medorgId, userData.PatientId);
        requestModel.GUIDs = getUnfinishedActionGUIDs(context, requestModel.medorgId, requestModel.barcode);
        return requestModel;
    }

    /**
     * Builds the same request from intent extras instead of stored user data; a null intent gives
     * null, and a missing extra leaves its field at its default.
     */
    public static CheckActionsRequest getCheckActionsRequestModel (Context context,
                                                                   Intent intent){
        if (intent == null)
            return null;

        CheckActionsRequest requestModel = new CheckActionsRequest();

        // The null check keeps Integer.parseInt from receiving null; "12" sets medorgId to 12,
        // while a non-numeric value such as "abc" still throws NumberFormatException.
        if (intent.hasExtra("medorg_id") && intent.getStringExtra("medorg_id") != null)
            requestModel.medorgId = Integer.parseInt(intent.getStringExtra("medorg_id"));

        if (intent.hasExtra("phone"))
            requestModel.phone = intent.getStringExtra("phone");

        if (intent.hasExtra("barcode"))
            requestModel.barcode = intent.getStringExtra("barcode");

        requestModel.GUIDs = getUnfinishedActionGUIDs(context, requestModel.medorgId, requestModel.barcode);
        return requestModel;
    }

    /** Вычитываем незавершённые события (те, которые ещё предпологают получение результата) **/

    private static List<String> getUnfinishedActionGUIDs(Context context, int medorgId, String barcode){
        DBHelper helper = new DBHelper(context);
        Clinic_PatientDataModel data = helper.ReadClinic_Patient(medorgId, barcode);
        if (data == null)
            return new ArrayList<>();
        ActionsDBHelper dbHelper = new ActionsDBHelper(helper);
        return getGUIDsOnly(dbHelper.readAllUnfinishedActions(data.Id));
    }

    /**
     * Keeps the input's order and any duplicate GUIDs; an empty input gives an empty list.
     */
    private static List<String> getGUIDsOnly(List<ActionEntity> entities){
        List<String> data = new ArrayList<>();
        for (ActionEntity entity : entities)
            data.add(entity.guid);
        return data;
    }
}
