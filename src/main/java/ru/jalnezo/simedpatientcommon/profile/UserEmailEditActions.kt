/*
 * Shows the send and cancel buttons of the email edit row inside an animated visibility scope.
 * Send is enabled only for non-blank text that differs from the saved value, and it forwards to
 * the supplied callback. Cancel hides the keyboard, drops focus, restores the email and
 * confirmation flag from their saved copies, makes the field read-only again and clears the
 * model's errors. All state lives in MutableState holders passed in by the caller, so writes here
 * recompose the caller's screen.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import ru.jalnezo.simedpatientcommon.core.models.UserEmailViewModel

internal class UserEmailEditActions(
	private val onSendEmail: () -> Unit,
	private val emailState: MutableState<String>,
	private val prevEmailState: MutableState<String>,
	private val keyboard: SoftwareKeyboardController?,
	private val focusRequester: FocusRequester,
	private val focusManager: FocusManager,
	private val model: UserEmailViewModel,
	private val prevNeedConfirmState: MutableState<Boolean>,
	private val needConfirmState: MutableState<Boolean>,
	private val readOnlyState: MutableState<Boolean>
) {
	@Composable
	operator fun AnimatedVisibilityScope.invoke () {
		Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
			IconButton(
				onClick = onSendEmail,
				enabled = !emailState.value.isNullOrBlank() && emailState.value != prevEmailState.value
			) { SendEmailIcon(emailState, prevEmailState) }
			// Cancel editing: restore the previous values and leave edit mode
			IconButton(onClick = {
				keyboard?.hide()
				focusRequester.freeFocus()
				focusManager.clearFocus(true)
				emailState.value = prevEmailState.value
				needConfirmState.value = prevNeedConfirmState.value
				readOnlyState.value = true
				model.resetErrors()
			}) {
				ComposableSingletonsUserEmailEdit.lambda2.invoke()
			}
		}
	}
}
