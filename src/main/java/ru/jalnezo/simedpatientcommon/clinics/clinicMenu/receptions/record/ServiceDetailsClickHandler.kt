/*
 * Handles a click at a character offset in the prepare message. If a "details" annotation covers
 * that offset, its item is read as a service id. The matching service then becomes the only entry
 * in the selected list, and the prepare dialog is opened.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.AnnotatedString

import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

private class ServiceDetailsClickHandler(private val needPrepareMessage: MutableState<AnnotatedString?>, private val selectedServicesWithPrepare: SnapshotStateList<ServiceModel>, private val services: MutableState<List<ServiceModel>?>, private val showPrepareDialog: MutableState<Boolean>):(Int) -> Unit
{
    override fun invoke(it: Int)
    {
        // The message must already be set when a click arrives; a null value throws here.
        val message = needPrepareMessage.value!!
        // Start and end are both the clicked offset, so only annotations spanning that character
        // are returned.
        val annotations = message.getStringAnnotations("details", it, it)
        if (annotations.any())
        {
            val serviceId = annotations.first().item.toInt()
            services.value?.firstOrNull() { jj -> jj.id == serviceId }?.let()
            { service ->
                selectedServicesWithPrepare.clear()
                selectedServicesWithPrepare.add(service)
                showPrepareDialog.value = true
            }
        }
    }
}
