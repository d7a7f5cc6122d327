/*
 * Supplies the composable for each wizard step and the loaders run when the wizard starts. All of
 * them share activity-scoped view models, so a choice saved by one step is read by the next.
 * loadReceptionRecord fills the record from presets while raising isRecordStarting, which the
 * start page watches before it moves on. Worker selection loads workers for the clinic, branch and
 * specialty already chosen and stores the pick only on Next. Confirmation runs its own nested
 * navigation between the confirmation page and an identity document page, and on success it
 * formats the booked date before clearing the reception.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.text.SimpleDateFormat
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionPage
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.SetIdentityDocumentContext
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/*
 * The steps of the booking wizard (ReceptionRecordScreen) and what it loads when it starts.
 */

/**
 * The patient the record is for, with his identity document and contract state, and his DMS
 * policies (the DMS payment of the record).
 */
internal fun loadUserAndDms(userModel: UserDataViewModel, dmsModel: DMSViewModel) {
    userModel.reloadActiveUser()
    // activeUser is read straight after reloadActiveUser; DMS policies are requested only if a
    // user is present at that moment, and nothing happens on null.
    userModel.activeUser.value?.let { dmsModel.loadDMSPolicies(it, dmsModel.getMainUserPhone()) }
}

/**
 * Puts the preset levels of the chain (see PredefinedValues) into the record: the clinic and
 * branch of the route, a preset doctor, services and reception kind. A chain started with nothing
 * preset (the main page's button) starts clean. isRecordStarting is true meanwhile.
 */
internal fun loadReceptionRecord(model: ReceptionRecordViewModel, medorgId: Int, branchId: Int) {
    // Raised for the whole fill so startRecordPage keeps waiting. It is lowered only at the end,
    // after every setter below has run.
    model.setRecordStarting(true)
    // Stores a fresh PredefinedValues when none exist, so the preset reads below always have an
    // object.
    if (model.predefinedValues == null) {
        model.setPredefinedValues(ReceptionRecordViewModel.PredefinedValues())
    }
    val preset = model.predefinedValues
    // A preset id wins over the route id only when positive: preset medorgId 0 with route 12 gives
    // 12, and preset 7 gives 7.
    model.setMedorganizationId(if (preset.medorgId > 0) preset.medorgId else medorgId)

    val branch = if (preset.branchId > 0) preset.branchId else branchId
    // Null counts as -1, so the branch is written only when none is stored or the stored id is 0
    // or negative; a positive stored branch is kept.
    if (branch > 0 && (model.branchId.value ?: -1) <= 0) model.setBranchId(branch)
    // The record is created for the chosen branch; a preset one is chosen already.
    if ((model.branchId.value ?: -1) > 0 && model.selectedBranch.value == null) {
        // For example, a stored branchId of 3 with no selected branch yields a selection whose id
        // is 3, with other fields at their defaults.
        model.setSelectedBranch(BranchReceptionRecordModel().apply { id = model.branchId.value!! })
    }
    // As with the branch, a positive doctor id already in the record is not overwritten by the
    // preset.
    if (preset.doctorId > 0 && (model.doctorId.value ?: -1) <= 0) model.setDoctorId(preset.doctorId)
    // Copied into a new ArrayList, so the record's list is a separate object from the preset's
    // list.
    if (preset.services.isNotEmpty() && model.selectedServices.value.isNullOrEmpty()) {
        model.setSelectedServices(ArrayList(preset.services))
    }
    // Only reception_kind 2 sets the remote flag; any other value leaves the flag as it was rather
    // than clearing it.
    if (preset.reception_kind == 2) model.setRemoteFlag(true)
    model.setRecordStarting(false)
}

/**
 * First step: waits until the record is prepared (loadReceptionRecord), then moves on.
 */
@Composable
internal fun startRecordPage(onNext: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val model: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val isRecordStarting by model.isRecordStarting.collectAsState()

    // Keyed on the flag, so onNext fires when it turns false, and at once if it is already false
    // when this page composes.
    LaunchedEffect(isRecordStarting) {
        if (!isRecordStarting) onNext()
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        LoadingIndicator(modifier = Modifier.size(40.dp))
    }
}

@Composable
internal fun selectDoctorPage(activity: ComponentActivity, onNext: () -> Unit, onBack: () -> Unit) {
    val model: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    // A missing clinic id is passed on as 0.
    DoctorSelectionPage(
        clinicId = model.medorganizationId.value ?: 0,
        onNext = onNext,
        onBack = onBack
    )
}

@Composable
internal fun selectServicesPage(onBack: () -> Unit, onNext: () -> Unit) {
    val context = LocalContext.current
    // Read once, as ServiceSelectionFragment does.
    val allowRecordWithoutServices = remember {
        SettingsManagerV2.getBooleanOption(context, SettingType.AllowRecordWithoutServices, true)
    }
    ServiceSelectionPage(
        allowSkip = allowRecordWithoutServices,
        onNavigateBack = onBack,
        onNext = onNext
    )
}

/**
 * The worker of the chosen specialty (and branch). Picking one sets the worker of the record.
 */
