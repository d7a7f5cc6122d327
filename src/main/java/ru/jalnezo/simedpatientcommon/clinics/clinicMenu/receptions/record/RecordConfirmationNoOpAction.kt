package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

/**
 * Callback that does nothing, for slots that require an action.
 */
private object RecordConfirmationNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
