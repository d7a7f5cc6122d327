/*
 * Loads a patient's reception records from the service and publishes them to LiveData that both
 * the Java and the Compose list screens observe. Every load takes its request from the stored
 * state, or from the current app patient when none is set. A generation counter lets only the
 * newest list load publish. setForOneUser also remembers a record id, so receptionRecord can be
 * filled and refreshed, and publish keeps that record in step with each new list.
 * getUpcomingReceptions runs the same request for any patient without touching the shared state,
 * and failed requests are logged and turned into an error message.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Review
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecordsVMState
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * The user's visits (api/reception/GetUserRecords) for the list screens, Java and Compose alike:
 * LiveData of the sections, the loading flag and the last error, for the patient named by the
 * state (clinic, branch, patient, barcode, phone). receptionRecord is the one record a push asked
 * for (setForOneUser).
 */
class ReceptionRecordsViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "ReceptionRecordsVM"

    private val _userRecords = MutableLiveData<UserRecords>()
    private val _isLoading = MutableLiveData(false)
    private val _error = MutableLiveData<String>()
    private val _receptionRecord = MutableLiveData<ReceptionRecord>()
    /**
     * The patient and clinic the next load asks about; screens set it before starting a load.
     */
    private val userRecordsViewModelState = MutableLiveData<UserRecordsVMState>()
    /**
     * StateFlow, unlike the LiveData fields, so Compose reads it with collectAsState and a null
     * means nothing is pending.
     */
    private val _initialItemId = MutableStateFlow<String?>(null)
    private val _showReviewForInitialItem = MutableStateFlow(false)

    val userRecords: LiveData<UserRecords> = _userRecords
    val isLoading: LiveData<Boolean> = _isLoading
    val error: LiveData<String> = _error
    val receptionRecord: LiveData<ReceptionRecord> = _receptionRecord

    /** The record to open when the list is shown next (from the main page or a push). */
    val initialItemId: StateFlow<String?> = _initialItemId.asStateFlow()
    /** Whether that record opens with its review asked for. */
    val showReviewForInitialItem: StateFlow<Boolean> = _showReviewForInitialItem.asStateFlow()

    /** Id of the record setForOneUser waits for (recRecId or internetEntryId). */
    private var oneRecordId: Int? = null

    /** Number of the latest records load; only that load publishes its records. */
    private val recordsGeneration = AtomicInteger()

    /**
     * Exposes the mutable holder itself, so Java callers can observe it or change it directly.
     */
    fun getUserRecordsViewModelState(): MutableLiveData<UserRecordsVMState> = userRecordsViewModelState

    /**
     * setValue, so this must be called on the main thread; use the post variant elsewhere.
     */
    fun setUserRecordsViewModelState(state: UserRecordsVMState) {
        userRecordsViewModelState.value = state
    }

    /**
     * postValue, so it may be called from any thread, but the value lands later and a load started
     * right after may still read the old state.
     */
    fun postUserRecordsViewModelState(state: UserRecordsVMState) {
        userRecordsViewModelState.postValue(state)
    }

    /**
     * The review flag travels with the id, so both are set together and cleared together.
     */
    fun setInitialItemId(guid: String?, showReview: Boolean) {
        _initialItemId.value = guid
        _showReviewForInitialItem.value = showReview
    }

    fun resetInitialItemId() {
        _initialItemId.value = null
        _showReviewForInitialItem.value = false
    }

    /** Loads the records of the patient in the state. */
    fun startRecordsLoading(context: Context?) {
        // The context is passed on but the load itself does not read it.
        userRecordsLoading(context)
    }

    fun userRecordsLoading(context: Context?) {
        // With no stored state and no readable current user, the call returns without loading or
        // changing the loading flag.
        val state = userRecordsViewModelState.value ?: stateOfCurrentUser() ?: return
        // Each call takes a new number. For example, load A takes 1 and load B takes 2; when A
        // finishes after B started, 1 no longer equals 2, so A's records are dropped.
        val generation = recordsGeneration.incrementAndGet()
        // Set synchronously with setValue, so this variant must be called from the main thread.
        _isLoading.value = true
        scope.launch {
            val records = load(state)
            // Cleared even when the load failed or its result is dropped as stale.
            _isLoading.postValue(false)
            // A null result means the load failed; load has already posted the error message.
            if (records != null && generation == recordsGeneration.get()) publish(records)
        }
    }

    /** The same load, callable from any thread (the action worker's callback). */
    fun asyncUserRecordsLoading(context: Context?) {
        // Same steps as userRecordsLoading, but every LiveData write uses postValue, which is what
        // allows calls from a worker thread.
        val state = userRecordsViewModelState.value ?: stateOfCurrentUser() ?: return
        val generation = recordsGeneration.incrementAndGet()
        _isLoading.postValue(true)
        scope.launch {
            val records = load(state)
            _isLoading.postValue(false)
            if (records != null && generation == recordsGeneration.get()) publish(records)
        }
    }

    /** Reloads the one record setForOneUser asked for, if any. */
    fun asyncUserRecordLoading(context: Context?) {
        // Without a prior setForOneUser there is no id, and the call does nothing.
        val id = oneRecordId ?: return
        val state = userRecordsViewModelState.value ?: stateOfCurrentUser() ?: return
        // This reload fills only receptionRecord; the list and the loading flag are left as they
        // are.
        scope.launch {
            load(state)?.let { records ->
                findRecord(records, id)?.let { _receptionRecord.postValue(it) }
            }
        }
    }

    /**
     * Points the state at the patient with this card and loads his records; receptionRecord then
     * gets the record with this id.
     */
    fun setForOneUser(context: Context, recordId: Int, clientCard: String?) {
        // Finds the stored patient whose barcode equals the given card; a null card never matches,
        // so it falls back to the current user.
        val patient = db.ReadPatients().firstOrNull {
            clientCard != null && AuthorizationManager.getUserBarcode(context, medorgId, it.PatientId) == clientCard
        } ?: db.getCurrentUser()
        // No matching patient and no current user means nothing is loaded and receptionRecord
        // keeps its old value.
        if (patient == null) return
        val state = UserRecordsVMState().apply {
            medorgId = this@ReceptionRecordsViewModel.medorgId
            branchId = 0
            userId = patient.PatientId
            // The phone always comes from the main account, whichever patient the card matched.
            phone = db.getMainUser().Phone
            // The card that matched is sent as is; only without a card is the barcode looked up
            // for the patient.
            barcode = clientCard ?: getUserBarcode(patient.PatientId)
        }
        // Remembered before loading, so asyncUserRecordLoading can refresh the same record later.
        oneRecordId = recordId
        // setValue, so this method must run on the main thread.
        userRecordsViewModelState.value = state
        // Taking a new generation here makes any list load that is still running stale.
        val generation = recordsGeneration.incrementAndGet()
        scope.launch {
            load(state)?.let { records ->
                if (generation == recordsGeneration.get()) publish(records)
                // The single record is posted even when the list itself was stale, so the record
                // view still gets its data.
                findRecord(records, recordId)?.let { _receptionRecord.postValue(it) }
            }
        }
    }

    /** Keeps a review just sent on the record, so the screens show it without a reload. */
    fun saveReviewToRecord(context: Context, record: ReceptionRecord, review: String, rating: Float) {
        // Edits the record object in place; because the list holds the same object, the change
        // shows in the list too.
        if (record.review == null) record.review = Review()
        record.review?.apply {
            this.review = review
            // The rating is truncated to an integer, so 4.5 becomes 4.
            this.rating = rating.toInt()
            date = DateTimeHelper().shortDottedDate
        }
        // Setting the same list again makes LiveData notify its observers, so the screens redraw
        // the edited record at once, before the reload below.
        _userRecords.value?.let { _userRecords.value = it }
        // The reload then replaces the local edit with the server's copy; it uses setValue, so
        // this method must be called on the main thread.
        userRecordsLoading(context)
    }

    /**
     * The upcoming visits of one patient (waiting and approved), nearest first, for the main page;
     * null when they cannot be had.
     */
    suspend fun getUpcomingReceptions(user: UserDataModel): List<ReceptionRecord>? {
        // A separate state is built here, so fetching upcoming visits for the main page does not
        // change which patient the list screens show.
        val state = UserRecordsVMState().apply {
            medorgId = this@ReceptionRecordsViewModel.medorgId
            branchId = 0
            userId = user.PatientId
            phone = db.getMainUser().Phone
            barcode = getUserBarcode(user.PatientId)
        }
        // No barcode means the request cannot name the patient, so the call gives up without a
        // request.
        if (state.barcode.isNullOrEmpty()) return null
        val records = load(state) ?: return null
        // The section type is written onto each record, because the merged list below no longer
        // shows which section a record came from.
        records.waiting.forEach { it.recordType = ReceptionRecordType.Waiting }
        records.approved.forEach { it.recordType = ReceptionRecordType.Approved }
        // ISO date-times ("yyyy-MM-ddTHH:mm:ss") sort as text; a visit without time by its date
        return (records.waiting.orEmpty() + records.approved.orEmpty()).sortedBy { it.time ?: it.date }
    }

    /**
     * Shared by every load; only medorgId, branchId, barcode and phone go into the request, and
     * userId is not sent.
     */
    private suspend fun load(state: UserRecordsVMState): UserRecords? {
        return try {
            service.getUserRecords(
                ReceptionRecordsRequest(state.medorgId, state.branchId, state.barcode, state.phone)
            ).also { records ->
                if (records.waiting == null) records.waiting = ArrayList()
                // Sections missing from the response are replaced with empty lists, so later code
                // can concatenate and test them without null checks.
                if (records.approved == null) records.approved = ArrayList()
                if (records.history == null) records.history = ArrayList()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            // Posted for every failed request, including the single-record and upcoming loads, so
            // the list screen can show a failure from any of them.
            _error.postValue("Не удалось загрузить посещения. Попробуйте обновить страницу.")
            // Null tells callers to publish nothing.
            null
        }
    }

    private fun publish(records: UserRecords) {
        // Posted, so observers get the list on the main thread later, not within this call.
        _userRecords.postValue(records)
        // The record shown from a push follows the list.
        _receptionRecord.value?.internetEntryGUID?.let { guid ->
            (records.waiting + records.approved + records.history)
                .firstOrNull { it.internetEntryGUID == guid }
                ?.let { _receptionRecord.postValue(it) }
        }
    }

    /**
     * Matches either id field, searching waiting, then approved, then history; the first hit wins.
     */
    private fun findRecord(records: UserRecords, id: Int): ReceptionRecord? =
        (records.waiting + records.approved + records.history)
            .firstOrNull { it.recRecId == id || it.internetEntryId == id }

    /** The current patient of the app, when no state was given. */
    private fun stateOfCurrentUser(): UserRecordsVMState? {
        return try {
            // Prefers the current patient and falls back to the main account.
            val user = db.getCurrentUser() ?: db.getMainUser()
            UserRecordsVMState().apply {
                medorgId = this@ReceptionRecordsViewModel.medorgId
                branchId = 0
                userId = user.PatientId
                phone = db.getMainUser().Phone
                barcode = getUserBarcode(user.PatientId)
            }
        } catch (e: Exception) {
            // Any failure while reading the stored users yields null, and the loading methods then
            // return without loading.
            Log.e(TAG, e.toString())
            null
        }
    }
}
