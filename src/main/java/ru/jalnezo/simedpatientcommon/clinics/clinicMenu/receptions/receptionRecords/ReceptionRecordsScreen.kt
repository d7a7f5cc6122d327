/*
 * Builds the visits destination as a nested navigation host. Its start page lists the active
 * patient's records by section, and its second page shows a document. The page reads
 * activity-scoped view models, so the records, the record to open and the payment order are shared
 * with other screens. A change of active patient refills the request state and reloads the list.
 * Local state picks what is drawn: an opened GUID turns the page into that record's info page, a
 * payment GUID adds the payment dialog, and otherwise the list, an empty prompt, or a loading or
 * error view appears.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.time.Instant
import ru.jalnezo.simedpatientcommon.clinics.PaymentDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecordsVMState
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * The user's visits (TopLevelDestination.RECEPTIONS): the list of the active patient's records
 * (waiting, upcoming, history), a record's page, and the document it opens. onAllReceptionsClick
 * books a new visit; onEmrClick opens the medical documents (a record's "Показать выписку").
 */
fun NavGraphBuilder.ReceptionRecordsScreen(
    onAllReceptionsClick: () -> Unit,
    onEmrClick: () -> Unit,
) {
    // The inner controller is remembered inside this destination, so the records page and the
    // document page form their own back stack under the outer route.
    composable<ReceptionRecordsRoute> {
        val navController = rememberNavController()
        NavHost(navController = navController, startDestination = "records") {
            composable("records") {
                ReceptionRecordsPage(
                    onAllReceptionsClick = onAllReceptionsClick,
                    navigateToDocumentView = { navController.navigate("document") },
                    navigateToEMR = onEmrClick,
                )
            }
            // Reached only through navigateToDocumentView; back from here pops to the records page
            // on the inner stack.
            composable("document") {
                PdfViewer()
            }
        }
    }
}

