/*
 * Renders the detail screen for one clinic reception record: date and branch, doctor or document
 * title, cost and payment state, payment, online-conference entry, signed documents, cancellation,
 * services with preparation notes, medical-record link and a visit review. ReceptionRecordInfo
 * reads the record's fields through a with block and per-clinic settings read once through
 * SettingsManagerV2, and pulls shared state from activity-scoped view models. Dialogs are driven
 * by local or view-model flags that the buttons below set, so a click changes a flag and the next
 * recomposition shows the dialog. While the screen is shown, the record is registered as the
 * current reception in ReceptionRecordViewModel.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.PaymentDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection.ServiceRepository
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import java.util.Locale

/**
 * Bold 14sp text used for dates, totals, section titles and service prices on this screen.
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
 * Regular 14sp text with an optional modifier and color, used for secondary and status lines.
 */
@Composable
private fun TextInfo(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp
    )
}


/**
 * Picks the Russian word for "hours" that agrees with the count, using the last two digits and
 * then the last digit. For example, 21 gives "час", 23 gives "часа", and 12 or 25 give "часов".
 */
private fun pluralHours(hours: Int): String {
    // 11..14 always take the genitive plural
    if (hours % 100 in 11..14) return "часов"
    return when (hours % 10) {
        1 -> "час"
        2, 3, 4 -> "часа"
        else -> "часов"
    }
}

/**
 * Bottom sheet telling the user that a late cancellation is not possible in the app and offering a
 * call to the clinic. minHours is printed in the text together with pluralHours, so it should be
 * the same hour limit that blocked the cancellation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DenyCancelRecordDialog(
    minHours: Int,
    onDismiss: () -> Unit,
    onPhoneCall: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colorResource(R.color.colorWhite)
    ) {
        Column(
            Modifier.padding(
                start = 20.dp,
                top = 0.dp,
                end = 20.dp,
                bottom = 20.dp
            ),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        )
        {
            TextH3("Отмена записи")
            PrimaryText(
                "Отменить запись позднее, чем за $minHours ${pluralHours(minHours)} до приема, через приложение нельзя. " +
                        "Пожалуйста, свяжитесь с нашими администраторами и сообщите об отмене."
            )
            PrimaryButton(
                stringResource(R.string.phone_call),
                icon = { Icon(Icons.Filled.Phone, contentDescription = null) }
            ) {
                // The call callback runs first and the sheet is then dismissed, so one tap both
                // starts the call and closes the sheet.
                onPhoneCall()
                onDismiss()
            }
            Column {
                // On API 29 and lower, an extra 40dp spacer is added under the button, and
                // navigation-bar padding is then applied on every version.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                    Spacer(modifier = Modifier.height(40.dp))
                Spacer(modifier = Modifier.navigationBarsPadding())
            }
        }
    }
}

/**
 * Entry composable for a single record. receptionType selects the cancellation and preparation
 * rules, and the callbacks hand navigation, payment intents, conference launch and phone calls
 * back to the caller.
 */
