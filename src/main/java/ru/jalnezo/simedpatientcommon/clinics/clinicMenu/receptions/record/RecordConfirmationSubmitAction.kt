package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel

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
            signDocsModel.onSignRequest()
        } else {
            createReceptionModel.confirmRecord(PaymentMethod.PayNow)
        }
    }
}
