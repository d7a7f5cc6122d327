/*
 * Gives the embedded catalogue pages one shared back button: a bordered SecondaryButton that spans
 * the width with fixed padding and passes the tap to the caller's onClick.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton

/**
 * Full-width "Назад" button at the bottom of an embedded page.
 */
@Composable
fun GoBackButton(onClick: () -> Unit) {
    SecondaryButton(
        text = "Назад",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        bordered = true,
        onClick = onClick
    )
}
