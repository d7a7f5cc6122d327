/*
 * Polls the server for the results of patient actions registered on this device, applies each
 * result to the local database and tells the rest of the app through broadcasts. Pending actions
 * are kept as (barcode, GUID) pairs in a state flow, loaded from the database when the object is
 * built. registerAction adds to that flow and the database, then wakes the loop. start launches a
 * loop on the IO dispatcher that sends one check request per barcode and, after each pass, waits
 * on a shared monitor for up to 30 seconds or until notified. GUIDs that are handled, or that the
 * server reports as not found, are dropped from the flow in a finally block, so a failed request
 * leaves its GUIDs pending for the next pass.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.entities.SendIdentityDataResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.CancelRecordResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionsForMobileRequest
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.SignPersonDogovorResponseData
import ru.jalnezo.simedpatientcommon.core.entities.SignReceptionDocumentResponseData
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

/**
 * The context is used only during construction, to build the API service, data manager, database
 * helper, actions service and clinic id.
 */
class ActionsViewModel(context: Context) : ViewModel() {

    /**
     * Intent action strings for the broadcasts this class sends. Receivers must register for these
     * exact values, and the broadcasts carry no extras, so receivers have to reread state from the
     * database.
     */
    companion object {
        const val IDENTITY_DOCUMENT_ERROR =
            "ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR"
        const val SEND_IDENTITY_DOCUMENT_RESULT =
            "ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"

        const val SIGN_CONTRACT_RESULT =
            "ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT"

        const val SIGN_RECEPTION_DOCUMENT_RESULT =
            "ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT"
    }

    private val TAG = "ActionsModel"

    /**
     * The lifetime of the polling coroutine is set by the stop flag, not by this scope or by the
     * ViewModel lifecycle.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service: ApiService = ApiClient.getService(context)

    private val dataManager = ApplicationDataManager.getInstance(context)
    private val userManager = dataManager.getUserManager()
    private val db = DBHelper(context)
    private val actionsService = ActionsService.init(context)

    // Pairs of (barcode, action GUID)
    private val actionGUIDs =
        MutableStateFlow<List<Pair<String, String>>>(emptyList()).apply {
            // Seeds the pending list from the database, keeping only the first two components of
            // each stored action, so actions that survive a restart are checked again.
            update {
                db.activeActions.map { Pair(it.first, it.second) }
            }
            Log.i(TAG, "Loaded active actions: ${value}")
        }

    /**
     * Clinic id read from XML. It is used both to resolve patients from barcodes and as the
     * organisation in every check request.
     */
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    /**
     * Monitor shared by registerAction, stop, wakeUp and waitForNewAction. Notifying it cuts the
     * 30-second wait short.
     */
    private val lock = Object()
    /**
     * Starts as true, so the loop does not run until start is called.
     */
    private var stop: Boolean = true

    /**
     * Appends the pair to the in-memory list, stores the action against the patient resolved from
     * the barcode, and notifies the loop so it checks at once. Example: with [("b1","g0")]
     * pending, registering g1 for b1 gives [("b1","g0"),("b1","g1")], and the next pass sends both
     * GUIDs in one request for b1.
     */
    fun registerAction(guid: String, barcode: String, type: PatientActionType, refGuid: String? = null) {
        synchronized(lock) {
            actionGUIDs.update {
                it.toMutableList().apply {
                    add(Pair(barcode, guid))
                }
            }
            val userId = userManager.getUserFromBarcode(medorgId, barcode).PatientId
            db.addAction(userId, guid, type, refGuid)
            Log.i(TAG, "REGISTERED ACTION $type: $guid")
            lock.notify()
        }
    }

    /**
     * Sets the flag under the lock and notifies, so a loop that is waiting wakes immediately and
     * leaves at the stop check that follows the wait.
     */
    fun stop() {
        synchronized(lock) {
            stop = true
            lock.notify()
        }
    }

    /**
     * Clears the flag and calls run. Each call to run launches its own coroutine.
     */
    fun start() {
        stop = false
        run()
    }

    /**
     * Forces an immediate check pass without registering anything new.
     */
    fun wakeUp() {
        synchronized(lock) {
            lock.notify()
        }
    }

    /**
     * wait releases the monitor while blocked and returns either on notify or after the 30-second
     * timeout.
     */
    private fun waitForNewAction() {
        synchronized(lock) {
            lock.wait((1000 * 30).toLong()) // 30 сек откладываем следующий запрос
        }
    }

