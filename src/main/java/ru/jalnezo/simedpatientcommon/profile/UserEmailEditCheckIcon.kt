/*
 * Draws a check-mark icon whose tint shows whether the edited email is non-blank and differs from
 * the value captured before editing.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

internal class UserEmailEditCheckIcon(
    private val email: MutableState<String?>,
    private val prevEmail: MutableState<String?>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            painterResource(id = R.drawable.ic_baseline_check_24),
            contentDescription = null,
            tint = if (email.value.isNullOrBlank() || email.value == prevEmail.value) {
                LocalContentColor.current
            } else {
                colorResource(id = R.color.colorPrimary)
            }
        )
    }
}
