/*
 * Registers the family-member add-profile page on a navigation graph under AddProfileRoute and
 * gives controllers one call to open it.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/** Route of the page that adds a family member's profile. */
@Serializable
object AddProfileRoute

/**
 * The add-profile page in family member mode; the filled-in profile goes to onProfileAdded.
 */
fun NavGraphBuilder.AddFamilyProfile(onProfileAdded: (UserDataModel) -> Unit) {
    composable<AddProfileRoute> {
        AddProfile(onSubmit = onProfileAdded, familyMemberMode = true)
    }
}

fun NavController.navigateToAddProfile() {
    // launchSingleTop stops repeated taps from stacking a second copy when the page is already on
    // top.
    navigate(AddProfileRoute) { launchSingleTop = true }
}
