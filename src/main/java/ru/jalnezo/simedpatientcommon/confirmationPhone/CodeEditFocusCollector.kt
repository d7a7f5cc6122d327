/*
 * Requests focus for the bound component whenever a collected Boolean flow emits true.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.FlowCollector

private class CodeEditFocusCollector(
    private val focusRequester: FocusRequester,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value leaves focus unchanged.
        if (value) {
            focusRequester.requestFocus()
        }
    }
}
