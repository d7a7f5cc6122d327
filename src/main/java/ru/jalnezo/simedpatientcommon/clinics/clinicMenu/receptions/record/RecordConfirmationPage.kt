/*
 * Renders the last booking step and drives the record's lifecycle through effects keyed on model
 * state. On first composition the creation model is initialised and the basket priced. A non-null
 * total then triggers record creation. Confirmation leads either to signing and payment or to the
 * success callback. Button actions are small callable classes that read state when invoked, so
 * their remembered instances stay correct across recompositions. The signing dialog requests an
 * order for the record's idr and, when a payment intent exists, starts it and reports success.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.clinics.PaymentDialog
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/**
 * Last step of the record chain: what is booked, its price, and the record itself. The record is
 * created (its cells held) once the basket is priced; "pay now" confirms it and then asks for the
 * documents to be signed and the order paid, "pay in the clinic" confirms it and ends the chain.
 */
@Composable
fun RecordConfirmationPage(
    onBack: () -> Unit,
    onSuccessPayment: () -> Unit,
    onPaymentStart: (Intent) -> Unit,
    signDocsModel: SignDocsViewModel,
) {
    // All models are activity-scoped, so they hold the choices of the earlier steps.
    val activity = LocalContext.current as ComponentActivity
    val receptionModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    // Because the creation model outlives this composable, re-entering the page finds any idr
    // already set; that is why the effects below check idr before pricing or creating again.
    val createReceptionModel: CreateReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val consentModel: UserConsentViewModel = viewModel(viewModelStoreOwner = activity)

    val page = remember { receptionModel.currentPageIndex }
    val user by userModel.activeUser.collectAsState()
    val doctor by receptionModel.selectedDoctor.observeAsState()
    val worker by receptionModel.selectedWorker.observeAsState()
    val branch by receptionModel.selectedBranch.observeAsState()
    val date by receptionModel.selectedReceptionRecordDate.observeAsState()
    val times by receptionModel.selectedReceptionRecordTime.observeAsState()
    val services by receptionModel.selectedServices.observeAsState()

    val sumTotal by createReceptionModel.sumTotal.collectAsState()
    val sumDiscount by createReceptionModel.sumDiscount.collectAsState()
    val errorMessage by createReceptionModel.errorMessage.collectAsState()
    val isLoading by createReceptionModel.isLoading.collectAsState()
    val idr by createReceptionModel.idr.collectAsState()
    // Kept as a State object rather than a delegated value, so RecordConfirmationSubmitAction
    // reads the current confirmation flag each time it is invoked.
    val isConfirmedState = createReceptionModel.isConfirmed.collectAsState()
    val paymentMethod by createReceptionModel.paymentMethod.collectAsState()
    val showSignDocsDialog by signDocsModel.showSignDocsDialog.collectAsState()
    // Set only by RecordPayLaterAction. It separates a pay-later confirmation started on this page
    // from a confirmation already present when the page opens; only the former calls
    // onSuccessPayment.
    val paymentLaterState = remember { mutableStateOf(false) }

    // Remembered without keys, so one instance lives for the whole composition; this works because
    // both actions hold State objects and read them at invoke time.
    val onSubmit = remember { RecordConfirmationSubmitAction(signDocsModel, createReceptionModel, isConfirmedState) }
    val onPayLater = remember { RecordPayLaterAction(createReceptionModel, paymentLaterState) }

    // The basket is priced first; the record is created with those sums.
    LaunchedEffect(Unit) {
        // init runs before pricing, so the creation model has the user and the earlier steps'
        // choices. With an idr already present, pricing is skipped and the existing record is
        // reused.
        createReceptionModel.init(userModel, receptionModel)
        if (createReceptionModel.idr.value == null) createReceptionModel.prepareReceptionBasket()
    }
    // Keyed on sumTotal, so creation fires once pricing yields a total, e.g. null becoming 1500.0.
    // If the total changes again after idr is set, no second record is created.
    LaunchedEffect(sumTotal) {
        if (sumTotal != null && createReceptionModel.idr.value == null) createReceptionModel.createRecord()
    }
    // A confirmed record paid now goes on to signing and payment; one paid later is done.
    LaunchedEffect(isConfirmedState.value) {
        // After a PayNow confirmation, onSubmit now sees isConfirmed as true, so it requests
        // signing instead of confirming again.
        if (isConfirmedState.value) {
            if (paymentMethod == PaymentMethod.PayNow) onSubmit()
            else if (paymentLaterState.value) onSuccessPayment()
        }
    }
    // Each opening of the signing dialog asks for the order of this record.
    LaunchedEffect(showSignDocsDialog) {
        // Runs again each time the dialog reopens, and does nothing while idr is null. It requires
        // an active user, since the value is forced non-null.
        if (showSignDocsDialog) idr?.let { consentModel.createInternetReceptionOrder(userModel.activeUser.value!!, it) }
    }

    if (showSignDocsDialog) {
        // onSuccessPayment runs right after the payment activity is started. When getPaymentIntent
        // gives null, neither call runs and the dialog stays open.
        PaymentDialog(
            onCancel = { signDocsModel.setShowSignDocsDialog(false) },
            showOrderPayment = {
                consentModel.getPaymentIntent()?.let {
                    onPaymentStart(it)
                    onSuccessPayment()
                }
            }
        )
    }

    Column(
        modifier = Modifier
            .padding(bottom = 22.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back is removed once the record is confirmed, so the choices behind a held record cannot
        // be revisited from here.
        RecordPageHeader(
            page = page,
            title = "Подтверждение записи",
            onNavigateBack = if (isConfirmedState.value) null else onBack
        )

        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            ConfirmationRow("Пациент", user?.FIO())
            ConfirmationRow("Специальность", doctor?.name)
            ConfirmationRow("Врач", worker?.name)
            ConfirmationRow("Клиника", branch?.name)
            // Built only when a date is chosen. Slots with a blank start are dropped, so slots
            // 10:00-10:30 and 10:30-11:00 give "day, 10:00-10:30, 10:30-11:00". If none are left,
            // only the day is shown.
            ConfirmationRow(
                "Дата и время",
                date?.let { d ->
                    val day = DateTimeHelper().apply { Parce(d) }.weeklyDate
                    val time = times.orEmpty().filter { !it.time_start.isNullOrBlank() }
                        .joinToString(", ") { "${it.time_start}-${it.time_end}" }
                    if (time.isBlank()) day else "$day, $time"
                }
            )
            services.orEmpty().takeIf { it.isNotEmpty() }?.let { list ->
                ConfirmationRow("Услуги", list.joinToString("\n") { it.name })
            }
            // Prices appear only after pricing, formatted with a dot decimal (1500 shows as
            // "1500.00 ₽"). The discounted row needs a discount above 0 and below the total: total
            // 1500.0 with discount 1200.0 shows both rows, while a discount of 1500.0 or 0.0 shows
            // the total alone.
            sumTotal?.let { total ->
                ConfirmationRow("Стоимость", String.format(Locale.US, "%.2f ₽", total))
                sumDiscount?.takeIf { it > 0.0 && it < total }?.let {
                    ConfirmationRow("Со скидкой", String.format(Locale.US, "%.2f ₽", it))
                }
            }
        }

        // Both offset functions return the full height they are given, so the error slides in from
        // one full height below its place and leaves the same way.
        AnimatedVisibility(
            visible = errorMessage != null,
            enter = slideInVertically(initialOffsetY = RecordConfirmationFullHeightEnterOffset),
            exit = slideOutVertically(targetOffsetY = RecordConfirmationFullHeightExitOffset)
        ) {
            // The empty fallback is needed because the content is still composed during the exit
            // animation, after errorMessage has already turned null.
            PrimaryTextError(
                text = errorMessage ?: "",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
            )
        }

        if (isLoading) {
            LoadingIndicator(
                modifier = Modifier
                    .size(40.dp)
                    .padding(top = 10.dp)
                    .align(Alignment.CenterHorizontally)
            )
        }

        Spacer(modifier = Modifier.height(10.dp))
        // Every confirm button depends on this, so neither payment choice can confirm before a
        // record exists or while a request is running.
        val canConfirm = idr != null && !isLoading
        // The discounted sum takes precedence over the total in the amount check. A discount of
        // 0.0 hides pay-now even with a total of 1500.0, because 0.0 is not null and wins the
        // elvis chain. When both are null the amount is 0.0, so pay-now is hidden.
        val payNowAllowed = createReceptionModel.isOnlinePaymentEnabled() && (sumDiscount ?: sumTotal ?: 0.0) > 0.0
        if (payNowAllowed) {
            PrimaryButtonSmall(
                text = if (isConfirmedState.value) "Подписать и оплатить" else "Оплатить онлайн",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = canConfirm,
                onClick = onSubmit
            )
        }
        // A prepaid-only worker cannot be paid for in the clinic.
        if (!isConfirmedState.value && worker?.onlyPrepaid != true) {
            Spacer(modifier = Modifier.height(10.dp))
            // Without pay-now the booking button is the only action, so it becomes the primary
            // button labelled "Записаться"; either way it confirms with PayLater. With pay-now
            // hidden and a prepaid-only worker, no confirm button is shown at all.
            val laterText = if (payNowAllowed) "Оплатить в клинике" else "Записаться"
            if (payNowAllowed)
                SecondaryButton(
                    text = laterText,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = canConfirm,
                    onClick = onPayLater
                )
            else
                PrimaryButtonSmall(
                    text = laterText,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = canConfirm,
                    onClick = onPayLater
                )
        }
    }
}

