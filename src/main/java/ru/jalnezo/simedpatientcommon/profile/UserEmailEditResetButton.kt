/*
 * Renders the edit button for the email field inside an AnimatedVisibilityScope; clicking it
 * starts editing, and its icon is drawn by UserEmailEditTrailingIcon from the same status states.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import ru.jalnezo.simedpatientcommon.core.models.UserEmailViewModel

internal class UserEmailEditResetButton(
    private val focusRequester: FocusRequester,
    private val model: UserEmailViewModel,
    private val readOnly: MutableState<Boolean>,
    private val email: MutableState<String?>,
    private val prevEmail: MutableState<String?>,
    private val needConfirm: MutableState<Boolean>,
    private val prevNeedConfirm: MutableState<Boolean>,
    private val isError: State<Boolean>,
    private val isSending: State<Boolean>,
    private val isLoading: State<Boolean>
) {

    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // A click unlocks the field and focuses it, then copies email and needConfirm into their
        // prev states before clearing needConfirm, so the check icon compares against the value
        // from before editing. The button is disabled on error, while sending, or while loading
        // with no email yet.
        IconButton(
            onClick = {
                readOnly.value = false
                focusRequester.requestFocus()
                prevEmail.value = email.value
                prevNeedConfirm.value = needConfirm.value
                needConfirm.value = false
                model.resetErrors()
            },
            enabled = !isError.value && !isSending.value && !(isLoading.value && email.value == null),
            content = UserEmailEditTrailingIcon(isError, isSending, isLoading, email)
        )
    }
}
