package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

/**
 * Shared placeholder content, one instance per field; issuedDateFormatHint shows the expected date format.
 */
internal object ComposableSingletonsIdentityDocumentEditKt {
    @JvmField
    val issuedDateFormatHint: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "дд.мм.гггг",
        )
    }

    @JvmField
    val issuerCodeSample: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "123-456",
        )
    }
}
