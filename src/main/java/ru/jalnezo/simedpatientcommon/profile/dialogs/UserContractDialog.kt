/*
 * Shows the current user's contract in a full-height bottom sheet and lets them sign it with a
 * code confirmed by phone. When it first enters composition, it asks the activity-scoped user
 * model to load the contract; the text and any load error are collected as state and passed to
 * UserConsentDialog. Asking for the phone dialog opens PhoneConfirmDialog in sign-document mode,
 * and each code it reports is stored locally. Accepting passes the latest stored code to
 * signContractForCurrentUser and then closes the sheet.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.annotation.SuppressLint
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import kotlin.math.roundToInt

@SuppressLint("CoroutineCreationDuringComposition")
@Composable
fun UserContractDialog(
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    val controller = LocalSoftwareKeyboardController.current

    // Both view models are taken from the hosting activity's store, so other screens in that
    // activity that ask for the same types get the same instances. The current context must be a
    // ComponentActivity, or the cast throws.
    val userModel  : UserDataViewModel = viewModel(LocalContext.current as ComponentActivity)
    val confirmationModel = viewModel<PhoneConfirmationModel> (LocalContext.current as ComponentActivity)

    val contract = userModel.currentUserContractText.collectAsState()
    val error = userModel.currentUserContractTextError.collectAsState()

    var showPhoneDialog by remember {
        mutableStateOf(false)
    }
    // The code the user types in the phone confirmation dialog; the contract is signed with it.
    var signCode by remember { mutableStateOf("") }

    val configuration = LocalConfiguration.current
    // The value is in dp, not pixels, because it is applied with .dp below: on an 800 dp tall
    // screen, 800 × 0.9 = 720, so the sheet is 720 dp tall.
    val sheetHeightPx = (configuration.screenHeightDp * 0.9f).roundToInt()
    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Runs the sheet's hide animation first and calls onCancel when that coroutine completes, so
    // the caller removes the dialog only after the sheet is off screen.
    val closeBottomSheet = {
        scope.launch { bottomSheetState.hide()
        }.invokeOnCompletion {
            onCancel()
        }
    }

    // Read once and remembered, so a change to this setting while the sheet is open has no effect
    // until the dialog is composed again.
    val requireScrollToBottom = remember{
        SettingsManagerV2.getBooleanOption(context,
            medorgId = DataPathDefault.clinicIdLoadFromXml(context),
            setting = SettingType.RequireScrollToBottomContractForSigning
        )
    }

    // Keyed on Unit, so the contract is requested once per appearance and not on every
    // recomposition. On leaving, the keyboard that may have been opened for the code is hidden.
    DisposableEffect(Unit) {
        userModel.requestContractForCurrentUser()
        onDispose {
            controller?.hide()
        }
    }

        // Drawn beside the sheet rather than inside it, and only while the flag is set; dismissing
        // it clears the flag but keeps the last code.
        if(showPhoneDialog){
            PhoneConfirmDialog (
                onDismiss = {
                    showPhoneDialog = false
                },
                mode = PhoneConfirmDialogMode.SignDocument,
                codeChanged = { signCode = it }
            )
        }

    // Dismissing by swipe or scrim tap calls onCancel directly, without going through
    // closeBottomSheet.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = bottomSheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {
        Column (modifier = Modifier
            .fillMaxWidth()
            .height(sheetHeightPx.dp)
            .padding(bottom = 15.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start) {
            // Submitting signs with the code typed in the phone dialog and closes the sheet right
            // after the call.
            UserConsentDialog(
                data = contract.value,
                error = error.value,
                onAccept = {
                    userModel.signContractForCurrentUser(signCode)
                    closeBottomSheet()
                },
                onCancel = {
                    closeBottomSheet()
                },
                requireScrollToBottom = requireScrollToBottom,
                onShowPhoneDialog = {
                    showPhoneDialog = true
                },
                model = confirmationModel
            )
        }
    }
}
