/*
 * Draws a single-choice list from string resource ids and reports taps through a callback; the
 * caller owns the selection and passes it back in, so nothing changes on screen until selectedItem
 * does.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Radio buttons stacked in a column, one per string resource in [items]; the one equal to
 * [selectedItem] is checked. A tap anywhere on an option's row (its button and text, padded by
 * [contentPadding]) reports that option's resource id through [onSelect]. Without [onSelect] the
 * group only shows the choice; with [enabled] false it is greyed out and ignores taps.
 */
@Composable
fun RadioButtonGroup(
    items: List<Int>,
    selectedItem: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    onSelect: ((Int) -> Unit)? = null,
) {
    // selectableGroup marks the column as one group of choices for accessibility services.
    Column(
        modifier = modifier.selectableGroup(),
        verticalArrangement = Arrangement.Center
    ) {
        // Every item equal to selectedItem is checked, so a duplicated id shows two checked rows.
        items.forEach { item ->
            val isSelected = item == selectedItem
            // Disabled when there is no onSelect, so a display-only group takes no taps; a tap on
            // the row that is already checked still reports its id again. The padding comes after
            // selectable in the chain, so the padded area is part of the tap target.
            Row(
                modifier = Modifier
                    .selectable(
                        selected = isSelected,
                        enabled = enabled && onSelect != null,
                        role = Role.RadioButton,
                        onClick = { onSelect?.invoke(item) }
                    )
                    .padding(contentPadding),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The row handles the tap, so the button itself takes none.
                RadioButton(
                    selected = isSelected,
                    onClick = null,
                    enabled = enabled,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = colorResource(id = R.color.colorPrimary),
                        unselectedColor = colorResource(id = R.color.colorBorder),
                        disabledSelectedColor = colorResource(id = R.color.colorDisabled),
                        disabledUnselectedColor = colorResource(id = R.color.colorDisabled)
                    )
                )
                // Each item must be a string resource id; stringResource resolves it in the
                // current locale.
                PrimaryText(text = stringResource(id = item))
            }
        }
    }
}
