/*
 * Base class for handlers of incoming patient actions. Subclasses implement handle and notify.
 * This class gives them the database, the clinic id read from XML, and helpers that store a
 * notification, broadcast inside the app's own package and show a push notification.
 * addNotificationToDatabase writes the row first, then broadcasts NOTIFICATION_RECEIVED, and
 * returns the record so the caller can pass it to sendPushNotification.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.content.Intent

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper

abstract class ActionHandler(private val context: Context) {
    /**
     * These three fields are set once, when the handler is built, so every call on one instance
     * uses the same database and clinic id.
     */
    protected val dataManager = ApplicationDataManager.getInstance(context)
    protected val db: DBHelper = dataManager.database
    protected val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    abstract fun handle(action: PatientAction)

    abstract fun notify(action: PatientAction)

    protected fun getUserIdFromBarcode(barcode: String): Int? {
        return try {
            // Any exception from the lookup is swallowed and returned as null, so a caller cannot
            // tell a failed query from a barcode with no user.
            db.getUserIdByBarcode(medorgId, barcode)
        } catch (_: Exception) {
            null
        }
    }

    protected fun addNotificationToDatabase(
        content: String,
        title: String,
        mV: String = "",
        objectType: Int = 0,
        objectId: String = "",
        notificationType: NotificationType = NotificationType.Notification,
        userBarcode: String? = null
    ): NotificationApp {
        val notificationDateTime =
            DateTimeHelper().setDateTimeNowNotTimeZone().toString()
        val notification = NotificationApp(
            medorgId,
            0,
            title,
            content,
            notificationDateTime,
            null,
            false,
            false,
            notificationType,
            mV,
            0,
            objectType,
            objectId,
            false,
            0,
            0,
        )
        // When no barcode is given, the notification keeps whatever userBarcode the
        // NotificationApp constructor set.
        if (userBarcode != null) {
            notification.userBarcode = userBarcode
        }
        // The id passed to the constructor as 0 is replaced by the id returned from
        // AddNotification, narrowed to Int.
        notification.notificationId = db.AddNotification(notification).toInt()

        // The broadcast goes out only after the insert, so a receiver that reads the database
        // already sees the new row.
        sendBroadcast("NOTIFICATION_RECEIVED")
        return notification
    }

    protected fun sendBroadcast(action: String) {
        context.sendBroadcast(Intent(action).apply {
            // setPackage limits delivery to receivers in this app.
            setPackage(context.packageName)
        })
    }

    protected fun sendBroadcast(intent: Intent) {
        // The caller's intent is changed in place before it is sent.
        context.sendBroadcast(intent.apply {
            setPackage(context.packageName)
        })
    }

    protected fun sendPushNotification(notification: NotificationApp) {
        PushNotificationHelper.sendPushNotification(context, notification)
    }
}
