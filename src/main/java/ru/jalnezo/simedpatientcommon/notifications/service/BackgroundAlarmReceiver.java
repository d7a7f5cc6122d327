/*
 * Handles each broadcast from the repeating background alarm. It rebuilds a GetMessagesRequest
 * from the intent's string extras and hands it to MessageRepositoryManager. On a separate thread
 * it then sends the GUIDs of the patient's unfinished actions to ActionsHttpRepository. Each
 * action in the reply goes to ActionsRepositoryManager, and GUIDs reported as not found are
 * deleted from the local actions table. The ARG_ keys are shared with
 * BackgroundAlarmManagerCreator, which writes the extras.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsHttpRepository;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsRepositoryManager;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsResponse;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction;
import ru.jalnezo.simedpatientcommon.core.database.ActionsDBHelper;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager;

public class BackgroundAlarmReceiver extends BroadcastReceiver {

    /**
     * Extra keys written by BackgroundAlarmManagerCreator; every value arrives as a string.
     */
    public static final String ARG_MEDORG_ID = "medorg_id";
    public static final String ARG_BARCODE = "barcode";
    public static final String ARG_PHONE = "phone";
    public static final String ARG_MESSAGE_TYPE = "message_type";
    public static final String ARG_ONLY_NEW = "only_new";


    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null request, which is still passed on to startHttpLoading.
        GetMessagesRequest request = getMessagesRequestModel(intent);
        MessageRepositoryManager repositoryManager = new MessageRepositoryManager();
        repositoryManager.startHttpLoading(context, request);

        // Action checking receives the raw intent and builds its own request through
        // ActionsRepositoryManager.
        processingServerActions(context, intent);
    }

    /**
     * Runs the check on a new thread so onReceive returns without waiting for the network reply. A
     * null response does nothing. The Actions and NotFoundedActions lists are handled
     * independently, so either may be absent without affecting the other.
     */
    private void processingServerActions(final Context context, final Intent intent) {
        Runnable taskRunnable = new Runnable() {
            @Override
            public void run() {
                CheckActionsRequest request = ActionsRepositoryManager.getCheckActionsRequestModel(context, intent);
                CheckActionsResponse response = ActionsHttpRepository.checkActionsRequest(context, request);

                if (response != null) {
                    if (response.Actions != null) {
                        processingAction(response, context, request);
                    }
                    if (response.NotFoundedActions != null) {
                        deleteAction(response, context);
                    }
                }
            }
        };
        Thread task = new Thread(taskRunnable);
        task.start();

    }

    /**
     * Each action has its own try/catch, so a failing action is logged with its type and GUID and
     * the loop goes on to the next one.
     */
    private void processingAction(CheckActionsResponse response, Context context, CheckActionsRequest request) {
        for (PatientAction patientAction : response.Actions) {
            try {
                ActionsRepositoryManager.processingServerAction(context, patientAction, request);
            } catch (Exception e) {
                SLogger.e(getClass().getSimpleName(), "Ошибка во время обработки Action. " + patientAction.getActionType() + " " + patientAction.ActionGUID);
            }
        }
    }

    /**
     * Removes every locally stored action whose GUID the server reported as not found; a duplicate
     * GUID just repeats the delete.
     */
    private void deleteAction(CheckActionsResponse response, Context context) {
        DBHelper dbHelper = new DBHelper(context);
        ActionsDBHelper actionsDBHelper = new ActionsDBHelper(dbHelper);

        for (String guid : response.NotFoundedActions) {
            actionsDBHelper.deleteActionsAtGUID(guid);
        }
    }

    /**
     * Builds a CheckActionsRequest from the same extras. medorgId is parsed only when present and
     * non-null, phone and barcode are copied as text, and GUIDs lists the patient's unfinished
     * actions. A null intent gives null.
     */
    private CheckActionsRequest getCheckActionsRequestModel(Context context, Intent intent) {
        if (intent == null)
            return null;

        CheckActionsRequest request = new CheckActionsRequest();

        if (intent.hasExtra(ARG_MEDORG_ID) && intent.getStringExtra(ARG_MEDORG_ID) != null)
            request.medorgId = Integer.parseInt(intent.getStringExtra(ARG_MEDORG_ID));

        if (intent.hasExtra(ARG_PHONE)) {
            request.phone = intent.getStringExtra(ARG_PHONE);
        }

        if (intent.hasExtra(ARG_BARCODE)) {
            request.barcode = intent.getStringExtra(ARG_BARCODE);
        }

        request.GUIDs = getUnfinishedActionGUIDs(context, request.medorgId, request.barcode);
        return request;
    }

    /**
     * Looks up the patient by medorgId and barcode. If none is stored, the result is an empty list
     * rather than null, so the request always carries a list.
     */
    private List<String> getUnfinishedActionGUIDs(Context context, int medorgId, String barcode) {
        DBHelper dbHelper = new DBHelper(context);
        Clinic_PatientDataModel patient = dbHelper.ReadClinic_Patient(medorgId, barcode);
        if (patient == null)
            return new ArrayList<>();

        ActionsDBHelper actionsDBHelper = new ActionsDBHelper(dbHelper);
        List<ActionEntity> actionEntities = actionsDBHelper.readAllUnfinishedActions(patient.Id);

        return getGUIDsOnly(actionEntities);
    }

    /**
     * Keeps the entities' order, producing one GUID per entity.
     */
    private List<String> getGUIDsOnly(List<ActionEntity> actionEntities) {
        List<String> actionGUIDs = new ArrayList<>();
        for (ActionEntity action : actionEntities) {
            actionGUIDs.add(action.guid);
        }
        return actionGUIDs;
    }

    /**
     * Mirrors the extras written by BackgroundAlarmManagerCreator. Numeric extras go through
     * Integer.parseInt, which throws on non-numeric text. onlyNew is true only for the text "true"
     * in any letter case; any other value gives false. Absent extras leave the GetMessagesRequest
     * defaults in place.
     */
    private GetMessagesRequest getMessagesRequestModel(Intent intent) {
        if (intent == null)
            return null;

        GetMessagesRequest request = new GetMessagesRequest();

        if (intent.hasExtra(ARG_MEDORG_ID) && intent.getStringExtra(ARG_MEDORG_ID) != null)
            request.medorgId = Integer.parseInt(intent.getStringExtra(ARG_MEDORG_ID));

        if (intent.hasExtra(ARG_PHONE)) {
            request.phone = intent.getStringExtra(ARG_PHONE);
        }

        if (intent.hasExtra(ARG_BARCODE)) {
            request.barcode = intent.getStringExtra(ARG_BARCODE);
        }

        if (intent.hasExtra(ARG_MESSAGE_TYPE) && intent.getStringExtra(ARG_MESSAGE_TYPE) != null)
            request.messageType = Integer.parseInt(intent.getStringExtra(ARG_MESSAGE_TYPE));

        if (intent.hasExtra(ARG_ONLY_NEW) && intent.getStringExtra(ARG_ONLY_NEW) != null)
            request.onlyNew = Boolean.parseBoolean(intent.getStringExtra(ARG_ONLY_NEW));

        return request;
    }

}
