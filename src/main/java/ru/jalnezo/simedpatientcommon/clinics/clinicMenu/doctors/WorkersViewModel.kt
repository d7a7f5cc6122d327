/*
 * Loads the workers of a branch through WorkerRepository, builds the specialty list from them, and
 * keeps the list narrowed to the chosen specialty and worker. update asks the repository for a
 * network refresh and collects its state on the IO dispatcher. Every list or error state is
 * applied on the main thread to the StateFlows, and publish then mirrors them into LiveData. A
 * doctor or worker id chosen before the data arrives is remembered and applied again each time a
 * list comes in. The JvmName annotations keep the StateFlow properties from clashing with the
 * LiveData getters of the same names.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.repository.WorkerRepository

/**
 * Workers of one branch and the specialties ("doctors") they work in, shared by the Compose
 * workers screens (StateFlows) and the older workers fragments (LiveData getters). The selected
 * doctor narrows the list; doctor id 0 is the "all specialties" entry.
 */
class WorkersViewModel(application: Application) : AndroidViewModel(application) {

    /** The list fragment that shows the loading state. */
    interface IDoctorsView {
        fun onStartLoading()
        fun onStopLoading(message: String)
    }

    /**
     * The all-specialties entry with id 0. It heads the StateFlow doctor list, but publish leaves
     * it out of the LiveData list.
     */
    private val allDoctors = DoctorModel(0, ALL_DOCTORS, false)
    private val repository = WorkerRepository(application)
    private var loadJob: Job? = null
    /**
     * -1 means no branch is loaded yet, so the first startHTTPLoadingIfNotExist always loads, even
     * for branch 0.
     */
    private var branchId = -1
    /**
     * Keeps a worker id chosen before loading, so setWorkers can select that worker once the list
     * contains it.
     */
    private var selectedWorkerId = 0
    private var clinicId = DataPathDefault.clinicIdLoadFromXml(application)

    private val _workers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    private val _filteredWorkers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    private val _doctors = MutableStateFlow<List<DoctorModel>>(emptyList())
    private val _selectedDoctor = MutableStateFlow(allDoctors)
    private val _selectedWorker = MutableStateFlow<WorkerDataModel?>(null)
    private val _isWorkersLoading = MutableStateFlow(false)
    private val _isDoctorsLoading = MutableStateFlow(false)
    private val _isUpdateFailed = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    @get:JvmName("getWorkersFlow")
    val workers: StateFlow<List<WorkerDataModel>> = _workers.asStateFlow()
    val filteredWorkers: StateFlow<List<WorkerDataModel>> = _filteredWorkers.asStateFlow()
    @get:JvmName("getDoctorsFlow")
    val doctors: StateFlow<List<DoctorModel>> = _doctors.asStateFlow()
    val selectedDoctor: StateFlow<DoctorModel> = _selectedDoctor.asStateFlow()
    @get:JvmName("getSelectedWorkerFlow")
    val selectedWorker: StateFlow<WorkerDataModel?> = _selectedWorker.asStateFlow()
    val isWorkersLoading: StateFlow<Boolean> = _isWorkersLoading.asStateFlow()
    val isDoctorsLoading: StateFlow<Boolean> = _isDoctorsLoading.asStateFlow()
    val isUpdateFailed: StateFlow<Boolean> = _isUpdateFailed.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Doctor to select once the workers are loaded (set before update(branchId)); 0 = none.
     */
    var selectedDoctorId: Int = 0
        /**
         * The setter filters at once. If the doctors are not loaded yet, no entry matches and the
         * full list is shown until setWorkers applies the id again.
         */
        @JvmName("setPendingDoctorId")
        set(value) {
            field = value
            setSelectedDoctorId(value)
        }

    // Java-facing state of the older fragments.
    private val workersLiveData = MutableLiveData<List<WorkerDataModel>>()
    private val doctorsLiveData = MutableLiveData<List<DoctorModel>>()
    private val loadingLiveData = MutableLiveData(false)
    private val exceptionLiveData = MutableLiveData<String?>()
    /**
     * Overriding setValue keeps the StateFlow in step when Java code sets a worker directly.
     * postValue also ends in setValue on the main thread, so both paths reach the flow.
     */
    private val selectedWorkerLiveData = object : MutableLiveData<WorkerDataModel?>() {
        override fun setValue(value: WorkerDataModel?) {
            super.setValue(value)
            _selectedWorker.value = value
        }
    }

    @JvmField
    val selectedDoctorIndex = MutableLiveData(0)

    @JvmField
    val predefinedDoctorId = MutableLiveData(0)

    fun getWorkers(): LiveData<List<WorkerDataModel>> = workersLiveData
    fun getDoctors(): LiveData<List<DoctorModel>> = doctorsLiveData
    fun isLoading(): LiveData<Boolean> = loadingLiveData
    fun getException(): LiveData<String?> = exceptionLiveData
    fun getSelectedWorker(): MutableLiveData<WorkerDataModel?> = selectedWorkerLiveData

    fun setClinicId(clinicId: Int) {
        this.clinicId = clinicId
    }

