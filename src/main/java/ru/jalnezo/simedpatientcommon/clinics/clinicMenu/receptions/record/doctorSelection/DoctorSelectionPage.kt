/*
 * Lets the user pick the reception type (in person or online), a doctor and a clinic branch as one
 * step of the appointment booking flow. Two activity-scoped view models work together here:
 * ReceptionRecordViewModel holds the booking parameters shared with the other steps, and
 * DoctorSelectionViewModel loads the doctor and branch lists and exposes their loading and error
 * flags. Control runs in a chain of effects: the doctor list loads, a doctor is auto-selected,
 * that selection triggers a branch load, and a branch is then auto-selected. The choices live in
 * local state and are written back to the shared model only when "Далее" is pressed, while going
 * back clears them.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.ExtendedDropdownMenu
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoctorSelectionPage(
    clinicId: Int = 0,
    onNext: () -> Unit,
    onBack: () -> Unit,
) {
    // The cast requires the composable to be hosted in a ComponentActivity, and the activity is
    // then used as the view model store owner.
    val context = LocalContext.current as ComponentActivity
    // Scoping to the activity gives every booking page the same instances, so values set here
    // survive the move to the next page.
    val paramsModel: ReceptionRecordViewModel = viewModel(context)
    val model: DoctorSelectionViewModel = viewModel(context)
    
    // Подписываемся на состояния модели
    val doctors by model.doctors.collectAsState()
    // These flows come from DoctorSelectionViewModel; the branch dropdown below takes the flows
    // themselves rather than these collected values.
    val branches by model.branches.collectAsState()
    val isDoctorsLoading by model.isDoctorsLoading.collectAsState()
    val isBranchesLoading by model.isBranchesLoading.collectAsState()
    val doctorsError by model.doctorsError.collectAsState()

    // Defaults to false (in person) until the LiveData has a value.
    val isOnline by paramsModel.remoteFlag.observeAsState(false)
    val worker by paramsModel.selectedWorker.observeAsState()

    // Состояния UI
    var doctorMenuExpanded by remember { mutableStateOf(false) }
    // Starting from the values already in the shared model restores the earlier pick when the user
    // returns to this page.
    var selectedDoctor by remember { mutableStateOf(paramsModel.selectedDoctor.value) }
    var selectedBranch by remember { mutableStateOf(paramsModel.selectedBranch.value) }
    // Stays false until the first doctor list has finished loading, which keeps the reload effects
    // below from firing during the first composition.
    var initialLoadPerformed by remember { mutableStateOf(false) }

    // Определяем, есть ли только одно отделение в клинике
    val isOnlyOneBranch = remember {
        // Computed once with no keys; if the clinic is not found, the comparison with null is
        // false and the branch picker is shown.
        ClinicRepository.getInstance(context).getClinic(clinicId)?.branches?.size == 1
    }

    // Текущая страница (на которой находится этот экран)
    val title = "Выбор специальности"
    val page = remember { paramsModel.currentPageIndex }

    // Функция возврата на предыдущий экран
    val goBack: () -> Unit = remember {
        {
            // Clears the doctor, branch and online choices in the shared model, using -1 for the
            // ids, and resets the list model so the next visit starts fresh.
            paramsModel.setSelectedDoctor(null)
            paramsModel.setSelectedBranch(null)
            paramsModel.setDoctorId(-1)
            paramsModel.setBranchId(-1)
            paramsModel.setRemoteFlag(false)
            model.reset()
            onBack()
        }
    }

    // Функция загрузки списка врачей
    val loadDoctors: () -> Unit = {
        // Определяем ID отделения для запроса (если оно уже выбрано или предопределено)
        val branchIdToLoad = if (paramsModel.predefinedValues.branchId > 0) {
            // With a predefined branch the request uses the current selection, or the predefined
            // id if nothing is selected yet; for example, predefined 7 and nothing selected gives
            // 7, and a selected branch 3 gives 3.
            selectedBranch?.id ?: paramsModel.predefinedValues.branchId.coerceAtLeast(0)
        } else {
            0 // Загружаем врачей сразу по всей клинике
        }

        model.loadDoctors(
            clinicId,
            branchIdToLoad,
            paramsModel.receptionKind,
            paramsModel.serviceKind,
            worker
        )
    }

    // --- Загрузка данных при инициализации экрана ---
    LaunchedEffect(Unit) {
        // Runs once per entry into the composition.
        loadDoctors()
    }

    // --- Реакция на изменение способа записи ---
    LaunchedEffect(isOnline) {
        // Загружаем врачей заново только если это не первая загрузка
        if (initialLoadPerformed) {
            // A change of the online flag can change which doctors are offered, so the list is
            // fetched again.
            loadDoctors()
        }
    }

    // --- Реакция на изменение выбора отделения ---
    LaunchedEffect(selectedBranch) {
        // Загружаем врачей заново только если:
        // 1. Это не первая загрузка
        // 2. Отделение задано в предопределенных значениях
        if (initialLoadPerformed && paramsModel.predefinedValues.branchId > 0) {
            // Branches only narrow the doctor query when one is predefined; otherwise the list
            // always covers the whole clinic (id 0), and a branch change needs no reload.
            loadDoctors()
        }
    }

    // --- Реакция на завершение загрузки врачей ---
    LaunchedEffect(isDoctorsLoading) {
        // Runs each time loading ends, including the first composition if the flag starts as
        // false.
        if (!isDoctorsLoading) {
            // Автовыбор первого врача при загрузке списка или сохраняем текущий, если он был
            val doctorToSelect = if (doctors.isNotEmpty()) {
                // Keeps the previous doctor if its id is still in the list, otherwise takes the
                // first; for example, a selection with id 5 and ids [2, 5] keeps 5, while [2, 3]
                // gives 2.
                selectedDoctor?.let { sd ->
                    doctors.find { it.id == sd.id } ?: doctors.first()
                } ?: doctors.first()
            } else {
                // Если список врачей пустой, то скорее всего и список отделений будет пустым
                model.setBranchesNoData()
                // With no doctors there is nothing to load branches for, so the branch list is
                // marked empty and the selection becomes null.
                null
            }
            
            // Если выбранный врач остался прежним, заново загружаем для него список отделений
            doctorToSelect?.let { docToSelect ->
                if (selectedDoctor != null && docToSelect.id == selectedDoctor?.id) {
                    // Это означает, что мы вернулись к тому же врачу, что и был
                    model.loadBranches(clinicId, docToSelect.id, paramsModel.receptionKind, worker)
                }
            }

            // The doctor is assigned before the flag is set in the same block, so on the next
            // recomposition the selectedDoctor effect restarts and sees the flag as true, which
            // starts the branch load for the auto-selected doctor.
            selectedDoctor = doctorToSelect
            initialLoadPerformed = true
        }
    }

    // --- Реакция на завершение загрузки отделений ---
    LaunchedEffect(isBranchesLoading) {
        // Every time branch loading ends, the branch selection is resolved again against the new
        // list.
        if (!isBranchesLoading) {
            selectedBranch = if (selectedBranch == null) {
                // With no current choice, the predefined branch is preferred and the first one is
                // the fallback; an empty list gives null, which disables "Далее".
                branches.find { it.id == paramsModel.predefinedValues.branchId } ?: branches.getOrNull(0)
            } else {
                // Keeps the current branch only if the new list still has its id.
                branches.find { it.id == selectedBranch?.id } ?: branches.getOrNull(0)
            }
        }
    }

    // --- Реакция на изменение выбранного врача ---
    LaunchedEffect(selectedDoctor) {
        // Загружаем отделения, когда врач выбран
        if (initialLoadPerformed) {
             selectedDoctor?.let {
                 // Each time a different doctor is selected, the branches are fetched for that
                 // doctor under the current reception kind and worker.
                 model.loadBranches(clinicId, it.id, paramsModel.receptionKind, worker)
             }
        }
    }
    
    // Системная кнопка "Назад" отключена
    BackHandler(enabled = false) {
       // goBack is reached only through the header's back arrow, because this handler never
       // intercepts the system back button.
       goBack()
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Заголовок страницы
        RecordPageHeader(
            page = page,
            title = title,
            modifier = if (page == 1) Modifier.padding(vertical = 16.dp) else Modifier,
            onNavigateBack = goBack
        )

        // --- Блок выбора типа приёма (Offline/Online) ---
        Column(
            modifier = Modifier
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The worker's name is shown only once the LiveData holds a value.
            worker?.let { w ->
                Text(text = w.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Text(text = "Выберите тип приёма:", color = colorResource(R.color.colorBlackText))

            // The string resource ids serve as item keys, so a selection is compared with the
            // online id to set the remote flag.
            val types = listOf(R.string.reception_kind_offline, R.string.reception_kind_online)
            RadioButtonGroup(
                items = types,
                enabled = true,
                onSelect = {
                    paramsModel.setRemoteFlag(it == R.string.reception_kind_online)
                    
                     // Сбрасываем выбор отделения, 
                     // если пользователь не фиксировал его заранее в предопределенных значениях
                     if (paramsModel.predefinedValues.branchId <= 0) {
                         // With no predefined branch the old choice may not fit the new reception
                         // type, so it is cleared, and the next branch load picks the first branch
                         // instead.
                         selectedBranch = null 
                     }
                },
                selectedItem = if (isOnline) R.string.reception_kind_online else R.string.reception_kind_offline
            )
        }

        // --- Блок выбора врача ---
        Column(
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "Выберите специалиста, к которому желаете записаться на приём:", color = colorResource(R.color.colorBlackText))

            // An error takes priority over the empty message, and the empty message appears only
            // after loading has finished, so an empty list during loading still shows the dropdown
            // with its spinner.
            if (doctorsError != null) {
                // Показываем ошибку загрузки врачей
                PrimaryTextError(
                    text = "Не удалось загрузить список специальностей. Проверьте подключение к интернету."
                )
            } else if (!isDoctorsLoading && doctors.isEmpty()) {
                // Показываем сообщение об отсутствии врачей
                 PrimaryTextError(
                    text = "Нет доступных специалистов"
                )
            } else {
                // Показываем список врачей
                ExposedDropdownMenuBox(
                    expanded = doctorMenuExpanded,
                    onExpandedChange = { 
                        if (!isDoctorsLoading) { // Не открываем, если грузится
                            // Toggling is ignored during a load, so the menu cannot open over a
                            // list that is being replaced.
                            doctorMenuExpanded = !doctorMenuExpanded 
                        }
                    }
                ) {
                    // Read-only field that works only as the menu anchor; the text comes from the
                    // selected doctor, not from typing.
                    TextEdit(
                        value = selectedDoctor?.name ?: "",
                        onValueChange = { /* Не используется */ },
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        enabled = !isDoctorsLoading, // Блокируем во время загрузки
                        backgroundColor = Color.Transparent,
                        verticalAlignment = Alignment.CenterVertically,
                        readOnly = true,
                        leadingIcon = {
                            Icon(Icons.Filled.Person, contentDescription = null)
                        },
                        trailingIcon = {
                            if (isDoctorsLoading) {
                                LoadingIndicator() // Показываем индикатор в меню
                            } else {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = doctorMenuExpanded)
                            }
                        },
                        contentPadding = PaddingValues(10.dp)
                    )
                    ExposedDropdownMenu(
                        expanded = doctorMenuExpanded,
                        onDismissRequest = { doctorMenuExpanded = false },
                        modifier = Modifier.cropDropdown(doctors)
                    ) {
                        doctors.forEach { doctor: DoctorModel ->
                            Text(
                                text = doctor.name,
                                modifier = Modifier
                                    .clickable {
                                        // This new selection restarts the selectedDoctor effect,
                                        // which loads branches for this doctor.
                                        selectedDoctor = doctor
                                        doctorMenuExpanded = false
                                        // Clearing the branch lets the branch-loading effect
                                        // choose the predefined or first branch of the new list
                                        // rather than keep one that may not apply.
                                        if (paramsModel.predefinedValues.branchId <= 0) {
                                            selectedBranch = null
                                        }
                                    }
                                    .padding(horizontal = 10.dp)
                            )
                        }
                    }
                }
            }

            // --- Блок выбора клиники (Branch Selection) ---
            if (!isOnlyOneBranch) {
                // Hidden when the clinic has exactly one branch; the selection is still resolved
                // by the effects above.
                Text(
                    text = "Выберите клинику, в которую желаете записаться на приём:",
                    color = colorResource(R.color.colorBlackText)
                )
                // Используем ExtendedDropdownMenu для показа ошибок и индикатора
                ExtendedDropdownMenu(
                    items = model.branches,
                    error = model.branchesError,
                    isLoading = model.isBranchesLoading, // Используем isBranchesLoading
                    selectedItem = selectedBranch?.name ?: "",
                    getItemName = { it.name },
                    onChange = { selectedBranch = it },
                    label = "Выберите клинику",
                    parentLoading = isDoctorsLoading, // Зависит от загрузки врача
                    mustWait = isDoctorsLoading || doctors.isNotEmpty(),
                    noDataText = "Нет доступных клиник",
                    errorText = "Не удалось загрузить список клиник. Проверьте подключение к интернету.",
                    contentPadding = PaddingValues(10.dp)
                )
            }

            // Weighted spacer pushes the button to the bottom of the column's available height.
            Spacer(modifier = Modifier.weight(1f))

            // Кнопка "Далее" - активна, только если отделение И врач выбраны
            val nextEnabled = selectedBranch != null && selectedDoctor != null
            // Enabled only when both a branch and a doctor are selected.
            PrimaryButtonSmall(
                text = "Далее",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally),
                enabled = nextEnabled,
                onClick = {
                    // Доп. проверка
                    if(isDoctorsLoading || isBranchesLoading) {
                         // Shows a toast and saves nothing while either list is still loading,
                         // since a selection may be about to change.
                         context.runOnUiThread { Toast.makeText(context, "Дождитесь окончания загрузки", Toast.LENGTH_LONG).show() }
                         // Leaves the click lambda without calling onNext.
                         return@PrimaryButtonSmall
                    }
                    paramsModel.setSelectedBranch(selectedBranch)
                    paramsModel.setBranchId(selectedBranch?.id ?: 0)
                    paramsModel.setSelectedDoctor(selectedDoctor)
                    paramsModel.setDoctorId(selectedDoctor?.id ?: 0)
                    onNext()
                }
            )
        }
    }
}
