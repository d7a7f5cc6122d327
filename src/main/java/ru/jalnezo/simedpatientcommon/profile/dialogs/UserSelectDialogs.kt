/*
 * Turns two requests held in the activity-scoped SelectUserViewModel into UI on the main screen. A
 * shown flag opens the patient picker, and a pending patient id opens the clinic authentication
 * bottom sheet fragment for that patient. Both models come from the activity store, so requests
 * raised by other screens arrive here. The authentication request is consumed right after the
 * fragment is shown, whether or not it could be.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicBottomWaitingAuthenticationFragment
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.profile.newProfile.navigateToAddProfile

/**
 * The patient picker of the main screen, shown while a page waits for a patient
 * (SelectUserViewModel.showSelectUser), and the offer to authorize a patient in the clinic
 * (SelectUserViewModel.showUserAuthDialog).
 */
@Composable
fun UserSelectDialogs(navController: NavHostController) {
    val activity = LocalContext.current as ComponentActivity
    val selectUserModel: SelectUserViewModel = viewModel(viewModelStoreOwner = activity)
    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val isSelectUserShown by selectUserModel.isSelectUserShown.collectAsState()
    // Holds a patient id while an authorization prompt is requested; null means none is pending.
    val authDialogUserId by selectUserModel.authDialogUserId.collectAsState()

    if (isSelectUserShown) {
        SelectUserDialog(
            navigateToAddProfile = { navController.navigateToAddProfile() },
            onDismiss = { selectUserModel.hideSelectUser() },
            onShowClinicConfirmationDialog = { selectUserModel.showUserAuthDialog(it) },
            // The dialog has made the chosen patient the active one.
            nextFragment = NextFragment {
                // The active user is read after the dialog has chosen it; with no active user,
                // onUserSelected is not called.
                userModel.activeUser.value?.let { selectUserModel.onUserSelected(it.PatientId) }
            }
        )
    }

    // Keyed on the id, so each new id shows the fragment once.
    LaunchedEffect(authDialogUserId) {
        // A null id means no request, so nothing is shown and nothing is cleared.
        val patientId = authDialogUserId ?: return@LaunchedEffect
        (activity as? FragmentActivity)?.let {
            ClinicBottomWaitingAuthenticationFragment
                .newInstance(DataPathDefault.clinicIdLoadFromXml(activity), patientId)
                .show(it.supportFragmentManager, "ClinicBottomWaitingAuthenticationFragment")
        }
        // Runs even when the activity is not a FragmentActivity, so the request is dropped rather
        // than retried on the next recomposition.
        selectUserModel.hideUserAuthDialog()
    }
}
