/*
 * Handles a taxation-certificate response action by parsing action.Data into
 * GetTaxationResponseData and choosing one of four outcomes: unparsable, failed, no items, or
 * items present. Each outcome updates the taxation record keyed by the action GUID and posts a
 * notification. Only the last outcome marks the record Success, stores the payer name and sum, and
 * passes the items to getOrUpdateData. notify broadcasts an intent that carries the action GUID
 * under ARG_ACTION_ID.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.content.Intent

import ru.jalnezo.simedpatientcommon.core.actions.models.GetTaxationResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.GetTaxationResultErrorCode
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class GetTaxationActionHandler(context: Context) : GetDataActionHandler(context) {

    override fun handle(action: PatientAction) {
        val data = JsonHelper<GetTaxationResponseData>().ImportFromJSON(action.Data, GetTaxationResponseData::class.java)
        val requestGuid = action.ActionGUID
        // A null result from ImportFromJSON counts as an error with no stored error text, and the
        // record keeps its GUID.
        if (data == null) {
            db.setTaxationStatus(requestGuid, ActionStatus.Error, null)
            sendPushNotification(addNotificationToDatabase("Не удалось загрузить справку. Попробуйте повторить позднее.", "Не удалось получить справку для налоговой", "GetTaxationResponseAction"))
        } else if (!data.success) {  // Ошибка выполнения запроса
            // The server's free-text error takes priority, and only when it is null is the text
            // looked up from errorCode; the same text is stored and appended to the notification.
            val errorText = data.error ?: GetTaxationResultErrorCode.getErrorText(data.errorCode)
            db.setTaxationStatus(requestGuid, ActionStatus.Error, errorText)
            sendPushNotification(addNotificationToDatabase("Не удалось загрузить справку. $errorText", "Не удалось получить справку для налоговой", "GetTaxationResponseAction"))
        } else if (data.items.isEmpty()) {  // Нет новых документов для включения в справку
            // A successful reply with an empty item list deletes the request record instead of
            // marking it, so no record remains for this GUID.
            db.removeTaxation(requestGuid)
            sendPushNotification(addNotificationToDatabase("Нет новых документов для включения в справку.", "Запрос на получение справки для налоговой выполнен", "GetTaxationResponseAction"))
        } else {
            db.setTaxationStatus(requestGuid, ActionStatus.Success, null)
            db.updateTaxationSum(requestGuid, data.payerFIO, data.sum)
            // Only this notification carries the request GUID as objectId, a specific
            // NotificationType and the barcode read back from the taxation record.
            sendPushNotification(addNotificationToDatabase("Просмотреть документы можно в приложении", "Получена справка для налоговой", "GetTaxationResponseAction", objectId = requestGuid, notificationType = NotificationType.TaxationRequestResult, userBarcode = db.getTaxationUserBarcode(requestGuid)))
            getOrUpdateData(requestGuid, data.items, action.ActionSourceData)
        }
    }

    override fun notify(action: PatientAction) {
        val intent = Intent("ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT")
        intent.putExtra(ARG_ACTION_ID, action.ActionGUID)
        sendBroadcast(intent)
    }

    companion object {
        const val ARG_ACTION_ID = "ARG_ACTION_ID"
    }

}
