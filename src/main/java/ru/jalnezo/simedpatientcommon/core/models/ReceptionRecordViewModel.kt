/*
 * Holds the state of one selected reception for a patient screen and exposes it as read-only
 * StateFlows: sign status, error text, repeat flag, signed documents and cancel outcome.
 * setCurrentUser and setCurrentReception must be called first. setCurrentReception reads all
 * reception state from the local db, and a broadcast receiver registered at construction re-runs
 * it for the current GUID. sendReview and cancelCurrentReception build requests from the user and
 * GUID, send them through the service on scope, and report through callbacks or the cancel flow.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.CancelRecordRequest
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.SetReviewRequest
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity

class ReceptionRecordViewModel(application: Application)
     : BaseViewModel(application) {
    private val TAG = "ReceptionRecordModel"
    /**
     * Used only by cancelCurrentReception, to register the action GUID that the server returns.
     */
    private val actionsModel = ApplicationDataManager.getInstance(application).getActionsModel()

    //region States
    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    /**
     * Null means no reception is selected; reloadCurrentReception and sendReview then do nothing.
     */
    private val _currentGUID = MutableStateFlow<String?>(null)
    private val _receptionDocsStatus = MutableStateFlow<ActionStatus?>(null)
    private val _receptionDocsError = MutableStateFlow<String?>(null)
    private val _receptionDocs = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)
    private val _isRepeat = MutableStateFlow(false)
    private val _reviewError = MutableStateFlow<String?>(null)
    /**
     * Null means not yet known or reset, true means the request was sent and registered, false
     * means any step threw.
     */
    private val _cancelSuccess = MutableStateFlow<Boolean?>(null)



    val currentGUID = _currentGUID.asStateFlow()
    val receptionDocsStatus = _receptionDocsStatus.asStateFlow()
    val receptionDocsError = _receptionDocsError.asStateFlow()
    val receptionDocs = _receptionDocs.asStateFlow()
    val isRepeat = _isRepeat.asStateFlow()
    val isCancelRequestSuccess = _cancelSuccess.asStateFlow()

    //endregion

    //region Receiver for update signing status
    private val signReceptionResultReceiver = object: BroadcastReceiver() {
        // The intent's extras are never read, so each matching broadcast reloads whichever
        // reception is current.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            reloadCurrentReception()
        }
    }
    init {
        val receiverFilter = IntentFilter().apply {
            addAction("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
            addAction("ru.jalnezo.reception_record")
        }
        // Registered on the Application rather than an Activity, so onCleared must unregister it
        // through the same object, which is why it is kept below.
        application.registerReceiver(signReceptionResultReceiver, receiverFilter)
    }
    private val receiverApplication: Application = application

    override fun onCleared() {
        receiverApplication.unregisterReceiver(signReceptionResultReceiver)
        super.onCleared()
    }
    //endregion

    fun setCurrentUser(user: UserDataModel){
        _currentUser.value = user
    }

    fun setCurrentReception(guid: String){
        // The triple holds status, error text and repeat flag, in that order, as the assignments
        // below show.
        val signStatus = db.getReceptionSignStatus(guid)
        _currentGUID.value = guid
        _receptionDocsStatus.value = signStatus.first
        _receptionDocsError.value = signStatus.second
        _isRepeat.value = signStatus.third

        _receptionDocs.value = db.getReceptionSignedDocuments(guid)
        // Reset here so an earlier cancel outcome does not carry over; a receiver-driven reload
        // clears it too.
        _cancelSuccess.value = null
    }

    /**
     * Puts every reception flow back to its initial value; the current user is kept.
     */
    fun resetCurrentReception(){
        _currentGUID.value = null
        _receptionDocsStatus.value = null
        _receptionDocsError.value = null
        _receptionDocs.value = null
        _isRepeat.value = false
        _cancelSuccess.value = null
    }


    fun sendReview(rating: Int, review: String, onSuccessCallback: ()->Unit = {}, onErrorCallback: (String)->Unit = {}){
        // Returns without calling either callback when no reception or user is set.
        if ((_currentGUID.value == null) || (_currentUser.value == null)) return
        scope.launch {
            try {
                val service = getService()
                val request = SetReviewRequest(
                    getMedorgId(),
                    getUserBarcode(_currentUser.value!!.PatientId),
                    db.mainUser.Phone,
                    _currentGUID.value!!,
                    rating,
                    review
                )
                service.setReceptionReview(request)
                // On the main thread: the page's callback reloads the records (LiveData) and closes.
                withContext(Dispatchers.Main) { onSuccessCallback() }
            } catch (e: Exception){
                // A null exception message becomes the text "null". Unlike the success path, this
                // callback is not switched to the main thread.
                _reviewError.value = e.message.toString()
                onErrorCallback(_reviewError.value!!)
            }
        }
    }

    /**
     * Any failure to read the branch from the db yields null instead of an exception.
     */
    fun getClinicPhone(record: ReceptionRecord): String?{
        return try {
            db.ReadClinicBranch(record.medorgId, record.branchId).phone
        } catch (e: Exception){
            null
        }
    }

    fun reloadCurrentReception(){
        if (_currentGUID.value == null) return
        setCurrentReception(_currentGUID.value!!)
    }

    fun cancelCurrentReception(){
        _cancelSuccess.value = null
        // Captured before launching, so the request uses the GUID selected now; this throws at
        // once if none is selected.
        val guid = _currentGUID.value!!
        scope.launch {
            try {
                // If no user is set, this throws inside the try, so the cancel flow becomes false.
                val barcode = getUserBarcode(_currentUser.value!!.PatientId)
                val service = getService()
                val request = CancelRecordRequest(
                    getMedorgId(),
                    barcode,
                    _currentUser.value!!.Phone,
                    guid
                )
                val response = service.cancelReception(request)
                // Stores the server's action GUID with the barcode and reception GUID under the
                // cancel_record_request type.
                actionsModel.registerAction(response.actionGUID, barcode, PatientActionType.cancel_record_request, guid)
                _cancelSuccess.value = true
            } catch (e: Exception)
            {
                _cancelSuccess.value = false
            }
        }
    }
}
