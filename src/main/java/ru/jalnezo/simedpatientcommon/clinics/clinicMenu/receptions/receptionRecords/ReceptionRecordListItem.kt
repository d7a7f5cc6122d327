/*
 * Compose pieces of the visits list: a section title, one visit row, the button that starts an
 * online visit, and a dialog that points to the conference app. The row derives everything it
 * shows from the record and the list type. It passes taps up through callbacks that carry
 * Instant.now() and the record's GUID. The start button reports back through its callback when no
 * app can open the link.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/**
 * Title of a section of the visits list.
 */
@Composable
fun SectionHeader(title: String) {
    // The horizontal padding of 20 dp matches the rows, so titles line up with the visits.
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        color = colorResource(id = R.color.colorBlackText)
    )
}

/**
 * One visit of the list: date and place, specialty and doctor, its state and price. A tap opens
 * it; an unpaid visit that may be paid online has a pay button, a paid online visit the button
 * that starts it. Both callbacks get the moment of the tap and the record's GUID.
 */
@Composable
fun ReceptionRecordListItem(
    type: ReceptionRecordType,
    it: ReceptionRecord,
    useMedicalRecords: Boolean,
    onListItemClick: (Instant, String) -> Unit,
    onPaymentClick: (Instant, String) -> Unit,
    onInstallAppForOnlineReception: () -> Unit,
) {
    // Renamed so the inner it of state?.let does not shadow the record.
    val record = it
    // The whole row is the tap target; the time is taken when the tap happens, not when the row is
    // drawn.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onListItemClick(Instant.now(), record.internetEntryGUID) }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // A missing date or branch prints as empty text, so the row layout stays the same.
            Text(text = record.dateString ?: "", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.width(dimensionResource(id = R.dimen.default_padding)))
            Text(
                text = record.branchName ?: "",
                fontSize = 14.sp,
                color = colorResource(id = R.color.colorTextSecondary)
            )
        }
        // A record carrying a document whose type is not 7 shows the document's name instead of
        // the doctor and worker.
        if (record.docId != null && record.documentType != 7) {
            PrimaryText(text = record.documentName ?: "")
        } else {
            Text(text = record.doctorName ?: "", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(text = record.workerName ?: "", fontSize = 16.sp)
        }

        // The order decides the label: a cancelled online visit reads as cancelled, not online,
        // and only the cancelled label uses the warning color.
        val state = when {
            record.isCancelled -> "Запись отменена"
            type == ReceptionRecordType.Waiting -> "Ожидает подтверждения клиникой"
            record.remote -> "Онлайн-приём"
            else -> null
        }
        state?.let {
            Text(
                text = it,
                fontSize = 14.sp,
                color = colorResource(id = if (record.isCancelled) R.color.colorWarning else R.color.colorPrimary)
            )
        }

        // Locale.US fixes a dot as the decimal separator: a paid price of 1500.0 prints "1500.00 ₽
        // — оплачено", and a zero price prints nothing.
        if (record.sumDiscount > 0) {
            SecondaryText(
                text = String.format(Locale.US, "%.2f ₽", record.sumDiscount) +
                        if (record.paymentStatus) " — оплачено" else ""
            )
        }
        // The documents count shows only on past visits, when the caller enables medical records
        // and the visit declares at least one document.
        if (useMedicalRecords && type == ReceptionRecordType.History && (record.medicalDataCount ?: 0) > 0) {
            SecondaryText(text = "Медицинские документы: ${record.medicalDataCount}")
        }
        if (type == ReceptionRecordType.History && record.hasReview()) {
            SmallRatingBar(rating = record.review.rating.toFloat())
        }

        // The pay button needs all five conditions: an upcoming visit, not paid, a positive price,
        // not cancelled, and payment not forbidden. For example, an unpaid 500 ₽ waiting visit
        // gets it, while a paid one does not.
        if (type != ReceptionRecordType.History
            && !record.paymentStatus
            && record.sumDiscount > 0
            && !record.isCancelled
            && record.paymentState != PaymentState.NotAllow
        ) {
            PrimaryButtonSmall(
                text = "Оплатить",
                onClick = { onPaymentClick(Instant.now(), record.internetEntryGUID) }
            )
        }

        // The start button needs an upcoming visit with a conference link that is paid or free.
        // The free case compares the price with exactly 0.0, so an unpaid 500 ₽ online visit gets
        // no start button.
        if (type != ReceptionRecordType.History
            && !record.conferenceUrl.isNullOrEmpty()
            && (record.paymentStatus || record.sumDiscount == 0.0)
        ) {
            StartOnlineReceptionButton(
                reception = record,
                textSize = dimensionResource(R.dimen.default_text_size).value.sp,
                modifier = Modifier.fillMaxWidth(0.65f),
                returnNeedInstallApp = onInstallAppForOnlineReception
            )
        }
    }
}

/**
 * Starts the online visit: opens the record's conference link (the direct one first). When no
 * app can open it, returnNeedInstallApp is called.
 */
@Composable
fun StartOnlineReceptionButton(
    reception: ReceptionRecord,
    textSize: TextUnit,
    returnNeedInstallApp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    ElevatedButton(
        modifier = modifier,
        colors = ButtonDefaults.elevatedButtonColors(
            containerColor = colorResource(R.color.colorPrimary),
            contentColor = colorResource(R.color.colorWhite)
        ),
        onClick = {
            // A "trueconf" visit opens in its app by the direct link; others by the page link.
            val url = if (reception.conferenceType == "trueconf" && !reception.conferenceUrlDirect.isNullOrBlank())
                reception.conferenceUrlDirect else reception.conferenceUrl
            try {
                // NEW_TASK lets the start work even when the composition's context is not an
                // activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: ActivityNotFoundException) {
                // ActivityNotFoundException means no app handles the link; the caller decides what
                // to show.
                returnNeedInstallApp()
            }
        }
    ) {
        Text(text = "Начать онлайн-приём", fontSize = textSize)
    }
}

/**
 * Tells that the online visit needs its app (TrueConf) and offers its store page.
 */
@Composable
fun InstallAppForOnlineReceptionDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colorResource(id = R.color.colorWhite),
        confirmButton = {
            TextButton(onClick = {
                try {
                    // Only the market scheme is tried here; with no store app the exception is
                    // swallowed and the dialog still closes.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + AnotherAutorizationInfoFragment.CONFERENCE_APP)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (ignored: ActivityNotFoundException) {
                }
                onDismiss()
            }) {
                Text(text = "Установить", color = colorResource(id = R.color.colorPrimary))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "Закрыть", color = colorResource(id = R.color.colorPrimary))
            }
        },
        title = { Text(text = "Онлайн-приём", fontWeight = FontWeight.Bold) },
        text = {
            PrimaryText(
                text = "Для онлайн-приёма установите приложение TrueConf и повторите попытку."
            )
        }
    )
}
