package ru.jalnezo.simedpatientcommon.confirmationPhone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel

/**
 * Content of the phone confirmation card. It receives the code's State holder rather than its
 * value, so typing writes straight back to the dialog's state.
 */
@Composable
fun PhoneConfirmDialogBody(
    model: PhoneConfirmationModel,
    codeState: MutableState<String>,
    onSubmit: () -> Unit,
    serverCode: String?,
    error: String?,
) {
    val smsMode = model.isSMSMode()
    val code by codeState
    // Keyed on codeState, so the same lambda is reused across recompositions until the holder
    // changes.
    val onCodeChange = remember(codeState) {
        { text: String -> codeState.value = text }
    }

    ConfirmDialogContent(
        isSMSMode = smsMode,
        serverCode = serverCode,
        code = code,
        onCodeChanged = onCodeChange,
        error = error,
        onSubmit = onSubmit,
    )
}
