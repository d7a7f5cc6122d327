/*
 * Renders tax certificate requests as list rows in Jetpack Compose. TaxationItemOrder824 merges a
 * request history into one row: the latest ready certificate supplies the title, file, sum and
 * click target, while the newest request supplies the error and timestamp. TaxationItem shows a
 * single certificate as it is. Both pass their data to TaxationItemContent, which fills each null
 * argument from the given item. It then picks the status text, spinner, timestamp and PDF icon
 * from the status, the file state and the error, using getTitle, needShowInfo and
 * needShowTimestamp.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * The last entry is treated as the current request, and last() throws on an empty list. More than
 * one entry marks the current request as a correction.
 */
@Composable
fun TaxationItemOrder824(
    items: List<TaxCertificate>,
    onClick: (TaxCertificate) -> Unit
) {
    val lastItem = items.last()
    // Because the search runs from the end, this is the newest certificate whose request succeeded
    // and whose file loaded.
    val firstSuccessDocument = items.lastOrNull { it.status === ActionStatus.Success && it.file?.status === ReceptionDocumentStatus.Success }
    // A failed latest request falls back to the status of the last ready certificate
    val status = if (firstSuccessDocument != null) {
        // Example: the history [ready A, failed B] resolves to A's Success, so the row stays
        // openable, and B's error still shows below it. A newer Sent request keeps the status
        // Sent.
        if (lastItem.status === ActionStatus.Error || lastItem.status === ActionStatus.InternalError) firstSuccessDocument.status else lastItem.status
    } else {
        lastItem.status
    } ?: lastItem.status
    // The payer name comes from the ready certificate only when the resolved status is Success.
    val payerFIO = if (status === ActionStatus.Success) (firstSuccessDocument?.payerFIO
        ?: lastItem.payerFIO) else lastItem.payerFIO

    // The row opens the ready certificate, not the latest request, and it is not clickable when no
    // certificate is ready.
    val onItemClick = if (firstSuccessDocument == null) null else ({ onClick(firstSuccessDocument) })

    // When no certificate is ready, file and sum are null here, and TaxationItemContent falls back
    // to lastItem's own file and sum.
    TaxationItemContent(
        lastItem,
        title = getTitle(firstSuccessDocument ?: lastItem),
        file = firstSuccessDocument?.file,
        error = lastItem.error,
        status = status,
        sum = firstSuccessDocument?.sum,
        timestamp = lastItem.timestamp,
        payerFIO = payerFIO,
        isCorrection = items.size > 1,
        onClick = onItemClick,
    )
}

@Composable
fun TaxationItem(
    item: TaxCertificate,
    onClick: (TaxCertificate) -> Unit
) {
    // The row becomes clickable only once the certificate's file has loaded.
    TaxationItemContent(
        item,
        onClick = if (item.file?.status === ReceptionDocumentStatus.Success) ({ onClick(item) }) else null,
    )
}

