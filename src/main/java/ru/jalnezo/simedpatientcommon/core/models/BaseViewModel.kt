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
    protected val medorgId: Int = DataPathDefault.clinicIdLoadFromXml(getApplication<Application>() as Context)
    /**
     * Coroutines launched here run on the IO dispatcher, off the main thread.
     */
    protected val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    protected val service: ApiService = ApiClient.getService(getApplication<Application>() as Context)
    protected val db: DBHelper = DBHelper(getApplication<Application>() as Context)

    fun getUserBarcode(patientId: Int): String {
        return AuthorizationManager.getUserBarcode(getApplication<Application>() as Context, medorgId, patientId)
    }
}
