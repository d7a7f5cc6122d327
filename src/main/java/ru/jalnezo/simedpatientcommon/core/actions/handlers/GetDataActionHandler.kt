/*
 * Brings a reception record's documents up to date with a list from the server. Each listed
 * document is matched against stored rows, first by hash and then by file name. A match whose file
 * is still on disk is kept. Otherwise a row is reset or created with Loading status and a download
 * is requested. Documents that were already present are then deleted from the server in one
 * background request, and each document can also produce a push notification through the
 * overridable createOnNewDataNotification.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.util.Log

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper

abstract class GetDataActionHandler(context: Context) : ActionHandler(context) {
    protected val service: ApiService = ApiClient.getService(context)
    /**
     * This IO scope is used only to launch the server delete, so that call runs without blocking
     * the caller.
     */
    protected val scope = CoroutineScope(Dispatchers.IO)
    private val downloader = DownloadHelper(context)
    private val filesDir = dataManager.filesDir
    private val dbHelper = ReceptionRecordDocumentsDBHelper(db)


    protected fun getOrUpdateData(
        recordGUID: String,
        docs: List<EDocumentItem>,
        action: ActionSourceData
    ) {
        // This list collects only documents that are already stored locally with the same hash;
        // only these are sent to deleteDataFromServer.
        val uploadedDocs = mutableListOf<EDocumentItem>()
        // Ищем записаннные документы.
        val docsFromDatabase = dbHelper.readAllDocumentsAtReceptionRecordGUID(recordGUID)

        docs.forEach { doc ->
            //проверяем совпадение данных с бд по файлу
            val docFromFileStorage = docsFromDatabase!!.firstOrNull {
                it.hash == doc.hash
            }

            var loadFile = false
            // Example: the server sends hash H for report.pdf. If a stored row has hash H and its
            // file exists, the document goes to uploadedDocs. If the only stored row for
            // report.pdf has an older hash, that row is reset and downloaded again. If nothing
            // matches, a new row is written.
            if (docFromFileStorage == null || !isDocExists(docFromFileStorage)) {

                loadFile = true
                val docFromDB = docsFromDatabase.firstOrNull { it.fileName == doc.fileName }
                if (docFromDB != null) {
                    // готовим текущую запись как запись к которой будет цепочка обновления данных
                    val fileGUID = docFromDB.documentGUID
                    // очищаем поля с данными для сброса записи
                    docFromDB.data = null
                    docFromDB.documentPath = null
                    // сохраняем ожидаемый hash
                    docFromDB.hash = doc.hash
                    // сохраняем ожидаемый guid
                    docFromDB.documentGUID = doc.guid
                    // выставляем статус загрузки файла
                    docFromDB.status = ReceptionDocumentStatus.Loading

                    dbHelper.updateDocument(docFromDB, fileGUID)

                } else {
                    // запись не найдена запускаем загрузку новой записи
                    val newRecord = ReceptionDocumentEntity(
                        recordGUID,
                        doc.guid,
                        doc.name,
                        doc.fileName,
                        doc.hash,
                        null,
                        ReceptionDocumentStatus.Loading,
                    )

                    // The new row has no document path yet and Loading status; the download fills
                    // it in later.
                    dbHelper.writeDocument(newRecord)
                }
            } else {
                uploadedDocs.add(doc)
                // The GUID comes from the stored row that matched by hash, not from the server
                // item.
                downloader.setFileNotChanged(docFromFileStorage.documentGUID)
            }

            if (loadFile) {
                // The request carries the clinic, barcode and phone from the action, together with
                // the GUID of this one document.
                downloader.getFile(
                    GetTransferDataRequest(
                        medorgId = action.ClinicId,
                        barcode = action.Barcode,
                        phone = action.Phone,
                        dataGUID = doc.guid,
                    )
                )
            }

            // The notification step runs for every document in the list, whether it was downloaded
            // or already present.
            val notification = createOnNewDataNotification(doc, action)

            if (notification != null) {
                sendPushNotification(notification)
            }
        }

        // Deletion runs once, after the loop, and only for documents found unchanged on disk.
        deleteDataFromServer(uploadedDocs, action)
    }

    private fun isDocExists(doc: ReceptionDocumentEntity): Boolean {
        // A document's file is stored in filesDir under its documentGUID, and only a regular file
        // counts.
        val file = File(filesDir, doc.documentGUID)
        if (file.exists() && file.isFile) {
            return true
        }
        return false
    }

    private fun deleteDataFromServer(
        docs: List<EDocumentItem>,
        actionSource: ActionSourceData
    ) {
        if (docs.isEmpty())
            return

        // The request is started without waiting, so getOrUpdateData returns first; a failure is
        // only logged and the request is not retried.
        scope.launch {
            try {
                service.deleteTransferData(
                    DeleteTransferDataRequest(
                        medorgId = actionSource.ClinicId,
                        barcode = actionSource.Barcode,
                        phone = actionSource.Phone,
                        dataGUIDs = docs.map { it.guid },
                    )
                )
            } catch (e: Exception) {
                Log.e("GetDataActionHandler", "Failed to delete data from server: ${e.message}")
            }
        }
    }

    protected open fun createOnNewDataNotification(
        doc: EDocumentItem,
        action: ActionSourceData
    ): NotificationApp? {
        // The default returns null, so no push notification is sent unless a subclass overrides
        // this.
        return null
    }
}
