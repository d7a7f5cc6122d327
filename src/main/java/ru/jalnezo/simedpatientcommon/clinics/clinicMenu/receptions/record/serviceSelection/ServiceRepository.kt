/*
 * Keeps the clinic's service list in companion state, so every instance exposes the same flow. A
 * load starts only while the list is empty and none is flagged as running. startHttpLoader, also
 * called from init, runs the load on a process-wide IO scope. A failure only logs and clears
 * isLoading, so the list stays empty and the next instance or call tries again.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

/**
 * All services of the app's clinic (every specialty), loaded from the server once per process and
 * shared by every instance. Creating one starts the loading; the list is empty until it is done.
 */
class ServiceRepository(context: Context) {
    /**
     * The application context is kept because the shared scope outlives any single screen; the
     * given context is the fallback when it is null.
     */
    private val appContext = context.applicationContext ?: context

    val service: StateFlow<List<ServiceModel?>> = services.asStateFlow()

    init {
        startHttpLoader()
    }

    /** Loads the clinic's services unless they are loaded or loading. */
    fun startHttpLoader() {
        // An empty answer from the server counts as not loaded, so the list is requested again on
        // the next call.
        if (services.value.isNotEmpty() || isLoading) return
        isLoading = true
        val api = ApiClient.getService(appContext)
        val medorgId = DataPathDefault.clinicIdLoadFromXml(appContext)
        scope.launch {
            try {
                services.value = api.getServices(medorgId, 0)
            } catch (e: Exception) {
                Log.e(TAG, "services loading failed: $e")
            } finally {
                isLoading = false
            }
        }
    }

    private companion object {
        const val TAG = "ServiceRepository"
        val services = MutableStateFlow<List<ServiceModel?>>(emptyList())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        @Volatile
        var isLoading = false
    }
}