@Composable
private fun TaxationItemContent(
    item: TaxCertificate,
    title: String? = null,
    error: String? = null,
    status: ActionStatus? = null,
    file: ReceptionDocumentEntity? = null,
    sum: Float? = null,
    timestamp: Long? = null,
    payerFIO: String? = null,
    isCorrection: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Each override falls back to the item's value, so passing null cannot clear a field: a null
    // file argument still shows item.file.
    val _file = file ?: item.file
    val _status = status ?: item.status
    val _sum = sum ?: item.sum
    val _error = error ?: item.error
    val _timestamp = timestamp ?: item.timestamp

    // Without a handler the row gets no clickable modifier, so it does not react to taps.
    Row(modifier = if (onClick === null) Modifier else Modifier.clickable { onClick() }) {
        Column(
            Modifier
                .padding(15.dp, 10.dp)
                .weight(0.9f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                title ?: getTitle(item),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Налогоплательщик:")
                Text(
                    payerFIO ?: item.payerFIO,
                    color = colorResource(R.color.colorPrimary)
                )
            }

            // A zero or negative sum hides this row. Locale.US keeps a dot as the separator, so
            // 1234.5 prints as "1234.50 ₽".
            if (_sum > 0)
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("Cумма оказанных услуг:")
                    Text(
                        String.format(Locale.US, "%.2f ₽", _sum),
                        fontWeight = FontWeight.Bold
                    )
                }

            // The info row is hidden only when the request is neither sent nor failed, there is no
            // error text, and the file has loaded.
            if (needShowInfo(_status, _file, _error)) {
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.SpaceBetween
                ) {
                    // The branches are checked in order: Sent wins over any error, any error text
                    // beats the file state, and a missing or loading file comes before a failed
                    // file.
                    if (_status == ActionStatus.Sent)
                        Text(
                            if (isCorrection)
                                "Запрос на корректировку справки отправлен в клинику. Ожидается ответ ..."
                            else
                                "Запрос на получение справки отправлен в клинику. Справка станет доступна в приложении через некоторое время.",
                            Modifier.weight(0.9f),
                            color = colorResource(R.color.placeholderText)
                        )
                    else if (_status === ActionStatus.Error || _status === ActionStatus.InternalError || _error !== null)
                        // The error text may belong to a request whose status is not an error,
                        // such as a failed newest request behind a ready certificate.
                        SmallErrorText(
                            _error ?: "Неизвестная ошибка. Попробуйте запросить справку заново."
                        )
                    else if (_file == null || _file.status === ReceptionDocumentStatus.Loading)
                        Text(
                            "Данные загружаются ...",
                            Modifier.weight(0.9f),
                            color = colorResource(R.color.placeholderText)
                        )
                    else if (_file.status === ReceptionDocumentStatus.Error)
                        SmallErrorText("Не удалось загрузить файл. Попробуйте запросить справку заново.")

                    Spacer(Modifier.width(5.dp))
                    // The spinner marks waiting states: a sent request, or a successful one whose
                    // file is missing or still loading. Error states get no spinner.
                    if (_status === ActionStatus.Sent || (_status === ActionStatus.Success && (_file == null || _file.status === ReceptionDocumentStatus.Loading)))
                        LoadingIndicator()
                }
            }

            // This check uses item.status, not the resolved status, so in a history row the newest
            // request decides whether the timestamp shows.
            if (needShowTimestamp(_timestamp, item.status, _file))
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        "Последний запрос:", fontSize = 12.sp,
                        color = colorResource(R.color.placeholderText)
                    )
                    Text(
                        DateUtils.fromTimestamp(_timestamp),
                        fontSize = 12.sp,
                        color = colorResource(R.color.placeholderText),
                        fontWeight = FontWeight.Bold
                    )
                }
        }

        // The PDF icon marks the same ready state that makes TaxationItem clickable.
        if (_status === ActionStatus.Success && _file?.status === ReceptionDocumentStatus.Success)
            Image(
                painterResource(R.drawable.ic_pdf),
                null,
                Modifier
                    .padding(top = 10.dp, end = 15.dp)
                    .size(32.dp)
            )
    }
}

@Composable
private fun SmallErrorText(text: String) {
    // A warning icon with warning-colored text, shared by request errors and file errors.
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Image(painterResource(R.drawable.ic_baseline_error_outline_24), null, Modifier.size(16.dp))
        Text(
            text,
            fontSize = 14.sp,
            color = colorResource(R.color.colorWarning)
        )
    }
}

/**
 * A Success certificate whose file has not loaded yet is titled as ready. Only a loaded file
 * supplies its own title, with a generic fallback.
 */
private fun getTitle(item: TaxCertificate): String {
    return if (item.status === ActionStatus.Sent) {
        "Справка запрошена"
    } else if (item.status !== ActionStatus.Success) {
        "Запрос на получение справки отклонен"
    } else if (item.file?.status != ReceptionDocumentStatus.Success) {
        "Справка готова"
    } else {
        item.file?.title ?: "Справка"
    }
}

/**
 * Returns false only when the status is not Sent, Error or InternalError, the error text is null,
 * and the file has loaded.
 */
private fun needShowInfo(
    status: ActionStatus,
    file: ReceptionDocumentEntity?,
    error: String?
) =
    status === ActionStatus.Sent || status === ActionStatus.Error || status === ActionStatus.InternalError || error !== null || file?.status !== ReceptionDocumentStatus.Success

/**
 * A zero or negative timestamp is never shown. Otherwise the time of the last request appears only
 * for failed requests or failed files.
 */
private fun needShowTimestamp(
    timestamp: Long,
    status: ActionStatus,
    file: ReceptionDocumentEntity?
) =
    timestamp > 0 && (status === ActionStatus.Error || status === ActionStatus.InternalError || file?.status === ReceptionDocumentStatus.Error)
