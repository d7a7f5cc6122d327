/*
 * Chooses the supporting line under the email field: a warning-colored load-failure message when
 * isError is set, otherwise a placeholder that depends on readOnly.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal class UserEmailEditSupportingText(
    private val isError: State<Boolean>,
    private val readOnly: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Error takes precedence over readOnly.
        if (isError.value) {
            Text(
                text = "Не удалось загрузить данные",
                color = colorResource(id = R.color.colorWarning),
                fontSize = 14.sp
            )
        } else {
            // Read-only mode shows the not-specified text, and editable mode prompts for an email
            // address.
            PlaceholderText(
                if (readOnly.value) "Не указан" else "Введите адрес электронной почты"
            )
        }
    }
}
