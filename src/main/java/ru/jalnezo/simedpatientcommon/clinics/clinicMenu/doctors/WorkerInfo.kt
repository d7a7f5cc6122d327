/*
 * Renders a doctor's profile screen in Jetpack Compose and, when needed, fetches the doctor's
 * nearest free appointment day. WorkerDetails is the entry point. It calls WorkerFreeDayHTTPLoader
 * unless the worker already carries a free day or a FreeDay is already selected, and it reports
 * the outcome through onFreeDaySelected. That FreeDay reaches WorkerInfo only when the caller
 * passes it back as selectedFreeDay. WorkerInfo then replaces its shimmer placeholder with a text
 * line and may enable the booking button. WorkerInfo reads the WorkerDataModel and draws the
 * photo, name, availability, optional text sections, a bulleted service list and an optional home
 * button.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerFreeDayHTTPLoader
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Draws one scrolling column. With showBackground false it adds neither full size nor the grey
 * background. A null onRecord hides the booking button, and a null onHome hides the home button.
 */
@Composable
fun WorkerInfo(
    worker: WorkerDataModel,
    freeDay: FreeDay? = null,
    showBackground: Boolean = true,
    onRecord: ((worker: WorkerDataModel) -> Unit)? = null,
    onHome: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed on worker.id, so the logo is fetched and converted to an ImageBitmap once per worker
    // instead of on every recomposition.
    val imageBitmap = remember(worker.id) {
        worker.GetLogo(context, true).asImageBitmap()
    }
    // Services come as one text with escaped line breaks; trailing empty lines are dropped
    val services = remember {
        // Null or blank text yields null, which hides the services block below.
        worker.services?.let {
            if (it.isBlank()) null
            else {
                // Example: the text a, backslash-n, b, backslash-n, backslash-n becomes the lines
                // "a", "b", "" and "". indexOfLast of a non-empty line is 1, so take(2) keeps "a"
                // and "b". Empty lines between filled ones are kept.
                val s = it.replace("\\n", "\n").split("\n")
                s.take(s.indexOfLast { it.isNotEmpty() } + 1)
            }
        }
    }

    Column(
        Modifier
            .then(
                if (showBackground) Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.colorBackgroundGray))
                else Modifier
            )
            .verticalScroll(rememberScrollState())
    ) {
        Page(Modifier.padding(top = 15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Image(
                modifier = Modifier
                    .size(186.dp)
                    .clip(CircleShape)
                    .border(
                        1.dp,
                        colorResource(R.color.cardview_shadow_start_color),
                        CircleShape
                    )
                    .align(Alignment.CenterHorizontally),
                bitmap = imageBitmap,
                contentDescription = null
            )
            Text(
                text = worker.GetFIO(),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // A shimmer placeholder is shown until the worker's free day has been checked, came
            // with the worker (the server's list sets the field, not setFreeDay) or a FreeDay is
            // passed in.
            if (!worker.freeDayChecked && worker.freeDay.isNullOrBlank() && freeDay == null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(16.dp)
                        .shimmerEffect()
                )
            } else {
                // A passed-in FreeDay takes priority over the worker's own freeDay field. When it
                // has an error text, that text is shown instead of the message and drawn in the
                // warning colour.
                if (freeDay != null) {
                    Text(
                        freeDay.error ?: freeDay.message,
                        color = colorResource(
                            if (freeDay.error != null) R.color.colorWarning
                            else R.color.colorTextSecondary
                        )
                    )
                } else {
                    // Reached with no FreeDay passed in. A worker whose freeDayChecked is true but
                    // whose freeDay is blank gets the "no appointments soon" line here.
                    Text(
                        if (!worker.freeDay.isNullOrBlank()) "Ближайшая запись на " + worker.freeDay
                        else "Записи на ближайшее время нет",
                        color = colorResource(R.color.colorTextSecondary)
                    )
                }
            }
            if (worker.recordPrepaidOnly) {
                Text(
                    "Запись только по предоплате",
                    color = colorResource(R.color.colorTextSecondary),
                )
            }
            if (onRecord != null) {
                // Enabled when the worker brought a non-blank freeDay or the passed FreeDay has
                // exists set to true. For example, the failure FreeDay that WorkerDetails builds
                // with false keeps the button visible but disabled.
                PrimaryButtonSmall(
                    "Записаться на приём",
                    Modifier
                        .fillMaxWidth(0.6f)
                        .align(Alignment.CenterHorizontally),
                    enabled = !worker.freeDay.isNullOrBlank() || freeDay?.exists == true
                ) {
                    onRecord(worker)
                }
            }
            if (!worker.specialization.isNullOrBlank()) {
                // Specialization and qualification turn escaped line breaks into real ones, like
                // the services text; workWith is shown as it comes.
                PrimaryBoldText(worker.specialization.replace("\\n", "\n"))
            }
            if (!worker.qualification.isNullOrBlank()) {
                PrimaryText(worker.qualification.replace("\\n", "\n"))
            }
            if (!worker.workWith.isNullOrBlank()) {
                Text(worker.workWith, fontSize = 13.sp)
            }
            // A description equal to "-1" is treated like a missing one and hides the experience
            // block.
            if (!worker.description.isNullOrEmpty() && worker.description != "-1") {
                Column {
                    PrimaryBoldText("Опыт работы:")
                    PrimaryText(worker.description)
                }
            }
            if (!services.isNullOrEmpty()) {
                Column {
                    PrimaryBoldText("Услуги:")
                    services.forEach {
                        Row(
                            modifier = Modifier.padding(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Image(
                                painterResource(R.drawable.blue_circle),
                                contentDescription = null,
                                modifier = Modifier.size(10.dp)
                            )
                            PrimaryText(it)
                        }
                    }
                }
            }
        }
        // The home button sits outside Page, in its own grey block below the profile, and scrolls
        // with it.
        if (onHome != null) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.colorBackgroundGray))
                    .padding(30.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                SecondaryButton("На главную", enabled = true) {
                    onHome()
                }
            }
        }
    }
}