@Composable
private fun ReceptionRecordsPage(
    onAllReceptionsClick: () -> Unit,
    navigateToDocumentView: () -> Unit,
    navigateToEMR: () -> Unit,
) {
    // The models are activity-scoped, shared with the main page and the booking wizard.
    val activity = LocalContext.current as ComponentActivity
    // Passing the activity as owner makes these the same instances the other screens use; scoping
    // to the navigation entry would give fresh, empty models.
    val recordsModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = activity)
    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val consentModel: UserConsentViewModel = viewModel(viewModelStoreOwner = activity)

    val user by userModel.activeUser.collectAsState()
    val mainUser by userModel.mainUser.collectAsState()
    // userRecords is LiveData and stays null until the first successful load publishes, which is
    // what the loading and error branch below tests for.
    val userRecordsState = recordsModel.userRecords.observeAsState()
    val isLoading by recordsModel.isLoading.observeAsState(false)
    val error by recordsModel.error.observeAsState()
    // Set by other screens through setInitialItemId and cleared here once the record has been
    // found and opened.
    val initialItemId by recordsModel.initialItemId.collectAsState()

    // Read once per composition of this page; without a stored value the option counts as on.
    val useMedicalRecords = remember {
        SettingsManagerV2.getBooleanOption(activity, SettingType.UseMedicalRecords, true)
    }
    // GUID of the record whose page is shown, and of the record being paid.
    var openedGuid by remember { mutableStateOf<String?>(null) }
    // Non-null while the payment dialog is up; setting it also starts the order request in the
    // effect keyed on it.
    var paymentGuid by remember { mutableStateOf<String?>(null) }
    var showInstallAppDialog by remember { mutableStateOf(false) }

    // The list follows the active patient.
    LaunchedEffect(user) {
        // With no active patient yet, nothing is loaded; the effect runs again when the user flow
        // emits one.
        val patient = user ?: return@LaunchedEffect
        // The state must be stored before the load starts, because the view model's load reads the
        // stored state and would otherwise fall back to the current app user.
        recordsModel.setUserRecordsViewModelState(UserRecordsVMState().apply {
            medorgId = recordsModel.getMedorgId()
            // Branch 0 asks for records from all branches of the clinic.
            branchId = 0
            userId = patient.PatientId
            // The main account's phone is preferred, so a family member's records are requested
            // with the account holder's phone when one is known.
            phone = mainUser?.Phone ?: patient.Phone
            barcode = userModel.getActiveUserBarcode()
        })
        recordsModel.startRecordsLoading(activity)
    }
    // A record asked for from elsewhere (main page, push) opens once it is in the list.
    LaunchedEffect(initialItemId, userRecordsState.value) {
        // Keyed on both the id and the records, so an id that is not yet in the list is checked
        // again after every load and opens as soon as it appears.
        val guid = initialItemId ?: return@LaunchedEffect
        if (userRecordsState.value?.let { findRecord(it, guid) } != null) {
            openedGuid = guid
            // Cleared only after a match; an id that never appears in any section stays pending.
            recordsModel.resetInitialItemId()
        }
    }

    // The Instant passed by the row is not needed here; only the GUID decides which record opens
    // or is paid.
    val onOpen: (Instant, String) -> Unit = { _, guid -> openedGuid = guid }
    val onPay: (Instant, String) -> Unit = { _, guid -> paymentGuid = guid }

    // The order of the record being paid; its payment page opens from the dialog.
    LaunchedEffect(paymentGuid) {
        // If the record is no longer in the loaded sections, no order is created, but the dialog
        // below still shows because it depends only on paymentGuid.
        val guid = paymentGuid ?: return@LaunchedEffect
        val found = userRecordsState.value?.let { findRecord(it, guid) } ?: return@LaunchedEffect
        // The section type found by findRecord goes with the order, so a waiting record and an
        // approved one can be ordered differently.
        consentModel.createReceptionOrder(userModel.activeUser.value!!, guid, found.second.type)
    }
    // Placed before the early return below, so the dialog shows over the record's info page as
    // well as over the list.
    if (paymentGuid != null) {
        PaymentDialog(
            onCancel = { paymentGuid = null },
            showOrderPayment = {
                consentModel.getPaymentIntent()?.let { activity.startActivity(it) }
            }
        )
    }
    // Also placed before the early return, so either the list rows or the info page can raise it.
    if (showInstallAppDialog) InstallAppForOnlineReceptionDialog { showInstallAppDialog = false }

    // Looked up on every recomposition, so the info page shows the latest copy after a reload; if
    // a reload drops the record, opened becomes null and the list returns.
    val opened = openedGuid?.let { guid -> userRecordsState.value?.let { findRecord(it, guid) } }
    if (opened != null) {
        ReceptionRecordInfoPage(
            receptionType = opened.second,
            receptionRecord = opened.first,
            navigateToDocumentView = navigateToDocumentView,
            navigateToEMR = navigateToEMR,
            navigateBack = { openedGuid = null },
            onPaymentClick = { paymentGuid = opened.first.internetEntryGUID },
            onUpdateRecords = { recordsModel.startRecordsLoading(activity) },
            onInstallAppForOnlineReception = { showInstallAppDialog = true },
        )
        // Returning here keeps the list from being composed under the info page; navigateBack
        // clears openedGuid to bring the list back.
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        PageHeader(title = "Мои посещения")
        // Read from the state holder rather than through a delegate, so the same holder can be
        // passed to the row and header builders below.
        val records = userRecordsState.value
        if (records == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // An error replaces the spinner only when no load is running, so a retry shows
                // progress again instead of the old message.
                if (error != null && !isLoading) PrimaryTextError(text = error!!)
                else LoadingIndicator(modifier = Modifier.size(40.dp))
            }
        } else if (records.waiting.isEmpty() && records.approved.isEmpty() && records.history.isEmpty()) {
            // Shown only when all three sections loaded empty, and it offers booking instead of a
            // list.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PrimaryText(text = "У вас пока нет записей на приём")
                PrimaryButtonSmall(text = "Записаться", onClick = onAllReceptionsClick)
            }
        } else {
            // During a reload the old list stays visible, with a small spinner above it.
            if (isLoading) LoadingIndicator(
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.CenterHorizontally)
            )
            // Row order is waiting records with no header, then the upcoming header and approved
            // records, then the history header and past records, then a booking button as the last
            // item.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                val waiting = records.waiting
                val approved = records.approved
                val history = records.history
                // Each row is drawn by building the section's row object and invoking it with the
                // row index.
                items(waiting.size) { index ->
                    with(WaitingRecordItem(waiting, useMedicalRecords, onOpen, onPay, { showInstallAppDialog = true }, userRecordsState)) {
                        invoke(index)
                    }
                }
                // Headers are added only for non-empty sections, so an empty section leaves no
                // title behind.
                if (approved.isNotEmpty()) item {
                    with(UpcomingVisitsHeader(userRecordsState)) { invoke() }
                }
                items(approved.size) { index ->
                    with(ApprovedRecordItem(approved, useMedicalRecords, onOpen, onPay, { showInstallAppDialog = true }, userRecordsState)) {
                        invoke(index)
                    }
                }
                if (history.isNotEmpty()) item {
                    with(HistoryHeader(userRecordsState)) { invoke() }
                }
                items(history.size) { index ->
                    with(HistoryRecordItem(history, useMedicalRecords, onOpen, onPay, { showInstallAppDialog = true }, userRecordsState)) {
                        invoke(index)
                    }
                }
                // Footer item, so the booking button scrolls with the list instead of staying
                // pinned.
                item {
                    Box(modifier = Modifier.padding(20.dp).fillMaxSize(), contentAlignment = Alignment.Center) {
                        PrimaryButtonSmall(text = "Записаться на приём", onClick = onAllReceptionsClick)
                    }
                }
            }
        }
    }
}

/** The record with this GUID and the section it is in. */
private fun findRecord(records: UserRecords, guid: String): Pair<ReceptionRecord, ReceptionRecordType>? {
    // Sections are searched in the order waiting, approved, history; if a GUID sits in more than
    // one, the first section wins and its type is returned.
    records.waiting.firstOrNull { it.internetEntryGUID == guid }?.let { return it to ReceptionRecordType.Waiting }
    records.approved.firstOrNull { it.internetEntryGUID == guid }?.let { return it to ReceptionRecordType.Approved }
    records.history.firstOrNull { it.internetEntryGUID == guid }?.let { return it to ReceptionRecordType.History }
    // Null means the GUID is in no section, for example before the first load or after the record
    // left the list.
    return null
}
