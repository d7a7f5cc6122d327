package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun ServicePrepareDialog(
        services: List<ServiceModel>,
        onDismiss: () -> Unit,
        onAccept: () -> Unit
) {
    val ready = remember { mutableStateOf(false) }

    // the accept button unlocks two seconds after the dialog is shown
    LaunchedEffect(Unit) {
        delay(2000)
        ready.value = true
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(modifier = Modifier
                .padding(horizontal = 15.dp)
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 2 / 3).dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                services.forEach { service ->
                    Text(text = service.name)
                    Text(text = service.message_to_prepare ?: "")
                }
                PrimaryButtonSmall(text = "Понятно",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        enabled = ready.value,
                        onClick = onAccept)
            }
        }
    }
}

@Composable
fun ServiceSelectionPage(
        allowSkip: Boolean = false,
        onNavigateBack: () -> Unit,
        onNext: () -> Unit
) {
    val context = LocalContext.current
    // Scoped to the activity, so the selection is shared with the other steps of the record flow.
    val model: ReceptionRecordViewModel = viewModel(LocalContext.current as ComponentActivity)
    val api = remember { ApiClient.getService(context) }

    val services = remember { mutableStateOf<List<ServiceModel>?>(null) }
    val servicesLoadError = remember { mutableStateOf<String?>(null) }
    // Holds service ids, and they are resolved to models through the loaded list.
    val selectedServices = remember { mutableStateListOf<Int>() }
    val selectedServicesToPrepare = remember { mutableStateListOf<ServiceModel>() }
    val selectedWorker = model.selectedWorker.observeAsState()
    val needPrepare = remember { mutableStateOf(false) }
    val prepareMessage = remember { mutableStateOf<AnnotatedString?>(null) }
    val showPrepareDialog = remember { mutableStateOf(false) }
    val nextBtnEnabled = remember { mutableStateOf(false) }

    fun getSelectedServices(): List<ServiceModel> {
        // Throws if an id is missing from the loaded list. Ids only enter the selection from that
        // list or after being checked against it.
        return selectedServices.map { id -> services.value!!.find { it.id == id }!! }
    }

    LaunchedEffect(Unit) {
        try {
            // A missing id in the view model throws here too, and the catch below turns it into
            // the load error message.
            services.value = api.getServices(
                    model.medorganizationId.value!!,
                    model.doctorId.value!!,
                    // -1 is the model's "not chosen"; the server takes 0 for that
                    branchId = model.branchId.value!!.coerceAtLeast(0),
                    workId = model.workerId.value!!.coerceAtLeast(0),
                    reception_kind = model.receptionKind
            )

            // A selection kept in the view model is restored, limited to services still offered.
            // Predefined values apply only when nothing was restored.
            model.selectedServices?.value?.forEach {
                if (services.value!!.any { service -> service.id == it.id })
                    selectedServices.add(it.id)
            }

            if (selectedServices.isEmpty()) {
                model.predefinedValues?.services?.forEach {
                    if (services.value!!.any { service -> service.id == it.id })
                        selectedServices.add(it.id)
                }
            }

        } catch (ex: Exception) {
            servicesLoadError.value = "Невозможно загрузить список услуг. Попробуйте повторить позднее."
            Log.e("ServiceSelection", ex.toString())
        }
    }

    // Keyed on the count only, which every add or remove changes. It also runs once with an empty
    // selection before loading finishes, and getSelectedServices then returns an empty list
    // without touching services.
    LaunchedEffect(selectedServices.size) {
        val prepareServiceTime = getSelectedServices()
                .foldRight(Pair(0, null as ServiceModel?)) { service, acc ->
                    if (service.day_to_prepare > acc.first) {
                        Pair(service.day_to_prepare, service)
                    } else {
                        acc
                    }
                }

        // Booking is blocked when preparation needs at least as many days as remain before the
        // reception. For example, 3 prep days against daysToReception 2 blocks it.
        if (prepareServiceTime.first > 0 && prepareServiceTime.first >= model.daysToReception) {
            val receptionDate = DateTimeHelper.fromTimestamp(
                    DateUtils.getCurrentDate().time + (prepareServiceTime.first + 1) * 24 * 60 * 60 * 1000L
            )
            prepareMessage.value = buildAnnotatedString {
                append("Процедура ${prepareServiceTime.second?.name} требует проведения ")
                if (prepareServiceTime.second?.message_to_prepare != null) {
                    // The annotation carries the service id as text, and the click handler parses
                    // it back with toInt.
                    pushStringAnnotation(tag = "details", annotation = prepareServiceTime.second!!.id.toString())
                    withStyle(style = SpanStyle(color = Color(ContextCompat.getColor(context, R.color.colorPrimary)))) {
                        append("специальной подготовки")
                    }
                    // Closes the annotation so only the highlighted phrase is clickable.
                    pop()
                } else {
                    append("специальной подготовки")
                }
                append(". Записаться на нее можно не ранее ${receptionDate.weeklyDate}.")
            }
            needPrepare.value = true
            // Next stays disabled for as long as the warning is shown.
            nextBtnEnabled.value = false
        } else {
            needPrepare.value = false
            nextBtnEnabled.value = selectedServices.isNotEmpty()
        }
    }

    if (showPrepareDialog.value) {
        // Accept only moves on when Next is enabled. When the dialog was opened from the warning
        // link, Next is disabled, so accepting just closes it.
        ServicePrepareDialog(selectedServicesToPrepare,
                onDismiss = { showPrepareDialog.value = false },
                onAccept = {
                    showPrepareDialog.value = false
                    if (nextBtnEnabled.value) {
                        model.setSelectedServices(getSelectedServices())
                        onNext()
                    }
                })
    }

    Column(modifier = Modifier.padding(bottom = 22.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
        RecordPageHeader(page = 4, title = "Выбор услуги", onNavigateBack = onNavigateBack)

        // Skipping needs permission from the caller and a known worker that is not onlyPrepaid. It
        // stores an empty list and sets the no-services flag.
        if (allowSkip && selectedWorker.value != null && !selectedWorker.value!!.onlyPrepaid) {
            SecondaryButton(text = "Выбрать услугу позже",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    onClick = {
                        model.setSelectedServices(arrayListOf())
                        model.setNoServicesFlag(true)
                        onNext()
                    })
        }

        if (servicesLoadError.value != null) {
            PrimaryTextError(servicesLoadError.value!!)
        } else if (services.value == null) {
            LoadingIndicator(modifier = Modifier
                    .size(40.dp)
                    .padding(top = 20.dp)
                    .align(Alignment.CenterHorizontally))
        } else {
            // Turns off the minimum touch-target size, so checkboxes are not padded out and the
            // rows stay compact.
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                Column(modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
                        horizontalAlignment = Alignment.Start) {
                    services.value?.forEach { service ->
                        Row(modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = {
                                            if (selectedServices.contains(service.id))
                                                selectedServices.remove(service.id)
                                            else
                                                selectedServices.add(service.id)
                                        }
                                ),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = selectedServices.contains(service.id),
                                    onCheckedChange = { checked ->
                                        if (checked)
                                            selectedServices.add(service.id)
                                        else
                                            selectedServices.remove(service.id)
                                    },
                                    colors = CheckboxDefaults.colors(checkedColor = colorResource(id = R.color.colorPrimary)))
                            Spacer(modifier = Modifier.width(dimensionResource(id = R.dimen.default_control_padding)))
                            Text(text =
                            if (service.price > 0.0)
                                "${service.name} - ${String.format(Locale.US, "%.2f", service.price)} ₽"
                            else
                                service.name
                            )
                        }
                    }
                }
            }
        }


        AnimatedVisibility(visible = needPrepare.value) {
            // Safe to force here because needPrepare becomes true only after prepareMessage is
            // set, and the message is never cleared afterwards. That keeps it non-null during the
            // exit animation as well.
            ClickableText(text = prepareMessage.value!!,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                    style = TextStyle(color = colorResource(id = R.color.colorWarning)),
                    onClick = { offset ->
                        prepareMessage.value!!
                                .getStringAnnotations(tag = "details", start = offset, end = offset)
                                .firstOrNull()?.let { annotation ->
                                    selectedServicesToPrepare.clear()
                                    services.value?.firstOrNull { it.id == annotation.item.toInt() }?.let {
                                        selectedServicesToPrepare.add(it)
                                    }
                                    // The dialog opens even if the id no longer matches a loaded
                                    // service, and it then lists nothing.
                                    showPrepareDialog.value = true
                                }
                    }
            )
        }

        PrimaryButtonSmall(text = "Далее",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = nextBtnEnabled.value,
                onClick = {
                    if (services.value != null) {
                        val selectedServices = getSelectedServices()

                        selectedServicesToPrepare.clear()
                        // Only services that have preparation text go into the dialog. With none,
                        // the page moves on straight away.
                        selectedServicesToPrepare.addAll(selectedServices.filter { it.message_to_prepare != null })

                        if (selectedServicesToPrepare.isEmpty()) {
                            model.setSelectedServices(selectedServices)
                            onNext()
                        } else {
                            showPrepareDialog.value = true
                        }
                    }
                })

    }
}
