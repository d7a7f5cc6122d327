package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

/**
 * Placeholder content for the serial and number fields. getInputOptions uses only serialSample and
 * numberSample, and only for PassportRF, where they match the "## ##" serial mask and the six-digit
 * number.
 */
internal object ComposableSingletonsIdentityDocumentEditViewModelKt {
    @JvmField
    val genericSerialPlaceholder: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "серия документа",
        )
    }

    @JvmField
    val genericNumberPlaceholder: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "номер документа",
        )
    }

    @JvmField
    val serialSample: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "12 34",
        )
    }

    @JvmField
    val numberSample: @Composable (() -> Unit) = {
        PlaceholderText(
            text = "123456",
        )
    }
}
