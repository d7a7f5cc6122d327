/*
 * Loads two lists for the doctor step: the specialties of the clinic or of a branch, and the
 * branches of a chosen specialty. Each list is exposed as a StateFlow the page collects, with its
 * own loading flag and error. The two loads are independent. Each keeps its own Job, and a new
 * call cancels the pending one of the same kind, so a late answer cannot overwrite a newer list.
 * An error leaves an empty list and a message. reset returns everything to the starting state, and
 * setBranchesNoData does the same for the branches alone.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper

/**
 * Specialties and branches of the record chain's doctor step. Each load replaces the one before it.
 */
class DoctorSelectionViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "DoctorSelectionVM"

    private val _doctors = MutableStateFlow<List<DoctorModel>>(emptyList())
    private val _branches = MutableStateFlow<List<BranchReceptionRecordModel>>(emptyList())
    private val _isDoctorsLoading = MutableStateFlow(false)
    private val _isBranchesLoading = MutableStateFlow(false)
    private val _doctorsError = MutableStateFlow<String?>(null)
    private val _branchesError = MutableStateFlow<String?>(null)

    val doctors: StateFlow<List<DoctorModel>> = _doctors.asStateFlow()
    val branches: StateFlow<List<BranchReceptionRecordModel>> = _branches.asStateFlow()
    val isDoctorsLoading: StateFlow<Boolean> = _isDoctorsLoading.asStateFlow()
    val isBranchesLoading: StateFlow<Boolean> = _isBranchesLoading.asStateFlow()
    val doctorsError: StateFlow<String?> = _doctorsError.asStateFlow()
    val branchesError: StateFlow<String?> = _branchesError.asStateFlow()

    /**
     * The running load of each kind, kept so the next call, reset or setBranchesNoData can cancel
     * it.
     */
    private var doctorsJob: Job? = null
    private var branchesJob: Job? = null

    /**
     * A cancelled load does not touch its flags, so reset clears them itself.
     */
    fun reset() {
        doctorsJob?.cancel()
        branchesJob?.cancel()
        _doctors.value = emptyList()
        _branches.value = emptyList()
        _isDoctorsLoading.value = false
        _isBranchesLoading.value = false
        _doctorsError.value = null
        _branchesError.value = null
    }

    /**
     * Specialties of the clinic (branchId 0) or of one branch. A chosen worker keeps only his
     * specialties; a service kind keeps the specialties that have services of that kind.
     */
    fun loadDoctors(
        clinicId: Int,
        branchId: Int,
        receptionKind: Int,
        serviceKind: ServiceKind?,
        worker: WorkersHTTPLoader.WORKER?
    ) {
        // The flags are set before launching, so the page sees loading at once and the previous
        // error is already gone.
        doctorsJob?.cancel()
        _isDoctorsLoading.value = true
        _doctorsError.value = null
        doctorsJob = viewModelScope.launch {
            try {
                val context = getApplication<Application>()
                // With a branch the branch path is used, otherwise the whole clinic's. Every
                // placeholder is replaced, and replacing one the chosen path lacks changes
                // nothing.
                val url = (DataPathDefault.getServerUrl(context) +
                        if (branchId > 0) context.getString(R.string.all_branch_doctors)
                        else context.getString(R.string.all_medorg_doctors))
                    .replace("{MEDORG_ID}", clinicId.toString())
                    .replace("{BRA_ID}", branchId.toString())
                    .replace("{RECEPTION_KIND}", receptionKind.toString())
                // The request runs on the IO dispatcher, and the result is written back on
                // viewModelScope's main thread.
                val response = withContext(Dispatchers.IO) {
                    HttpHelper<Array<DoctorModel>>().SendGet(url, Array<DoctorModel>::class.java)
                }
                // A transport exception is rethrown as it is. A missing body without one becomes
                // an error named by the status code, such as "HTTP 500".
                if (response.exception != null || response.data == null)
                    throw response.exception ?: Exception("HTTP ${response.statusCode}")
                // Two filters run in turn. Worker: a specialty is kept when no worker is chosen,
                // when the worker has no DOCT_IDs, or when its id is among them. Service kind: it
                // is kept when no kind is chosen, when it lists no services, or when one of its
                // services maps to the kind. Example: kind 2 keeps a specialty with a service of
                // serv_type_id 3, since serviceKindOf(3) is 2, and drops one with only types 1 and
                // 2.
                _doctors.value = response.data
                    .filter { worker == null || worker.DOCT_IDs == null || worker.DOCT_IDs.contains(it.id) }
                    .filter { serviceKind == null || it.service == null || it.service.isEmpty() ||
                            it.service.any { s -> serviceKindOf(s.serv_type_id) == serviceKind.id } }
            } catch (e: CancellationException) {
                // Cancellation is passed on, so a superseded load writes neither an empty list nor
                // an error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                _doctors.value = emptyList()
                _doctorsError.value = e.message ?: e.toString()
            } finally {
                // A cancelled load skips this, because the load that replaced it has already set
                // the flag to true and is still running.
                if (isActive) _isDoctorsLoading.value = false
            }
        }
    }

    /**
     * Branches where the specialty is served. The worker is taken for the same call form as
     * loadDoctors; the server's answer does not name the workers of a branch.
     */
    fun loadBranches(
        clinicId: Int,
        doctorId: Int,
        receptionKind: Int,
        worker: WorkersHTTPLoader.WORKER?
    ) {
        // Same replace-and-cancel scheme as loadDoctors, applied to the branch list with its own
        // job and flags.
        branchesJob?.cancel()
        _isBranchesLoading.value = true
        _branchesError.value = null
        branchesJob = viewModelScope.launch {
            try {
                val context = getApplication<Application>()
                val url = (DataPathDefault.getServerUrl(context) + context.getString(R.string.doctor_branches))
                    .replace("{MEDORG_ID}", clinicId.toString())
                    .replace("{DOCT_ID}", doctorId.toString())
                    .replace("{RECEPTION_KIND}", receptionKind.toString())
                val response = withContext(Dispatchers.IO) {
                    HttpHelper<Array<BranchReceptionRecordModel>>()
                        .SendGet(url, Array<BranchReceptionRecordModel>::class.java)
                }
                if (response.exception != null || response.data == null)
                    throw response.exception ?: Exception("HTTP ${response.statusCode}")
                _branches.value = response.data.toList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                _branches.value = emptyList()
                _branchesError.value = e.message ?: e.toString()
            } finally {
                if (isActive) _isBranchesLoading.value = false
            }
        }
    }

    /** No specialty, so no branch either. */
    fun setBranchesNoData() {
        // Cancelling first keeps a branch load that is still running from filling the list after
        // it is cleared.
        branchesJob?.cancel()
        _branches.value = emptyList()
        _branchesError.value = null
        _isBranchesLoading.value = false
    }

    companion object {
        /**
         * The kind of booking a service belongs to (ServiceKind.id: 1 a doctor's visit, 2
         * diagnostics, 3 laboratory tests) by its service type: 1 a visit, 2 an online visit, 3
         * diagnostics, 4 tests.
         */
        fun serviceKindOf(servTypeId: Int): Int = when (servTypeId) {
            // Types 3 and 4 map to 2 and 3. Every other type falls to 1, online visits and unknown
            // ids alike, so 2 gives 1 and so would 9.
            3 -> 2
            4 -> 3
            else -> 1
        }
    }
}
