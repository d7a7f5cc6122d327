package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

/**
 * Shared placeholder content, one instance per field; lambda1 shows the expected date format.
 */
internal object ComposableSingletonsIdentityDocumentEditKt {
    @JvmField
    val lambda1: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "дд.мм.гггг",
        )
    }

    @JvmField
    val lambda2: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "123-456",
        )
    }
}
