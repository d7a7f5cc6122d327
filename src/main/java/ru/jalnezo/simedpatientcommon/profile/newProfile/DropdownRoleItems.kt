/*
 * Renders the family role choices of a dropdown menu. The open flag and the selected role are
 * MutableStates shared with the caller, so a pick here updates every composable that reads them.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

// One menu item per family role; picking one closes the menu and stores the role.
internal class DropdownRoleItems(
    private val options: List<FamilyRole>,
    private val expanded: MutableState<Boolean>,
    private val roleState: MutableState<FamilyRole>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Items appear in list order; an empty list renders nothing.
        for (option in options) {
            // The remember keys keep the same click lambda across recompositions and rebuild it
            // only when the states or the option change; the click closes the menu before storing
            // the role.
            DropdownMenuItem({ PrimaryText(option.text) }, remember(expanded, roleState, option) {
                {
                    expanded.value = false
                    roleState.value = option
                }
            }, Modifier.Companion.background(Color.Companion.White))
            // A divider follows every item, the last one included.
            HorizontalDivider(color = colorResource(R.color.colorLine))
        }
    }
}
