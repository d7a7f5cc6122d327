/*
 * Background WorkManager job that fetches one reception document, saves it to the app's files
 * directory and records the outcome in the documents table. doWork reads the GUID, medical
 * organisation id, barcode and phone from input data and checks that the GUID has a row. It then
 * calls getTransferData, which retries the request, decodes the Base64 payload into a file and
 * asks the server to delete its copy. Finally it sets the document status to Success or Error. On
 * either outcome the worker broadcasts the GUID inside the app, so screens can reread the status.
 * getForegroundInfo supplies the notification shown if WorkManager runs the job in the foreground.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetTransferDataResponse
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus

class DataDownloaderWorker(appContext: Context, workerParams: WorkerParameters):
    CoroutineWorker(appContext, workerParams) {

    private val service = ApiClient.getService(appContext)

    private val db = ReceptionRecordDocumentsDBHelper(ApplicationDataManager.getInstance(appContext).database)
    private val filesDir = ApplicationDataManager.getInstance(appContext).filesDir

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = createNotification("Загрузка документов", "Идет загрузка документов. Пожалуйста, подождите.");
        // Setting the lowest bit makes the id odd and never 0; for example, a hash of 4 becomes 5.
        return ForegroundInfo(id.hashCode() or 1, notification)
    }

    override suspend fun doWork(): Result {
        // Without a GUID there is no row to mark, so the worker fails before it changes any status
        // or sends a broadcast.
        val docGUID = inputData.getString(PARAM_GUID) ?: return Result.failure()

        val rr = try {
            val doc = db.getDocumentByGUID(docGUID)
            // Throwing sends a missing row to the catch below, which still writes Error for this
            // GUID.
            if (doc == null){
                throw Exception("Document is not presented in DB")
            }

             // Barcode and phone use !!, so an absent value throws NullPointerException, which is
             // handled as a failed download; medorgId falls back to 0.
             val dataRequest = GetTransferDataRequest(
                medorgId = inputData.getInt(PARAM_MEDORG_ID, 0),
                barcode = inputData.getString(PARAM_BARCODE)!!,
                phone = inputData.getString(PARAM_PHONE)!!,
                dataGUID = docGUID)

            val response = getTransferData(dataRequest)

            //Файл загружен
            val decodedBytes = Base64.decode(response.data, 0)
            // The file is named by the GUID, and FileOutputStream truncates it, so a repeat
            // download replaces the earlier copy.
            val f = File(filesDir, docGUID)
            val outputStream = FileOutputStream(f)
            outputStream.write(decodedBytes)
            outputStream.flush()
            outputStream.close()

            // Удаляем данные на сервере после загрузки
            try {
                service.deleteTransferData(
                    DeleteTransferDataRequest(
                    medorgId = dataRequest.medorgId,
                    barcode  = dataRequest.barcode,
                    phone = dataRequest.phone,
                    dataGUIDs = listOf(docGUID)))
            } catch (ex: Exception) {
                Log.e("Downloader", "Failed to delete transfer data $docGUID: ${ex.message}")
            }

            Log.i("Downloader", "File successfully loaded: $docGUID")
            db.setDocumentStatus(docGUID, ReceptionDocumentStatus.Success)

            Result.success()

        } catch (ex: Exception) {
            // Every failure ends here, whether a missing row, missing input, bad data, a 404 or
            // exhausted retries.
            Log.e("Downloader", "Failed to download data $docGUID: ${ex.message}")
            db.setDocumentStatus(docGUID, ReceptionDocumentStatus.Error)
            Result.failure()
        } finally {
            // The finally block runs after both branches, so listeners hear about every GUID that
            // reached this point.
            val intent = Intent(DownloadHelper.FILE_LOADED_BROADCAST)
            intent.putExtra(DownloadHelper.ARG_FILE_ID, docGUID)
            intent.setPackage(applicationContext.packageName)
            applicationContext.sendBroadcast(intent)
        }

        return rr
    }

    /**
     * Returns the first successful response. A 404 aborts at once, because an exception thrown
     * inside a catch is not caught by the sibling catch. Any other error is swallowed and retried.
     */
    private suspend fun getTransferData(request: GetTransferDataRequest, maxTries: Int = 3, minDelay: Long = 3000): GetTransferDataResponse{
        for (i in 1..maxTries){
            try {
                return service.getTransferData(request)
            }catch (ex: HttpException){
                if (ex.code() == 404) {
                    throw Exception("Файл не найден на сервере.")
                }
            }catch (ex: Exception){
            }

            // The wait grows linearly: 3000, 6000 and 9000 ms with the defaults. It also runs
            // after the last attempt, so three failures wait 18 s in total before throwing.
            delay(minDelay*i)
        }

        throw Exception("Не удалось загрузить файл.");
    }

    private fun createNotification(title: String, text: String): Notification {
        val notification = NotificationApp().apply {
            // The notification is tied to the same organisation id that the download request uses.
            clinicId = inputData.getInt(PARAM_MEDORG_ID, 0)
            this.title = title
            content = text
            dateStart = DateTimeHelper().setDateTimeNowNotTimeZone().toString()
            type = NotificationType.Notification
        }

        // Neither the sound/vibration options nor a tap action: a silent progress notification.
        return PushNotificationHelper(applicationContext).build(notification, false, false)
    }

    companion object {
        /**
         * DownloadHelper.getFile writes input data under these keys, so the names must match on
         * both sides.
         */
        val PARAM_MEDORG_ID = "medorgId"
        val PARAM_BARCODE = "barcode"
        val PARAM_PHONE = "phone"
        val PARAM_GUID = "guid"
    }
}
