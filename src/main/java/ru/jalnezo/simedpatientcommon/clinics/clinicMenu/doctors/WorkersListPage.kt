/*
 * Shows a clinic branch's workers under a header with the branch name and a doctor selector,
 * reading all list data from a WorkersViewModel and user data from a UserDataViewModel. The
 * composable collects the view model's flows (doctors, workers, error, selected doctor, loading
 * flags) and recomposes as they change. Choosing a doctor hands the id back to the view model and
 * scrolls the list to the top. Row taps and record taps are forwarded to the caller's callbacks.
 * WorkersList chooses between this page and a plain failure text.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.service.ListBottom
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

/**
 * Both view models are looked up with the activity as their owner, so they are shared by any
 * screen in the same activity. When isLoading is true the list is not composed at all and only the
 * loading overlay shows.
 */
@Composable
fun WorkersListPage(
    clinicId: Int,
    branchId: Int,
    pageIndex: Int,
    isLoading: Boolean,
    onRecord: (WorkerDataModel) -> Unit,
    onShowWorker: (WorkerDataModel) -> Unit
) {
    // The cast throws a ClassCastException if the composition is not hosted directly by a
    // ComponentActivity.
    val context = LocalContext.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(context)
    val model = viewModel<WorkersViewModel>(context)
    val state = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // The remember has no keys, so the clinic is read once when this composable enters
    // composition. Later changes to branchId or to defaultClinic are not picked up. A branchId of
    // 0 means no clinic data, which hides the branch row below.
    val data = remember {
        if (branchId == 0) null
        else ClinicRepository.getInstance(context).defaultClinic.value
    }

    // One service instance is kept for the lifetime of this composition and handed to every
    // WorkerItem.
    val service = remember { ApiClient.getService(context) }

    val activeUser by userModel.activeUser.collectAsState()

    var expanded by remember {
        mutableStateOf(false)
    }

    val doctors by model.doctors.collectAsState()
    val displayedWorkers by model.filteredWorkers.collectAsState()
    val loadingError by model.error.collectAsState()
    val selectedDoctor by model.selectedDoctor.collectAsState()
    val isWorkersLoading by model.isWorkersLoading.collectAsState()
    val isDoctorsLoading by model.isDoctorsLoading.collectAsState()
    // The selector is usable only after the doctors have loaded and while no error is set.
    val isDoctorsSelectEnabled = !isDoctorsLoading && loadingError == null

    // The active user is collected above, before this check, so recomposition still runs when it
    // becomes non-null and the page then replaces the indicator.
    if (activeUser == null)
        return FullScreenLoadingIndicator()

    // A clickable with no indication and an empty handler takes taps on the page background, so
    // they do not reach content underneath, and it draws no ripple.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                remember { MutableInteractionSource() }, null, onClick = { }
            )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
        ) {
            PageHeader("Врачи")
            Column(
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(horizontal = 15.dp, vertical = 10.dp)
            ) {
                if (data != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Image(
                            painter = painterResource(R.drawable.logo_small),
                            contentDescription = null,
                            modifier = Modifier
                                .size(21.dp)
                        )
                        // If no branch in the clinic matches branchId, the name falls back to an
                        // empty string.
                        Text(
                            text = data.branches.find { it.branchId == branchId }?.name
                                ?: "",
                            fontSize = 16.sp
                        )
                    }
                }
                // Toggling is ignored while the selector is disabled, so taps made during loading
                // or after an error never open the menu.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = {
                        if (isDoctorsSelectEnabled)
                            expanded = !expanded
                    }
                ) {
                    // The field is read-only and its change handler does nothing, so the displayed
                    // name changes only through selectedDoctor in the view model.
                    TextEdit(
                        value = selectedDoctor.name,
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        onChanged = { },
                        isReadOnly = true,
                        enabled = isDoctorsSelectEnabled,
                        backgroundColor = Color.Transparent,
                        verticalAlignment = Alignment.CenterVertically,
                        leadingIcon = { },
                        trailingIcon = {
                            if (isDoctorsLoading) {
                                LoadingIndicator()
                            } else {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                            }
                        },
                        contentPadding = PaddingValues(10.dp),
                    )
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.cropDropdown(doctors)
                    ) {
                        // Each item closes the menu first, then passes the id to the view model,
                        // then resets the scroll. The scroll needs the coroutine scope because
                        // scrollToItem is a suspend function.
                        doctors.forEach { doctor ->
                            DropdownMenuItem(
                                modifier = Modifier
                                    .background(Color.White),
                                text = { DropdownItemContent(doctor) },
                                onClick = {
                                    expanded = false
                                    model.setSelectedDoctorId(doctor.id)
                                    coroutineScope.launch { state.scrollToItem(0) }
                                }
                            )
                            HorizontalDivider(
                                thickness = 1.dp,
                                color = colorResource(R.color.colorDisabled)
                            )
                        }
                    }
                }
            }
            ListBorder()
            if (loadingError == null) {
                Box(contentAlignment = Alignment.TopStart) {
                    if (!isLoading) {
                        LazyColumn(state = state) {
                            // Rows are keyed by workerId, so scroll position and item state follow
                            // each worker when the list changes. Compose rejects duplicate keys,
                            // so every workerId in the list must be unique.
                            items(
                                displayedWorkers,
                                key = { it.workerId }
                            ) { workerModel ->
                                WorkerItem(model = workerModel,
                                    currentBranchId = branchId,
                                    doctorId = if (selectedDoctor.id < 0) 0 else selectedDoctor.id,
                                    service = service,
                                    onRecord = onRecord,
                                    onShowWorker = remember(onShowWorker) {
                                        // The wrapper built by workerShowHandler is created again
                                        // only when the onShowWorker callback itself changes, so
                                        // rows do not get a new lambda on every recomposition.
                                        workerShowHandler(
                                            onShowWorker
                                        )
                                    })
                                HorizontalDivider(
                                    thickness = 1.dp,
                                    color = colorResource(R.color.colorDisabled)
                                )
                            }
                            // The footer is added only after the workers have finished loading, so
                            // it never shows under a list that is still partial.
                            if (!isWorkersLoading) {
                                item {
                                    workersListFooter(clinicId, branchId)
                                }
                            }
                        }
                    }

                    // The indicator is drawn after the list inside the same Box, so it covers the
                    // list. When isLoading is set, it is shown by itself because the list is
                    // skipped.
                    if (isWorkersLoading || isLoading) {
                        FullScreenLoadingIndicator()
                    }
                }
            } else {
                // A loading error replaces both the list and the loading overlay.
                PrimaryTextError(
                    text = "Не удалось загрузить список врачей. Попробуйте повторить позднее",
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    textAlign = TextAlign.Center
                )
            }
            // The bottom piece is drawn below either the list or the error text.
            ListBottom()
        }
    }
}

/**
 * The workers list of the workers screen: WorkersListPage, or a failure text when the branch could
 * not be loaded and nothing is shown yet.
 */
@Composable
fun WorkersList(
    clinicId: Int,
    branchId: Int,
    showFailure: Boolean,
    onWorkerClick: (WorkerDataModel) -> Unit,
    onRecordClick: (WorkerDataModel) -> Unit,
) {
    // When showFailure is set, WorkersListPage is not composed, so none of its view model lookups
    // or flow collections run.
    if (showFailure) {
        PrimaryTextError(
            text = "Не удалось загрузить список врачей. Попробуйте повторить позднее",
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            textAlign = TextAlign.Center
        )
    } else {
        // A fixed isLoading of false leaves the view model's own loading flags as the only source
        // of the loading overlay.
        WorkersListPage(
            clinicId = clinicId,
            branchId = branchId,
            pageIndex = 0,
            isLoading = false,
            onRecord = onRecordClick,
            onShowWorker = onWorkerClick
        )
    }
}
