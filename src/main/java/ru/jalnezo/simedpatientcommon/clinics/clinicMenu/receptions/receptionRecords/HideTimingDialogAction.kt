/*
 * Wraps a dialog visibility flag as a no-argument action that hides the dialog by setting the flag
 * to false.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableState

private class HideTimingDialogAction(
    private val showOnlineReceptionTimingDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showOnlineReceptionTimingDialog.value = false
    }
}
