/*
 * Serves as the disposal result of a Compose DisposableEffect. When the effect leaves composition,
 * it calls unregisterReceivers on the consent, user-data and taxation view models, always in that
 * order.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.DisposableEffectResult
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationRequestViewModel

class UnregisterReceiversOnDispose(
    private val consentModel: UserConsentViewModel,
    private val userModel: UserDataViewModel,
    private val taxationModel: TaxationRequestViewModel
): DisposableEffectResult {
    override fun dispose() {
        consentModel.unregisterReceivers()
        userModel.unregisterReceivers()
        taxationModel.unregisterReceivers()
    }
}
