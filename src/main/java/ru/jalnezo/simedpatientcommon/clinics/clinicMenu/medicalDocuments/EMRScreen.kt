/*
 * Builds the EMR screen and its page on shared, activity-scoped view models. The page reads
 * visits, the selected visit, loading and error state from EMRViewModel and shows one of them;
 * taps select a visit or request its documents. Broadcasts arrive only while the page is resumed.
 * They make the view model reread the stored documents and bump a version counter, and that
 * counter is passed down so the rows and document lists rebuild. Opening a document first lets
 * EMRViewModel place and publish the file, and calls the page's caller only on success.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.actions.action.medicalData.NecessityUpdateReceptionDocuments
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.ToolButton

/**
 * Медицинские документы (ЭМК): visits of the active patient with medical data; a visit shows its
 * documents, and a received one opens in the PDF viewer ("document").
 */
fun NavGraphBuilder.EMRScreen() {
    // The destination keeps its own nested NavHost with string routes, so going to the PDF viewer
    // and back stays inside this destination.
    composable<EMRRoute> {
        val navController = rememberNavController()
        val activity = LocalContext.current as ComponentActivity
        val documentModel = viewModel<DocumentViewModel>(activity)

        NavHost(navController = navController, startDestination = "emr") {
            composable("emr") {
                EMRPage(
                    onShowDocument = {
                        documentModel.openDocument(it, false)
                        navController.navigate("document")
                    }
                )
            }
            composable("document") {
                PdfViewer()
            }
        }
    }
}

/**
 * The EMR of the active patient: the list of visits, or the documents of the selected one. A
 * received document goes to [onShowDocument] once it lies where the document viewer looks for it.
 */
@Composable
fun EMRPage(onShowDocument: (ReceptionDocumentEntity) -> Unit) {
    // The view models are taken with the activity as owner, so the EMR fragments and this page
    // share the same instances within one activity.
    val activity = LocalContext.current as ComponentActivity
    val emrModel = viewModel<EMRViewModel>(activity)
    val userModel = viewModel<UserDataViewModel>(activity)

    val activeUser by userModel.activeUser.collectAsState()
    val records by emrModel.records.collectAsState()
    val selectedRecord by emrModel.selectedRecord.collectAsState()
    val isLoading by emrModel.isLoading.collectAsState()
    val error by emrModel.error.collectAsState()
    // Read so that the page is drawn again when the stored documents change.
    val documentsVersion by emrModel.documentsVersion.collectAsState()

    // Documents arrive in the background: the answer to the request and each finished download.
    val updatesReceiver = remember {
        // Remembered so the instance registered on resume is the same one unregistered on pause; a
        // new object on each recomposition could not be unregistered.
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                emrModel.reloadDocuments()
            }
        }
    }
    // Register and unregister are paired on resume and pause, so broadcasts reach the page only
    // while it is in the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        activity.unregisterReceiver(updatesReceiver)
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        val filter = IntentFilter(DownloadHelper.FILE_LOADED_BROADCAST)
        filter.addAction(NecessityUpdateReceptionDocuments.RECEPTION_RECORD_DOCUMENTS_BROADCAST)
        ContextCompat.registerReceiver(activity, updatesReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Broadcasts sent while the page was paused were missed, so the documents are read again
        // on every resume.
        emrModel.reloadDocuments()
    }

    // Runs again whenever the active patient changes; while the patient is null, nothing is loaded
    // and the old list stays.
    LaunchedEffect(activeUser) {
        activeUser?.let { emrModel.loadEMRData(it) }
    }

    // Enabled only while a visit is open, so Back first returns to the list; otherwise Back is
    // left to the enclosing handlers.
    BackHandler(enabled = selectedRecord != null) {
        emrModel.setSelectedRecord(null)
    }

    Page {
        Header {
            if (selectedRecord != null) {
                ToolButton(
                    onClick = { emrModel.setSelectedRecord(null) },
                    iconVector = Icons.AutoMirrored.Filled.ArrowBack
                )
            }
            TextH1("Медицинские документы", modifier = Modifier.weight(1f))
        }

        val record = selectedRecord
        // The order of the branches decides the view. An open visit always wins. The spinner and
        // the error show only while the list is empty, so a refresh that is slow or fails keeps
        // the earlier list on screen.
        when {
            // The document goes to the caller only when openDocument returns a file; null means
            // the file is not on the device yet, and a toast says so.
            record != null -> EMRRecord(
                record = record,
                documentsVersion = documentsVersion,
                onShowDocument = { doc ->
                    if (emrModel.openDocument(doc) != null) onShowDocument(doc)
                    else Toast.makeText(activity, "Документ ещё не загружен", Toast.LENGTH_LONG).show()
                }
            )

            isLoading && records.isEmpty() -> FullScreenLoadingIndicator()

            error != null && records.isEmpty() -> PrimaryTextError(
                text = error!!,
                modifier = Modifier.padding(vertical = 15.dp)
            )

            records.isEmpty() -> SecondaryText(
                "Медицинских документов пока нет",
                modifier = Modifier.padding(vertical = 15.dp)
            )

            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // LazyColumn keys must be unique; a visit without a GUID falls back to its hash
                // code.
                items(records, key = { it.internetEntryGUID ?: it.hashCode().toString() }) { item ->
                    EMRRecordItem(item, documentsVersion) { emrModel.setSelectedRecord(item) }
                    Divider()
                }
            }
        }
    }
}