    /** Loads the branch unless it is the one already loaded. */
    fun startHTTPLoadingIfNotExist(branchId: Int) {
        // Also reloads the same branch while its list is empty, for example after a failed load.
        if (branchId != this.branchId || _workers.value.isEmpty()) update(branchId)
    }

    /** Forgets the loaded branch, the lists and the selections. */
    fun reset() {
        // The job is cancelled first, so late repository states cannot refill the lists cleared
        // below. Assigning selectedDoctorId later goes through its setter and refilters the now
        // empty list.
        loadJob?.cancel()
        loadJob = null
        branchId = -1
        _workers.value = emptyList()
        _filteredWorkers.value = emptyList()
        _doctors.value = emptyList()
        _selectedDoctor.value = allDoctors
        _selectedWorker.value = null
        selectedWorkerId = 0
        _isWorkersLoading.value = false
        _isDoctorsLoading.value = false
        _isUpdateFailed.value = false
        _error.value = null
        selectedDoctorId = 0
        publish()
    }

    /** Loads the workers of the branch (0 = all branches): first the local copy, then the server's. */
    fun update(branchId: Int) {
        this.branchId = branchId
        // The earlier collection is cancelled so that states meant for a previous branch cannot
        // overwrite the new one.
        loadJob?.cancel()
        _isWorkersLoading.value = true
        _isDoctorsLoading.value = true
        _isUpdateFailed.value = false
        _error.value = null
        publish()
        repository.networkUpdateWorker(branchId)
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            // Only First and PostHttp change the lists, and only PostHttp and Error clear the
            // loading flags. After First, the local copy is shown while loading is still reported.
            repository.state.collect { state ->
                when (state) {
                    is WorkerRepository.State.First -> setWorkers(state.workers, false)
                    is WorkerRepository.State.PostHttp -> setWorkers(state.workers, true)
                    is WorkerRepository.State.Error -> withContext(Dispatchers.Main) {
                        _isWorkersLoading.value = false
                        _isDoctorsLoading.value = false
                        _isUpdateFailed.value = true
                        _error.value = "Не удалось загрузить список врачей"
                        publish()
                    }
                    else -> {}
                }
            }
        }
    }

    private suspend fun setWorkers(list: List<WorkerDataModel>, final: Boolean) {
        // A worker with a null or empty branch list counts for every branch, and for branchId 0 or
        // less no filter applies. For branch 3, workers with [1, 3] and [] stay, while one with
        // [2] is dropped.
        val branchWorkers = if (branchId > 0)
            list.filter { it.branchIDs == null || it.branchIDs.isEmpty() || it.branchIDs.contains(branchId) }
        else list
        // Specialties come only from the kept workers, one per id with the first seen kept, sorted
        // by name.
        val doctorList = branchWorkers
            .flatMap { it.doctors ?: emptyList() }
            .distinctBy { it.id }
            .sortedBy { it.name }
        // All state is written on the main thread, so these writes never interleave with
        // setSelectedDoctorId and setSelectedWorker called from the UI.
        withContext(Dispatchers.Main) {
            _workers.value = branchWorkers
            _doctors.value = listOf(allDoctors) + doctorList
            if (final) {
                _isWorkersLoading.value = false
                _isDoctorsLoading.value = false
            }
            // Re-applies the pending choices to the new list, so a doctor or worker picked before
            // loading becomes selected once present.
            setSelectedDoctorId(selectedDoctorId)
            if (selectedWorkerId > 0) setSelectedWorker(selectedWorkerId)
            publish()
        }
    }

    /** Narrows the list to the workers of this doctor; an unknown id or 0 shows all. */
    fun setSelectedDoctorId(doctorId: Int) {
        // The doctorId > 0 test keeps the all-specialties entry (id 0) from matching, which yields
        // the full list.
        val doctor = _doctors.value.firstOrNull { it.id == doctorId && doctorId > 0 }
        _selectedDoctor.value = doctor ?: allDoctors
        // A worker matches when any of its specialties has the chosen id. Workers with null
        // doctors never match a real specialty.
        _filteredWorkers.value = if (doctor == null) _workers.value
        else _workers.value.filter { worker -> worker.doctors?.any { it.id == doctor.id } == true }
    }

    /** Selects the worker with this id from the loaded list, or null until it is loaded. */
    fun setSelectedWorker(workerId: Int) {
        selectedWorkerId = workerId
        // Null while the list is not loaded or the id is unknown. selectedWorkerId keeps the id so
        // setWorkers can try again.
        val worker = _workers.value.firstOrNull { it.workerId == workerId }
        _selectedWorker.value = worker
        selectedWorkerLiveData.postValue(worker)
    }

    private fun publish() {
        workersLiveData.postValue(_workers.value)
        // Ids of 0 or less are dropped, so the older fragments never receive the all-specialties
        // entry.
        doctorsLiveData.postValue(_doctors.value.filter { it.id > 0 })
        // Only the workers' loading flag is mirrored. isDoctorsLoading has no LiveData
        // counterpart.
        loadingLiveData.postValue(_isWorkersLoading.value)
        exceptionLiveData.postValue(_error.value)
    }

    companion object {
        const val ALL_DOCTORS = "Все специальности"
    }
}
