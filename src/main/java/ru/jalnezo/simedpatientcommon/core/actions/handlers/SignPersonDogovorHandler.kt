/*
 * Handles the response to a contract-signing action. It parses action.Data, resolves the user from
 * the barcode in ActionSourceData, records Error or Success as that user's contract status and, on
 * success, passes the signed documents to getOrUpdateData. A notification is then built whose
 * title, message and type each depend on whether data.success is true. notify sends a fixed
 * broadcast with no extras.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.SignPersonDogovorResponseData
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class SignPersonDogovorHandler(context: Context) : GetDataActionHandler(context) {

    override fun handle(action: PatientAction) {
        val data = JsonHelper<SignPersonDogovorResponseData>().ImportFromJSON(action.Data, SignPersonDogovorResponseData::class.java)
        val barcode = action.ActionSourceData.Barcode
        val userId = getUserIdFromBarcode(barcode)
        // When no user matches the barcode, nothing is stored and no notification is sent.
        if (userId != null) {
            if (data == null) {
                db.setUserContractStatus(userId, ActionStatus.Error, null)
            } else if (!data.success) {
                db.setUserContractStatus(userId, ActionStatus.Error, data.error)
            } else {
                db.setUserContractStatus(userId, ActionStatus.Success, null)
                getOrUpdateData(
                    action.ActionGUID, data.signedEDocuments, action.ActionSourceData
                )
            }
            val title = if (data?.success == true) "Получен электронный экземпляр договора" else "Не удалось получить электронный экземпляр договора"
            // A null payload and a failure with a null error both fall back to the generic
            // unknown-error message.
            val message = if (data?.success == true) "Просмотреть договор можно в профиле пациента." else data?.error ?: "Неизвестная ошибка"
            // Only a successful result gets the contract-specific notification type; every other
            // case uses the plain Notification type.
            val type = if (data?.success == true) NotificationType.SignContractResult else NotificationType.Notification
            sendPushNotification(
                addNotificationToDatabase(
                    message, title, "SignPersonDogovorResponseAction", userBarcode = barcode, notificationType = type
                )
            )
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT")
    }

}
