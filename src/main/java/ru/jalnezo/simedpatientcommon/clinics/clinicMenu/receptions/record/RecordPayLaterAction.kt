package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.runtime.MutableState
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod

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
