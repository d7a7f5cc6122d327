/*
 * Shows a read-only text field that acts as the anchor of an exposed dropdown menu, with the
 * selected value and an arrow icon reflecting `expanded`.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ExposedDropdownMenuBoxScope.DropdownTextEdit(
    value: String,
    placeholder: String?,
    expanded: Boolean,
) {
    // Typed edits are discarded, so `value` changes only when the caller picks a menu item.
    // `menuAnchor` positions the menu against this field. The placeholder is composed only when it
    // is non-null.
    TextEdit(
        value = value,
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        backgroundColor = Color.Transparent,
        verticalAlignment = Alignment.CenterVertically,
        readOnly = true,
        placeholder = placeholder?.let{
            { PlaceholderText(text = placeholder) }
        },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
        },
        contentPadding = PaddingValues(10.dp)
    )
}
