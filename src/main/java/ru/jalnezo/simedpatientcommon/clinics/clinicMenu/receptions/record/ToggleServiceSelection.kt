/*
 * Sets a service's selection from a Boolean: true appends its id to the selected list, and false
 * removes one occurrence of it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

private class ToggleServiceSelection(private val selectedServices: SnapshotStateList<Int>, private val model: ServiceModel): (Boolean) -> Unit
{
    override fun invoke(it: Boolean)
    {
        if (it)
            selectedServices.add(model.id)
        else
            selectedServices.remove(model.id)
    }
}
