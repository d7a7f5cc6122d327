/*
 * Opens a reception document for display and saves one or several documents to the public
 * Downloads folder. openDocument first looks for the file under filesDir/docs/<user>/, copying in
 * a file kept under the document GUID if there is one. Otherwise it fetches the contents from the
 * server on an IO coroutine, decodes them from Base64 and writes them to disk, publishing the
 * outcome through file, error, isLoading and the shared IFileViewModel.savingFileState. currentDoc
 * and currentIsContract remember the last open call so reloadCurrentDocument and saveCurrentFile
 * can act on it later. saveAllDocuments instead uses loadFile, which returns the file or null
 * without publishing any state, and then saveFile for each document.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import retrofit2.HttpException

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.IFileViewModel
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.SavingFileState
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.FileHelper

class DocumentViewModel(application: Application) : AndroidViewModel(application), IFileViewModel {
    companion object {
        /**
         * Action of the broadcast sent when the server answers 404 for a requested document.
         */
        const val DOCUMENT_FILE_MISSING = "ru.jalnezo.simedpatientcommon.models.documents.DOCUMENT_FILE_MISSING"
    }
    private val TAG = "DocumentViewModel"

    /**
     * All downloads and saves run on this IO scope, so the flows below are set from background
     * threads.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service = ApiClient.getService(application)

    private val db = DBHelper(application)
    private val dataManager = ApplicationDataManager.getInstance(application)
    /**
     * Read once at construction and sent as medorgId in every transfer request.
     */
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(application)

    private val _file = MutableStateFlow<File?>(null)
    private val _error = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow<Boolean>(false)
    private val _isSaving = MutableStateFlow<Boolean>(false)

    val file = _file.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /** The document last opened, and whether it was opened as a contract. */
    private var currentDoc: ReceptionDocumentEntity? = null
    /**
     * Defaults to true, matching openDocument's default, so a reload before any open has nothing
     * to reuse anyway.
     */
    private var currentIsContract = true

    /** GUID of the shown document, as download broadcasts name it. */
    val currentDocId: String? get() = currentDoc?.documentGUID

    /**
     * The local lookup and database reads run on the calling thread, and only the network fetch is
     * launched on the scope. A local hit returns at once and never touches isLoading.
     */
    fun openDocument(doc: ReceptionDocumentEntity, isContract: Boolean = true) {
        currentDoc = doc
        currentIsContract = isContract
        _error.value = null

        val application = getApplication<Application>()
        // The user picks both the docs subfolder and the barcode. Contracts and reception
        // documents resolve it through different queries.
        val user = if (isContract) db.getContractUser(doc)
        else db.getReceptionDocumentUser(doc)
        val path = File(application.filesDir, "docs/${user}/")
        if (!path.exists()) {
            path.mkdirs()
        }
        val currentFile = File(path, doc.fileName)
        // A document received by DataDownloaderWorker is kept in filesDir under its guid
        val downloaded = File(application.filesDir, doc.documentGUID)
        // Copying only when the target is missing avoids copyTo's default refusal to overwrite.
        // The GUID-named copy stays where it is.
        if (!currentFile.exists() && downloaded.isFile) downloaded.copyTo(currentFile)
        if (currentFile.exists()) {
            _file.value = currentFile
            IFileViewModel.savingFileState.postValue(SavingFileState(currentFile, SavingFileState.FileState.LOADED))
            return
        }
        val barcode = AuthorizationManager.getUserBarcode(application, medorgId, user)
        val phone = db.getMainUser().Phone

        val request = GetTransferDataRequest()
        request.medorgId = medorgId
        request.barcode = barcode
        request.phone = phone
        request.dataGUID = doc.documentGUID

        scope.launch {
            _isLoading.value = true
            IFileViewModel.savingFileState.postValue(SavingFileState(SavingFileState.FileState.LOADING))
            try {
                val response = service.getTransferData(request)
                var binary: ByteArray = Base64.decode(response.data, Base64.DEFAULT)
                // The name on disk comes from the database row with this GUID, and only exactly
                // one match is accepted. No match or duplicates set an error without writing
                // anything.
                val dbDoc = ReceptionRecordDocumentsDBHelper(db).readDocumentsAtDocumentGUID(doc.documentGUID)
                if (dbDoc.size == 1) {
                    // This can differ from currentFile when the stored name differs from
                    // doc.fileName, so a later open may miss it and fetch it again.
                    val file = File(path, dbDoc[0].fileName)
                    // FileOutputStream replaces any existing file of that name.
                    FileOutputStream(file).apply {
                        write(binary)
                        flush()
                        close()
                    }
                    _file.value = file
                    IFileViewModel.savingFileState.postValue(SavingFileState(file, SavingFileState.FileState.LOADED))
                } else {
                    _error.value = "Невозможно загрузить документ"
                }
            } catch (e: HttpException) {
                // A 404 means the server has no file for this GUID. The broadcast lets other
                // components react, and the user is asked to retry later.
                if (e.code() == 404) {
                    val intent = Intent()
                    intent.action = DOCUMENT_FILE_MISSING
                    dataManager.sendBroadcast(intent)
                    _error.value = "Невозможно отобразить документ. Повторите попытку позднее"
                } else {
                    _error.value = "Невозможно загрузить документ"
                }
                IFileViewModel.savingFileState.postValue(SavingFileState(SavingFileState.FileState.UNAVAILABLE))
            } catch (e: Exception) {
                _error.value = e.message
                IFileViewModel.savingFileState.postValue(SavingFileState(SavingFileState.FileState.UNAVAILABLE))
                Log.e(TAG, "Error: $e")
            } finally {
                // Runs on every path, including the 404 branch, so the loading indicator always
                // clears.
                _isLoading.value = false
            }
        }
    }

    /** Opens the shown document again, e.g. once its download has finished. */
    fun reloadCurrentDocument() {
        // Does nothing if no document has been opened yet.
        currentDoc?.let { openDocument(it, currentIsContract) }
    }

    /** Saves the shown file to Downloads and tells the user how it went. */
    fun saveCurrentFile(activity: Activity) {
        // Both a remembered document and a loaded file are required. The document supplies the
        // saved file's name and _file supplies the content.
        val doc = currentDoc ?: return
        val file = _file.value ?: return
        _isSaving.value = true
        // saveFile runs on the IO scope, and the toast is posted back to the UI thread. isSaving
        // is cleared on completion, whether the save succeeded, failed or was cancelled.
        scope.launch {
            val text = if (saveFile(file, doc.fileName, activity)) {
                "Сохранено в папку \"${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).name}\""
            } else "Невозможно сохранить файл"
            activity.runOnUiThread {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
        }.invokeOnCompletion { _isSaving.value = false }
    }

    /**
     * Clears the shown state and posts an empty SavingFileState, but keeps currentDoc, so
     * reloadCurrentDocument can still reopen the document.
     */
    fun reset() {
        _file.value = null
        _error.value = null
        _isSaving.value = false
        _isLoading.value = false
        IFileViewModel.savingFileState.postValue(SavingFileState())
    }

    /**
     * Follows the same lookup and download as openDocument, but always resolves the user as a
     * reception document, skips the GUID-named copy, and turns every failure into null instead of
     * setting error.
     */
    private suspend fun loadFile(doc: ReceptionDocumentEntity): File? {

        val application = getApplication<Application>()
        val user = db.getReceptionDocumentUser(doc)
        val path = File(application.filesDir, "docs/${user}/")

        if (!path.exists()) {
            path.mkdirs()
        }
        val currentFile = File(path, doc.fileName)
        if (currentFile.exists()) {
            return currentFile
        }
        val barcode = AuthorizationManager.getUserBarcode(application, medorgId, user)
        val phone = db.getMainUser().Phone

        val request = GetTransferDataRequest()
        request.medorgId = medorgId
        request.barcode = barcode
        request.phone = phone
        request.dataGUID = doc.documentGUID

        try {
            val response = service.getTransferData(request)
            try {
                var binary: ByteArray = Base64.decode(response.data, Base64.DEFAULT)
                // The same one-row rule applies here: zero or several rows for the GUID yield
                // null.
                val docs = ReceptionRecordDocumentsDBHelper(db).readDocumentsAtDocumentGUID(doc.documentGUID)
                if (docs.size == 1) {
                    val file = File(path, docs[0].fileName)
                    FileOutputStream(file).apply {
                        write(binary)
                        flush()
                        close()
                    }
                    return file
                } else {
                    return null
                }
            } catch (e: Exception) {
                return null
            }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Android Q and later go through FileHelper.saveBytesInDownloadFolder with a PDF MIME type,
     * and success means only that the call did not throw. Older versions need checkPermissions to
     * pass before writing directly into the public Downloads directory.
     */
    private fun saveFile(file: File?, fileName: String, activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                FileHelper.saveBytesInDownloadFolder(
                    getApplication(),
                    FileHelper.readContentIntoByteArray(file),
                    "application/pdf",
                    fileName,
                    object : OnSimpleProcessingChangesListener<Uri>() {

                    }
                )
            } catch (ex: Exception) {
                return false
            }

            return true
        } else {
            // Here writeFile's outcome is not inspected, so true means the permissions check
            // passed.
            return if (FileHelper.checkPermissions(activity)) {
                FileHelper.writeFile(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    FileHelper.readContentIntoByteArray(file),
                    fileName,
                    object : OnSimpleProcessingChangesListener<File>() {

                    },
                    false
                )
                true
            } else {
                false
            }
        }
    }

    /**
     * Saves the documents one after another and stops at the first one that cannot be loaded or
     * saved, showing a single failure toast. Files saved before that point stay in Downloads. An
     * empty list goes straight to the success toast.
     */
    fun saveAllDocuments(docs: List<ReceptionDocumentEntity>, activity: Activity) {

        // The coroutine runs on an IO thread, so toasts must be handed to the activity's UI
        // thread.
        fun makeToast(text: String) {
            activity.runOnUiThread {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
        }

        _isSaving.value = true
        scope.launch {
            for (doc in docs) {
                // loadFile reuses a file already on disk and downloads it otherwise.
                val file = loadFile(doc)
                if (file != null) {
                    if (!saveFile(file, doc.fileName, activity)) {
                        makeToast("Невозможно сохранить файлы")
                        return@launch
                    }
                } else {
                    makeToast("Невозможно сохранить файлы")
                    return@launch
                }
            }
            val name = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).name
            makeToast("Сохранено в папку \"$name\"")
        }.invokeOnCompletion { _isSaving.value = false }
    }
}
