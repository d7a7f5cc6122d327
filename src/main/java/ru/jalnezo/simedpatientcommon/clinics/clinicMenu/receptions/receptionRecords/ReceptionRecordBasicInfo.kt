/*
 * Shows a vertically scrolling summary of one reception record in Compose. It lists the date and
 * branch, a document or doctor heading, the totals with a payment or cancellation status, optional
 * caller-supplied payment and doctor sections, invoice details, a start button for online
 * receptions, the record's services and preparation notes. The service catalog is collected from
 * ServiceRepository and matched against record.services in a LaunchedEffect to fill listService,
 * which only the final preparation section reads. A remembered flag is set by the start button's
 * callback and opens InstallAppForOnlineReceptionDialog, whose dismissal clears the flag again.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection.ServiceRepository
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Bold 14 sp text used for the date, the totals, the services heading and the preparation
 * headings.
 */
@Composable
private fun TextBold(text: String) {
    Text(
        text = text,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Regular 14 sp text with a pass-through modifier and color; Color.Unspecified lets Text fall back
 * to its default content color.
 */
@Composable
private fun TextInfo(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp
    )
}

/**
 * receptionType is read only by the preparation section at the end; paymentContent and
 * doctorContent are optional slots that render only under the conditions checked below, and
 * passing null hides them.
 */
@Composable
fun ReceptionRecordBasicInfo(
    receptionType: ReceptionRecordType,
    record: ReceptionRecord,
    modifier: Modifier = Modifier,
    paymentContent: (@Composable () -> Unit)? = null,
    doctorContent: (@Composable () -> Unit)? = null
) {
    // Any context: the bottom sheet of the main page hosts this in a dialog window.
    val context = LocalContext.current
    // collectAsState with no initial value turns the repository's state flow into Compose state,
    // so each new catalog emission recomposes and restarts the effect below.
    val servicesState = ServiceRepository(context)
        .service.collectAsState()
    // A remembered snapshot list, so additions made by the effect recompose the preparation
    // section that reads it.
    val listService = remember { mutableStateListOf<ServiceModel>() }
    val partiallyPaid = record.partiallyPaid
    val date = record.dateString
    val isCancelled = record.isCancelled
    // Set to true by StartOnlineReceptionButton's callback and reset by the dialog's dismiss
    // lambda.
    var showInstallAppForOnlineReceptionDialog by remember { mutableStateOf(false) }

    if (showInstallAppForOnlineReceptionDialog)
        InstallAppForOnlineReceptionDialog { showInstallAppForOnlineReceptionDialog = false }

    // Reruns when the service catalog emits a new value or when the record changes.
    // Clearing first keeps repeated runs from adding duplicates.
    LaunchedEffect(servicesState.value, record) {
        listService.clear()
        // Each record service is matched to a catalog entry by servId; with record services 5 and
        // 9, where only catalog entry 5 has preparation text, the list ends up holding entry 5
        // alone. A null services list leaves it empty.
        record.services?.forEach { receptionRecordService ->
            val serviceRecord = servicesState.value.find { serviceModel ->
                serviceModel?.id == receptionRecordService.servId
            }
            // An id missing from the catalog yields a null serviceRecord, which this check also
            // skips.
            if (serviceRecord?.message_to_prepare != null) {
                listService.add(serviceRecord)
            }
        }
    }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding))
    ) {
        Row(verticalAlignment = Alignment.Top) {
            TextBold(text = date!!)
            Spacer(modifier = Modifier.width(dimensionResource(id = R.dimen.default_padding)))
            TextInfo(
                text = record.branchName,
                color = colorResource(id = R.color.colorTextSecondary)
            )
        }

        // The heading shows the document name only when the record has a docId and documentType is
        // not 7; otherwise it shows the doctor name with the worker name below at 18 sp.
        if (record.docId != null && record.documentType != 7) {
            TextH3(text = record.documentName)
        } else {
            Column {
                TextH3(text = record.doctorName)
                Text(
                    text = record.workerName,
                    fontSize = 18.sp
                )
            }
        }

        // The whole totals row, status included, appears only when sumDiscount is positive, so a
        // free record shows no payment or cancellation status here.
        if (record.sumDiscount > 0)
            Row(
                horizontalArrangement = Arrangement.spacedBy(
                    dimensionResource(id = R.dimen.default_padding)
                ), verticalAlignment = Alignment.Top
            ) {
                TextBold(text = String.format(Locale.US, "Итого: %.2f ₽", record.sumDiscount))
                // With sum 1500 and sumDiscount 1200 this prints "(скидка: 300.00 ₽)"; Locale.US
                // keeps a dot as the decimal separator.
                if (record.sum > record.sumDiscount)
                    TextBold(
                        text = String.format(
                            Locale.US, "(скидка: %.2f ₽)", record.sum - record.sumDiscount
                        )
                    )
                // Branches are tried in order: cancellation in progress wins over cancelled, which
                // wins over paid.
                when {
                    record.processOfCancellation -> {
                        TextInfo(
                            text = "В процессе отмены",
                            color = colorResource(id = R.color.colorTextSecondary)
                        )
                    }
                    isCancelled -> {
                        var msg = ""
                        // Any internetRecordState other than 2, 3 or 4 leaves msg empty, so a
                        // blank warning text is drawn.
                        when (record.internetRecordState) {
                            2 -> msg = "Отклонено клиникой"
                            3 -> msg = "Отменено"
                            4 -> msg = "Отменено клиникой"
                        }
                        TextInfo(
                            text = msg,
                            color = colorResource(id = R.color.colorWarning)
                        )
                    }
                    record.paymentStatus -> {
                        var moneyStr = ""
                        // With partiallyPaid 500 the text reads "оплачено 500.00 ₽"; zero or less
                        // gives plain "оплачено".
                        if (partiallyPaid > 0)
                            moneyStr = String.format(Locale.US, " %.2f ₽", partiallyPaid)
                        TextInfo(
                            text = "оплачено$moneyStr",
                            color = colorResource(id = R.color.colorGreen)
                        )
                    }
                    else -> {
                        TextInfo(
                            text = "не оплачено",
                            color = colorResource(id = R.color.colorWarning)
                        )
                    }
                }
            }

        // The payment slot sits right after the totals row and uses the same positive-sumDiscount
        // condition.
        if (!record.paymentStatus // Если не оплачено
            && record.sumDiscount > 0 // и есть стоимость приёма
            && !isCancelled // и не отменено
            && record.paymentState != PaymentState.NotAllow // и онлайн оплата разрешена
            && paymentContent != null
        ) {
            paymentContent()
        }

        //Информация об счёте на оплату
        record.order?.let { recordOrder ->
            if (!recordOrder.orderDate.isNullOrBlank() && recordOrder.paymentStatus) {
                // An invoice line appears only for a paid order with a non-blank date, which is
                // passed through DateUtils.reformatDate.
                TextInfo(
                    text = "Счёт №${recordOrder.orderNumber} от ${
                        DateUtils.reformatDate(recordOrder.orderDate)
                    }",
                    color = colorResource(id = R.color.colorPrimary)
                )
            }
        }

        //Кнопка начала онлайн приёма
        if (!record.conferenceUrl.isNullOrEmpty()
            && (record.paymentStatus // Запись оплачена
                    || record.sumDiscount == 0.0 // Стоимость приёма равна нулю
                    )
        ) {
            // The default_text_size dimension's numeric value is reused as sp, so the button text
            // follows that resource.
            val sp = dimensionResource(id = R.dimen.default_text_size).value.sp
            // The third argument opens the install-app dialog; the button takes 65% of the column
            // width.
            StartOnlineReceptionButton(
                record,
                sp,
                { showInstallAppForOnlineReceptionDialog = true },
                Modifier.fillMaxWidth(.65f)
            )
        }

        // The doctor slot requires a record with no docId that is not cancelled.
        if (record.docId == null && !isCancelled && doctorContent != null) doctorContent()

        //Информация об услугах
        record.services?.let { listService ->
            if (listService.isNotEmpty() == true) {
                // Inside this let, listService is the record's own service list, which shadows the
                // filtered state list, so every service is shown here; record likewise names each
                // service item.
                TextBold(text = "Услуги")
                Column {
                    listService.forEachIndexed { index, record ->
                        Row(
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            TextInfo(
                                text = record.servName,
                                modifier = Modifier.weight(.7f)
                            )
                            // The price is cost times count, e.g. 450.0 × 2 prints "900.00 ₽".
                            TextBold(text = String.format(Locale.US, "%.2f ₽", record.cost * record.count))
                        }
                        // Dividers go only between rows, none after the last.
                        if (index < listService.size - 1)
                            Divider()
                    }
                }
            }
        }

        //Если есть услуги, на которые нужно подготовиться
        if (record.internetRecordState == 1
            && !record.processOfCancellation
            && (receptionType == ReceptionRecordType.Waiting
                    || receptionType == ReceptionRecordType.Approved)
            && listService?.isNotEmpty() == true
        )
            // The notes show only for internetRecordState 1, no cancellation in progress, a
            // Waiting or Approved type and a non-empty filtered list; each entry's
            // message_to_prepare is non-null because the effect adds nothing else.
            listService?.forEach { serviceModel ->
                TextBold(text = "К услуге ${serviceModel.name} необходимо подготовиться")
                TextInfo(text = serviceModel.message_to_prepare)
            }
    }
}
