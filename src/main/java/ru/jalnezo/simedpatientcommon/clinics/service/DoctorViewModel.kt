/*
 * Keeps a list of doctors for display and narrows it by a search text. load starts three
 * repository loads and collects the worker repository's state, handing the workers from First and
 * PostHttp states to result. result gathers those workers' doctors into a set on a background
 * coroutine, attaches matching services and publishes them. A collector started in init
 * republishes the filtered set whenever filter changes. Both paths share doctors, and update and
 * reset cancel the current state collection first.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection.ServiceRepository
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.repository.DoctorRepository
import ru.jalnezo.simedpatientcommon.core.repository.WorkerRepository

class DoctorViewModel(application: Application) : AndroidViewModel(application) {

    private val workerRepository = WorkerRepository(application)
    private val doctorRepository = DoctorRepository(application)
    private val serviceRepository = ServiceRepository(application)

    val doctorsFlow = MutableStateFlow<List<DoctorModel>>(mutableListOf())
    val filter = MutableStateFlow("")
    /**
     * Replaced as a whole by doctSet and reset; the filter collector filters whichever set is
     * current when the text changes.
     */
    private var doctors = HashSet<DoctorModel>()


    init {
        setObserverFiler()
    }

    private fun setObserverFiler() {
        viewModelScope.launch(Dispatchers.IO) {
            // A StateFlow hands over its current value at once, so this runs at start with the
            // empty set; setting the same text again does not filter again.
            filter.collect {
                doctorsFlow.emit(filtered(doctors, it))
            }
        }
    }

    /**
     * Keeps a doctor whose name or any service name contains the text, ignoring case; for example,
     * text "car" keeps a doctor whose only match is the service "Cardiology". An empty text keeps
     * everyone, and the order follows the set's iteration.
     */
    private fun filtered(doctors: Set<DoctorModel>, text: String): List<DoctorModel> {
        val newDoct = mutableListOf<DoctorModel>()
        for (doctor in doctors) {
            if (doctor.name.contains(text, true))
                newDoct.add(doctor)
            else {
                for (service in doctor.service) {
                    if (service.name.contains(text, true)) {
                        newDoct.add(doctor)
                        break
                    }
                }
            }
        }
        return newDoct
    }

    fun result(workersList: List<WorkerDataModel>) {
        // An empty list leaves the previously shown doctors in place.
        if (workersList.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            doctSet(workersList)
        }
    }

    private suspend fun doctSet(workersList: List<WorkerDataModel>) {
        // A set, so a doctor listed under several workers appears once, as DoctorModel's equality
        // decides.
        val newDoctors = HashSet<DoctorModel>()
        for (worker in workersList) {
            for (doctor in worker.doctors) {
                newDoctors.add(doctor)
            }
        }
        // Uses whatever services the service repository holds at this moment.
        newDoctors.forEach { item ->
            item.service = serviceRepository.service.value.filter { it?.doct_id == item.id }
        }
        doctors = newDoctors
        // The full list is published while no filter text is set, otherwise the filtered list
        val text = filter.value
        // When the workers yield no doctors, nothing is emitted and the old list stays.
        if (newDoctors.size > 0 && text.isEmpty())
            doctorsFlow.emit(newDoctors.toList())
        else if (newDoctors.size > 0)
            doctorsFlow.emit(filtered(newDoctors, text))
    }

    /** Forgets the doctors and the filter text, as before the first load. */
    fun reset() {
        loadJob?.cancel()
        doctors = HashSet()
        filter.value = ""
        doctorsFlow.value = mutableListOf()
    }

    /** Loads the doctors of the branch (0 = every branch). */
    fun update(branchId: Int) {
        loadJob?.cancel()
        load(branchId)
    }

    /**
     * Holds only the state collector; coroutines started by result run separately.
     */
    private var loadJob: kotlinx.coroutines.Job? = null

    /**
     * Only First and PostHttp states are passed on; any other state is ignored.
     */
    fun load(branchId: Int) {
        doctorRepository.httpLoader()
        workerRepository.networkUpdateWorker(branchId)
        serviceRepository.startHttpLoader()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            workerRepository.state.collect {
                when (it) {
                    is WorkerRepository.State.First -> {
                        result(it.workers)
                    }
                    is WorkerRepository.State.PostHttp -> {
                        result(it.workers)
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
