package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.database.DBHelper

/**
 * Each instance reads the clinic id once at construction and builds its own API service and
 * database helper from the application context.
 */
open class BaseViewModel(
    application: Application
) : AndroidViewModel(application){
    @get:JvmName("medorgIdValue")
    protected val medorgId: Int = DataPathDefault.clinicIdLoadFromXml(getApplication<Application>() as Context)
    /**
     * Coroutines launched here run on the IO dispatcher, off the main thread.
     */
    @get:JvmName("scopeValue")
    protected val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    @get:JvmName("serviceValue")
    protected val service: ApiService = ApiClient.getService(getApplication<Application>() as Context)
    @get:JvmName("dbValue")
    protected val db: DBHelper = DBHelper(getApplication<Application>() as Context)

    // The same values in getter form, as some subclasses read them.
    fun getMedorgId(): Int = medorgId

    fun getScope(): CoroutineScope = scope

    fun getService(): ApiService = service

    fun getDb(): DBHelper = db

    /** Phone of the main user (the login); every family member shares it. */
    fun getMainUserPhone(): String = db.mainUser.Phone

    /**
     * Called by the main screen when it is shown and disposed: models that listen to broadcasts
     * only while it is on screen register and unregister their receivers here.
     */
    open fun registerReceivers() {}

    open fun unregisterReceivers() {}

    fun getUserBarcode(patientId: Int): String {
        return AuthorizationManager.getUserBarcode(getApplication<Application>() as Context, medorgId, patientId)
    }
}
