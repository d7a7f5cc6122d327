/*
 * Shows a modal yes/no confirmation dialog. The overload taking a plain message wraps it in
 * PrimaryText and hands it to the overload with a content slot, which builds the AlertDialog. Both
 * overloads make the title optional and share the same button and color setup.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import ru.jalnezo.simedpatientcommon.R

@Composable
fun ConfirmationDialog(
    title: String?,
    message: String,
    align: TextAlign? = null,
    onAccept: () -> Unit,
    onDecline: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    // No button labels are passed here, so this form always shows the default "ДА"/"НЕТ" labels.
    ConfirmationDialog(
        title = title,
        onAccept = onAccept,
        onDecline = onDecline,
        onDismiss = onDismiss
    ) {
        PrimaryText(message, textAlign = align)
    }
}

/**
 * Here `align` affects only the title, because `content` is supplied and laid out by the caller.
 */
@Composable
fun ConfirmationDialog(
    title: String?,
    align: TextAlign? = null,
    onAccept: () -> Unit,
    onDecline: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    dismissButtonText: String = "НЕТ",
    acceptButtonText: String = "ДА",
    content: @Composable () -> Unit
) {
    // If `onDecline` is null, the decline button calls `onDismiss`, so declining and tapping
    // outside have the same effect. A null `title` yields a null title slot, so no title area is
    // drawn.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onAccept,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.colorPrimary),
                )
            ) {
                Text(text = acceptButtonText)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDecline ?: onDismiss,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.colorPrimary),
                )
            ) {
                Text(text = dismissButtonText)
            }
        },
        title = title?.let{
            { TextH3(title, textAlign = align) }
        },
        text = content,
        containerColor = colorResource(id = R.color.colorWhite),
    )
}
