/*
 * Renders the detail screen for one reception record: its date and branch, doctor or procedure,
 * price and payment state, invoice, online-reception entry, signed documents, cancellation,
 * services with preparation notes, medical extract and a review form. Every view model is taken
 * with the hosting activity as its store owner, so the current reception, document status and
 * cancel result are shared with other screens of that activity. On entry the record's GUID becomes
 * the current reception; the system back press clears it again. A cancel tap passes a worker flag
 * check and an hour-window check, then opens either the deny dialog or the confirm dialog, and a
 * confirmed cancel calls cancelCurrentReception, whose result flow re-enables the button on
 * failure. Sending a review updates the record in place, shows a toast, refreshes the records and
 * navigates back.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.CancelRecordConfirmDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.DenyCancelDialogMode
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.DenyCancelRecordDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Review
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2 as SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection.ServiceRepository
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Bold 14sp text used for labels, totals and per-service amounts on this page.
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
 * Regular 14sp text; with Color.Unspecified the Text falls back to its default style color, so
 * callers pass a color only for status or secondary lines.
 */
@Composable
private fun TextInfo(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified
) {
    Text(
        text = text,
        fontSize = 14.sp,
        modifier = modifier,
        color = color
    )
}


/**
 * Draws maxRating stars in a horizontal lazy row with 4dp gaps, and hands each star's drawing and
 * click handling to RatingBarItem together with the shared callback, the enabled flag and the
 * current rating.
 */
@SuppressLint("DefaultLocale")
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun RatingBar(
    rating: Float,
    maxRating: Int = 5,
    enabled: Boolean = false,
    onRatingChanged: (Float) -> Unit = {}
) {
    // Turning off minimum interactive size enforcement stops Material from padding each clickable
    // star out to the minimum touch target, so the row stays as compact as the 4dp spacing
    // intends.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // items(maxRating) yields zero-based indices, so the default of 5 produces indices 0
            // to 4.
            items(maxRating) {
                RatingBarItem(it, onRatingChanged, enabled, rating)
            }
        }
    }
}


/**
 * Non-interactive star row with fixed 20dp icons, for showing a rating where no input is wanted.
 */
@Composable
fun SmallRatingBar(
    rating: Float,
    maxRating: Int = 5
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Star index is compared against the float rating, so a fractional rating lights up an
        // extra star: 3.5 colors indices 0 through 3 (four stars) because 3 < 3.5, while 3.0
        // colors only indices 0 through 2.
        for (star in 0 until maxRating) {
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colorResource(
                    if (star < rating) {
                        R.color.colorPrimary
                    } else
                        R.color.colorLine
                )
            )
        }
    }
}

/**
 * Screen for a single record; receptionType decides which cancellation guards apply and whether
 * preparation notes are shown, and the lambdas are the only way this page leaves itself or asks
 * the caller to reload records.
 */
