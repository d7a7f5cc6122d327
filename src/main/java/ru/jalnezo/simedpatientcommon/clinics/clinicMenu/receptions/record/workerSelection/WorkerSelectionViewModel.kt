/*
 * Loads the workers for a clinic, branch, specialty and reception kind, and exposes the list, a
 * loading flag and an error as StateFlows. Each call cancels the one before, so only the latest
 * request can write its result. A failure leaves an empty list and a message.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper

/**
 * Workers of the chosen specialty for the record chain's worker step (R.string.doctor_workers, as
 * WorkersHTTPLoader asks for them).
 */
class WorkerSelectionViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "WorkerSelectionVM"

    private val _workers = MutableStateFlow<List<WorkersHTTPLoader.WORKER>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    val workers: StateFlow<List<WorkersHTTPLoader.WORKER>> = _workers.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * The pending load, cancelled by the next call and by reset.
     */
    private var job: Job? = null

    fun reset() {
        job?.cancel()
        _workers.value = emptyList()
        _isLoading.value = false
        _error.value = null
    }

    /** branchId 0 gives the workers of every branch. */
    fun loadWorkers(medorgId: Int, branchId: Int, doctorId: Int, receptionKind: Int) {
        job?.cancel()
        _isLoading.value = true
        _error.value = null
        job = viewModelScope.launch {
            try {
                val context = getApplication<Application>()
                // The replace calls bind to the resource string before + joins it, so the
                // placeholders are filled in the path alone and the server address is never
                // scanned.
                val url = DataPathDefault.getServerUrl(context) + context.getString(R.string.doctor_workers)
                    .replace("{MEDORG_ID}", "" + medorgId)
                    .replace("{DOCT_ID}", "" + doctorId)
                    .replace("{BRA_ID}", "" + branchId)
                    .replace("{RECEPTION_KIND}", "" + receptionKind)
                val response = withContext(Dispatchers.IO) {
                    HttpHelper<Array<WorkersHTTPLoader.WORKER>>()
                        .SendGet(url, Array<WorkersHTTPLoader.WORKER>::class.java)
                }
                // A missing body with no exception becomes an error named by its status code, such
                // as "HTTP 404".
                if (response.exception != null || response.data == null)
                    throw response.exception ?: Exception("HTTP ${response.statusCode}")
                _workers.value = response.data.toList()
            } catch (e: CancellationException) {
                // Cancellation goes on up, so a replaced load leaves the list and error to the
                // newer one.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                _workers.value = emptyList()
                _error.value = e.message ?: e.toString()
            } finally {
                // A replaced load skips this, so it cannot clear the flag the newer load set.
                if (isActive) _isLoading.value = false
            }
        }
    }
}