@Composable
fun ReceptionRecordInfo(
    receptionType: ReceptionRecordType,
    receptionRecord: ReceptionRecord,

    navigateToDocumentView: () -> Unit,
    navigateToEMR: () -> Unit,
    navigateBack: () -> Unit,
    signDocsModel: SignDocsViewModel,

    onPaymentStart: (Intent) -> Unit,
    onInstallAppForOnlineReception: () -> Unit,
    onStartOnlineReception: (String) -> Unit,
    onClinicPhoneCall: (String) -> Unit
) {
    // The local context is cast directly, so this throws a ClassCastException if the screen is
    // hosted in a context that is not a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity

    // Inside this block, bare names such as medorgId, dateString, sumDiscount, docId and time
    // resolve to properties of receptionRecord.
    with(
        receptionRecord
    ) {
        // These view models are scoped to the activity, so their state is shared with other
        // screens of the same activity. documentModel uses the default owner from the composition
        // instead.
        val recordsModel = viewModel<ReceptionRecordsViewModel>(activity)
        val receptionModel = viewModel<ReceptionRecordViewModel>(activity)
        val userModel = viewModel<UserDataViewModel>(activity)
        val consentModel = viewModel<UserConsentViewModel>(activity)
        val documentModel = viewModel<DocumentViewModel>()
        val emrModel = viewModel<EMRViewModel>(activity)

        // The repository is kept for the life of this composition, and its service flow is
        // collected as state, so every new emission recomposes the screen.
        val serviceRepository = remember { ServiceRepository(activity) }
        val services by serviceRepository.service.collectAsState()

        // Snapshot list of catalog services that carry preparation instructions. It is rebuilt by
        // the effect below and read by the preparation section.
        val servicesWithPrepare = remember { mutableStateListOf<ServiceModel>() }
        val showSignDocsDialog by signDocsModel.showSignDocsDialog.collectAsState()
        val receptionDocsStatus by receptionModel.receptionDocsStatus.collectAsState()

        var showDenyCancelDialog by remember { mutableStateOf(false) }
        var isCancelStarted by remember { mutableStateOf(false) }
        var rating by remember { mutableFloatStateOf(0f) }
        var review by remember { mutableStateOf("") }
        var showOnlineReceptionTimingDialog: Boolean by remember { mutableStateOf(false) }
        val isCancelSuccess by receptionModel.isCancelRequestSuccess.collectAsState()

        val isContractSigned by userModel.activeUserIsContractSigned.collectAsState()

        // Clinic settings are read once per composition and keyed by the record's medorgId. The
        // given defaults mean medical records are on, the cancellation limit is off (0), and the
        // conference interval is 20.
        val useEDocumentSigning = remember {
            SettingsManagerV2.getBooleanOption(activity, medorgId, SettingType.UseEDocumentSigning)
        }
        val useMedicalRecords = remember {
            SettingsManagerV2.getBooleanOption(activity, medorgId, SettingType.UseMedicalRecords, true)
        }
        val denyCancelHourCount = remember {
            SettingsManagerV2.getIntOption(activity, medorgId, SettingType.DenyCancelReceptionRecordHourCount, 0)
        }
        val conferenceLinkInterval = remember {
            SettingsManagerV2.getIntOption(activity, medorgId, SettingType.ConferenceLinkIntervalAvailability, 20)
        }

        // A request result of false re-enables the cancel button. A result of true or null leaves
        // it disabled.
        LaunchedEffect(isCancelSuccess) {
            if (isCancelSuccess == false) isCancelStarted = false
        }

        // Reruns whenever the catalog emits. Each service on the record is matched by servId to
        // the first non-null catalog entry with that id, and only entries with a non-null
        // message_to_prepare are kept. A servId that appears twice on the record adds the entry
        // twice.
        LaunchedEffect(services) {
            servicesWithPrepare.clear()
            receptionRecord.services?.forEach { service ->
                val serviceModel = services.firstOrNull { it != null && it.id == service.servId }
                if (serviceModel != null && serviceModel.message_to_prepare != null)
                    servicesWithPrepare.add(serviceModel)
            }
        }

        // The Unit key makes this run once when the screen enters composition. Calls made later
        // without a record id, such as cancelCurrentReception and sendReview, therefore happen
        // while this record is set, and the reset on dispose clears it when the screen leaves.
        DisposableEffect(key1 = Unit) {
            receptionModel.setCurrentReception(receptionRecord.internetEntryGUID)
            onDispose { receptionModel.resetCurrentReception() }
        }

        // When the sign-documents flag turns true, an order is created for the active user, this
        // record's GUID and the type code. The PaymentDialog shown below then asks the consent
        // model for the payment intent.
        LaunchedEffect(showSignDocsDialog) {
            if (showSignDocsDialog) consentModel.createReceptionOrder(
                userModel.activeUser.value!!,
                receptionRecord.internetEntryGUID,
                receptionType.type
            )
        }

        // If getPaymentIntent returns null, the order-payment action does nothing, and no intent
        // reaches onPaymentStart.
        if (showSignDocsDialog) {
            PaymentDialog(
                onCancel = { signDocsModel.setShowSignDocsDialog(false) },
                showOrderPayment = { consentModel.getPaymentIntent()?.let(onPaymentStart) }
            )
        }

        // Explains that the conference link is not open yet. The string resource is formatted with
        // conferenceLinkInterval, the same value that the entry button checks.
        if (showOnlineReceptionTimingDialog) AlertDialog(
            onDismissRequest = { showOnlineReceptionTimingDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showOnlineReceptionTimingDialog = false
                }) { Text("OK") }
            },
            icon = { Icon(Icons.Filled.Info, contentDescription = null) },
            text = {
                PrimaryText(
                    java.lang.String.format(
                        stringResource(R.string.conference_will_be_available_later),
                        conferenceLinkInterval
                    )
                )
            },
            containerColor = colorResource(R.color.colorWhite)
        )

        // The phone callback picks the clinic number at tap time, not at composition.
        if (showDenyCancelDialog) DenyCancelRecordDialog(
            denyCancelHourCount,
            { showDenyCancelDialog = false },
            {
                // For branch 0, the number is the first line of the clinic_phones resource.
                // Splitting with a limit of 2 keeps everything before the first newline, or the
                // whole string if there is none. Other branches ask the reception model, and a
                // null result skips the call.
                val clinicPhone = if (branchId == 0) {
                    val tmp = activity.getString(R.string.clinic_phones)
                    tmp.split(Regex("\n"), 2)[0]
                } else {
                    receptionModel.getClinicPhone(receptionRecord)
                }
                clinicPhone?.let(onClinicPhoneCall)
            }
        )

        Column(
            Modifier
                .padding(start = 7.dp, top = 22.dp, end = 7.dp, bottom = 22.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
            , horizontalAlignment = Alignment.Start
        )
        {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TextBold(dateString)
                Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))
                TextInfo(branchName, color = colorResource(R.color.colorTextSecondary))
            }

            // A record with a document id shows the document name, except for documentType 7. That
            // type, and records without a document, show the doctor and worker names instead.
            if (docId != null && documentType != 7) {
                TextH3(documentName)
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    TextH3(doctorName)
                    Text(
                        text = workerName,
                        fontSize = 18.sp
                    )
                }
            }

            // The totals row appears only when there is a positive cost. With sum 1500 and
            // sumDiscount 1200, it shows "Итого: 1200.00 ₽" and "(скидка: 300.00 ₽)". Locale.US
            // keeps a dot as the decimal separator.
            if (sumDiscount > 0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                    verticalAlignment = Alignment.Top
                ) {
                    TextBold(java.lang.String.format(Locale.US, "Итого: %.2f ₽", sumDiscount))
                    if (sum > sumDiscount)
                        TextBold(
                            java.lang.String.format(
                                Locale.US,
                                "(скидка: %.2f ₽)",
                                sum - sumDiscount
                            )
                        )
                    // Only one status is shown, in this order of priority: cancellation in
                    // progress, then cancelled, then paid, then unpaid.
                    if (processOfCancellation)
                        TextInfo(
                            "В процессе отмены",
                            color = colorResource(R.color.colorTextSecondary)
                        )
                    else if (isCancelled) {
                        // Record states 2, 3 and 4 map to their cancellation texts. Any other
                        // state in a cancelled record shows an empty label.
                        val text = when (internetRecordState) {
                            2 -> "Отклонено клиникой"
                            3 -> "Отменено"
                            4 -> "Отменено клиникой"
                            else -> ""
                        }
                        TextInfo(text, color = colorResource(R.color.colorWarning))
                    } else if (paymentStatus) {
                        // A positive partiallyPaid amount is added to the paid label, for example
                        // "оплачено 500.00 ₽". Otherwise the label is just "оплачено".
                        val paid = if (partiallyPaid > 0) java.lang.String.format(
                            Locale.US,
                            " %.2f ₽",
                            partiallyPaid
                        ) else ""
                        TextInfo("оплачено$paid", color = colorResource(R.color.colorGreen))
                    } else TextInfo("не оплачено", color = colorResource(R.color.colorWarning))
                }
            }

            // The pay button needs an unpaid, non-free, active record. It is enabled once the
            // contract-signed state has any non-null value. The click goes to signDocsModel, whose
            // showSignDocsDialog flag drives the order creation and payment dialog above.
            if (!paymentStatus && sumDiscount > 0 && !isCancelled)
                PaymentButton(
                    "Оплатить",
                    Modifier.fillMaxWidth(0.65f),
                    enabled = isContractSigned != null,
                    onClick = signDocsModel::onSignRequest
                )

            // The invoice line needs an order with a non-blank date, and it is shown only when
            // that order is itself marked paid.
            if (order != null && !order!!.orderDate.isNullOrBlank()) {
                if (order!!.paymentStatus) {
                    TextInfo(
                        "Счёт №${order!!.orderNumber} от ${
                            DateUtils.reformatDate(
                                order!!.orderDate
                            )
                        }",
                        color = colorResource(R.color.colorPrimary)
                    )
                }
            }

            // Checked once per composition. getPackageInfo throws NameNotFoundException when the
            // package named by the conferenceApp resource is absent, and that is read as "not
            // installed".
            val conferenceAppInstalled = remember {
                try {
                    activity.packageManager.getPackageInfo(
                        activity.resources.getString(R.string.conferenceApp),
                        PackageManager.GET_ACTIVITIES
                    )
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            }

            // Built once. The "install" annotation covers only the highlighted link part, and its
            // color is resolved from the activity rather than from the theme.
            val installAnnotated = remember {
                buildAnnotatedString {
                    append("Для участия в дистанционном приеме требуется ")
                    pushStringAnnotation(tag = "install", annotation = "")
                    withStyle(
                        style = SpanStyle(
                            color = Color(
                                ContextCompat.getColor(activity, R.color.colorBlueText)
                            )
                        )
                    ) {
                        append("установить приложение TrueConf")
                    }
                    pop()
                }
            }

            // Online entry is offered only when a conference URL exists and the record is paid or
            // costs exactly 0.0.
            if(!conferenceUrl.isNullOrEmpty() && (paymentStatus || sumDiscount == 0.0)) {
                if (conferenceAppInstalled) {
                    PrimaryButtonSmall(
                        "Войти в онлайн-прием",
                        Modifier.fillMaxWidth(0.65f)
                    ) {
                        // An interval of 0 or less turns the timing check off. Otherwise, if
                        // DateUtils.minutesToDate(time) returns 45 against an interval of 20, the
                        // info dialog opens and the click ends. A value of 15 lets the click go on
                        // to launch.
                        val isTimingControlActive = conferenceLinkInterval > 0
                        if (isTimingControlActive) {
                            val receptionTime = DateUtils.minutesToDate(time)
                            if (receptionTime > conferenceLinkInterval) {
                                showOnlineReceptionTimingDialog = true
                                return@PrimaryButtonSmall
                            }
                        }

                        // Only the conference type "trueconf" launches with the direct URL. Any
                        // other type goes to the install callback.
                        if (conferenceType == "trueconf") onStartOnlineReception(conferenceUrlDirect)
                        else onInstallAppForOnlineReception()
                    }
                } else {
                    // The click handler ignores the tapped offset, so a tap anywhere on the text,
                    // and not only on the annotated part, starts the install callback.
                    ClickableText(
                        text = installAnnotated,
                        style = TextStyle(color = colorResource(id = R.color.colorRed), fontSize = dimensionResource(R.dimen.default_text_size).value.sp)
                    ) {
                        onInstallAppForOnlineReception()
                    }
                }
            }

            // Shown only when electronic signing is enabled for the clinic and the document status
            // has loaded. The first callback opens a document and navigates, the second refreshes
            // this record's documents for the active user's barcode, and the trailing one saves
            // all of them.
            if (useEDocumentSigning && receptionDocsStatus != null) SignedReceptionDocsView(
                {
                    documentModel.openDocument(it, false)
                    navigateToDocumentView()
                },
                {
                    consentModel.updateReceptionDocuments(
                        userModel.getActiveUserBarcode(),
                        receptionRecord.internetEntryGUID
                    )
                }
            ) {
                documentModel.saveAllDocuments(it, activity)
            }

            // Cancellation is offered for records without a document that are not already
            // cancelled. The button stays disabled after a request starts, until a false result
            // re-enables it.
            if (docId == null && !isCancelled) SecondaryButton(
                "Отменить запись",
                Modifier.fillMaxWidth(0.65f),
                enabled = !isCancelStarted,
                true
            ) {
                // The time limit applies only to approved records with a positive hour count. With
                // a 24-hour limit, hoursToDate returning 5 opens the refusal sheet, while 30 sends
                // the cancel request.
                if (
                    (receptionType == ReceptionRecordType.Approved)
                    && denyCancelHourCount > 0
                    && DateUtils.hoursToDate(receptionRecord.time) < denyCancelHourCount
                ) showDenyCancelDialog = true
                else {
                    isCancelStarted = true
                    receptionModel.cancelCurrentReception()
                }
            }

            // Each service line shows cost times count. For example, 2 × 350.0 gives "700.00 ₽".
            // The weight keeps long names from pushing the price off the row.
            if (!receptionRecord.services.isNullOrEmpty()) {
                TextBold("Услуги")
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    receptionRecord.services.forEachIndexed { i, service ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            TextInfo(service.servName, Modifier.weight(0.7f))
                            TextBold(
                                java.lang.String.format(
                                    Locale.US,
                                    "%.2f ₽",
                                    service.cost * service.count
                                )
                            )
                        }
                        // Dividers go only between rows, not after the last one.
                        if (i < receptionRecord.services.size - 1) Divider()
                    }
                }
            }

            // Preparation notes are shown for records in state 1 that are not being cancelled and
            // whose type is Waiting or Approved.
            if (
                internetRecordState == 1
                && !processOfCancellation
                && (receptionType == ReceptionRecordType.Waiting || receptionType == ReceptionRecordType.Approved)
                && servicesWithPrepare.isNotEmpty()
            ) {
                servicesWithPrepare.forEach { service ->
                    TextBold("К услуге ${service.name} необходимо подготовиться")
                    // The non-null assertion relies on the list receiving only models whose
                    // message was non-null when they were added.
                    TextInfo(service.message_to_prepare!!)
                }
            }

            // The records-loading call runs with the selected record set just before it, and only
            // then does the screen navigate to the medical records.
            if (useMedicalRecords && medicalDataCount > 0) PrimaryButtonSmall(
                "Показать выписку",
                onClick = {
                    emrModel.setSelectedRecord(receptionRecord)
                    emrModel.startRecordsLoading(activity)
                    navigateToEMR()
                }
            )

            // The review block appears only for records with a document id. An existing review is
            // shown read-only, with its stored rating. Otherwise the rating bar edits the local
            // rating.
            if (docId != null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Divider()
                    TextBold("Оценка посещения:")
                    RatingBar(
                        receptionRecord.review?.rating?.toFloat() ?: rating,
                        enabled = !receptionRecord.hasReview()
                    ) { rating = it }
                    if (receptionRecord.hasReview())
                        TextInfo(receptionRecord.review.review)
                    else {
                        TextEdit(
                            value = review,
                            onValueChange = { review = it },
                            modifier = Modifier.height(200.dp),
                            singleLine = false,
                            placeholder = { Text("Отзыв") }
                        )
                        // Sending needs a rating above 0. toInt drops any fraction, so 4.5 is sent
                        // as 4, while the local save gets the float. On success, the review is
                        // stored on the record and the screen navigates back. On error, a toast is
                        // shown.
                        PrimaryButtonSmall(
                            "Отправить",
                            enabled = rating > 0,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            onClick = {
                                receptionModel.sendReview(
                                    rating.toInt(),
                                    review,
                                    onSuccessCallback = {
                                        recordsModel.saveReviewToRecord(
                                            activity,
                                            receptionRecord,
                                            review,
                                            rating
                                        )
                                        navigateBack()
                                    },
                                    onErrorCallback = {
                                        Toast.makeText(
                                            activity,
                                            "Внутренняя ошибка приложения. При повторении обратитесть в техподдержку",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                )
                            })
                    }
                }
            }
        }
    }
}
