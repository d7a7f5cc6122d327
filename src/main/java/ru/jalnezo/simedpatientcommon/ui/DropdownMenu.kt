/*
 * Two read-only dropdown pickers built on ExposedDropdownMenuBox. DropdownMenu keeps its own
 * expanded flag and lets the caller build the items, handing them a close callback.
 * ExtendedDropdownMenu collects three StateFlows from a load (items, error and loading flag). On
 * each recomposition it decides whether to show the error text, the no-data text, or the field
 * with its menu. Neither holds the selection: the shown value comes in as a string, and picks go
 * out through callbacks.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.flow.StateFlow
import ru.jalnezo.simedpatientcommon.R

/**
 * A read-only field showing [selected] (or [invite] in placeholder colour while nothing is
 * selected) that opens a menu on tap. [content] builds the menu items; it receives a function
 * that closes the menu, for items to call once picked.
 */
@Composable
fun DropdownMenu(
    selected: String,
    invite: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.(closeDropdown: () -> Unit) -> Unit
) {
    // The expanded flag lives only in this composition, so leaving composition resets the menu to
    // closed.
    var expanded by remember { mutableStateOf(false) }
    // remember keeps one close lambda for the composable's whole life, so the items and the
    // dismiss handler receive the same instance across recompositions.
    val closeDropdown = remember { { expanded = false } }

    // A tap on the anchor field reports the toggled value through onExpandedChange, and the value
    // is stored as given.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier
    ) {
        DropdownTextEdit(value = selected, placeholder = invite, expanded = expanded)
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = closeDropdown,
            modifier = Modifier.cropDropdown()
        ) {
            // content runs in the menu's ColumnScope; an item that never calls closeDropdown
            // leaves the menu open after a pick.
            content(closeDropdown)
        }
    }
}

/**
 * A picker over a list that is loaded elsewhere: it follows the loading flags and the error of
 * that load and shows
 * - [errorText] while [error] holds anything,
 * - [noDataText] once loading is over and [items] came back empty, unless [mustWait] says the list
 *   is still to come,
 * - otherwise a read-only field with [selectedItem] (or [label] as its placeholder) that opens the
 *   menu of [items], named by [getItemName]. While [isLoading] or [parentLoading] (a list this one
 *   depends on is loading), or while an empty list is still awaited, the field is disabled and
 *   shows a spinner instead of its arrow.
 *
 * Picking an item closes the menu and reports it through [onChange].
 */
@Composable
fun <T> ExtendedDropdownMenu(
    items: StateFlow<List<T>>,
    error: StateFlow<Any?>,
    isLoading: StateFlow<Boolean>,
    selectedItem: String,
    getItemName: (T) -> String,
    onChange: (T) -> Unit,
    label: String,
    parentLoading: Boolean,
    mustWait: Boolean,
    noDataText: String,
    errorText: String,
    contentPadding: PaddingValues,
) {
    val itemList by items.collectAsState()
    val loadError by error.collectAsState()
    val loading by isLoading.collectAsState()
    var expanded by remember { mutableStateOf(false) }

    // For example, with nothing loading, the parent idle, an empty list and mustWait true, waiting
    // is true, so the disabled field with a spinner shows instead of noDataText. With mustWait
    // false, the same state shows noDataText.
    val waiting = loading || parentLoading || (itemList.isEmpty() && mustWait)

    when {
        // The error takes precedence over every other state, loading included.
        loadError != null -> PrimaryTextError(text = errorText)
        !waiting && itemList.isEmpty() -> PrimaryTextError(text = noDataText)
        else -> ExposedDropdownMenuBox(
            expanded = expanded && !waiting,
            onExpandedChange = { if (!waiting) expanded = it }
        ) {
            TextEdit(
                value = selectedItem,
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth(),
                enabled = !waiting,
                readOnly = true,
                placeholder = { PlaceholderText(text = label) },
                trailingIcon = {
                    if (waiting) LoadingIndicator()
                    else ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                },
                backgroundColor = Color.Transparent,
                verticalAlignment = Alignment.CenterVertically,
                contentPadding = contentPadding
            )
            // expanded is not cleared when waiting starts; the box and the menu only gate it with
            // !waiting. A menu that was open before a reload therefore shows again once the reload
            // ends, while onExpandedChange ignores taps during the wait.
            ExposedDropdownMenu(
                expanded = expanded && !waiting,
                onDismissRequest = { expanded = false },
                modifier = Modifier.cropDropdown(itemList)
            ) {
                // Every item gets a white background and a divider below it, the last one
                // included. The menu is closed before onChange runs.
                itemList.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(text = getItemName(item), fontWeight = FontWeight.Normal) },
                        onClick = {
                            expanded = false
                            onChange(item)
                        },
                        modifier = Modifier.background(Color.White)
                    )
                    HorizontalDivider(color = colorResource(id = R.color.colorLine))
                }
            }
        }
    }
}
