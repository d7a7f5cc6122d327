/*
 * Holds the EMR state for the page and the fragments. Loading fetches the patient's visits on an
 * IO coroutine, keeps those that declare medical data, and fills each with the documents stored
 * locally. Documents are reread in place on the same record objects, and a version counter is
 * bumped so the UI rebuilds. A request creates an action that the actions service polls. Opening a
 * received document copies it where the PDF viewer reads and publishes it through savingFileState.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.action.medicalData.GetMedicalDataRequestAction
import ru.jalnezo.simedpatientcommon.core.actions.models.BaseActionRequestModel
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.database.ActionsDBHelper
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity
import ru.jalnezo.simedpatientcommon.core.entities.SavingFileState
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity

/**
 * Medical documents (EMR) of a patient: the past visits that have medical data, the documents
 * already received for each, and the request that asks the clinic to send them. Shared by the EMR
 * screen and the legacy EMR fragments; as an [IFileViewModel] it hands the document to open to
 * the PDF viewer.
 */
class EMRViewModel(application: Application) : AndroidViewModel(application), IFileViewModel {
    private val TAG = "EMRViewModel"

    private val scope = CoroutineScope(Dispatchers.IO)
    private val service = ApiClient.getService(application)
    private val db = DBHelper(application)
    /**
     * Read once when the model is created and used for loading visits; document requests use each
     * record's own clinic instead.
     */
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(application)

    private val _records = MutableStateFlow<List<ReceptionRecord>>(emptyList())
    private val _selectedRecord = MutableStateFlow<ReceptionRecord?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _documentsVersion = MutableStateFlow(0)

    /** Visits with medical data, newest first as the server sends them. */
    val records: StateFlow<List<ReceptionRecord>> = _records.asStateFlow()

    /** The visit whose documents are shown; null shows the list. */
    val selectedRecord: StateFlow<ReceptionRecord?> = _selectedRecord.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    /** Changes whenever the documents of the shown visits are read again. */
    val documentsVersion: StateFlow<Int> = _documentsVersion.asStateFlow()

    /** The patient the records were loaded for. */
    private var user: UserDataModel? = null

    fun setSelectedRecord(record: ReceptionRecord?) {
        // The visit's documents are reread before it is published, so an opened visit shows what
        // is stored now; null returns to the list.
        _selectedRecord.value = record?.also { fillDocuments(it) }
    }

    /**
     * Loads the records of the current patient (the one chosen last, else the main user).
     */
    fun startRecordsLoading(context: Context) {
        // Without a current user in the database, nothing is loaded and the flows keep their
        // values.
        val current = DBHelper(context).currentUser ?: return
        loadEMRData(current)
    }

