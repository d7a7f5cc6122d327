/*
 * Draws the pieces of the workers list in Compose: a row per worker and a footer with a clinic
 * phone, plus small helpers for the row click and the specialty picker. Each row shows a photo,
 * specialties, the nearest free day and, when a specialty is chosen, the lowest price. Each row
 * runs its own price request through ApiService, keyed by worker, specialty and branch, and keeps
 * the result in its own state. The footer takes its phone from the default clinic in
 * ClinicRepository, preferring the number of the given branch.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/** The click handler of a worker row: shows that worker. */
fun workerShowHandler(onShowWorker: (WorkerDataModel) -> Unit): (WorkerDataModel) -> Unit =
    { worker -> onShowWorker(worker) }

/** Text of one specialty in the doctor picker. */
@Composable
fun DropdownItemContent(doctor: DoctorModel) {
    // A null specialty name shows as an empty entry.
    Text(text = doctor.name ?: "", fontSize = 16.sp)
}

/**
 * One worker of the list: photo, name, specialties, nearest free day and, for a chosen specialty,
 * the lowest price of its services with this worker. A tap on the row shows the worker, the button
 * starts a record to them.
 */
@Composable
fun WorkerItem(
    model: WorkerDataModel,
    currentBranchId: Int,
    doctorId: Int,
    service: ApiService,
    onRecord: (WorkerDataModel) -> Unit,
    onShowWorker: (WorkerDataModel) -> Unit,
) {
    val context = LocalContext.current
    // The photo bitmap is built once per worker id, so GetLogo is not called again when the same
    // worker recomposes.
    val photo = remember(model.workerId) { model.GetLogo(context, false).asImageBitmap() }
    // Reset to null when the worker or specialty changes, so a price for the previous specialty is
    // not shown while the new one loads.
    var minPrice by remember(model.workerId, doctorId) { mutableStateOf<Double?>(null) }

    LaunchedEffect(model.workerId, doctorId, currentBranchId) {
        // With no chosen specialty (0), no request is made and minPrice stays null, so no price
        // line is drawn.
        if (doctorId > 0) {
            // Prices of zero or less are dropped before taking the minimum. For prices 0, 1500 and
            // 1200 the row shows 1200. If nothing is left, or the request throws, the result is
            // null.
            minPrice = try {
                service.getServices(
                    medorgId = model.medorgId,
                    doctId = doctorId,
                    workId = model.workerId,
                    branchId = currentBranchId
                ).map { it.price }.filter { it > 0 }.minOrNull()
            } catch (e: Exception) {
                null
            }
        }
    }

    // clickable comes before padding, so a tap anywhere in the padded row shows the worker, while
    // the inner button keeps its own click.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable { onShowWorker(model) }
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Image(
            bitmap = photo,
            contentDescription = null,
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(text = model.GetFIO(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            val doctors = model.GetDoctors()
            if (!doctors.isNullOrBlank()) {
                Text(text = doctors, fontSize = 14.sp, color = colorResource(R.color.colorTextSecondary))
            }
            // The same freeDay test chooses this text and, below, whether the record button is
            // enabled.
            Text(
                text = if (!model.freeDay.isNullOrBlank()) "Ближайшая запись на " + model.freeDay
                else "Записи на ближайшее время нет",
                fontSize = 13.sp,
                color = colorResource(R.color.colorTextSecondary)
            )
            minPrice?.let {
                // %.0f prints the price with no decimals, so 1200.4 is shown as Прием от 1200 ₽.
                Text(text = "Прием от %.0f ₽".format(it), fontSize = 14.sp)
            }
            if (model.recordPrepaidOnly) {
                Text("Запись только по предоплате", fontSize = 13.sp, color = colorResource(R.color.colorTextSecondary))
            }
            // Disabled when freeDay is null or blank, so onRecord is reached only for workers that
            // have a nearest free day.
            PrimaryButtonSmall(
                text = "Записаться",
                enabled = !model.freeDay.isNullOrBlank()
            ) { onRecord(model) }
        }
    }
}

/**
 * The end of the workers list: whom to call when the wanted doctor is not in it.
 */
@Composable
fun LazyItemScope.workersListFooter(clinicId: Int, branchId: Int) {
    val activity = LocalContext.current as ComponentActivity
    // Remembered without keys, so the default clinic is read when the footer first appears and is
    // kept for as long as the footer stays composed.
    val clinic = remember { ClinicRepository.getInstance(activity).getDefaultClinic() }
    // The branch's phone is used only for a positive branchId found among the clinic's branches.
    // Otherwise the clinic's phones are used. Only the first line is kept, trimmed, so phones A\nB
    // show as A.
    val phone = remember(clinicId, branchId) {
        clinic?.branches?.firstOrNull { it.branchId == branchId && branchId > 0 }?.phone
            ?: clinic?.phones
    }?.split("\n")?.firstOrNull()?.trim()

    Column(
        modifier = Modifier
            .fillParentMaxWidth()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Не нашли нужного врача? Уточните расписание по телефону",
            textAlign = TextAlign.Center,
            color = colorResource(R.color.colorTextSecondary)
        )
        if (!phone.isNullOrBlank()) {
            // Hidden when no number is known, so phoneCall is never started with a null or blank
            // number.
            PrimaryButtonSmall(text = phone) { IntentUtils.phoneCall(activity, phone) }
        }
    }
}
