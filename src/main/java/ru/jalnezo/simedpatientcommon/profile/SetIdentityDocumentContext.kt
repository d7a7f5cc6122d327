/*
 * Wraps screen content so that a request to sign documents runs a decision over contract state,
 * user ages against the legal age, and identity document status. It then opens the signing dialog,
 * shows a toast, or prompts for an identity document first. SignDocsViewModel holds the shared
 * state between these parts. Its editUserId drives navigation to and from the document editor, its
 * continueSignDocs reruns the decision, and its stored OK listener is run by the dialog rendered
 * here. In each prompt, the result listener is registered before editUserId is set, so it is in
 * place before navigation begins.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SetIdentityDocumentDialog

/**
 * activeUserMode picks whether the active user or the current user of UserDataViewModel is
 * checked; content is always composed, with the identity document dialog shown on top when
 * requested.
 */
@Composable
fun SetIdentityDocumentContext(
    navigateToEditIdentityDoc: () -> Unit,
    popIdentityDocFragment: () -> Unit,
    signDocsModel: SignDocsViewModel,
    activeUserMode: Boolean = true,
    content: @Composable () -> Unit
) {
    // The cast throws if the composition is not hosted directly by a ComponentActivity; both view
    // models are scoped to that activity, so every screen using this wrapper shares their state.
    val activity = LocalContext.current as ComponentActivity
    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val identityDocumentModel: IdentityDocumentViewModel = viewModel(viewModelStoreOwner = activity)

    val showSetIdDialog by signDocsModel.showSetIdDialog.collectAsState()
    val setIdDialogLegalMode by signDocsModel.legalPersonMode.collectAsState()
    val setIdDialogOkListener by signDocsModel.onSetIdentityDoc.collectAsState()
    val continueSignDocs by signDocsModel.continueSignDocs.collectAsState()
    val editUserId by signDocsModel.editUserId.collectAsState()
    val identityDocumentResult by identityDocumentModel.identityDocumentCallback.collectAsState()

    // Keyed on Unit, so the listener is registered once and keeps the activeUserMode value from
    // the first composition even if the argument later changes.
    LaunchedEffect(Unit) {
        signDocsModel.setOnSignRequestListener {
            fun onRequestSigning() {
                // signed can be null, and null matches neither of the first two checks, so an
                // unknown signing state falls through to the document checks below.
                val signed = if (activeUserMode) userModel.activeUserIsContractSigned.value
                else userModel.isCurrentUserContractSigned.value
                // Throws if the chosen user is not loaded yet when signing is requested.
                val user = if (activeUserMode) userModel.activeUser.value!!
                else userModel.currentUser.value!!
                val identityStatus =
                    if (activeUserMode) userModel.activeUserIdentityDocumentStatus.value
                    else userModel.currentUserIdentityDocStatus.value

                // When contract signing is disabled, documents are not checked at all.
                if (signed == true || !userModel.isContractSigningEnabled) {
                    signDocsModel.setShowSignDocsDialog(true)
                } else if (signed == false && userModel.isContractSigningEnabled
                    && user.age < userModel.legalAge
                    && userModel.mainUser.value!!.age < userModel.legalAge
                ) {
                    Toast.makeText(
                        activity,
                        activity.resources.getString(R.string.sign_contract_need_legal_person),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    if (user.age < userModel.legalAge) { // Если оформляется на доверенное лицо
                        if (identityStatus == ActionStatus.Success) {
                            // The minor's document is in place, so the main user, who signs on the
                            // minor's behalf, must also have one before signing.
                            if (userModel.getMainUserIdentityDocStatus() != ActionStatus.Success) {
                                // Unlike the other prompts, this call passes a second true
                                // argument, and the document edited afterwards is the main user's
                                // rather than the minor's.
                                signDocsModel.setShowSetIdDialog(true, true) {
                                    identityDocumentModel.setIdentityDocumentResultListener { status ->
                                        if (status == ActionStatus.Success) {
                                            signDocsModel.unsetEditUserIdentityDoc()
                                            signDocsModel.setShowSignDocsDialog(true)
                                        }
                                    }
                                    // Setting the id makes the editUserId effect below navigate to
                                    // the editor, so the result listener above must already be
                                    // registered.
                                    signDocsModel.setEditUserIdentityDoc(userModel.mainUser.value!!.PatientId)
                                }
                            } else {
                                signDocsModel.setShowSignDocsDialog(true)
                            }
                        } else {
                            // The minor's own document is missing; the main user's document cannot
                            // be checked until this one is saved.
                            signDocsModel.setShowSetIdDialog(true) {
                                identityDocumentModel.setIdentityDocumentResultListener { status ->
                                    if (status == ActionStatus.Success) {
                                        // Instead of opening the signing dialog, this reruns the
                                        // whole decision through the continueSignDocs effect with
                                        // fresh statuses, which can then prompt for the main
                                        // user's document.
                                        signDocsModel.setContinueSignDocs(true)
                                        signDocsModel.unsetEditUserIdentityDoc()
                                    }
                                }
                                signDocsModel.setEditUserIdentityDoc(user.PatientId)
                            }
                        }
                    } else {
                        // An adult signs for themselves, so only their own document status
                        // matters.
                        if (identityStatus == ActionStatus.Success) {
                            signDocsModel.setShowSignDocsDialog(true)
                        } else {
                            signDocsModel.setShowSetIdDialog(true) {
                                identityDocumentModel.setIdentityDocumentResultListener { status ->
                                    if (status == ActionStatus.Success) {
                                        signDocsModel.unsetEditUserIdentityDoc()
                                        signDocsModel.setShowSignDocsDialog(true)
                                    }
                                }
                                signDocsModel.setEditUserIdentityDoc(user.PatientId)
                            }
                        }
                    }
                }
            }
            onRequestSigning()
        }
    }

    // A null document result clears the edit target, which the effect below ignores, so no
    // navigation happens.
    LaunchedEffect(identityDocumentResult){
        if(identityDocumentResult == null){
            signDocsModel.setEditUserIdentityDoc(null)
        }
    }
    // Runs only when the id changes; a non-zero id opens the editor for that patient, 0 closes the
    // editor screen, and null does nothing.
    LaunchedEffect(editUserId) {
        editUserId?.let {
            if (it != 0) {
                identityDocumentModel.setCurrentUser(it)
                navigateToEditIdentityDoc()
            } else {
                popIdentityDocFragment()
            }
        }
    }

    // Runs the same decision as the sign-request listener, but reads the user values at the moment
    // the flag turns true.
    LaunchedEffect(continueSignDocs) {
        if (continueSignDocs) {
            // Reset first so that a later true value is a change again and restarts this effect;
            // an unchanged flag would not.
            signDocsModel.setContinueSignDocs(false)
            fun onRequestSigning() {
                val signed = if (activeUserMode) userModel.activeUserIsContractSigned.value
                else userModel.isCurrentUserContractSigned.value
                val user = if (activeUserMode) userModel.activeUser.value!!
                else userModel.currentUser.value!!
                val identityStatus =
                    if (activeUserMode) userModel.activeUserIdentityDocumentStatus.value
                    else userModel.currentUserIdentityDocStatus.value

                if (signed == true || !userModel.isContractSigningEnabled) {
                    signDocsModel.setShowSignDocsDialog(true)
                } else if (signed == false && userModel.isContractSigningEnabled
                    && user.age < userModel.legalAge
                    && userModel.mainUser.value!!.age < userModel.legalAge
                ) {
                    Toast.makeText(
                        activity,
                        activity.resources.getString(R.string.sign_contract_need_legal_person),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Same branch as in the listener above; both copies must be changed together
                    // to keep the flows consistent.
                    if (user.age < userModel.legalAge) { // Если оформляется на доверенное лицо
                        if (identityStatus == ActionStatus.Success) {
                            if (userModel.getMainUserIdentityDocStatus() != ActionStatus.Success) {
                                signDocsModel.setShowSetIdDialog(true, true) {
                                    identityDocumentModel.setIdentityDocumentResultListener { status ->
                                        if (status == ActionStatus.Success) {
                                            signDocsModel.unsetEditUserIdentityDoc()
                                            signDocsModel.setShowSignDocsDialog(true)
                                        }
                                    }
                                    signDocsModel.setEditUserIdentityDoc(userModel.mainUser.value!!.PatientId)
                                }
                            } else {
                                signDocsModel.setShowSignDocsDialog(true)
                            }
                        } else {
                            signDocsModel.setShowSetIdDialog(true) {
                                identityDocumentModel.setIdentityDocumentResultListener { status ->
                                    if (status == ActionStatus.Success) {
                                        // Setting the flag again from inside this effect lets the
                                        // chain repeat once the minor's document is saved.
                                        signDocsModel.setContinueSignDocs(true)
                                        signDocsModel.unsetEditUserIdentityDoc()
                                    }
                                }
                                signDocsModel.setEditUserIdentityDoc(user.PatientId)
                            }
                        }
                    } else {
                        if (identityStatus == ActionStatus.Success) {
                            signDocsModel.setShowSignDocsDialog(true)
                        } else {
                            signDocsModel.setShowSetIdDialog(true) {
                                identityDocumentModel.setIdentityDocumentResultListener { status ->
                                    if (status == ActionStatus.Success) {
                                        signDocsModel.unsetEditUserIdentityDoc()
                                        signDocsModel.setShowSignDocsDialog(true)
                                    }
                                }
                                signDocsModel.setEditUserIdentityDoc(user.PatientId)
                            }
                        }
                    }
                }
            }
            onRequestSigning()
        }
    }


    // The dialog reads its visibility, mode and OK action from SignDocsViewModel, so any prompt
    // above only has to set that state.
    if (showSetIdDialog) {
        SetIdentityDocumentDialog(
            onHide = {
                signDocsModel.setShowSetIdDialog(false)
            },
            { // onOkClick
                // The dialog is closed before the listener runs, so the listener's navigation is
                // not covered by the still-open dialog; a null listener only closes it.
                signDocsModel.setShowSetIdDialog(false)
                setIdDialogOkListener?.invoke()
            },
            legalPersonMode = setIdDialogLegalMode
        )
    }

    // Content is composed after the dialog call on every recomposition, whether or not the dialog
    // is shown.
    content()
}
