/*
 * Keeps the notification list for the Compose screens in step with the local database, the server
 * and in-app broadcasts. Every path that changes the list ends in reloadFromDatabase. That reload
 * first purges rows whose server id was deleted here, then publishes the rest sorted by start
 * time. Reads and deletes write locally and then send the server requests. loadNotificationImage
 * suspends on a server fetch when no stored image decodes. A receiver registered from init to
 * onCleared reloads on each NOTIFICATION_RECEIVED.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessageRequest
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.notifications.models.MarkAsReadedRequest
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageDBRepository
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageHttpRepository
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager

/**
 * The notifications stored on the device (local ones and the clinic's messages), newest first.
 * Loading also fetches the user's messages from the server; the list is read again whenever a
 * notification is added (NOTIFICATION_RECEIVED).
 */
class NotificationsViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "NotificationsViewModel"

    /**
     * A scope of its own on the IO dispatcher, not viewModelScope, so onCleared does not cancel
     * work launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val db = DBHelper(application)
    /**
     * Read once at creation; every server fetch of this view model uses this clinic id.
     */
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(application)

    private val _notifications = MutableStateFlow<List<NotificationApp>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    /**
     * 0 until selectNotification runs.
     */
    private val _selectedNotificationId = MutableStateFlow(0)
    /** The server ids of the messages deleted here: a fetch already on its way stores them again. */
    private val deletedMessageIds = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()

    val notifications = _notifications.asStateFlow()
    val isLoading = _isLoading.asStateFlow()

    /** The notification opened on the message page. */
    val selectedNotificationId = _selectedNotificationId.asStateFlow()

    /**
     * Derived from the published list, so it changes only after a reload; for example, three rows
     * with one shown give 2.
     */
    val unreadCount: Flow<Int> = _notifications.map { list -> list.count { !it.isShown } }

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Runs on the main thread like any receiver registered without a handler; the reload
            // itself moves to the IO scope.
            reloadFromDatabase()
        }
    }

    init {
        // Not exported, so only this app's broadcasts reach it; it is registered on the
        // application context, which is why onCleared must unregister it.
        ContextCompat.registerReceiver(
            application,
            notificationReceiver,
            IntentFilter("NOTIFICATION_RECEIVED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCleared() {
        // Without this the application context would keep delivering broadcasts to a cleared view
        // model.
        getApplication<Application>().unregisterReceiver(notificationReceiver)
        super.onCleared()
    }

    /**
     * Shows the stored notifications at once, then asks the server for the current user's messages
     * and shows the list again when they are stored.
     */
    fun loadAllNotifications() {
        reloadFromDatabase()

        val context = getApplication<Application>()
        // A failure to get the current user counts as no user: only the stored list is shown and
        // no request is made.
        val user = try {
            UserDataManager.getInstance(context).getCurrentUser()
        } catch (e: Exception) {
            null
        } ?: return

        val request = GetMessagesRequest().apply {
            // The qualifier is needed because the request has its own medorgId field; the barcode
            // line below then reads the request's value just set.
            medorgId = this@NotificationsViewModel.medorgId
            phone = user.Phone
            barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, user.PatientId)
            messageType = 0
            onlyNew = false
        }
        val manager = MessageRepositoryManager()
        manager.listener = object : MessageRepositoryManager.ProcessingCallback {
            override fun started() {
                // isLoading is true between the manager's started and finished callbacks.
                _isLoading.value = true
            }

            override fun finished() {
                _isLoading.value = false
                // The fetched messages are not handed back here; the list is read again from the
                // database.
                reloadFromDatabase()
            }
        }
        manager.startHttpLoading(context, request)
    }

    fun selectNotification(id: Int) {
        _selectedNotificationId.value = id
    }

    /**
     * Marks the notifications read here and, for the clinic's messages, on the server.
     */
    fun readNotifications(ids: List<Int>) {
        scope.launch {
            val context = getApplication<Application>()
            val requests = mutableListOf<MarkAsReadedRequest>()
            ids.forEach { id ->
                db.EditNotificationIsShown(id, true)
                val notification = db.ReadNotification(id) ?: return@forEach
                if (notification.remoteMessageId > 0) {
                    // Only a clinic message whose request model is not null produces a receipt.
                    MessageDBRepository().getRequestModelToDeleteNotification(context, notification)?.let {
                        requests.add(MarkAsReadedRequest(it.medorgId, it.barcode, it.phone, it.messageId))
                    }
                }
            }
            // The list is reloaded before the server call, so the bold titles and unread count
            // clear whatever the server answers.
            reloadFromDatabase()
            if (requests.isNotEmpty()) {
                // All receipts go in one call on the main thread, and its result is not acted on.
                withContext(Dispatchers.Main) {
                    MessageHttpRepository.markAsReaded(context, requests, object : OnSimpleProcessingChangesListener<String>() {})
                }
            }
        }
    }

    /**
     * Removes the notification here and, for a clinic message, on the server. The removal is queued
     * at once (on the caller's thread), ahead of the list's reload, which would otherwise fetch the
     * message again and store it anew.
     */
    fun deleteNotification(id: Int) {
        val context = getApplication<Application>()
        // Read on the caller's thread so the server removal is queued before this returns; an
        // unknown id does nothing.
        val notification = db.ReadNotification(id) ?: return
        val repository = MessageDBRepository()
        val requests = if (notification.remoteMessageId > 0)
            // Requests cover every user holding the same message; a notification without a server
            // id gives none and makes no server call.
            repository.getRequestModelToDeleteNotificationAllUsers(context, notification)
        else emptyList()
        if (requests.isNotEmpty()) {
            MessageRepositoryManager().startHttpNotificationRemoving(context, requests, null)
        }
        // Once recorded, the id is purged by every later reload for the rest of this view model's
        // life; nothing removes it from the set.
        if (notification.remoteMessageId > 0) deletedMessageIds += notification.remoteMessageId
        scope.launch {
            // The local row is removed on the IO scope, and then the list is published again.
            repository.RemoveNotificationFromDB(context, notification)
            reloadFromDatabase()
        }
    }

    /**
     * The notification's image: the stored one, or else the one fetched from the server with the
     * message. Null when there is none.
     */
    suspend fun loadNotificationImage(id: Int): ImageBitmap? {
        // An unknown id returns null; a stored image that decodes is returned without a network
        // call.
        val stored = withContext(Dispatchers.IO) { db.ReadNotification(id) } ?: return null
        decode(stored)?.let { return it }
        // A notification without a server id has nothing to fetch, so a missing image ends here.
        if (stored.remoteMessageId <= 0) return null

        val context = getApplication<Application>()
        val request = MessageDBRepository().getRequestModelToDeleteNotification(context, stored)
            ?: return null
        // Suspends until the manager reports finished. The isActive check keeps a second finished
        // call, or one after cancellation, from resuming again. Cancelling the caller does not
        // stop the fetch already started.
        suspendCancellableCoroutine { continuation ->
            val manager = MessageRepositoryManager()
            manager.listener = object : MessageRepositoryManager.ProcessingCallback {
                override fun started() {}

                override fun finished() {
                    if (continuation.isActive) continuation.resume(Unit)
                }
            }
            manager.startHttpNotificationImageLoading(
                context,
                GetMessageRequest(request.medorgId, request.barcode, request.phone, request.messageId)
            )
        }
        // The row is read again after the fetch; an image that is still missing or fails to decode
        // gives null.
        return withContext(Dispatchers.IO) { db.ReadNotification(id) }?.let { decode(it) }
    }

    private fun decode(notification: NotificationApp): ImageBitmap? = try {
        // A null or empty image string gives null without decoding; decoding errors are logged and
        // also give null.
        if (notification.image.isNullOrEmpty()) null else notification.getImage()?.asImageBitmap()
    } catch (e: Exception) {
        Log.e(TAG, "Unable to decode the image of ${notification.notificationId}: $e")
        null
    }

    private fun reloadFromDatabase() {
        // Each call launches its own coroutine, so overlapping reloads may finish in any order,
        // and the last one to finish sets the list.
        scope.launch {
            _notifications.value = try {
                // Rows carrying a deleted server id are removed before each read, so a fetch in
                // flight during a delete cannot bring the message back. For example, deleting
                // message 17 adds 17 to the set, and a later load that stores 17 again is wiped
                // here before publishing. Any exception publishes an empty list.
                deletedMessageIds.flatMap { db.ReadNotificationsAtRemoteMessageId(it) }.forEach { db.DeleteNotification(it.notificationId) }
                db.ReadAllNotifications().sortedByDescending { it.datetimeStartMillis }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to read notifications: $e")
                emptyList()
            }
        }
    }
}
