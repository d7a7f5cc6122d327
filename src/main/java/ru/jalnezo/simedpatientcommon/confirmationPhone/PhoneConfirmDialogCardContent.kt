package ru.jalnezo.simedpatientcommon.confirmationPhone

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel

/**
 * Receives State holders rather than values, so the reads happen inside composition and changes
 * trigger recomposition.
 */
private class PhoneConfirmDialogCardContent(
    private val model: PhoneConfirmationModel,
    private val codeState: MutableState<String>,
    private val onSubmit: () -> Unit,
    private val serverCodeState: State<String>,
    private val errorState: State<String>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope): Unit = with(scope) {
        val smsMode = model.isSMSMode

        val serverCode by serverCodeState
        val error by errorState
        val code by codeState
        // Keyed on codeState, so the same lambda is reused across recompositions until the holder
        // changes.
        val onCodeChange = remember(codeState) {
            { text: String -> codeState.value = text }
        }

        ConfirmDialogContent(
            sms = smsMode,
            serverCode = serverCode,
            code = code,
            onCodeChange = onCodeChange,
            error = error,
            onSubmit = onSubmit,
        )
    }
}
