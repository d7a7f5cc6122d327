/*
 * A DisposableEffect result that calls resetCurrentReception on the reception view model when the
 * effect is disposed.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.DisposableEffectResult

import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordViewModel

class ResetReceptionOnDispose(
    private val receptionModel: ReceptionRecordViewModel
) : DisposableEffectResult {
    override fun dispose() {
        receptionModel.resetCurrentReception()
    }
}
