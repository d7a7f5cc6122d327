/*
 * Captures one doctor and a callback, so a no-argument invoke passes that doctor to
 * navigateToDoctorServices.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

class DoctorServicesClick(
    private val navigateToDoctorServices: (DoctorModel) -> Unit,
    private val doctor: DoctorModel,
) : Function0<Unit> {

    override fun invoke() {
        navigateToDoctorServices(doctor)
    }
}
