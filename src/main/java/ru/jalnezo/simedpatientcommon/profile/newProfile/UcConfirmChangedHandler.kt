/*
 * Stores the new flag in the shared ucConfirm state, then clears focus from whichever element held
 * it when the flag changed.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class UcConfirmChangedHandler(
    private val focusManager: FocusManager,
    private val ucConfirm: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(ucConfirmed: Boolean) {
        ucConfirm.value = ucConfirmed
        focusManager.clearFocus()
    }
}
