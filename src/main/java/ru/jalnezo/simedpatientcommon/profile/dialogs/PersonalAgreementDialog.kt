/*
 * Shows the personal-data consent document in a modal bottom sheet that is 90% of the screen
 * height, with the content and buttons drawn by UserConsentDialog. Accepting or cancelling first
 * runs the caller's callback, then animates the sheet closed and calls onHide once that hide
 * coroutine ends. A swipe or tap outside calls onHide directly.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import kotlin.math.roundToInt

@Composable
fun PersonalAgreementDialog(
    doc: DocumentData?,
    error: String? = null,
    onDismiss: () -> Unit = {},
    onAccept: () -> Unit = {},
    onHide: () -> Unit = {},
) {
    // screenHeightDp is already in dp, so an 800 dp screen gives 720, later applied as 720.dp.
    val height = (LocalConfiguration.current.screenHeightDp * 0.9f).roundToInt()

    // Passing true skips the partially expanded state, so the sheet opens fully expanded.
    val sheet = rememberModalBottomSheetState(true)
    val scope = rememberCoroutineScope()
    // invokeOnCompletion runs whether the hide animation finishes or is cancelled, so onHide still
    // fires if the scope is cancelled mid-animation.
    val hide = {
        scope.launch { sheet.hide() }.invokeOnCompletion { onHide() }
    }
    // Dismissing this way bypasses onDismiss, so a swipe-away is not reported as a cancellation.
    ModalBottomSheet(
        onDismissRequest = onHide,
        sheetState = sheet,
        containerColor = colorResource(R.color.colorWhite),
    ) {
        Column(
            modifier = Modifier
                .padding(bottom = 15.dp)
                .height(height.dp)
        ) {
            // The consent to personal data processing needs no SMS code, and the contract text of
            // the default baseText does not apply to it.
            UserConsentDialog(
                data = doc,
                error = error,
                onAccept = {
                    onAccept()
                    hide()
                },
                onCancel = {
                    onDismiss()
                    hide()
                },
                baseText = null,
                acceptButtonText = "Подтвердить",
                requirePhoneConfirm = false,
            )
        }
    }
}
