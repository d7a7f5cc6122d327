/*
 * Runs when its DisposableEffect leaves composition or restarts, resetting the confirmation model,
 * clearing focus and hiding the soft keyboard.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel

class PhoneConfirmDisposable(
    private val model: PhoneConfirmationModel,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
) : DisposableEffectResult {
    override fun dispose() {
        model.reset()
        focusManager.clearFocus()
        // With no keyboard controller, hiding is skipped.
        keyboard?.hide()
    }
}
