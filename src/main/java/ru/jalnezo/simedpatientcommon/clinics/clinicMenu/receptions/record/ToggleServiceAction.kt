/*
 * Flips whether a service's id is in the selected-id list: it adds the id when absent and removes
 * it otherwise, so repeated calls alternate.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

private class ToggleServiceAction(private val selectedServices: SnapshotStateList<Int>, private val model: ServiceModel): () -> Unit
{
    override fun invoke()
    {
        if (!selectedServices.contains(model.id))
            selectedServices.add(model.id)
        else
            selectedServices.remove(model.id)
    }
}
