/*
 * Firebase calls the two overrides. onNewToken stores the token in private preferences and, when
 * someone is logged in, registers it with the clinic server for that user. onMessageReceived
 * ignores the payload and asks the server for the current user's unread messages of every type.
 * getFirebaseToken reads the same stored token, so that preference file is the state shared
 * between the three.
 */
package ru.jalnezo.simedpatientcommon.notifications.service

import android.content.Context
import android.os.Looper
import android.util.Log

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.TimeUnit

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager
import ru.jalnezo.simedpatientcommon.notifications.repository.RegisterDeviceHttp

/**
 * Push messages of the clinic. A push only says that there are new messages: they are loaded from
 * the server (and shown) as the periodic check does. A new device token is registered for the
 * current user.
 */
class FirebaseMessageService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Saved before the user check, so getFirebaseToken finds the token even when nobody is
        // logged in.
        saveToken(this, token)
        // With no current user the token is only stored, not registered.
        val user = UserDataManager.getInstance(this).getCurrentUser() ?: return
        RegisterDeviceHttp().RegisterDevice(this, DataPathDefault.clinicIdLoadFromXml(this), user.PatientId, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.i(TAG, "Push message ${message.messageId}")
        // Unlike onNewToken, this reloads the user manager from the database before reading the
        // current user.
        val user = UserDataManager.getInstance(this).LoadFromDB().getCurrentUser() ?: return
        val request = GetMessagesRequest().apply {
            onlyNew = true
            messageType = 0
            phone = user.Phone
            medorgId = ClinicDataManager.getInstance(this@FirebaseMessageService).getApplicationClinicId()
            // Set after medorgId inside apply because it reads the medorgId assigned just above.
            barcode = UserDataManager.getInstance(this@FirebaseMessageService).getBarcodeObserver(medorgId, user.PatientId)
        }
        MessageRepositoryManager().startHttpLoading(this, request)
    }

    /**
     * The device's Firebase token: the one last issued, or else asked of Firebase (waiting up to
     * 10 s, off the main thread only). Null when there is none yet.
     */
    fun getFirebaseToken(context: Context): String? {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)?.let {
            return it
        }
        // Tasks.await throws when called on the main thread, so there the token is only requested
        // and null is returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The token arrives later through onNewToken or this listener.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { saveToken(context, it) }
            return null
        }
        // Waits at most 10 s. A timeout throws TimeoutException and a failed task throws
        // ExecutionException, and both reach the caller.
        val token = Tasks.await(FirebaseMessaging.getInstance().token, 10, TimeUnit.SECONDS)
        saveToken(context, token)
        return token
    }

    companion object {
        private const val TAG = "FirebaseMessageService"
        private const val PREFERENCES = "firebase_messaging"
        private const val KEY_TOKEN = "token"

        /**
         * A null token removes the stored key, because SharedPreferences treats putString with
         * null as a removal.
         */
        private fun saveToken(context: Context, token: String?) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
        }
    }
}
