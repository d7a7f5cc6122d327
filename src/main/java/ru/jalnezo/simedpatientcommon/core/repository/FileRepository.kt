/*
 * Reconciles every reception document not yet marked as loaded. A file already at its stored path
 * is moved into the app files directory under its document GUID. A file already at that target is
 * simply marked done. Anything else is queued for download. Queued documents are paired with a
 * user account, either by contract GUID or by the server's reception history, and each pair
 * becomes one transfer request for the download helper. All of this runs on an IO coroutine
 * started by fetch, and any failure is logged rather than thrown.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper

class FileRepository (context: Context) {

    private val TAG = FileRepository::class.java.simpleName
    private val db = ApplicationDataManager.getInstance(context).database
    private val docDB = ReceptionRecordDocumentsDBHelper(db)
    private val filesDir = ApplicationDataManager.getInstance(context).filesDir
    /**
     * fetch launches into this scope and returns at once, discarding the Job, so callers cannot
     * wait for completion.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service = ApiClient.getService(context)
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    private val downloader = DownloadHelper(context)

    fun fetch() {
        scope.launch {
            try {
                val toDownload = mutableListOf<ReceptionDocumentEntity>()

                val pending = docDB.getNotLoadedDocuments()
                for (document in pending) {
                    val oldPath = document.documentPath?.let { File(it) }
                    // The target is named by the document GUID alone, so a later run finds an
                    // already moved or downloaded file here.
                    val newPath: File = File(filesDir, document.documentGUID)

                    if (oldPath?.exists() == true && oldPath.isFile) {
                        try {
                            // Copy then delete: if the copy throws, the source stays and the
                            // status becomes Error. The result of delete is ignored, so status is
                            // Success even if the old file remains.
                            oldPath.copyTo(newPath, overwrite = true)
                            oldPath.delete()
                            document.status = ReceptionDocumentStatus.Success
                            // The path is cleared because the file is now located by GUID under
                            // filesDir.
                            document.documentPath = null
                            docDB.updateDocument(document, document.documentGUID)
                        } catch (e: Exception) {
                            docDB.setDocumentStatus(document.documentGUID, ReceptionDocumentStatus.Error)
                        }
                    } else if (newPath.exists()) {
                        docDB.setDocumentStatus(document.documentGUID, ReceptionDocumentStatus.Success)
                    } else {
                        toDownload.add(document)
                    }
                }

                // Skips the main-user lookup and all network work when nothing needs downloading.
                if (toDownload.isEmpty()) return@launch

                val userPhoneNumber = db.getMainUser().Phone

                val accounts = buildLoadList(toDownload)

                for ((account, file) in accounts) {
                    val request = GetTransferDataRequest(
                        medorgId,
                        account,
                        userPhoneNumber!!,
                        file.documentGUID
                    )
                    downloader.getFile(request)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load files: ${e.message}")
            }
        }
    }

    // Pairs each document with the account it belongs to; documents that can't be matched are marked as failed.
    private suspend fun buildLoadList(
        files: List<ReceptionDocumentEntity>
    ): List<Pair<String, ReceptionDocumentEntity>> {
        val userPhoneNumber = db.getMainUser().Phone

        val list = mutableListOf<Pair<String, ReceptionDocumentEntity>>()
        val found = mutableSetOf<String>()
        // Each pair's first value keys the contract lookup and its second is used as the account.
        val accounts = db.getUserBarcodes()

        for (barcode in accounts) {
            val account = barcode.second
            val contractGuid = db.getUserContractGUID(barcode.first)
            if (contractGuid != null) {
                // Only the first document for the contract is paired, and the continue skips the
                // server query for this account.
                val file = files.firstOrNull { it.receptionRecordGUID == contractGuid }
                if (file != null) {
                    list.add(account to file)
                    found.add(file.documentGUID)
                    continue
                }
            }

            // One network call per account without a contract match; an exception here aborts the
            // whole fetch through its catch.
            val response = service.getUserRecords(
                ReceptionRecordsRequest(medorgId, 0, account, userPhoneNumber!!)
            )

            for (file in files) {
                // A document matches if it is the record itself or is among the signed documents
                // stored locally for that record.
                val match = response.history.any { record ->
                    file.receptionRecordGUID == record.internetEntryGUID ||
                            db.getReceptionSignedDocuments(record.internetEntryGUID)
                                ?.any { it.documentGUID == file.documentGUID } == true
                }

                if (match) {
                    list.add(account to file)
                    found.add(file.documentGUID)
                }
            }
        }

        // found is a set of GUIDs, so with 5 files and 3 distinct matches, 2 are logged and set to
        // Error. The returned list may still pair one document with several accounts.
        if (files.size != found.size) {
            Log.e(TAG, "Failed to identify ${files.size - found.size} documents")
            for (file in files) {
                if (!found.contains(file.documentGUID)) {
                    docDB.setDocumentStatus(file.documentGUID, ReceptionDocumentStatus.Error)
                }
            }
        }

        return list
    }
}
