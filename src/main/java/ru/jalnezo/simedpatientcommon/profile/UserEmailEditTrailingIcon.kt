/*
 * Draws the 24 dp edit icon used as the content of the reset button, tinted with the primary color
 * only when editing is available.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

internal class UserEmailEditTrailingIcon(
    private val isError: State<Boolean>,
    private val isSending: State<Boolean>,
    private val isLoading: State<Boolean>,
    private val email: MutableState<String?>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.Edit,
            null,
            Modifier.size(24.dp),
            tint = if (isError.value || isSending.value || isLoading.value && email.value == null) {
                LocalContentColor.current
            } else {
                colorResource(id = R.color.colorPrimary)
            }
        )
    }
}
