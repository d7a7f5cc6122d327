/*
 * Registers the worker list and worker detail destinations, and sends a chosen worker into the
 * reception record flow. The navigate helpers first prepare the activity-scoped WorkersViewModel,
 * then push a typed route that carries the clinic id read by DataPathDefault plus the branch,
 * doctor and worker ids. Both destinations get their ViewModels with the activity as owner, so
 * they read the state the helpers set before navigating. WorkerRecordContext wraps either screen:
 * when a worker is picked it fills ReceptionRecordViewModel, asks SelectUserViewModel for a user,
 * and only then calls the record callback.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerMapper
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.taxCerts.animatedTransitionComposable
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

fun NavController.navigateToWorkers(branchId: Int, doctorId: Int = 0, navOptions: NavOptions? = null) {
    //clear
    (context as ComponentActivity).let { activity ->
        val vm = ViewModelProvider(activity).get(WorkersViewModel::class)
        // The steps run in a fixed order: reset, then the optional doctor id, then loading the
        // branch. A doctorId of zero or less leaves selectedDoctorId at whatever reset() left.
        with (vm) {
            reset()

            if (doctorId > 0) {
                selectedDoctorId = doctorId
            }
            update(branchId)
        }
    }

    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)

    navigate(WorkerListRoute(clinicId = clinicId, branchId = branchId, doctorId = doctorId), navOptions)
}

fun NavController.navigateToWorkers(navOptions: NavOptions) {
    // Both ids are zero here, so the list screen enables ExitAppBackHandler and Back leaves the
    // app.
    navigateToWorkers(0, 0, navOptions)
}

fun NavController.navigateToWorker(
    branchId: Int = 0,
    doctorId: Int = 0,
    workerId: Int,
    navOptions: NavOptions? = null
) {
    (context as ComponentActivity).let { activity ->
        val vm = ViewModelProvider(activity).get(WorkersViewModel::class)
        // The selected worker is stored before navigating. If it is still null when the detail
        // screen opens, that screen reloads the branch itself.
        vm.setSelectedWorker(workerId)
    }

    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)

    navigate(WorkerRoute(clinicId = clinicId, branchId = branchId, doctorId = doctorId, workerId = workerId), navOptions)
}

@Composable
private fun WorkerRecordContext(
    branchId: Int,
    doctorId: Int,
    navigateToRecord: (Int, Int) -> Unit,
    content: @Composable (onWorkerSelected: (WorkerDataModel) -> Unit) -> Unit
) {
    val activity = LocalContext.current as ComponentActivity
    val workersModel = viewModel<WorkersViewModel>(viewModelStoreOwner = activity)
    val recordModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)
    val selectUserModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = activity)

    val selectedDoctor by workersModel.selectedDoctor.collectAsState()

    content { doctor ->
        with(recordModel) {
            // The values are built on a fresh PredefinedValues. The clear() call on workerDoctors
            // runs before the ids are added, so the list holds only this worker's doctors.
            val values = ReceptionRecordViewModel.PredefinedValues().apply {
                workerDoctors.clear()
                medorgId = doctor.medorgId
                workerId = doctor.workerId
                this.branchId = branchId
                // A doctor already selected in WorkersViewModel takes priority over the route's
                // id. For example, selectedDoctor.id 0 with route doctorId 5 gives 5, while
                // selectedDoctor.id 3 gives 3.
                this.doctorId = if (selectedDoctor.id > 0) selectedDoctor.id else doctorId
                // If doctor.doctors is null, workerDoctors stays empty.
                doctor.doctors?.forEach { workerDoctors.add(it.id) }
            }

            // init() runs before predefinedValues and the setters are assigned.
            init()
            predefinedValues = values
            setBranchId(branchId)
            setSelectedDoctor(selectedDoctor)
            setSelectedWorker(WorkerMapper.modelToHtpp(doctor))
            setDefaultServiceKind()

            // Navigation to the record screen happens only after a user is chosen, and it is
            // posted through runOnUiThread.
            selectUserModel.showSelectUser { user ->
                activity.runOnUiThread {
                    navigateToRecord(doctor.medorgId, branchId)
                }
            }
        }
    }
}

fun NavGraphBuilder.WorkersScreen(
    onBackClick: () -> Unit,
    onRecordClick: (Int, Int) -> Unit,
    onReviewClick: (Int, Int, Int, Int) -> Unit,
) {
    composable<WorkerListRoute> { backStackEntry ->
        val (clinicId, branchId, doctorId) = backStackEntry.toRoute<WorkerListRoute>()
        val activity = LocalContext.current as ComponentActivity
        val workersModel = viewModel<WorkersViewModel>(viewModelStoreOwner = activity)
        val updateFailed = workersModel.isUpdateFailed.collectAsState()
        val workers by workersModel.workers.collectAsState()
        var isFailureShown by remember { mutableStateOf(false) }

        // Back exits the app only on the list reached with no branch and no doctor, as opened by
        // the NavOptions-only overload.
        ExitAppBackHandler(enabled = branchId == 0 && doctorId == 0)

        LaunchedEffect(updateFailed.value, workers) {
            // The failure view appears only when the update failed and the list is empty. A list
            // that is already loaded stays visible after a failed refresh.
            isFailureShown = updateFailed.value && workers.isEmpty()
        }
        LaunchedEffect(updateFailed.value) {
            // This effect is keyed on the failure flag alone, so reset() runs once each time the
            // flag turns true.
            if (updateFailed.value) {
                workersModel.reset()
            }
        }

        WorkerRecordContext(
            branchId = branchId,
            doctorId = doctorId,
            navigateToRecord = onRecordClick,
            content = { onWorkerSelected ->
                WorkersList(
                    clinicId = clinicId,
                    branchId = branchId,
                    showFailure = isFailureShown,
                    onWorkerClick = { worker -> onReviewClick(clinicId, branchId, doctorId, worker.workerId) },
                    onRecordClick = onWorkerSelected
                )
            }
        )
    }

    animatedTransitionComposable<WorkerRoute> { backStackEntry ->
        val (clinicId, branchId, doctorId, workerId) = backStackEntry.toRoute<WorkerRoute>()

        val activity = LocalContext.current as ComponentActivity
        val workersModel = viewModel<WorkersViewModel>(viewModelStoreOwner = activity)
        val worker by workersModel.selectedWorker.collectAsState()
        var selectedFreeDay by remember { mutableStateOf<FreeDay?>(null) }

        // This effect runs whenever the worker changes. Besides the reload, it clears
        // selectedFreeDay so a day picked for one worker does not carry over to another.
        LaunchedEffect(worker) {
            // the worker is not in the loaded list yet, reload the branch
            if (worker == null) {
                if (doctorId > 0) {
                    workersModel.selectedDoctorId = doctorId
                }
                workersModel.update(branchId)
            }
            selectedFreeDay = null
        }

        if (worker != null) {
            // A delegated property cannot be smart-cast, so the non-null value is captured once
            // for the lambdas below.
            val currentWorker = worker!!
            WorkerRecordContext(
                branchId = branchId,
                doctorId = doctorId,
                navigateToRecord = onRecordClick,
                content = { onWorkerSelected ->
                    WorkerDetails(
                        worker = currentWorker,
                        selectedFreeDay = selectedFreeDay,
                        onFreeDaySelected = { selectedFreeDay = it },
                        onRecordClick = { onWorkerSelected(currentWorker) },
                        navigateToMainPage = onBackClick
                    )
                }
            )
        } else {
            // The loading indicator stays up until selectedWorker emits a non-null worker.
            FullScreenLoadingIndicator()
        }
    }
}