    /**
     * Loads the visits of [user] from the server and keeps those with medical data, each with the
     * documents stored for it. The selected visit is replaced by its fresh copy.
     */
    fun loadEMRData(user: UserDataModel) {
        this.user = user
        val application = getApplication<Application>()
        scope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val barcode = AuthorizationManager.getUserBarcode(application, medorgId, user.PatientId)
                // The main user's phone is preferred; the patient's own phone is used when there
                // is no main user or its phone is null.
                val phone = db.getMainUser()?.Phone ?: user.Phone
                val response = service.getUserRecords(ReceptionRecordsRequest(medorgId, 0, barcode, phone))
                // Visits that declare no medical data are dropped: counts of 0, 2 and null keep
                // only the visit with 2.
                val list = response.history.filter { (it.medicalDataCount ?: 0) > 0 }
                list.forEach { fillDocuments(it) }
                _records.value = list
                // The version changes together with the new list. An open visit is then swapped
                // for the object with the same GUID from the new list; if that visit is gone from
                // the list, it is kept with its documents reread.
                _documentsVersion.value++
                _selectedRecord.value?.let { selected ->
                    _selectedRecord.value = list.firstOrNull { it.internetEntryGUID == selected.internetEntryGUID }
                        ?: selected.also { fillDocuments(it) }
                }
            } catch (e: Exception) {
                // Any exception leaves the current list as it is and sets a fixed message, which
                // the page shows only while the list is empty.
                Log.e(TAG, "Failed to load records: ${e.message}")
                _error.value = "Не удалось загрузить список посещений"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Reads the stored documents of the shown visits again, e.g. after a download has finished.
     */
    fun reloadDocuments() {
        scope.launch {
            // The objects are updated in place and the flows keep the same values, so only the
            // version increment makes observers react.
            _records.value.forEach { fillDocuments(it) }
            _selectedRecord.value?.let { fillDocuments(it) }
            _documentsVersion.value++
        }
    }

    /**
     * True while a request for the visit's documents is sent and its answer not yet handled.
     */
    fun isRequestRunning(record: ReceptionRecord): Boolean {
        // A request counts as running while an unfinished action of either the request or the
        // response type refers to this visit's GUID; a null list means false.
        val list = ActionsDBHelper(getApplication<Application>()).readUnfinishedActions(
            PatientActionType.get_medical_data_request,
            PatientActionType.get_medical_data_response
        )
        return list?.any { it.objectID == record.internetEntryGUID } == true
    }

    /**
     * Asks the clinic to send the documents of [record]. The created action is put into the
     * polling loop, whose answer downloads the documents; [onDone] gets false when sending failed.
     */
    fun requestMedicalData(record: ReceptionRecord, onDone: (Boolean) -> Unit) {
        val application = getApplication<Application>()
        // The patient of the last load comes first, then the database's current user. With
        // neither, onDone(false) is called at once on the caller's thread and nothing is sent.
        val patient = user ?: db.currentUser ?: return onDone(false)
        scope.launch {
            try {
                val barcode = AuthorizationManager.getUserBarcode(application, record.medorgId, patient.PatientId)
                val phone = db.getMainUser()?.Phone ?: patient.Phone
                GetMedicalDataRequestAction(
                    application,
                    BaseActionRequestModel(record.medorgId, barcode, phone),
                    record.internetEntryGUID
                ).setlistener(object : OnSimpleProcessingChangesListener<ActionEntity>() {
                    override fun onPostExecute(result: ActionEntity?) {
                        super.onPostExecute(result)
                        if (result != null)
                            // Only a created action is registered with the actions service under
                            // the request type, which lets the polling loop handle its answer; a
                            // null result registers nothing and reports false.
                            ActionsService.init(application).registerAction(
                                result.guid,
                                barcode,
                                PatientActionType.get_medical_data_request
                            )
                        // This code does not switch threads before calling onDone, so callers must
                        // do so before touching the UI.
                        onDone(result != null)
                    }

                    override fun onError(e: Exception?) {
                        super.onError(e)
                        onDone(false)
                    }
                }).run()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to request medical data: ${e.message}")
                onDone(false)
            }
        }
    }

    /**
     * Puts the received file of [doc] where [ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel]
     * keeps the documents it shows (filesDir/docs/<patient>/<file name>), and publishes it as the
     * file to open. Returns the file, or null while the document is not received yet.
     */
    fun openDocument(doc: ReceptionDocumentEntity): File? {
        val application = getApplication<Application>()
        val source = receivedFile(application, doc)
        if (source == null) {
            // postValue delivers on the main thread whichever thread calls this; observers get
            // UNAVAILABLE and the caller gets null.
            IFileViewModel.savingFileState.postValue(SavingFileState(SavingFileState.FileState.UNAVAILABLE))
            return null
        }
        val path = File(application.filesDir, "docs/${db.getReceptionDocumentUser(doc)}/")
        if (!path.exists()) {
            path.mkdirs()
        }
        val target = File(path, doc.fileName)
        return try {
            if (source.absolutePath != target.absolutePath) source.copyTo(target, overwrite = true)
            IFileViewModel.savingFileState.postValue(SavingFileState(target, SavingFileState.FileState.LOADED))
            target
        } catch (e: Exception) {
            // A failed copy is reported like a missing file: UNAVAILABLE is posted and null
            // returned, so the page shows its toast.
            Log.e(TAG, "Failed to prepare document ${doc.documentGUID}: ${e.message}")
            IFileViewModel.savingFileState.postValue(SavingFileState(SavingFileState.FileState.UNAVAILABLE))
            null
        }
    }

    /**
     * The file of a received document: the path the legacy saver stored, or the file the
     * downloader names by the document guid.
     */
    private fun receivedFile(context: Context, doc: ReceptionDocumentEntity): File? {
        // The stored path is tried first; an empty path, a missing file or a directory there falls
        // through to the GUID-named file.
        if (!TextUtils.isEmpty(doc.documentPath)) {
            val file = File(doc.documentPath)
            if (file.exists() && file.isFile) return file
        }
        val file = File(context.filesDir, doc.documentGUID)
        return if (file.exists() && file.isFile) file else null
    }

    private fun fillDocuments(record: ReceptionRecord) {
        // The helper closes its database after the read, so each read has a handle of its own: a shared one is
        // closed under a read on another thread.
        record.medicalData = try {
            // A failed read sets medicalData to null, which the page counts as zero received
            // documents.
            ReceptionRecordDocumentsDBHelper(getApplication<Application>()).readAllDocumentsAtReceptionRecordGUID(record.internetEntryGUID)
        } catch (e: Exception) {
            null
        }
    }
}
