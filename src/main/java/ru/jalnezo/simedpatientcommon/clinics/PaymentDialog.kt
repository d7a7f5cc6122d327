/*
 * Shows a bottom sheet where the user reviews the order documents and accepts them before payment.
 * Document data, error and print form type come from an activity-scoped UserConsentViewModel,
 * whose useDocSigning flag chooses the hint text, the button label and whether phone confirmation
 * and scrolling are required. In signing mode, UserConsentDialog can open PhoneConfirmDialog, and
 * both share an activity-scoped PhoneConfirmationModel. Accepting hides the sheet before handing
 * control to the callbacks, while cancelling reports onCancel(true).
 */
package ru.jalnezo.simedpatientcommon.clinics

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.api.requests.OrderPrintFormType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserConsentDialog

@Composable
fun PaymentDialog(
    onCancel: (isCancel: Boolean) -> Unit,
    showOrderPayment: () -> Unit,
    startPayment: (() -> Unit)? = null
) {

    // The activity serves as ViewModelStoreOwner, so both models outlive this sheet and are the
    // same instances any other composable in the activity gets this way.
    val viewModelOwner = LocalContext.current as ComponentActivity
    val userConsentViewModel = viewModel<UserConsentViewModel>(viewModelOwner)
    val viewModelOwner2 = LocalContext.current as ComponentActivity
    val phoneConfirmationModel = viewModel<PhoneConfirmationModel>(viewModelOwner2)
    // collectAsState without an initial value means these are StateFlows, and every emission
    // recomposes the sheet with the new data.
    val orderDocumentData by userConsentViewModel.orderDocument.collectAsState()
    val error by userConsentViewModel.orderError.collectAsState()
    val orderPrintFormType by userConsentViewModel.orderPrintFormType.collectAsState()
    // Kept with remember, so the flag survives recomposition but resets whenever the sheet leaves
    // composition.
    var showPhoneConfirmationDialog by remember { mutableStateOf(false) }

    // With partial expansion skipped, the sheet opens straight to full height and hide goes
    // directly to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val coroutineScope = rememberCoroutineScope()
    // This text stays only when signing is off. With signing on, TovCheckPersonContract asks for
    // the contract, specification and consent, and any other form type asks for just the
    // specification and consent.
    var informationText = "Оригинал договора нужно будет подписать и получить в регистратуре медицинского центра"
    if (userConsentViewModel.useDocSigning){
        informationText = if (orderPrintFormType == OrderPrintFormType.TovCheckPersonContract)
            "Подпишите договор на оказание услуг, спецификацию и согласие на медицинское вмешательство"
        else
            "Подпишите спецификацию на оказываемые услуги и согласие на медицинское вмешательство"
    }

    if (showPhoneConfirmationDialog) {
        // Opened only through onShowPhoneDialog, which is wired in signing mode. The entered code is
        // written straight into userConsentViewModel.signCode.
        PhoneConfirmDialog(
            onDismiss = { showPhoneConfirmationDialog = false },
            onSuccess = {
                userConsentViewModel.signCode = it
            },
            mode = PhoneConfirmDialogMode.SignDocument,
        )
    }

    // Runs on swipe-down or an outside tap, when the sheet is already closing itself, so no hide
    // call is made here.
    ModalBottomSheet(
        onDismissRequest = {
            onCancel(true)
        },
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite),
    ) {
        // Content is capped at 90% of the available height.
        Column(
            modifier = Modifier
                .fillMaxHeight(0.9f)
                .fillMaxWidth()
                .background(Color.White)
                .padding(bottom = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val signText =
                if (userConsentViewModel.useDocSigning) "Подписать" else "Подтвердить"
            UserConsentDialog(
                data = orderDocumentData,
                error = error,
                onAccept = {
                    coroutineScope.launch {
                        // hide suspends until the closing animation ends, so the callbacks below
                        // run only after the sheet is off screen.
                        sheetState.hide()
                        // False marks a confirmed exit, while cancel and swipe-away pass true.
                        // startPayment always runs before showOrderPayment.
                        onCancel(false)
                        // Null when the caller passes no payment starter, in which case only
                        // showOrderPayment runs.
                        startPayment?.invoke()
                        showOrderPayment.invoke()
                    }
                },
                onCancel = {
                    coroutineScope.launch {
                        sheetState.hide()
                        onCancel(true)
                    }
                },
                baseText = informationText,
                requireScrollToBottom = userConsentViewModel.requireScrollToBottom && userConsentViewModel.useDocSigning,
                acceptButtonText = signText,
                requirePhoneConfirm = userConsentViewModel.useDocSigning,
                onShowPhoneDialog = {
                    showPhoneConfirmationDialog = true
                },
                model = phoneConfirmationModel
            )
        }
    }
}
