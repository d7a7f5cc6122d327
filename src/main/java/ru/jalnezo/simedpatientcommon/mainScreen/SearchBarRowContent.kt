/*
 * Draws a vertically centered row with an optional loading indicator followed by a clear button
 * whose content is clearIcon. The searching state, query flow and focus manager are held by
 * reference, so the row reads and resets values that its caller owns.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator

class SearchBarRowContent(
    private val isSearching: MutableState<Boolean>,
    private val queryFlow: MutableStateFlow<String>,
    private val focusManager: FocusManager,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The indicator is composed only while isSearchingValue returns true for the shared
            // flag, and it always comes before the button.
            if (isSearchingValue(isSearching)) {
                LoadingIndicator()
            }
            // Clears the query and drops focus from the search field.
            IconButton(
                onClick = {
                    queryFlow.value = ""
                    focusManager.clearFocus()
                },
                content = clearIcon,
            )
        }
    }
}