@Composable
internal fun selectWorkerPage(onBack: () -> Unit, onNext: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val model: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val workersModel: WorkerSelectionViewModel = viewModel(viewModelStoreOwner = activity)
    val workers by workersModel.workers.collectAsState()
    val isLoading by workersModel.isLoading.collectAsState()
    val error by workersModel.error.collectAsState()
    val page = remember { model.currentPageIndex }
    // The local pick is seeded from the record's worker, so returning to this step shows the
    // earlier choice; the record itself changes only on Next.
    var selected by remember { mutableStateOf(model.selectedWorker.value) }

    // Runs once per entry to this step. Negative branch or specialty ids are raised to 0 before
    // the request, so a branchId of -1 is sent as 0.
    LaunchedEffect(Unit) {
        workersModel.loadWorkers(
            model.medorganizationId.value ?: 0,
            (model.branchId.value ?: 0).coerceAtLeast(0),
            (model.doctorId.value ?: 0).coerceAtLeast(0),
            model.receptionKind
        )
    }

    Column(
        modifier = Modifier
            .padding(bottom = 22.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Going back clears the record's worker, so a worker picked for one specialty is not
        // carried over after the specialty changes.
        RecordPageHeader(page = page, title = "Выбор врача", onNavigateBack = {
            model.setSelectedWorker(null)
            onBack()
        })

        // Loading takes precedence over an error, and an error over an empty list, so only one
        // status is shown at a time.
        if (isLoading) {
            LoadingIndicator(
                modifier = Modifier
                    .size(40.dp)
                    .padding(top = 20.dp)
                    .align(Alignment.CenterHorizontally)
            )
        } else if (error != null) {
            PrimaryTextError(
                text = "Не удалось загрузить список врачей. Проверьте подключение к интернету.",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
            )
        } else if (workers.isEmpty()) {
            PrimaryTextError(
                text = "Нет врачей для записи",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
            )
        } else {
            // Rows are matched by id, so a freshly loaded list still marks the previously chosen
            // worker.
            workers.forEach { worker ->
                WorkerRow(worker, selected?.id == worker.id) { selected = worker }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        // Next also requires the pick to be in the current list, so a worker kept from an earlier
        // visit but missing now leaves the button disabled.
        PrimaryButtonSmall(
            text = "Далее",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = selected != null && workers.any { it.id == selected?.id },
            onClick = {
                model.setSelectedWorker(selected)
                onNext()
            }
        )
    }
}

@Composable
private fun WorkerRow(worker: WorkersHTTPLoader.WORKER, checked: Boolean, onClick: () -> Unit) {
    // The row and its radio button share onClick, so tapping either selects the worker.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = checked,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = colorResource(id = R.color.colorPrimary))
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            PrimaryText(text = worker.name ?: "")
            // Specialization, nearest free day and the prepaid notice each appear only when their
            // data is present.
            worker.specialization?.takeIf { it.isNotBlank() }?.let { SecondaryText(text = it) }
            worker.freeDay?.let {
                SecondaryText(text = "Ближайшая запись: " + DateTimeHelper.fromDate(it).weeklyDate)
            }
            if (worker.onlyPrepaid) SecondaryText(text = "Запись только по предоплате")
        }
    }
}

/**
 * Confirmation step: the confirmation page, and the identity document page that signing may ask
 * for (as RecordConfirmationFragment hosts them). onSuccess gets the date and time booked.
 */
@Composable
internal fun confirmRecordPage(onBack: () -> Unit, onSuccess: (String) -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val model: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    // This controller is separate from the wizard's, so the identity document destination is
    // pushed and popped within this step only.
    val navController = rememberNavController()
    // Unlike the other models it is not tied to the activity; it uses the default view-model owner
    // of this composition.
    val signDocsModel: SignDocsViewModel = viewModel()

    // The two lambdas let signing open the identity document page and close it by popping that
    // destination inclusively.
    SetIdentityDocumentContext(
        { navController.navigate("identity_document") },
        { navController.popBackStack("identity_document", inclusive = true) },
        signDocsModel,
    ) {
        NavHost(navController, startDestination = "confirm") {
            composable("confirm") {
                Card(
                    // No-op click handler keeps touches from passing through the card
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = RecordConfirmationNoOpAction,
                        ),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    // On success the booked date text is read from the model before
                    // clearCurrentReception runs, then handed to onSuccess. Payment is started as
                    // a new activity from the host activity.
                    RecordConfirmationPage(
                        onBack = onBack,
                        onSuccessPayment = {
                            val date = recordDateText(model)
                            model.clearCurrentReception()
                            onSuccess(date)
                        },
                        onPaymentStart = { activity.startActivity(it) },
                        signDocsModel = signDocsModel,
                    )
                }
            }
            composable("identity_document") {
                SignMedIdentityDoc()
            }
        }
    }
}

/** "dd.MM.yyyy в HH:mm" of the record, or the date alone for a record without time. */
private fun recordDateText(model: ReceptionRecordViewModel): String {
    // With no date, an empty string is returned.
    val date = model.selectedReceptionRecordDate.value ?: return ""
    // A year-month-day value is rewritten as day.month.year. A value that fails to parse,
    // including a null result, is caught and shown unchanged.
    val day = try {
        SimpleDateFormat("dd.MM.yyyy", Locale.US).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)!!)
    } catch (e: Exception) {
        date
    }
    // Only the first slot's start is used, so slots starting 10:00 and 10:30 give "day в 10:00".
    val time = model.selectedReceptionRecordTime.value?.firstOrNull()?.time_start
    return if (time.isNullOrBlank()) day else "$day в $time"
}