@SuppressLint("DefaultLocale")
@Composable
fun ReceptionRecordInfoPage(
    receptionType: ReceptionRecordType,
    receptionRecord: ReceptionRecord,
    navigateToDocumentView: () -> Unit,
    navigateToEMR: () -> Unit,
    navigateBack: () -> Unit,
    onPaymentClick: () -> Unit,
    onUpdateRecords: () -> Unit,
    onInstallAppForOnlineReception: () -> Unit,
) {
    // The local context must be a ComponentActivity or this cast throws; the activity is also used
    // to start the dialer and browser intents and to post toasts to the UI thread.
    val activity = LocalContext.current as ComponentActivity

    val ctx = activity
    // Passing the activity as the store owner makes each of these view models the same instance
    // other screens of this activity see, not one scoped to this page.
    val receptionModel = viewModel<ReceptionRecordManagementViewModel>(activity)
    val userDataModel = viewModel<UserDataViewModel>(activity)
    val consentModel = viewModel<UserConsentViewModel>(activity)
    val documentModel = viewModel<DocumentViewModel>(activity)
    val emrModel = viewModel<EMRViewModel>(activity)
    // The default clinic feeds the phone fallback and the messenger link in the deny dialog, and
    // the cancel confirmation dialog.
    val clinic by ClinicRepository.getInstance(ctx).defaultClinic.collectAsState()
    // Remembered so one repository serves the page for as long as it stays in composition instead
    // of being rebuilt on each recomposition.
    val serviceRepository = remember { ServiceRepository(ctx) }
    val services by serviceRepository.service.collectAsState()
    // Snapshot list filled by the services effect below; because it is state, the preparation
    // section recomposes as entries are added.
    val servicesWithPrepare = remember { mutableStateListOf<ServiceModel>()}

    // Текущее состояние получения документов
    val docs by receptionModel.receptionDocsStatus.collectAsState()

    // Режим диалога запрета отмены записи (null - диалог не показывается)
    var showDenyCancelRecordDialog by remember {
        mutableStateOf<DenyCancelDialogMode?>(null)
    }

    // Признак необходимости показа диалога подтверждения отмены записи
    var confirmCancelRecord by remember { mutableStateOf(false) }

    // Старт процесса отмены записи
    var cancelStarted by remember { mutableStateOf(false) }

    // Результат операции отмены записи
    val cancelRequestingResult by receptionModel.isCancelRequestSuccess.collectAsState()

    // Признак подписания договора активным пользователем
    val contractStatus by userDataModel.activeUserIsContractSigned.collectAsState()

    // Текущий пользователь
    val currentUser by userDataModel.activeUser.collectAsState()

    // Признак того, что идет сохранение файла документов
    val isDocSaving by documentModel.isSaving.collectAsState()

    // Оценка рейтинга для формы отправки
    var rating by remember { mutableFloatStateOf(0f) }

    // Отзыв для формы отправки
    var reviewText by remember { mutableStateOf("") }

    // These values are reread from the record on every recomposition, so they follow in-place
    // changes to the record object.
    val partiallyPaid = receptionRecord.partiallyPaid
    val dateString = receptionRecord.dateString
    val cancelled = receptionRecord.isCancelled()
    val hasReview = receptionRecord.hasReview()

    // Lookup is keyed by workerId; any exception turns into null, which skips the worker deny
    // check on cancel and passes no initials to the deny dialog.
    val worker = remember(receptionRecord.workerId) {
        try {
            ApplicationDataManager.getInstance(ctx).database.getWorker(receptionRecord.workerId)
        } catch (ex: java.lang.Exception) {
            null
        }
    }

    // Возможность получения документов
    val useEDocumentSigning =
        remember {
            // Read once when the page enters composition and kept while it stays; it gates the
            // signed documents section.
            SettingsManager.getBooleanOption(ctx, receptionRecord.medorgId,
                SettingType.UseEDocumentSigning)
        }

    // Возможность просмотра медзаписей
    val useMedicalRecords =
        remember {
            // Falls back to true, so medical extracts are offered unless the organization's
            // setting turns them off.
            SettingsManager.getBooleanOption(
                ctx,
                receptionRecord.medorgId,
                SettingType.UseMedicalRecords,
                true
            )
        }

    // Количество часов до записи, в течение которых нельзя отменить записи
    val denyCancelRecordHourCount =
        remember {
            // Falls back to 0, and the cancel check requires a value above 0, so an unset value
            // disables the time-based ban.
            SettingsManager.getIntOption(
                ctx,
                receptionRecord.medorgId,
                SettingType.DenyCancelReceptionRecordHourCount,
                0
            )
        }

    // Clears the shared current reception before leaving, so the activity-scoped model does not
    // keep pointing at this record after the system back press.
    BackHandler {
        receptionModel.resetCurrentReception()
        navigateBack()
    }

    // Rerun on every change of the result; only an explicit false re-enables the cancel button,
    // while true or null leave cancelStarted as it is.
    LaunchedEffect(cancelRequestingResult) {
        if (cancelRequestingResult == false) cancelStarted = false
    }

    // Rebuilt on each emission of the service catalog: for every service on the record, the first
    // catalog entry with a matching id is kept if it has a preparation message. With record
    // services 5 and 9 and only catalog entry 5 carrying a message, the list ends up as [5]; a
    // service id listed twice on the record is added twice.
    LaunchedEffect(services) {
        servicesWithPrepare.clear()
        receptionRecord.services?.forEach {
            services?.firstOrNull { s -> s?.id == it.servId}?.also { s ->
                if (s.message_to_prepare != null) {
                    servicesWithPrepare.add(s)
                }
            }
        }
    }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once per entry into composition; cancelCurrentReception and
        // sendReview are called below with no record argument, so this registration has to come
        // first.
        receptionModel.setCurrentReception(receptionRecord.internetEntryGUID)
    }

    // The dialog is up while a mode is set; dismissing resets the mode to null, which removes it.
    if (showDenyCancelRecordDialog != null) {
        // For records with branchId 0 the phone comes from the clinic's phones, or from the string
        // resource when the clinic or its phones are null, and the first line of that text is
        // used, so "111\n222" dials 111; other branches ask the reception model for the number.
        DenyCancelRecordDialog(
            mode = showDenyCancelRecordDialog!!,
            minHours = denyCancelRecordHourCount,
            tip = worker?.initials,
            onDismiss = {
                showDenyCancelRecordDialog = null
            },
            onPhoneCall = {
                val phone = if (receptionRecord.branchId == 0) {
                    (clinic?.phones ?: ctx.getString(R.string.clinic_phones))
                        .split("\n").firstOrNull()
                } else {
                    receptionModel.getClinicPhone(receptionRecord)
                }
                if (phone != null) {
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call; a null phone starts nothing.
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_DIAL,
                            Uri.fromParts("tel", phone, null)
                        )
                    )
                }
            },
            onOpenTelegram = if (!clinic?.telegram.isNullOrBlank()) {
                {
                    // The messenger option is passed as null when the clinic link is null or
                    // blank, so the dialog receives no handler; otherwise the link is opened with
                    // ACTION_VIEW.
                    clinic?.telegram?.also { telegramLink ->
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(telegramLink)
                            )
                        )
                    }
                }
            } else null
        )
    }

    // On accept, cancelStarted is set before the cancel call so the cancel button is disabled at
    // once and cannot send a second request.
    if (confirmCancelRecord) {
        CancelRecordConfirmDialog(
            clinic = clinic,
            isPaid = receptionRecord.paymentStatus,
            onAccept = {
                confirmCancelRecord = false
                cancelStarted = true
                receptionModel.cancelCurrentReception()
            },
            onDismiss = {
                confirmCancelRecord = false
            }
        )
    }

    // Padding is applied before verticalScroll, so the insets sit outside the scrolling content
    // and the whole detail stack scrolls as one column.
    Page(
        modifier = Modifier
            .padding(
                start = 7.dp,
                top = 22.dp,
                end = 7.dp,
                bottom = 7.dp
            )
            .verticalScroll(rememberScrollState()),
        verticalArrangement =
            Arrangement.spacedBy(
                dimensionResource(
                    R.dimen.default_padding
                )
            )
    ) {
        // Дата и время
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // dateString is force-unwrapped, so a record without a date string throws here.
            TextBold(dateString!!)
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))
            TextInfo(
                text = receptionRecord.branchName,
                color = colorResource(id = R.color.colorTextSecondary)
            )
        }

        // Краткое описание
        if (receptionRecord.docId != null && receptionRecord.documentType != 7) {
            // Название процедуры
            TextH3(
                text = receptionRecord.documentName
            )
        } else {
            // Врач и его специальность
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Reached when the record has no docId or its documentType is 7; doctorName is
                // shown as the heading and workerName below it in 18sp.
                TextH3(
                    text = receptionRecord.doctorName
                )

                Text(
                    text = receptionRecord.workerName,
                    fontSize = 18.sp
                )
            }
        }

        // Стоимость со скидкой
        if (receptionRecord.sumDiscount > 0) {
            // This whole row, payment status included, appears only when the discounted sum is
            // above zero, so free records show no status line.
            Row(
                horizontalArrangement = Arrangement.spacedBy(
                    dimensionResource(R.dimen.default_padding)
                ),
                verticalAlignment = Alignment.Top
            ) {
                // Locale.US fixes the decimal point regardless of device locale: 1500.5 prints as
                // "Итого: 1500.50 ₽".
                TextBold(
                    text = String.format(Locale.US, "Итого: %.2f ₽", receptionRecord.sumDiscount)
                )

                // The discount is shown as the difference between the two sums: sum 2000 and
                // sumDiscount 1500 print "(скидка: 500.00 ₽)"; equal sums print nothing.
                if (receptionRecord.sum > receptionRecord.sumDiscount) {
                    TextBold(
                        text = String.format(
                            Locale.US,
                            "(скидка: %.2f ₽)",
                            receptionRecord.sum - receptionRecord.sumDiscount
                        )
                    )
                }

                // Status precedence is cancellation in progress first, then a cancelled state,
                // then paid or unpaid.
                if (receptionRecord.processOfCancellation) {
                    TextInfo(
                        text = "В процессе отмены",
                        color = colorResource(id = R.color.colorTextSecondary)
                    )
                } else
                    if (cancelled) {
                        TextInfo(
                            text =
                            when (receptionRecord.internetRecordState) {
                                // Only states 2, 3 and 4 have labels; any other cancelled state
                                // shows an empty string in warning color.
                                2 -> "Отклонено клиникой"
                                3 -> "Отменено"
                                4 -> "Отменено клиникой"
                                else -> ""
                            },
                            color = colorResource(id = R.color.colorWarning)
                        )
                    } else {
                        // A positive partiallyPaid amount is appended to the paid label, so 300
                        // shows "оплачено 300.00 ₽"; zero or less shows only the word.
                        if (receptionRecord.paymentStatus) {
                            TextInfo(
                                text = "оплачено" +
                                        if (partiallyPaid > 0) String.format(Locale.US, " %.2f ₽", partiallyPaid) else "",
                                color = colorResource(id = R.color.colorGreen)
                            )
                        } else {
                            TextInfo(
                                text = "не оплачено",
                                color = colorResource(id = R.color.colorWarning)
                            )
                        }
                    }
            }
        }

        // Оплата
        if (!receptionRecord.paymentStatus
            && receptionRecord.sumDiscount > 0
            && !cancelled
            && receptionRecord.paymentState != PaymentState.NotAllow
        ) {
            // Offered only for unpaid, positive-sum, active records whose payment state allows
            // payment; it stays disabled while contractStatus is null, and any non-null value
            // enables it, whether true or false.
            PaymentButton(
                text = "Оплатить",
                modifier = Modifier.fillMaxWidth(0.65f),
                enabled = contractStatus != null,
                onClick = onPaymentClick
            )
        }

        // Информация о счёте
        if (receptionRecord.order != null
            && !receptionRecord.order!!.orderDate.isNullOrBlank()
            && receptionRecord.order!!.paymentStatus
        ) {
            // Shown only for an order that has a non-blank date and is marked paid; the date is
            // passed through DateUtils.reformatDate before display.
            TextInfo(
                text = "Счёт №${receptionRecord.order!!.orderNumber} от ${
                    DateUtils.reformatDate(receptionRecord.order!!.orderDate)
                }",
                color = colorResource(id = R.color.colorPrimary)
            )
        }

        // Кнопка перехода к онлайн-приему
        if (!receptionRecord.conferenceUrl.isNullOrEmpty()
            && (receptionRecord.paymentStatus || receptionRecord.sumDiscount == 0.0)
        ) {
            // Requires a conference URL and either payment or a discounted sum of exactly 0.0; the
            // install callback is forwarded for the case where the online reception needs another
            // app.
            StartOnlineReceptionButton(
                reception = receptionRecord,
                textSize = dimensionResource(R.dimen.default_text_size).value.sp,
                modifier = Modifier.fillMaxWidth(0.65f),
                returnNeedInstallApp = onInstallAppForOnlineReception
            )
        }

        // Получение документов
        if (useEDocumentSigning && docs != null) {
            // Needs both the organization setting and a non-null document status; opening a
            // document loads it into the shared document model before navigating, and refreshing
            // uses the active user's barcode with this record's GUID.
            SignedReceptionDocsView(
                onOpenDocument = {
                    documentModel.openDocument(it, false)
                    navigateToDocumentView()
                },
                onUpdateDocuments = {
                    consentModel.updateReceptionDocuments(
                        userDataModel.getActiveUserBarcode(), receptionRecord.internetEntryGUID
                    )
                },
                onSaveDocuments = {
                    documentModel.saveAllDocuments(
                        it,
                        activity
                    )
                }
            )
        }

        // Отмена записи
        if (receptionRecord.docId == null && !cancelled) {
            // Approved records are checked first for the worker's deny flag, then for the hour
            // window; all other cases go to the confirm dialog. With a 24 hour limit, 10 hours
            // left gives the Time dialog while 30 hours opens the confirmation.
            SecondaryButton(
                text = "Отменить запись",
                modifier = Modifier.fillMaxWidth(0.65f),
                enabled = !cancelStarted,
                true,
                onClick = {
                    if (receptionType == ReceptionRecordType.Approved
                        && worker != null && worker!!.denyRecordCancel
                    ) {
                        // Запрет отмены записи у врача
                        showDenyCancelRecordDialog = DenyCancelDialogMode.Worker
                    } else if (receptionType == ReceptionRecordType.Approved
                        && denyCancelRecordHourCount > 0
                        && DateUtils.hoursToDate(receptionRecord.time) < denyCancelRecordHourCount
                    ) {
                        // Запрет отмены записи за заданное число часов до приема
                        showDenyCancelRecordDialog = DenyCancelDialogMode.Time
                    } else {
                        // Подтверждение
                        confirmCancelRecord = true
                    }
                }
            )
        }

        // Услуги
        if (!receptionRecord.services.isNullOrEmpty()) {
            // Header and list appear only when the record has at least one service.
            TextBold(text = "Услуги")

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                receptionRecord.services.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextInfo(text = item.servName, modifier = Modifier.weight(0.7f))
                        // Line total is cost times count: 750 × 2 prints "1500.00 ₽".
                        TextBold(
                            text = String.format(
                                Locale.US,
                                "%.2f ₽",
                                item.cost * item.count
                            )
                        )
                    }

                    // A divider follows every row except the last, so dividers only separate
                    // entries.
                    if (index < receptionRecord.services.size - 1) {
                        Divider()
                    }
                }
            }
        }

        // Информация о подготовке
        if (receptionRecord.internetRecordState == 1
            && !receptionRecord.processOfCancellation
            && (receptionType == ReceptionRecordType.Waiting || receptionType == ReceptionRecordType.Approved)) {
            // Preparation notes are shown only for state 1 records that are not being cancelled
            // and whose type is Waiting or Approved.
            if (servicesWithPrepare.isNotEmpty()) {
                servicesWithPrepare.forEach {
                    TextBold(text = "К услуге ${it.name} необходимо подготовиться")
                    TextInfo(text = it.message_to_prepare)
                }
            }
        }

        // Медицинские данные
        if (useMedicalRecords && receptionRecord.medicalDataCount > 0) {
            // currentUser is force-unwrapped on click, so an active user must be loaded; the EMR
            // load starts before navigation so the next screen finds it under way.
            PrimaryButtonSmall(
                text = "Показать выписку",
                modifier = Modifier.fillMaxWidth(0.65f),
                onClick = {
                    emrModel.loadEMRData(currentUser!!)
                    navigateToEMR()
                }
            )
        }

        // Отзыв
        if (receptionRecord.docId != null) {
            // The review block appears only for records with a docId, the same condition that
            // hides the cancel button.
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Divider()
                TextBold(text = "Оценка посещения:")
                // A stored review rating takes priority over the local one, and input is disabled
                // once a review exists, so only a new review can be rated.
                RatingBar(receptionRecord.review?.rating?.toFloat() ?: rating,
                    enabled = !hasReview,
                    onRatingChanged = {
                        rating = it
                    }
                )
                if (hasReview) {
                    // With an existing review only its text is shown, and nothing when that text
                    // is null.
                    receptionRecord.review.review?.let {
                        TextInfo(text = it)
                    }
                } else {
                    TextEdit(
                        value = reviewText,
                        onValueChange = {
                            reviewText = it
                        },
                        modifier = Modifier
                            .height(200.dp),
                        false,
                        label = {
                            Text(text = "Отзыв")
                        }
                    )

                    // Sending requires a rating above 0; the float is truncated with toInt, so 4.0
                    // is sent as 4.
                    PrimaryButtonSmall(
                        text = "Отправить",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        enabled = rating > 0,
                        onClick = {
                            receptionModel.sendReview(
                                rating.toInt(),
                                reviewText,
                                {
                                    // On success the record passed in is changed in place, with a
                                    // Review created if missing, so later reads of this record
                                    // show the submitted text, rating and date without a reload.
                                    if (receptionRecord.review == null) {
                                        receptionRecord.review = Review()
                                    }

                                    receptionRecord.review.review = reviewText
                                    receptionRecord.review.rating = rating.toInt()
                                    receptionRecord.review.date = DateTimeHelper().getShortDottedDate()

                                    // runOnUiThread makes the toast show on the UI thread
                                    // whichever thread runs the callback.
                                    ctx.runOnUiThread {
                                        Toast.makeText(
                                            ctx,
                                            "Сообщение отправлено. Спасибо за обратную связь.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }

                                    // The caller is asked to reload records before leaving; this
                                    // path navigates back without resetting the current reception,
                                    // unlike the back handler.
                                    onUpdateRecords()
                                    navigateBack()
                                },
                                {
                                    // The failure toast includes the error text only when it is
                                    // not blank, otherwise it reports an unknown error.
                                    ctx.runOnUiThread {
                                        Toast.makeText(
                                            ctx,
                                            "Невозможно отправить сообщение. ${
                                                if (it.isNotBlank()) "Ошибка: $it" else "Неизвестная ошибка"
                                            }",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            )
                        }
                    )
                }
            }
        }
    }
}
