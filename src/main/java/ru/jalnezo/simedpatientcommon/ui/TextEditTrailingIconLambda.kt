/*
 * Holds a composable lambda that draws the Material 3 exposed-dropdown trailing arrow icon.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
val TextEditTrailingIconLambda = @Composable {
    // Expanded is fixed at true, so the arrow always shows its open state, whatever the menu's
    // actual state.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = true)
}
