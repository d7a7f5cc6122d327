/*
 * A stateless callback that accepts a UserDataModel, ignores it and returns Unit.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

internal object NoOpUserDataModelCallback : (UserDataModel) -> Unit {
    override fun invoke(user: UserDataModel) = Unit
}