    /**
     * isFirst is captured by the coroutine, so the first pass runs without waiting and every later
     * pass waits first.
     */
    private fun run() {
        var isFirst = true
        scope.launch {
            while (!stop) {
                if (!isFirst) {
                    waitForNewAction()
                }

                isFirst = false

                // Checked again after waking, so a stop that arrives during the wait ends the loop
                // before any request is sent.
                if (stop) break

                // Without a main user phone, nothing is requested in this pass. continue returns
                // to the top of the loop and waits again.
                val userPhone = db.mainUser?.Phone ?: continue

                // Groups pending pairs by barcode. Example: [("b1","g1"),("b2","g2"),("b1","g3")]
                // becomes b1 → [g1,g3] and b2 → [g2], giving two requests.
                val actions = actionGUIDs.value.groupBy { it.first }.toMutableMap()

                Log.i(TAG, "CHECKING ACTIONS: $actions")

                for (key in actions.keys) {
                    // True both when the list is null and when it is empty, so such barcodes send
                    // no request.
                    if (actions[key]?.isEmpty() != false) {
                        continue
                    }

                    // Collects the GUIDs to drop from the in-memory list for this barcode only.
                    // Each barcode's request succeeds or fails on its own.
                    val removedActions = mutableListOf<String>()

                    try {
                        val request = CheckActionsForMobileRequest(
                            medorgId,
                            key,
                            userPhone,
                            actions[key]?.map { it.second }
                        )

                        // If this or any later step throws, the catch below logs the error. GUIDs
                        // already added to removedActions are still dropped in finally, and the
                        // rest stay pending.
                        val response = service.checkActions(request)

                        response.actions?.forEach { action ->
                            Log.i(TAG, "Action ready ${JsonHelper<Any>().ExportToJSON(action)}")

                            when (action.actionType) {
                                // An unparsable payload is recorded as InternalError, otherwise as
                                // Success or Error with the server's message. The status is
                                // written only when the barcode resolves to a patient, but the
                                // action is deleted and the broadcast sent in every case.
                                PatientActionType.send_identity_data_response -> {
                                    val result = JsonHelper<Any>().ImportFromJSON(
                                        action.Data,
                                        SendIdentityDataResponseData::class.java
                                    )

                                    userManager.getUserFromBarcode(
                                        medorgId,
                                        action.ActionSourceData.Barcode
                                    )?.PatientId?.let {
                                        if (result == null) {
                                            db.setUserIdentityDocumentStatus(
                                                it,
                                                ActionStatus.InternalError,
                                                null
                                            )
                                        } else {
                                            db.setUserIdentityDocumentStatus(
                                                it,
                                                if (result.success) ActionStatus.Success else ActionStatus.Error,
                                                if (result.success) null else result.error
                                            )
                                        }
                                    }

                                    db.deleteAction(action.ActionGUID)
                                    sendIdentityDocumentResultBroadcast()

                                    Log.i(TAG, "ACTION RESULT: $result")

                                    removedActions.add(action.ActionGUID)
                                }
                                // Unlike the identity case, an unparsable payload is stored as
                                // Error, not InternalError. On success, each signed document is
                                // saved under this action's GUID.
                                PatientActionType.sign_person_dogovor_response -> {
                                    val result = JsonHelper<Any>().ImportFromJSON(action.Data, SignPersonDogovorResponseData::class.java)

                                    userManager.getUserFromBarcode(medorgId, action.ActionSourceData.Barcode)?.PatientId?.let {
                                        if (result == null) {
                                            db.setUserContractStatus(it, ActionStatus.Error, null)
                                        } else {
                                            if (result.success) {
                                                db.setUserContractStatus(it, ActionStatus.Success, null)

                                                val docsHelper = ReceptionRecordDocumentsDBHelper(db)

                                                result.signedEDocuments.forEach {
                                                    docsHelper.writeDocument(ReceptionDocumentEntity(
                                                        action.ActionGUID,
                                                        it.guid,
                                                        it.name,
                                                        it.fileName,
                                                        it.hash,
                                                        if (it.data != null) Base64.decode(it.data, 0) else null
                                                    ))
                                                }
                                            } else {
                                                db.setUserContractStatus(it, ActionStatus.Error, result.error)
                                            }
                                        }
                                    }

                                    db.deleteAction(action.ActionGUID)
                                    sendSignContractResultBroadcast()

                                    Log.i(TAG, "ACTION RESULT: $result")

                                    removedActions.add(action.ActionGUID)
                                }
                                // With no parsed result there is no document GUID, so the status
                                // is set through the action GUID. Otherwise it is set through
                                // result.guid.
                                PatientActionType.sign_reception_document_response -> {
                                    val result = JsonHelper<Any>().ImportFromJSON(
                                        action.Data,
                                        SignReceptionDocumentResponseData::class.java
                                    )

                                    if (result == null) {
                                        db.setReceptionSignStatusAtAction(
                                            action.ActionGUID,
                                            ActionStatus.InternalError,
                                            null
                                        )
                                    } else {
                                        if (result.success) {
                                            db.setReceptionSignStatus(
                                                result.guid,
                                                ActionStatus.Success,
                                                null
                                            )

                                            val docsHelper = ReceptionRecordDocumentsDBHelper(db)

                                            result.signedEDocuments.forEach {
                                                docsHelper.writeDocument(
                                                    ReceptionDocumentEntity(
                                                        action.ActionGUID,
                                                        it.guid,
                                                        it.name,
                                                        it.fileName,
                                                        it.hash,
                                                        if (it.data != null) Base64.decode(
                                                            it.data,
                                                            0
                                                        ) else null
                                                    )
                                                )
                                            }
                                        } else {
                                            db.setReceptionSignStatus(
                                                result.guid,
                                                ActionStatus.Error,
                                                result.error
                                            )
                                        }
                                    }

                                    db.deleteAction(action.ActionGUID)

                                    removedActions.add(action.ActionGUID)
                                    Log.i(TAG, "ACTION RESULT: $result")
                                    sendSignReceptionDocumentResultBroadcast()
                                }
                                // Only a failed or unparsable cancellation creates a stored
                                // notification and a push. The server error is appended when
                                // present, or an empty string otherwise. The reception-records
                                // broadcast is sent in either case.
                                PatientActionType.cancel_record_response -> {
                                    val result = JsonHelper<Any>().ImportFromJSON(action.Data, CancelRecordResponseData::class.java)

                                    if (result == null || !result.success) {
                                        val notificationApp = addNotificationToDatabase(
                                            db,
                                            action.ActionSourceData.ClinicId,
                                            "Не удалось удалить запись на приём. ${result?.error ?: ""}",
                                            "Отмена записи на приём",
                                            "CancelRecordResponseAction",
                                            NotificationType.Notification
                                        )

                                        dataManager.sendPushNotification(notificationApp)
                                    }

                                    db.deleteAction(action.ActionGUID)

                                    removedActions.add(action.ActionGUID)

                                    Log.i(TAG, "ACTION RESULT ${action.Data}")

                                    sendUpdateReceptionRecordsBroadcast()
                                }
                                else -> {
                                    // Other results (medical data, taxation) go to the handler of
                                    // their type; a type without a handler stays pending.
                                    if (actionsService.handle(action)) {
                                        db.deleteAction(action.ActionGUID)
                                        removedActions.add(action.ActionGUID)
                                    }
                                }
                            }
                        }

                        // GUIDs the server no longer knows are deleted from the database and
                        // dropped from memory, so they are not requested again.
                        response.notFoundedActions?.let { notFoundedActions ->
                            if (notFoundedActions.any()) {
                                notFoundedActions.forEach {
                                    db.deleteNotFoundAction(it)
                                }
                                removedActions.addAll(notFoundedActions)
                            }
                        }

                    } catch (e: Exception) {
                        Log.e(TAG, "ACTION PROCESSING FAILED $e")
                    } finally {
                        // Runs after success and after an exception alike. Example: if g1 was
                        // handled and g3 then threw, only g1 is removed and g3 is retried on the
                        // next pass.
                        if (removedActions.isNotEmpty()) {
                            actionGUIDs.update {
                                it.filter { !removedActions.contains(it.second) }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * All the broadcast helpers send an Intent that holds only an action, through the data
     * manager.
     */
    private fun sendIdentityDocumentResultBroadcast() {
        val intent = Intent()
        intent.action = SEND_IDENTITY_DOCUMENT_RESULT
        dataManager.sendBroadcast(intent)
    }

    private fun sendSignContractResultBroadcast() {
        val intent = Intent()
        intent.action = SIGN_CONTRACT_RESULT
        dataManager.sendBroadcast(intent)
    }

    fun sendSignReceptionDocumentResultBroadcast() {
        val intent = Intent()
        intent.action = SIGN_RECEPTION_DOCUMENT_RESULT
        dataManager.sendBroadcast(intent)
    }

    fun sendIdentityDocumentErrorBroadcast() {
        val intent = Intent()
        intent.action = IDENTITY_DOCUMENT_ERROR
        dataManager.sendBroadcast(intent)
    }

    /**
     * Uses a literal action string rather than one of the companion constants.
     */
    fun sendUpdateReceptionRecordsBroadcast() {
        val intent = Intent()
        intent.action = "ru.jalnezo.reception_record"
        dataManager.sendBroadcast(intent)
    }

    /**
     * Builds an unread notification stamped with the current date and time, inserts it, and stores
     * the row id returned by the insert, converted to Int, as the notificationId before returning
     * it for the push.
     */
    private fun addNotificationToDatabase(db: DBHelper, clinicId: Int, text: String, title: String, memorandum: String, notificationType: NotificationType): NotificationApp {
        val notification = NotificationApp(
            clinicId,
            0,
            title,
            text,
            DateTimeHelper().setDateTimeNow().toString(),
            null,
            false,
            false,
            notificationType,
            memorandum,
            0,
            0,
            "",
            false,
            0,
            0
        )
        notification.notificationId = db.AddNotification(notification).toInt()

        return notification
    }
}
