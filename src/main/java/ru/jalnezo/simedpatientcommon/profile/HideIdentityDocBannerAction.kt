/*
 * Wraps UserDataViewModel.hideIdentityDocBanner as a no-argument callback for code that expects a
 * plain function.
 */
package ru.jalnezo.simedpatientcommon.profile

import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

internal class HideIdentityDocBannerAction(
    private val userModel: UserDataViewModel,
) : () -> Unit {
    override fun invoke() {
        userModel.hideIdentityDocBanner()
    }
}
