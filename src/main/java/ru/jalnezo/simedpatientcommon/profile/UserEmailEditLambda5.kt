/*
 * Packs a focus requester and six states into a no-argument function object that calls
 * userEmailEditLambda5 with them and returns its result.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class UserEmailEditLambda5(
    private val requester: FocusRequester,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>
) : () -> Any? {

    /**
     * Arguments are passed by position, so reordering the fields changes which state each
     * parameter receives.
     */
    override fun invoke(): Any? = userEmailEditLambda5(
        requester,
        state,
        state1,
        state2,
        state3,
        state4,
        state5
    )
}
