/*
 * Reports a failed message send in a long toast, posted through runOnUiThread so it can be called
 * from any thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.widget.Toast

import androidx.activity.ComponentActivity

private class ReviewErrorToast(
    private val context: ComponentActivity
) : (String) -> Unit {
    override fun invoke(error: String) {
        context.runOnUiThread {
            Toast.makeText(
                context,
                "Невозможно отправить сообщение. ${
                    if (error.isBlank()) "Неизвестная ошибка" else "Ошибка: $error"
                }",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
