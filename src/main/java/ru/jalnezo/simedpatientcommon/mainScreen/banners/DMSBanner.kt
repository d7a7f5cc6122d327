/*
 * Shows the DMS policy banner with fixed Russian text through ClosableBanner. It passes onClose
 * straight through and links the accept button to DMS editing.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.ClosableBanner

@Composable
fun DMSBanner(
    onNavigateToEditDMS: () -> Unit,
    onClose: (Boolean) -> Unit,
) {
    ClosableBanner(
        title = "Записывайтесь на прием по ДМС",
        message = "Для записи на прием по ДМС заполните данные вашего полиса ДМС",
        buttonText = "Заполнить",
        onClose = onClose,
        onAccept = onNavigateToEditDMS
    )
}
