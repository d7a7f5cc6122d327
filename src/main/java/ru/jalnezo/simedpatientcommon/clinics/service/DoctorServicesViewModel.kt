/*
 * Holds one catalogue selection for the screens that share it. setSelectedDoctor stores the doctor
 * and branch, clears the old list and starts a coroutine that fetches that doctor's services for
 * the clinic id read through DataPathDefault. The list, a loading flag and an error text are
 * published through read-only StateFlows. setSelectedService stores the service tapped in that
 * list, and reset returns every field to its empty state. Only one load runs at a time: each new
 * selection or reset cancels the previous job, so a slow older response never overwrites the newer
 * list.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

/**
 * The doctor (specialty) picked in the services catalogue, its services in the chosen branch and
 * the service picked among them.
 */
class DoctorServicesViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.getService(application)
    /**
     * The running services load, kept so the next selection or reset can cancel it.
     */
    private var loadJob: Job? = null

    private val _selectedDoctor = MutableStateFlow<DoctorModel?>(null)
    private val _selectedService = MutableStateFlow<ServiceModel?>(null)
    private val _services = MutableStateFlow<List<ServiceModel>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    val selectedDoctor: StateFlow<DoctorModel?> = _selectedDoctor.asStateFlow()
    val selectedService: StateFlow<ServiceModel?> = _selectedService.asStateFlow()
    val services: StateFlow<List<ServiceModel>> = _services.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Branch of the last setSelectedDoctor call; callers can read it, but only setSelectedDoctor
     * and reset change it.
     */
    var branchId: Int = 0
        private set

    /** Picks the doctor and loads its services in the branch (0 = any branch). */
    fun setSelectedDoctor(doctor: DoctorModel, branchId: Int) {
        _selectedDoctor.value = doctor
        this.branchId = branchId
        // Cancelling first keeps a late answer for the previous doctor from landing in _services
        // after the list below is cleared.
        loadJob?.cancel()
        // The old list and error are cleared at once, so a page reading these flows never shows
        // the previous doctor's services while the new ones load.
        _services.value = emptyList()
        _error.value = null
        _isLoading.value = true
        loadJob = viewModelScope.launch {
            try {
                _services.value = api.getServices(
                    medorgId = DataPathDefault.clinicIdLoadFromXml(getApplication()),
                    doctId = doctor.id,
                    branchId = branchId
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load ends quietly instead of falling into the generic
                // handler below and showing as an error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "services of doctor ${doctor.id}: $e")
                // Only this fixed text reaches the UI; the exception itself goes to the log.
                _error.value = "Не удалось загрузить список услуг"
            } finally {
                // A cancelled job skips this, so it cannot switch off the loading flag that a
                // newer load has already set to true.
                if (isActive) _isLoading.value = false
            }
        }
    }

    fun setSelectedService(service: ServiceModel) {
        _selectedService.value = service
    }

    fun reset() {
        loadJob?.cancel()
        _selectedDoctor.value = null
        _selectedService.value = null
        _services.value = emptyList()
        // The cancelled job's finally block sees isActive false and leaves this value alone.
        _isLoading.value = false
        _error.value = null
        branchId = 0
    }

    private companion object {
        const val TAG = "DoctorServicesViewModel"
    }
}
