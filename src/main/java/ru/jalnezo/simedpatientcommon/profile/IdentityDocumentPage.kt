/*
 * Shows the current user's identity-document screen: a header with the user's FIO, status
 * messages, and an IdentityDocumentForm prefilled from IdentityDocumentViewModel. Both view models
 * come from the hosting activity's store. They are therefore the same instances ProfileFragment
 * fetches in onAttach and sets up before navigating here. currentUserIdentityDocStatus drives the
 * page: Success locks the form behind an edit button, Sent disables it under a loading overlay,
 * and Error or InternalError show an error text. Saving hands the document to the view model, then
 * asks UserDataViewModel to reload and to refresh the banner state.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH1
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Icon
import androidx.compose.ui.res.colorResource
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

private val editIdentityDocumentIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Create, null, tint = colorResource(R.color.colorPrimary))
}

private val identityDocumentSentMessage: @Composable AnimatedVisibilityScope.() -> Unit = {
    PrimaryText(stringResource(R.string.identity_document_sent), textAlign = TextAlign.Center)
}

@Composable
fun IdentityDocumentPage() {
    // The cast throws ClassCastException when the composition's context is not a
    // ComponentActivity. The activity serves as the view model store owner.
    val owner = LocalContext.current as ComponentActivity

    // Falls back to empty creation extras when the activity has no default factory.
    // UserDataViewModel below makes the same choice.
    val identityDocumentModel = viewModel<IdentityDocumentViewModel>(
        viewModelStoreOwner = owner,
        extras = if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
         } else {
            CreationExtras.Empty
        },
    )
    val userDataModel = viewModel<UserDataViewModel>(
        viewModelStoreOwner = owner,
        extras = if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )
    val currentUser by identityDocumentModel.currentUser.collectAsState()
    val currentUserIdentityDoc by identityDocumentModel.currentUserIdentityDoc.collectAsState()
    val currentUserIIAN by identityDocumentModel.currentUserIIAN.collectAsState()
    val currentUserIdentityDocStatus by identityDocumentModel.currentUserIdentityDocStatus.collectAsState()
    val currentUserIdentityDocError by identityDocumentModel.currentUserIdentityDocError.collectAsState()

    // Only the status at first composition seeds this. Later Success values set it through the
    // LaunchedEffect below, and only the header's edit button clears it.
    var readOnly by remember { mutableStateOf(currentUserIdentityDocStatus == ActionStatus.Success) }
    val isSent = currentUserIdentityDocStatus == ActionStatus.Sent
    // Both error statuses show the error block; only Error adds the generic prefix line to the
    // message.
    val isError = currentUserIdentityDocStatus == ActionStatus.Error || currentUserIdentityDocStatus == ActionStatus.InternalError
    // Stays null until the name overflows, so until then Header gets null and CenterVertically.
    var minHeaderHeight: Dp? by remember { mutableStateOf(null) }
    var headerAlignment: Alignment.Vertical by remember { mutableStateOf(Alignment.CenterVertically) }
    val density = LocalDensity.current

    // When the page leaves composition, this removes the result listener ProfileFragment sets
    // before navigating here, so that listener is not called after the page is gone.
    DisposableEffect(Unit) {
        onDispose {
            identityDocumentModel.setIdentityDocumentResultListener(null)
        }
    }

    // Runs on every status change. Any status other than Success leaves readOnly as it is.
    LaunchedEffect(currentUserIdentityDocStatus) {
        if (currentUserIdentityDocStatus == ActionStatus.Success) {
            readOnly = true
        }
    }

    // Until the view model publishes a user, the page draws nothing.
    if (currentUser != null) {
        Column() {
            Header(headerHeight = minHeaderHeight, alignment = headerAlignment) {
                TextH1(
                    text = currentUser!!.FIO(),
                    modifier = Modifier.weight(0.9f),
                    onTextLayout = {
                        if (it.didOverflowHeight) {
                            // The first overflow takes the measured text height; later overflows
                            // take half of it. A measured height of 120 px gives its dp
                            // equivalent, then half of that on the next overflow.
                            minHeaderHeight = with(density) {
                                if (minHeaderHeight != null) (it.size.height / 2).toDp() else it.size.height.toDp()
                            }
                            headerAlignment = Alignment.Top
                        }
                    },
                )
                // Tapping the icon only clears readOnly; the form stays disabled while a save is
                // Sent.
                if (readOnly) {
                    IconButton(
                        onClick = { readOnly = false },
                        modifier = Modifier.padding(top = 7.dp),
                        content = editIdentityDocumentIcon,
                    )
                }
            }

            if (isSent || isError) {
                Column(modifier = Modifier.padding(vertical = 7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    AnimatedVisibility(visible = isSent, content = identityDocumentSentMessage)
                    AnimatedVisibility(visible = isError) {
                        // Error gives the error string, a newline, and then the server message;
                        // InternalError gives only the message. A null message falls back to
                        // unknown_error.
                        PrimaryTextError(
                            text = (if (currentUserIdentityDocStatus == ActionStatus.Error) stringResource(R.string.identity_document_error) + "\n" else "") + (currentUserIdentityDocError
                                ?: stringResource(R.string.unknown_error)),
                            textAlign = TextAlign.Center,
                        )
                    }
                    Divider()
                }
            } else {
                // When no status is shown, a default_padding gap separates the header from the
                // form.
                Spacer(modifier = Modifier.height(dimensionResource(R.dimen.default_padding)))
            }
            Box() {
                // A user whose age is at least legalAge defaults to PassportRF, and a younger user
                // to BirthCertificate; with legalAge 18, ages 18 and 17 pick those two types. A
                // loaded document's own type takes precedence inside the form. onSubmit runs only
                // after the form's checks pass: the document goes to the view model first, then
                // user data is reloaded and the banner state refreshed.
                IdentityDocumentForm(
                    defaultDocType = if (currentUser!!.age >= identityDocumentModel.legalAge) IdentityDocumentType.PassportRF else IdentityDocumentType.BirthCertificate,
                    defaultDoc = currentUserIdentityDoc,
                    defaultIIAN = currentUserIIAN,
                    enabled = !isSent && !readOnly,
                    onSubmit = { ui, iian ->
                        identityDocumentModel.setIdentityDocument(
                            _doc = ui,
                            iian = iian,
                        )
                        userDataModel.reloadUserData()
                        userDataModel.updateIdentityDocBanner()
                    },
                )
                // While Sent, the same Box draws a half-transparent white layer over the form,
                // with a centred spinner.
                if (isSent) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.White.copy(alpha = 0.5f)),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        LoadingIndicator(modifier = Modifier
                            .width(40.dp)
                            .padding(bottom = 64.dp)
                            .align(Alignment.CenterHorizontally))
                    }
                }
            }
        }
    }
}
