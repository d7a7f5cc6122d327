/*
 * A Compose step of the booking flow that picks a free date and one free time cell for the worker
 * chosen earlier. It reads the earlier choices from the activity-scoped booking model and builds
 * each schedule request from them. A first request covers today through one year ahead and yields
 * the sorted free dates. A second request runs for each chosen date and yields that day's cells.
 * Earlier choices kept in the model are restored when the page opens, and both choices are written
 * back only when Next is pressed.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.dateTimeSelection.ReceptionTimesHTTPLoader
import ru.jalnezo.simedpatientcommon.controls.dateTimeRecordView.DateTimeRecordView
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Date and time step of the record chain, the Compose form of DateTimeSelectionFragment: the free
 * dates of the chosen worker from today through one year ahead, then the free cells of the chosen
 * date. The choice goes into the activity-scoped ReceptionRecordViewModel only when Next is pressed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DateTimeSelectionPage(
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    val context = LocalContext.current as ComponentActivity
    val model: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = context)
    // Captured once when the page is first composed; later changes to the model's index do not
    // reach this header.
    val page = remember { model.currentPageIndex }

    // Fixed-width, zero-padded dates in the US locale, so the strings compare in date order and
    // suit the request format.
    val df = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    var freeDates by remember { mutableStateOf<List<String>?>(null) }
    var datesError by remember { mutableStateOf(false) }
    // Starts from the date kept in the model, so coming back to this step shows the earlier choice.
    var selectedDate by remember { mutableStateOf(model.selectedReceptionRecordDate.value) }
    var times by remember { mutableStateOf<List<DateTimeRecordView.DateTimeReceptionRecordCell>?>(null) }
    var timesLoading by remember { mutableStateOf(false) }
    // Restored from the model once, so a return to this step keeps the earlier cell selected if it
    // is still free.
    val selectedTimes = remember {
        mutableStateListOf<DateTimeRecordView.DateTimeReceptionRecordCell>().apply {
            model.selectedReceptionRecordTime.value?.let { addAll(it) }
        }
    }

    fun request(dateStart: String, dateEnd: String) = ReceptionTimesHTTPLoader.ReceptionTimesRequestModel().apply {
        // -1 is the model's "not chosen"; the server takes 0 for that
        medorg_id = model.medorganizationId.value ?: 0
        // A negative id becomes 0: for example, a branch id of -1 is sent as 0, and 3 is sent as
        // 3.
        branch_id = (model.branchId.value ?: 0).coerceAtLeast(0)
        doctor_id = (model.doctorId.value ?: 0).coerceAtLeast(0)
        worker_id = (model.workerId.value ?: 0).coerceAtLeast(0)
        reception_kind = model.receptionKind
        date_start = dateStart
        date_end = dateEnd
    }

    // The network call runs on the IO dispatcher, so the effects can call it without blocking the
    // main thread.
    suspend fun post(request: ReceptionTimesHTTPLoader.ReceptionTimesRequestModel) = withContext(Dispatchers.IO) {
        // The endpoint is the configured server address plus the schedule path from resources.
        val url = DataPathDefault.getServerUrl(context) + context.getString(R.string.reception_times)
        HttpHelper<ReceptionTimesHTTPLoader.ReceptionTimesResponseModel>()
            .SendPost(url, request, ReceptionTimesHTTPLoader.ReceptionTimesResponseModel::class.java)
    }

    // Free dates: a date counts when any of its cells is free (only the first worker's schedule
    // is read, as in the fragment). An earliest record date (services that need preparation)
    // drops the dates before it.
    LaunchedEffect(Unit) {
        try {
            val today = Calendar.getInstance()
            // Cloned before adding a year, so today stays unchanged for the start of the range.
            val end = (today.clone() as Calendar).apply { add(Calendar.YEAR, 1) }
            val response = post(request(df.format(today.time), df.format(end.time)))
            // Formatted the same way as the dates below, so the plain string comparison works.
            val minDate = model.minRecordDate?.let { df.format(it.calendar.time) }
            // A sorted set removes repeated dates and keeps them in order, so the row shows them
            // earliest first.
            val dates = sortedSetOf<String>()
            if (response.exception == null && response.data != null && response.data.workers != null
                && response.data.workers.isNotEmpty()) {
                for (s in response.data.workers[0].schedule ?: emptyList()) {
                    if (s.cells?.any { it.free } == true) {
                        // Schedule dates may carry a time part; the first ten characters are the
                        // date.
                        val date = s.date.take(10)
                        // With an earliest date set, the string test drops any earlier date and
                        // keeps that date itself.
                        if (minDate == null || date >= minDate) dates.add(date)
                    }
                }
            } else {
                // The error flag is set only when the call threw. A reply with no workers leaves
                // it off, so the page says there are no free dates rather than reporting a
                // failure.
                datesError = response.exception != null
            }
            // Set even when empty, which replaces the spinner with a message.
            freeDates = dates.toList()
            // A kept date that is no longer free is dropped, and the earliest free date is chosen
            // instead; with no free dates the choice stays null.
            if (selectedDate != null && selectedDate !in dates) selectedDate = null
            if (selectedDate == null) selectedDate = dates.firstOrNull()
        } catch (e: Exception) {
            Log.e("DateTimeSelectionPage", e.toString())
            datesError = true
            // An empty list, not null, so the spinner stops and the error message shows.
            freeDates = emptyList()
        }
    }

    // The free cells of the chosen date; a choice kept for that date stays selected.
    LaunchedEffect(selectedDate) {
        val date = selectedDate ?: return@LaunchedEffect
        timesLoading = true
        try {
            // The same day is sent as both start and end, so the reply covers one date.
            val req = request(date, date)
            val response = post(req)
            val cells = mutableListOf<DateTimeRecordView.DateTimeReceptionRecordCell>()
            if (response.exception == null && response.data != null && response.data.success) {
                response.data.workers?.forEach { worker ->
                    worker.schedule?.forEach { schedule ->
                        if (req.branch_id == 0 || (schedule.branch_id == req.branch_id && schedule.medorg_id == req.medorg_id)) {
                            // All workers' matching schedules for this day are merged into one
                            // list.
                            if (schedule.date.take(10) == date) cells.addAll(schedule.cells ?: emptyList())
                        }
                    }
                }
            }
            times = cells
            // Keeps an earlier choice only if a free cell with the same start and end exists on
            // the new schedule.
            val kept = selectedTimes.filter { s -> cells.any { it.free && it.time_start == s.time_start && it.time_end == s.time_end } }
            selectedTimes.clear()
            // The selection is rebuilt from the new cell objects, so the contains checks below
            // match the cells that are drawn, whatever equality the cell class uses.
            selectedTimes.addAll(cells.filter { c -> kept.any { it.time_start == c.time_start && it.time_end == c.time_end } })
        } catch (e: Exception) {
            Log.e("DateTimeSelectionPage", e.toString())
            // A failed request shows as a day with no free time.
            times = emptyList()
        } finally {
            // Cleared in every case, so the spinner cannot stay on after a failure.
            timesLoading = false
        }
    }

    Column(
        modifier = Modifier
            .padding(bottom = 22.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RecordPageHeader(page = page, title = "Выбор даты и времени", onNavigateBack = onBack)

        // The notice appears only when the model holds an earliest record date; it names the
        // service when exactly one is chosen.
        model.minRecordDate?.let { minDate ->
            val services = model.selectedServices.value.orEmpty()
            val service = if (services.size == 1) "услугу ${services[0].name}" else "выбранные услуги"
            PrimaryText(
                text = "Записаться на $service можно не ранее ${minDate.weeklyDate}",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
            )
        }

        // Null means the dates are still loading, and an empty list means none or a failure.
        val dates = freeDates
        if (dates == null) {
            LoadingIndicator(
                modifier = Modifier
                    .size(40.dp)
                    .padding(top = 20.dp)
                    .align(Alignment.CenterHorizontally)
            )
        } else if (dates.isEmpty()) {
            PrimaryTextError(
                text = if (datesError) "Не удалось загрузить расписание. Проверьте подключение к интернету."
                else "Нет свободных дат для записи",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
            )
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(dates) { date ->
                    val helper = remember(date) { DateTimeHelper().apply { Parce(date) } }
                    SelectableCell(
                        text = helper.weeklyDate,
                        selected = date == selectedDate,
                        onClick = {
                            if (date != selectedDate) {
                                // Clearing the cells and times first shows a spinner until the new
                                // date's cells arrive; tapping the chosen date again does nothing.
                                selectedTimes.clear()
                                times = null
                                selectedDate = date
                            }
                        }
                    )
                }
            }

            val cells = times
            // The spinner also covers the gap after a date tap, before the effect sets the loading
            // flag.
            if (timesLoading || cells == null) {
                LoadingIndicator(
                    modifier = Modifier
                        .size(40.dp)
                        .padding(top = 20.dp)
                        .align(Alignment.CenterHorizontally)
                )
            } else if (cells.none { it.free }) {
                PrimaryTextError(
                    text = "Нет свободного времени на выбранную дату",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
                )
            } else {
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Taken cells are filtered out, so only free times can be chosen.
                    cells.filter { it.free }.forEach { cell ->
                        SelectableCell(
                            text = cell.time_start,
                            selected = selectedTimes.contains(cell),
                            onClick = {
                                // One cell per record: a tap replaces the choice, a second tap drops it.
                                val wasSelected = selectedTimes.contains(cell)
                                selectedTimes.clear()
                                if (!wasSelected) selectedTimes.add(cell)
                            }
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        // Enabled only when both a date and a cell are chosen; nothing reaches the model until
        // this is pressed.
        PrimaryButtonSmall(
            text = "Далее",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = !selectedDate.isNullOrBlank() && selectedTimes.isNotEmpty(),
            onClick = {
                model.setSelectedReceptionDate(selectedDate)
                model.setSelectedTimeList(selectedTimes.toList())
                onNext()
            }
        )
    }
}

/**
 * One chip for both dates and times; a selected chip gets a primary-colour fill with white text.
 */
@Composable
private fun SelectableCell(text: String, selected: Boolean, onClick: () -> Unit) {
    val primary = colorResource(id = R.color.colorPrimary)
    // The padding comes last in the chain, so it lies inside the border, the fill and the tap
    // area.
    Text(
        text = text,
        textAlign = TextAlign.Center,
        color = if (selected) Color.White else colorResource(id = R.color.colorBlackText),
        modifier = Modifier
            .border(1.dp, primary, RoundedCornerShape(8.dp))
            .background(if (selected) primary else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    )
}
