package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

/**
 * Placeholder content for the serial and number fields. getInputOptions uses only lambda3 and
 * lambda4, and only for PassportRF, where they match the "## ##" serial mask and the six-digit
 * number.
 */
internal object ComposableSingletonsIdentityDocumentEditViewModelKt {
    @JvmField
    val lambda1: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "серия документа",
        )
    }

    @JvmField
    val lambda2: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "номер документа",
        )
    }

    @JvmField
    val lambda3: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "12 34",
        )
    }

    @JvmField
    val lambda4: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "123456",
        )
    }
}
