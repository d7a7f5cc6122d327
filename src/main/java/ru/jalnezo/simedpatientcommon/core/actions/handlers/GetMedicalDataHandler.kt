/*
 * Handles a medical-data response action. The JSON payload is parsed into MedicalDataResponseData.
 * A parse failure or an unsuccessful response becomes a stored failure notification that is also
 * pushed to the user. A successful response hands its items to getOrUpdateData under the response
 * guid.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData
import ru.jalnezo.simedpatientcommon.core.actions.models.MedicalDataResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class GetMedicalDataHandler(context: Context) : GetDataActionHandler(context) {
    override fun handle(action: PatientAction) {
        val jsonHelper = JsonHelper<MedicalDataResponseData>()
        val response = jsonHelper.ImportFromJSON(
            action.Data,
            MedicalDataResponseData::class.java
        )
        // A null result means the payload could not be parsed, so there is no error text to show.
        if (response == null) {
            sendPushNotification(
                addNotificationToDatabase(
                    "Не удалось загрузить выписку. Попробуйте повторить позднее.",
                    "Не удалось получить медицинские данные",
                    "GetMedicalDataResponseAction",
                )
            )
        } else if (!response.success) {
            sendPushNotification(
                addNotificationToDatabase(
                    "Не удалось загрузить выписку. " + (response.error ?: ""),
                    "Не удалось получить медицинские данные",
                    "GetMedicalDataResponseAction",
                )
            )
        } else {
            getOrUpdateData(
                recordGUID = response.guid,
                docs = response.items,
                action.ActionSourceData
            )
        }
    }

    override fun notify(action: PatientAction) {
        // Receivers of this action string are expected to refresh the reception record documents.
        sendBroadcast("ru.jalnezo.reception_record_documents")
    }

    override fun createOnNewDataNotification(
        doc: EDocumentItem,
        action: ActionSourceData
    ): NotificationApp {
        // Every document in a successful response gets a stored MedicalRecord notification with
        // objectType 3, the document guid and the action's barcode. getOrUpdateData then pushes
        // it, whether or not the file had to be downloaded again.
        val notification = addNotificationToDatabase(
            doc.name,
            "Получены медицинские данные",
            "GetMedicalDataResponseAction",
            objectType = 3,
            notificationType = NotificationType.MedicalRecord,
            objectId = doc.guid,
            userBarcode = action.Barcode
        )
        return notification
    }
}
