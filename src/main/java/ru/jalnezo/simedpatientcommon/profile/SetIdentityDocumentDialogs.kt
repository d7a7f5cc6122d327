package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.navOptions
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel

/**
 * The "identity document required" dialogs of the main screen, for documents signed from any of
 * its pages: the document is edited on the profile's identity document page.
 */
@Composable
fun SetIdentityDocumentDialogs(navController: NavHostController) {
    val activity = LocalContext.current as ComponentActivity
    val signDocsModel: SignDocsViewModel = viewModel(viewModelStoreOwner = activity)
    val profileNavigationModel: ProfileNavigationModel = viewModel(viewModelStoreOwner = activity)

    SetIdentityDocumentContext(
        navigateToEditIdentityDoc = {
            profileNavigationModel.rememberDestination("identity_document")
            navController.navigate(ProfileRoute, navOptions {
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
            })
        },
        popIdentityDocFragment = { navController.popBackStack() },
        signDocsModel = signDocsModel
    ) {}
}
