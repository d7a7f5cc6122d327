/*
 * Shows the taxation banner with fixed Russian text through ClosableBanner. It passes onClose
 * straight through and links the accept button to the taxation request screen.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.ClosableBanner

@Composable
fun TaxationBanner(
    onNavigateToTaxationRequest: () -> Unit,
    onClose: (Boolean) -> Unit,
) {
    ClosableBanner(
        title = "Справка для налоговой",
        message = "Закажите справку для налоговой из приложения",
        buttonText = "Заказать",
        onClose = onClose,
        onAccept = onNavigateToTaxationRequest
    )
}