/**
 * One visit in the list: date, branch, doctor, and how many of its documents are received.
 */
@Composable
private fun EMRRecordItem(record: ReceptionRecord, documentsVersion: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        PrimaryBoldText(record.dateString)
        record.branchName?.let { PrimaryText(it) }
        listOfNotNull(record.doctorName, record.workerName).joinToString(", ").takeIf { it.isNotEmpty() }
            ?.let { SecondaryText(it) }
        // fillDocuments replaces medicalData on the same record object, which the list state does
        // not notice. The new version value rebuilds this count: with 2 stored documents and a
        // declared count of 3 it reads "Документов: 2 из 3".
        key(documentsVersion) {
            SecondaryText("Документов: ${record.medicalData?.size ?: 0} из ${record.medicalDataCount ?: 0}")
        }
    }
}

/**
 * The documents of one visit, and the request for those not received yet.
 */
@Composable
private fun EMRRecord(
    record: ReceptionRecord,
    documentsVersion: Int,
    onShowDocument: (ReceptionDocumentEntity) -> Unit
) {
    val activity = LocalContext.current as ComponentActivity
    val emrModel = viewModel<EMRViewModel>(activity)
    // Seeded from the unfinished actions in the database and recomputed when the visit or the
    // documents version changes; between those points, the tap below sets it locally.
    var requestRunning by remember(record.internetEntryGUID, documentsVersion) {
        mutableStateOf(emrModel.isRequestRunning(record))
    }
    // Keyed on the version as well as the record, because documents are replaced on the same
    // record object and the record key alone would keep the old list.
    val documents = remember(record, documentsVersion) { record.medicalData.orEmpty() }

    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        PrimaryBoldText(record.dateString)
        record.branchName?.let { PrimaryText(it) }
        listOfNotNull(record.doctorName, record.workerName).joinToString(", ").takeIf { it.isNotEmpty() }
            ?.let { SecondaryText(it) }
        Divider()

        if (documents.isEmpty()) {
            SecondaryText("Документы для скачивания станут доступы через некоторое время после нажатия кнопки.")
        }
        documents.forEach { doc ->
            EMRDocumentItem(doc) { onShowDocument(doc) }
        }

        // The button shows while fewer documents are received than the visit declares.
        if (documents.size < (record.medicalDataCount ?: 0)) {
            // Example: with 1 of 3 documents received the block shows; with 3 of 3, or with no
            // declared count (taken as 0), it does not.
            if (requestRunning) {
                SecondaryText("Запрос на получение документов отправлен в медицинскую организацию. Ожидается ответ...")
            }
            // The flag is set before sending, so a second tap cannot start another request.
            PrimaryButtonSmall(
                text = "Получить документы",
                enabled = !requestRunning,
                onClick = {
                    requestRunning = true
                    emrModel.requestMedicalData(record) { success ->
                        activity.runOnUiThread {
                            // The callback may arrive from the background coroutine, hence the
                            // switch to the UI thread. On success the flag stays true until a
                            // reread recomputes it from the action database; on failure the button
                            // is enabled again.
                            requestRunning = success
                            if (!success)
                                Toast.makeText(activity, "Не удалось отправить запрос", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            )
        }
    }
}

/**
 * A document: its title with the file type, and its state while it is not received.
 */
@Composable
private fun EMRDocumentItem(doc: ReceptionDocumentEntity, onClick: () -> Unit) {
    // The extension is the text after the last dot, upper-cased: "scan.pdf" gives "PDF" and a
    // title such as "<title> (PDF)". A name with no dot, or a null name, gives an empty extension
    // and the bare title.
    val extension = doc.fileName?.substringAfterLast('.', "")?.uppercase().orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp)
    ) {
        PrimaryText(if (extension.isNotEmpty()) "${doc.title} ($extension)" else doc.title ?: "")
        // Only documents that are loading or failed get a state line; any other status shows just
        // the title.
        when (doc.status) {
            ReceptionDocumentStatus.Loading -> SecondaryText("Загружается...")
            ReceptionDocumentStatus.Error -> SecondaryText("Не удалось загрузить документ")
            else -> {}
        }
    }
}
