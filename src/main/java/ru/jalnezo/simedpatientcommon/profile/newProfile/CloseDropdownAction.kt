/*
 * A reusable callback that collapses a dropdown by writing false into its shared expanded state.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.runtime.MutableState

internal class CloseDropdownAction(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
