/*
 * Combines two callbacks into one: invoking it runs onPhoneCall first, then onDismiss.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

private class DenyCancelRecordDialogCallback(
    private val onPhoneCall: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onPhoneCall()
        onDismiss()
    }
}