@Composable
private fun ConfirmationRow(title: String, value: String?) {
    // A null or blank value drops the whole row, title included, so missing choices leave no empty
    // labels.
    if (value.isNullOrBlank()) return
    Column {
        SecondaryText(text = title)
        PrimaryText(text = value)
    }
}

/**
 * The identity document page of the record chain, inside the shared Page layout (the fragment's
 * and the wizard's "identity_document" destination).
 */
@Composable
fun SignMedIdentityDoc() {
    Page(content = identityDocumentPageContent)
}

/**
 * Kept as a top-level value, so the same lambda instance is passed to Page on every composition.
 */
private val identityDocumentPageContent: @Composable (ColumnScope.() -> Unit) =
    {
        IdentityDocumentPage()
    }

/**
 * Callback that does nothing, for slots that require an action.
 */
internal object RecordConfirmationNoOpAction : () -> Unit {
    override fun invoke() = Unit
}

/**
 * Returns its argument unchanged, so 5 maps to 5 and -2 to -2.
 */
private object RecordConfirmationFullHeightEnterOffset : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value
    }

}

/**
 * Returns its argument unchanged, so 0 maps to 0 and 7 to 7.
 */
private object RecordConfirmationFullHeightExitOffset : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value
    }

}

/**
 * Once confirmed, submit requests document signing; before that it confirms the record with
 * immediate payment.
 */
private class RecordConfirmationSubmitAction(
    private val signDocsModel: SignDocsViewModel,
    private val createReceptionModel: CreateReceptionRecordViewModel,
    private val isConfirmedState: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // State is read on each invoke, not when the action is built.
        if (isConfirmedState.value) {
            // Also reached from the page's confirmation effect right after a PayNow confirmation.
            signDocsModel.onSignRequest()
        } else {
            // Once isConfirmed becomes true, the page's effect invokes this action again, and it
            // then takes the signing branch.
            createReceptionModel.confirmRecord(PaymentMethod.PayNow)
        }
    }
}

/**
 * The pay-in-the-clinic action: it records that choice on the page and confirms the record with
 * PayLater.
 */
private class RecordPayLaterAction(
    private val createReceptionModel: CreateReceptionRecordViewModel,
    private val paymentLaterState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is set before confirming, so it is already true when the pay-later confirmation
        // starts.
        paymentLaterState.value = true
        createReceptionModel.confirmRecord(PaymentMethod.PayLater)
    }
}