/**
 * The worker screen: WorkerInfo with the nearest free day, which is asked from the server once per
 * worker when the list did not bring it.
 */
@Composable
fun WorkerDetails(
    worker: WorkerDataModel,
    selectedFreeDay: FreeDay?,
    onFreeDaySelected: (FreeDay?) -> Unit,
    onRecordClick: () -> Unit,
    navigateToMainPage: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on workerId, the request runs once per worker while this composable stays in
    // composition. The early return skips it when the list already supplied a free day or a
    // FreeDay was already selected. This way, coming back to the screen with a stored selection
    // does not trigger a new request.
    LaunchedEffect(worker.workerId) {
        if (!worker.freeDay.isNullOrBlank() || selectedFreeDay != null) return@LaunchedEffect
        WorkerFreeDayHTTPLoader(
            context,
            object : OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse>() {
                override fun onPostExecute(result: WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse?) {
                    // A null result is reported as a FreeDay with exists false and a failure text,
                    // so the button stays disabled.
                    if (result == null) {
                        onFreeDaySelected(FreeDay(false, "", "Не удалось получить ближайшую дату записи"))
                        return
                    }
                    // Finds this worker's entry by Work_ID and takes the smallest non-null FreeDay
                    // among its working days. No matching entry, a null list or no free days all
                    // give null and lead to the "no appointments soon" FreeDay.
                    val day = result.WorkerWorkingDaysList
                        ?.firstOrNull { it.Work_ID == worker.workerId }
                        ?.WorkingDayList?.mapNotNull { it.FreeDay }?.minOrNull()
                    onFreeDaySelected(
                        if (day != null) FreeDay(true, "Ближайшая запись на " + DateTimeHelper().setTime(day).getShortDottedDate())
                        else FreeDay(false, "Записи на ближайшее время нет")
                    )
                }
            },
            worker, 0, 0, 0
        ).execute()
    }
    // The record callback drops the worker that WorkerInfo passes back, since the caller of
    // WorkerDetails already holds it.
    WorkerInfo(
        worker = worker,
        freeDay = selectedFreeDay,
        showBackground = true,
        onRecord = { onRecordClick() },
        onHome = navigateToMainPage
    )
}
