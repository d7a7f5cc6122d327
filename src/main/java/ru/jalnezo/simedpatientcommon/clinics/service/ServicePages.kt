/*
 * Draws the three pages of the services catalogue: the specialty list, the services of one
 * specialty and one service's card. Each page gets its view model with the activity as owner, so
 * these pages, and any code that fills the models before navigating, see the same instances.
 * DoctorServicesPage and ServicePage read what DoctorServicesViewModel already holds rather than
 * loading anything themselves. Taps only call the callbacks, leaving navigation and selection to
 * the caller, and ServicePage shows whatever service was last stored with setSelectedService.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton

/** Price of a service as the catalogue shows it; 0 means the price is not set. */
private fun ServiceModel.priceText(): String =
    if (price > 0) "%.0f ₽".format(price) else "Цена уточняется"

/**
 * The specialties of the clinic (or of one branch) with a search over their names and services.
 */
@Composable
fun ClinicDoctorsPage(
    clinicId: Int,
    branchId: Int,
    callbackOnDocClick: (DoctorModel) -> Unit,
) {
    // The cast assumes the page is hosted in a ComponentActivity; in any other context it throws
    // ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    // Scoped to the activity, so the list and filter outlive this page and are shared with the
    // code that starts the load.
    val model: DoctorsViewModel = viewModel(activity)
    val doctors by model.doctorsFlow.collectAsState()
    val filter by model.filter.collectAsState()

    // navigateToServices starts the load; a screen restored without it loads here.
    LaunchedEffect(clinicId, branchId) {
        // Reruns when clinicId or branchId change, but loads only when nothing is listed and no
        // filter is typed, so coming back to the page keeps the current list.
        if (doctors.isEmpty() && filter.isEmpty()) model.update(branchId)
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)) {
        PageHeader("Услуги")
        // The typed text goes straight into the model's filter flow, so it survives leaving the
        // page and coming back.
        OutlinedTextField(
            value = filter,
            onValueChange = { model.filter.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 5.dp),
            singleLine = true,
            placeholder = { Text("Специальность или услуга") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        // An empty list with an empty filter counts as not yet loaded and shows the spinner; with
        // a filter typed, an empty list shows no rows instead.
        if (doctors.isEmpty() && filter.isEmpty()) {
            FullScreenLoadingIndicator()
        } else {
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Sorted by name for display only, with null names first; the id is the row key,
                // so ids must be unique or LazyColumn throws.
                items(doctors.sortedBy { it.name }, key = { it.id }) { doctor ->
                    Text(
                        text = doctor.name ?: "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { callbackOnDocClick(doctor) }
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        fontSize = 16.sp
                    )
                    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorLine))
                }
            }
        }
    }
}

/**
 * The services of the selected specialty, with a button to its doctors.
 */
@Composable
fun DoctorServicesPage(
    callbackOnWorkersClick: (Int) -> Unit,
    callbackOnServiceClick: (ServiceModel) -> Unit,
    callbackOnBackPress: () -> Unit,
) {
    val activity = LocalContext.current as ComponentActivity
    // The same activity-scoped instance that ServicePage uses, so the doctor picked earlier and
    // the service set on tap are visible there.
    val model: DoctorServicesViewModel = viewModel(activity)
    val doctor by model.selectedDoctor.collectAsState()
    val services by model.services.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val error by model.error.collectAsState()

    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)) {
        // The generic title shows until a doctor is chosen, and also when its name is null.
        PageHeader(doctor?.name ?: "Услуги")
        // Passes the number of loaded services, which is 0 while loading or after an error.
        SecondaryButton(
            text = "Врачи",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 5.dp),
            bordered = true
        ) { callbackOnWorkersClick(services.size) }
        when {
            // The branch order matters: loading wins over a stale error, and an error wins over
            // the empty-list text, which would otherwise also match because a failed load leaves
            // the list cleared.
            isLoading -> FullScreenLoadingIndicator()
            // error is a delegated property, so the compiler cannot smart-cast it after the null
            // check, and !! is needed.
            error != null -> PrimaryTextError(
                text = error!!,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                textAlign = TextAlign.Center
            )
            services.isEmpty() -> Text(
                text = "Нет услуг для записи",
                modifier = Modifier.padding(20.dp)
            )
            else -> LazyColumn(modifier = Modifier.weight(1f)) {
                // Service ids are the row keys and must be unique within one list.
                items(services, key = { it.id }) { service ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { callbackOnServiceClick(service) }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the name take the free width and wrap, keeping the price
                        // at the right edge.
                        Text(text = service.name ?: "", modifier = Modifier.weight(1f), fontSize = 15.sp)
                        Text(text = service.priceText(), fontWeight = FontWeight.Bold)
                    }
                    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorLine))
                }
            }
        }
        // While the list is shown, its weight(1f) keeps this button pinned at the bottom below it.
        GoBackButton(callbackOnBackPress)
    }
}

/**
 * One service of the catalogue: name, price, duration, description and how to prepare, with a
 * button that starts a record to it.
 */
@Composable
fun ServicePage(
    callbackOnBackPress: () -> Unit,
    callbackOnRecord: () -> Unit,
) {
    val activity = LocalContext.current as ComponentActivity
    // Reads the selection stored from DoctorServicesPage; opened without one, the page shows the
    // no-service text.
    val model: DoctorServicesViewModel = viewModel(activity)
    val doctor by model.selectedDoctor.collectAsState()
    val service by model.selectedService.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
    ) {
        PageHeader(doctor?.name ?: "Услуга")
        // A local copy allows smart casts, which delegated state properties don't.
        val current = service
        if (current == null) {
            Text("Услуга не выбрана", modifier = Modifier.padding(20.dp))
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(text = current.name ?: "", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(text = current.priceText(), fontSize = 18.sp)
                // duration is shown as minutes; 0 or less hides the line.
                if (current.duration > 0) {
                    Text(text = "Длительность: ${current.duration} мин.")
                }
                if (!current.description.isNullOrBlank()) {
                    // Turns each literal backslash followed by n in the text into a real line
                    // break; isNullOrBlank above lets the compiler treat description as non-null
                    // here.
                    Text(text = current.description.replace("\\n", "\n"))
                }
                if (!current.message_to_prepare.isNullOrBlank()) {
                    Text(text = "Подготовка:", fontWeight = FontWeight.Bold)
                    Text(text = current.message_to_prepare.replace("\\n", "\n"))
                }
                // The callback gets no arguments; the chosen service stays available from
                // selectedService.
                PrimaryButton(
                    text = "Записаться",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = callbackOnRecord
                )
            }
        }
        // Sits after the content in the same scrolling column, so with a long description it comes
        // into view only after scrolling down.
        GoBackButton(callbackOnBackPress)
    }
}
