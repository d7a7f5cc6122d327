/*
 * Handles the response to signing reception documents: it parses action.Data, records the sign
 * status and, on success, passes the signed documents to getOrUpdateData. The status updates run
 * synchronously. The notification is built in a coroutine on scope because it first calls
 * service.getUserReceptionRecord to find the visit date. If that lookup throws, the notification
 * still goes out with a generic message. notify sends a fixed broadcast with no extras.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.SignReceptionDocumentResponseData
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class SignReceptionDocumentHandler(context: Context) : GetDataActionHandler(context) {

    override fun handle(action: PatientAction) {
        val data = JsonHelper<SignReceptionDocumentResponseData>().ImportFromJSON(action.Data, SignReceptionDocumentResponseData::class.java)
        // An unparsable payload has no guid, so the status is set through the action GUID and
        // marked InternalError rather than Error.
        if (data == null) {
            db.setReceptionSignStatusAtAction(action.ActionGUID, ActionStatus.InternalError, null)
        } else if (!data.success) {
            db.setReceptionSignStatus(data.guid, ActionStatus.Error, data.error)
        } else {
            db.setReceptionSignStatus(data.guid, ActionStatus.Success, null)
            getOrUpdateData(action.ActionGUID, data.signedEDocuments, action.ActionSourceData)
        }

        // The status writes above finish before this coroutine is launched, so they never wait on
        // the network lookup.
        scope.launch {
            // Any exception from building or sending the request yields null, which only changes
            // the message text.
            val record = try {
                val userRecordRequest = ReceptionRecordRequest(
                    action.ActionSourceData.ClinicId,
                    0,
                    action.ActionSourceData.Barcode,
                    action.ActionSourceData.Phone,
                    data?.guid ?: ""
                )
                service.getUserReceptionRecord(userRecordRequest)
            } catch (e: Exception) { null }
            // Two signed documents give the plural title and message, and one gives the singular;
            // because only a count above one is checked, zero documents also give the singular.
            val title = if (data?.success == true) {
                if (data.signedEDocuments.size > 1) "Загружены электронные документы" else "Загружен электронный документ"
            } else "Не удалось загрузить электронный документ"
            val message = if (data?.success == true) {
                if (record != null)
                    (if (data.signedEDocuments.size > 1) "Получены электронные документы" else "Получен электронный документ") + " по посещению от ${DateUtils.reformatDate(record.date)}"
                else "Просмотреть документы можно на странице посещения"
            } else data?.error ?: "Неизвестная ошибка"
            // The notification is sent even when the payload failed to parse, using the
            // unknown-error message and the same reception-document result type.
            sendPushNotification(
                addNotificationToDatabase(
                    message,
                    title,
                    "SignReceptionDocumentResponseAction",
                    0,
                    data?.guid ?: "",
                    NotificationType.SignReceptionDocumentResult,
                    action.ActionSourceData.Barcode
                )
            )
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
    }
}
