package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/**
 * Добавление члена семьи
 */
@Serializable
object AddProfileRoute

fun NavGraphBuilder.AddFamilyProfile(onProfileAdded: (UserDataModel) -> Unit) {
    composable<AddProfileRoute> {
        AddProfile(onSubmit = onProfileAdded)
    }
}

fun NavController.navigateToAddProfile() {
    navigate(AddProfileRoute)
}
