package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * просто удаляет часть элемента и все
 * например сдвинуть к левому краю дальше мы левой стороны ничего не видим
 */
fun Modifier.crop(horizontal: Dp = 0.dp, vertical: Dp = 0.dp) =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // Width 100px, horizontal 10dp, density 2: 20dp is 40px, so newWidth is 60.
        val newWidth = placeable.width - (horizontal * 2).toPx().toInt()
        val newHeight = placeable.height - (vertical * 2).toPx().toInt()
        layout(newWidth, newHeight) {
            // Shifts content back by one margin, so equal amounts are cut from each side.
            placeable.placeRelative(-horizontal.toPx().toInt(), -vertical.toPx().toInt())
        }
    }

/**
 * Material3 pads a dropdown menu's items with 8dp blank strips above and below. Cropping them lets
 * the items' own (white) background reach the menu's edges. Chain it first in the modifier of an
 * ExposedDropdownMenu, before the menu's own padding.
 *
 * With [items] given and empty the menu is collapsed to nothing, so an empty list opens no blank
 * box.
 */
fun Modifier.cropDropdown(items: List<*>? = null): Modifier =
    if (items != null && items.isEmpty()) this.size(0.dp)
    else this.crop(vertical = DropdownMenuVerticalPadding)

/**
 * [cropDropdown] for a caller that holds the modifier in hand.
 */
fun cropDropdown(modifier: Modifier): Modifier = modifier.cropDropdown()

// Material3's DropdownMenuVerticalPadding, which is internal.
private val DropdownMenuVerticalPadding = 8.dp
