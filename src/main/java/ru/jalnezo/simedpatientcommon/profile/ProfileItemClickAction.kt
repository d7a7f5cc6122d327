/*
 * Click handler for one profile row. An authorized patient's id goes to navigateToProfileInfo, and
 * any other id goes to onShowClinicConfirmationDialog. IsAuthorized is read at click time from the
 * held model.
 */
package ru.jalnezo.simedpatientcommon.profile

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

internal class ProfileItemClickAction(
    private val model: UserDataModel,
    private val navigateToProfileInfo: (Int) -> Unit,
    private val onShowClinicConfirmationDialog: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (model.IsAuthorized) navigateToProfileInfo(model.PatientId)
        else onShowClinicConfirmationDialog(model.PatientId)
    }
}
