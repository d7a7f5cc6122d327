/*
 * Shows a modal bottom sheet that lists the patients held by the activity-scoped UserDataViewModel
 * and lets the user pick one as the main or the active user. Tapping a row marks it and either
 * passes its id to onShowClinicConfirmationDialog, when the model has no barcode for it, or stores
 * it in the model. Either outcome writes result, which drives the LaunchedEffect: wait, hide the
 * sheet, start nextFragment only on success, then call onDismiss. The add-user button hides the
 * sheet through runSheetHide in its own coroutine.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectUserDialog(mainUserMode: Boolean = false, showCheckMark: Boolean = false, navigateToAddProfile:() -> Unit, onDismiss: () -> Unit, onShowClinicConfirmationDialog:(Int) -> Unit, nextFragment: NextFragment? = null){
    // Used only by the add-user button, because hiding the sheet is a suspend call and click
    // handlers are not coroutines.
    val scope = rememberCoroutineScope()
    val skipPartiallyExpanded = true
    // With skipPartiallyExpanded true, the sheet opens fully expanded and has no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded)
    val activity = LocalContext.current as ComponentActivity
    // Passing the activity as owner scopes the model to the activity, so other callers that pass
    // the same activity get this same instance.
    val model: UserDataViewModel = viewModel(activity)

    val users by model.users.collectAsState()
    val mainUser by model.mainUser.collectAsState()
    val activeUser by model.activeUser.collectAsState()

    // null means nothing has been chosen yet, false means the clinic confirmation path was taken,
    // and true means the model's user was replaced.
    var result by remember { mutableStateOf<Boolean?>(null) }
    // Computed once by remember: null when showCheckMark is false, otherwise the id of the main or
    // active user if that user is in the list. For example, with mainUserMode false and active id
    // 7 present, the value is 7.
    var selectedId by remember { mutableStateOf(if(showCheckMark) users.firstOrNull{if(mainUserMode) it.PatientId == mainUser!!.PatientId else it.PatientId == activeUser!!.PatientId }?.PatientId else null) }

    // Keyed on result, so the effect reruns whenever a tap changes it.
    LaunchedEffect(key1 = result) {
        // Skips the first run while nothing is chosen.
        if(result == null) return@LaunchedEffect

        // Keeps the new selection on screen for 250 ms before the sheet starts hiding.
        delay(250)

        // hide suspends until the sheet is gone, so onDismiss runs afterwards.
        sheetState.hide()

        if(result == true) {
            nextFragment?.startNextFragment()
        }

        onDismiss()
    }

    // Swiping the sheet away or tapping outside it calls onDismiss directly and bypasses the
    // LaunchedEffect.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = colorResource(id = R.color.colorWhite)) {

        Column(modifier = Modifier
                .padding(horizontal = 15.dp)
                .fillMaxWidth()
                , horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
        ) {

            TextH3(text = "Выберите пациента")
            // The list is bounded to between 250 and 300 dp, and longer lists scroll.
            LazyColumn(modifier = Modifier.heightIn(250.dp,300.dp), verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))) {
                items(users){

                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The row is marked before the barcode check, so it stays highlighted
                            // even on the confirmation path.
                            selectedId = it.PatientId

                            selectedId?.let { id ->
                                if (model.getUserBarcode(id).isNullOrEmpty()) {
                                    onShowClinicConfirmationDialog(id)
                                    result = false

                                    return@clickable
                                }

                                // The mode decides which user the model replaces.
                                if (mainUserMode) model.setMainUser(id)
                                else model.setActiveUser(id)

                                result = true
                            }
                        }, verticalAlignment = Alignment.CenterVertically) {

                        UserAvatar(it)

                        Spacer(modifier = Modifier.width(7.dp))

                        PrimaryText(text = it.FIO())

                        // error
                        if(it.IsAuthorized.not()){
                            Spacer(modifier = Modifier.width(7.dp))

                            // The icon appears only for users whose IsAuthorized is false, and its
                            // null contentDescription keeps it from being announced.
                            Image(painter = painterResource(id = R.drawable.ic_baseline_error_outline_24), contentDescription = null, modifier = Modifier
                                .padding(top = 1.dp)
                                .width(16.dp))
                        }

                        // This weighted spacer pushes the selection marker to the end of the row.
                        Spacer(modifier = Modifier.weight(1f))

                        // The marker is shown only on the row whose PatientId equals selectedId.
                        AnimatedVisibility(visible = selectedId != null && it.PatientId == selectedId, enter = fadeIn(), exit = fadeOut()){
                        }
                    }
                }
            }

            PrimaryButton(text = "Добавить пользователя", modifier = Modifier.align(Alignment.CenterHorizontally)) {
                // runSheetHide is given both callbacks from inside a coroutine, because the sheet
                // state's hide calls are suspending.
                scope.launch { sheetState.runSheetHide(navigateToAddProfile, onDismiss) }
            }

            // extra bottom space on Android 10 and older
            Spacer(modifier = Modifier.height(if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 15.dp else 40.dp))
            // This spacer's height comes only from the navigation bar inset, so the button sits
            // above the system bar.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}
