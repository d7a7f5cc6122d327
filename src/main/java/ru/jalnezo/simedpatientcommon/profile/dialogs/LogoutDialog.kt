/*
 * Wraps the shared confirmation dialog with a fixed logout title and warning, passing both
 * callbacks through untouched so the caller owns visibility and what logging out does.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

/**
 * Asks whether to leave the application's account; onConfirm logs out.
 */
@Composable
fun LogoutDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // trimIndent strips the shared indentation and the first and last blank lines of the raw
    // string, leaving three message lines.
    ConfirmationDialog(
        "Выход из профиля",
        """
            После выхода из профиля работа в приложении будет невозможна.
            Потребуется снова пройти процедуру регистрации.
            Вы уверены, что хотите выйти из профиля?
        """.trimIndent(),
        onAccept = onConfirm,
        onDismiss = onDismiss
    )
}
