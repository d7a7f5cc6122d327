/*
 * Renders the trailing slot of the email field: a loading indicator while data or a send is
 * pending, otherwise a warning button when the email needs confirmation, otherwise nothing.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator

internal class UserEmailEditTrailing(
    private val isLoading: State<Boolean>,
    private val email: MutableState<String?>,
    private val isSending: State<Boolean>,
    private val needConfirm: MutableState<Boolean>,
    private val showEmailNeedConfirmDialog: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // && binds tighter than ||, so sending alone shows the spinner, while loading shows it
        // only when no email is held yet.
        if (isLoading.value && email.value == null || isSending.value) {
            LoadingIndicator()
        } else if (needConfirm.value) {
            // A click only sets showEmailNeedConfirmDialog to true; nothing here resets it.
            IconButton(
                onClick = { showEmailNeedConfirmDialog.value = true },
                modifier = Modifier.size(16.dp)
            ) {
                Icon(Icons.Default.Warning, contentDescription = null)
            }
        }
    }
}
