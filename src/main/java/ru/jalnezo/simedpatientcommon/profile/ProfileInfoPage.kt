/*
 * Builds the profile details screen for the current user, feeding state from three activity-scoped
 * view models into ProfileInfo and turning its callbacks into view model calls or navigation.
 * State flows are collected into Compose state, so any change recomposes the page. Two dialogs sit
 * above the content: one for picking a contract document and one for signing, the latter driven by
 * a flag in SignDocsViewModel. If there is no current user, the page renders no profile and
 * navigates back.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.custom.alertDialog.CustomDialogListener
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectDocumentDialog
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserContractDialog

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ProfileInfoPage(
	onShowDocument: (ReceptionDocumentEntity) -> Unit,
	onShowDeleteProfileDialog: (CustomDialogListener) -> Unit,
	navigateBack: () -> Unit,
	navigateToProfile: () -> Unit,
	navigateToEditIdentityDoc: (Int) -> Unit,
) {
	// Scoping each view model to the activity shares one instance with other screens of that
	// activity; the cast fails if the context is not a ComponentActivity.
	val userDataViewModel = viewModel<UserDataViewModel>(LocalContext.current as ComponentActivity)
	val identityDocumentViewModel =
		viewModel<IdentityDocumentViewModel>(LocalContext.current as ComponentActivity)
	val signDocsViewModel = viewModel<SignDocsViewModel>(LocalContext.current as ComponentActivity)
	val keyboardController = LocalSoftwareKeyboardController.current

	val currentUserState by userDataViewModel.currentUser.collectAsState()
	val mainUserState by userDataViewModel.mainUser.collectAsState()
	val isCurrentUserContractSignedState by userDataViewModel.isCurrentUserContractSigned.collectAsState()
	val currentUserIdDocDocumentState by userDataViewModel.currentUserIdentityDoc.collectAsState()
	val currentUserIdentityDocStatusState by userDataViewModel.currentUserIdentityDocStatus.collectAsState()
	val currentUserIdentityDocErrorState by userDataViewModel.currentUserIdentityDocError.collectAsState()
	val currentUserContractStatusState by userDataViewModel.currentUserContractStatus.collectAsState()
	val currentUserContractsState by userDataViewModel.currentUserContracts.collectAsState()
	val showSignDocsDialogState by signDocsViewModel.showSignDocsDialog.collectAsState()
	// Kept only in this composition, so the flag resets to false when the page leaves the
	// composition.
	val showDocumentDialogState = remember { mutableStateOf(false) }

	// Hide the keyboard shortly after the sign dialog is closed
	LaunchedEffect(showSignDocsDialogState) {
		// The effect also runs on first entry, when the flag starts false, so the keyboard is
		// hidden then too.
		if (!showSignDocsDialogState) {
			delay(100)
			keyboardController?.hide()
		}
	}

	if (showDocumentDialogState.value) {
		val contracts = currentUserContractsState
		// With exactly one contract it is opened directly and the flag is cleared; with null, zero
		// or two contracts the selection dialog is shown instead.
		if (contracts?.size == 1) {
			onShowDocument(contracts[0])
			showDocumentDialogState.value = false
		} else {
			SelectDocumentDialog(
				list = currentUserContractsState,
				onDismiss = { showDocumentDialogState.value = false },
				onSelect = onShowDocument,
			)
		}
	}

	if (showSignDocsDialogState) {
		UserContractDialog(
			onCancel = {
				signDocsViewModel.setShowSignDocsDialog(false)
			},
		)
	}

	// The dialogs above are still composed on this path; only the profile content is skipped, and
	// navigateBack runs once per entry.
	val user = currentUserState ?: run {
		LaunchedEffect(Unit) { navigateBack() }
		return
	}

	ProfileInfo(
		user = user,
		mainUser = mainUserState!!,
		identityDocument = currentUserIdDocDocumentState,
		identityDocumentStatus = currentUserIdentityDocStatusState,
		identityDocumentError = currentUserIdentityDocErrorState,
		isContractSigningEnabled = userDataViewModel.isContractSigningEnabled,
		isContractSigned = isCurrentUserContractSignedState ?: false,
		contractStatus = currentUserContractStatusState,
		legalAge = userDataViewModel.legalAge,
		onEditIdentityDoc = {
			identityDocumentViewModel.setIdentityDocumentResultListener {
				// Any status other than Success leaves the user on this page.
				if (it == ActionStatus.Success)
					navigateBack()
			}
			navigateToEditIdentityDoc(currentUserState!!.PatientId)
		},
		onRequestContract = {
			signDocsViewModel.onSignRequest()
		},
		onShowContract = {
			userDataViewModel.showSignedContractForCurrentUser()
			if (currentUserContractStatusState == ActionStatus.Success) {
				showDocumentDialogState.value = true
			}
		},
		onDeleteProfile = {
			onShowDeleteProfileDialog(
				CustomDialogListener {
					// Navigation is requested before the current family member is removed.
					navigateToProfile()
					userDataViewModel.removeCurrentFamilyMember()
				},
			)
		},
		onRoleChange = {
			userDataViewModel.setCurrentUserRole(it)
		},
	)
}
