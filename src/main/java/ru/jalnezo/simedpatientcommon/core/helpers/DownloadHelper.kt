/*
 * Starts document downloads and announces finished ones. getFile turns a transfer request into a
 * one-time DataDownloaderWorker job and marks the document Loading before queueing it. The worker
 * later sets Success or Error and sends FILE_LOADED_BROADCAST. setFileNotChanged covers a document
 * that needs no download: it marks the document Success and sends the same broadcast directly.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus

class DownloadHelper(val context: Context) {
    private val workManager = WorkManager.getInstance(context)

    private val db = ReceptionRecordDocumentsDBHelper(ApplicationDataManager.getInstance(context).database)

    fun getFile(request: GetTransferDataRequest){
        var builder = OneTimeWorkRequestBuilder<DataDownloaderWorker>()
        // The job waits in the queue until a network connection is available.
        builder = builder.setConstraints(Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        )

        // The worker reads barcode and phone with !!, so both must be set here.
        builder = builder.setInputData(workDataOf(
            DataDownloaderWorker.PARAM_MEDORG_ID to request.medorgId,
            DataDownloaderWorker.PARAM_BARCODE to request.barcode,
            DataDownloaderWorker.PARAM_PHONE to request.phone,
            DataDownloaderWorker.PARAM_GUID to request.dataGUID
        ))

        // When the expedited quota is used up, the job runs as ordinary work instead of being
        // rejected.
        val downloadWorker = builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();

        try {
            // A failure here is only logged, so the download is still queued; the worker later
            // overwrites the status anyway.
            db.setDocumentStatus(request.dataGUID, ReceptionDocumentStatus.Loading)
        }catch (ex: Exception){
            Log.e("Downloader", "Failed to update document ${request.dataGUID} status: ${ex.message}")
        }

        // No unique work name is used, so two calls for one GUID queue two workers that write the
        // same file.
        workManager.enqueue(downloadWorker)
    }

    fun setFileNotChanged(docGUID: String){
        // This is not wrapped in try, so a database error propagates and the broadcast is skipped.
        db.setDocumentStatus(docGUID, ReceptionDocumentStatus.Success)
        val intent = Intent(FILE_LOADED_BROADCAST)
        intent.putExtra(ARG_FILE_ID, docGUID)
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    companion object {
        /**
         * Receivers filter on this action and read the GUID from the ARG_FILE_ID extra.
         */
        val FILE_LOADED_BROADCAST = "ru.jalnezo.simedpatientcommon.FILE_LOADED"
        val ARG_FILE_ID = "id"
    }
}
