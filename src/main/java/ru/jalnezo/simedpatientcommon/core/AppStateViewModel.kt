/*
 * Holds one flag in a StateFlow that starts as true. Any page sharing this view model can flip it,
 * and the drawer reads the latest value.
 */
package ru.jalnezo.simedpatientcommon.core

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State of the main screen that its pages change: a page that takes side swipes itself (a PDF
 * view) turns off the drawer's swipe while it is shown.
 */
class AppStateViewModel : ViewModel() {
    private val _navDrawerGesturesEnabled = MutableStateFlow(true)
    val navDrawerGesturesEnabled: StateFlow<Boolean> = _navDrawerGesturesEnabled.asStateFlow()

    fun setNavDrawerGesturesEnabled(enabled: Boolean) {
        // StateFlow skips equal values, so setting the same value twice emits only once.
        _navDrawerGesturesEnabled.value = enabled
    }
}
