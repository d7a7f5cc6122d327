/*
 * Draws the header rows of the appointment-booking screens. RecordHeader reads the active user
 * from a UserDataViewModel owned by the hosting activity, so every screen in that activity shares
 * the same user, and shows that user's avatar. Tapping the avatar opens SelectUserDialog, whose
 * visibility is remembered local state that is cleared on dismiss. RecordPageHeader shows a
 * numbered step title with the number highlighted and an optional back button.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectUserDialog

@Composable
fun RecordHeader(selectUserEnabled:Boolean = true, onShowClinicConfirmationDialog: (Int) -> Unit = {}, navigateToAddProfile: () -> Unit = {}) {
    // The cast requires this composable to be hosted in a ComponentActivity, and it makes the view
    // model below belong to the activity rather than to the nearest navigation entry.
    val context = LocalContext.current as ComponentActivity
    val viewModel: UserDataViewModel = viewModel(
        viewModelStoreOwner = context
    )
    // Collecting as state makes the avatar recompose whenever the active user changes, for example
    // after a pick in SelectUserDialog.
    val user = viewModel.activeUser.collectAsState()
    val showSelectUserDialog = remember {
        mutableStateOf(false)
    }
    if(showSelectUserDialog.value){
        SelectUserDialog(
            navigateToAddProfile = navigateToAddProfile,
            onDismiss = { showSelectUserDialog.value = false },
            onShowClinicConfirmationDialog = onShowClinicConfirmationDialog
        )
    }

    Row(modifier = Modifier.padding(start = 22.dp, top = 23.dp, end = 16.dp, bottom = 11.5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(text = "Записаться к врачу", modifier = Modifier.weight(0.9f), color = colorResource(
            id = R.color.colorBlackText), fontSize = dimensionResource(id = R.dimen.head_fragment).value.sp)
        // The non-null assertion means an active user must already be set before this header is
        // shown. selectUserEnabled is passed to UserAvatar by position.
        UserAvatar(user = user.value!!, onClick = {showSelectUserDialog.value = true}, selectUserEnabled)
    }
}

@Composable
fun RecordPageHeader(page: Int, title: String, modifier: Modifier = Modifier, onNavigateBack: (()->Unit)? = null) {
    Row(modifier = modifier.padding(start = 22.dp, end = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The page number and the dot after it are highlighted
        val text = AnnotatedString(
            "$page. $title",
            listOf(AnnotatedString.Range(SpanStyle(colorResource(id = R.color.colorWarning)), 0, page.toString().length + 1))
        )
        Text(text = text, modifier = Modifier.weight(0.9f), color = colorResource(id = R.color.colorBlackText), fontWeight = FontWeight.Bold)
        // The back button is drawn only when a callback is supplied, and tapping it calls
        // onNavigateBack directly.
        if(onNavigateBack!=null)
            TextButton(onClick = onNavigateBack) {
                Text(
                    text = "Назад",
                    color = colorResource(id = R.color.colorPrimary),
                    fontWeight = FontWeight.Normal,
                )
            }
    }
}
